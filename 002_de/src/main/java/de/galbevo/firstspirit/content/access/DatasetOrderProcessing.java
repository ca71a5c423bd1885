/*
 * Keeps entities in a user-defined order that is stored as a list of gid strings. onAfterStore
 * appends each gid to the order array. onBeforeLoad sorts entities by their gid's position in that
 * array and puts unlisted gids last. Entities without a gid are skipped in both directions.
 */
package de.galbevo.firstspirit.content.access;

import de.galbevo.firstspirit.client.plugin.dataaccess.aspects.OrderProcessing;
import de.galbevo.firstspirit.store.access.contentstore.metadata.Array;
import de.galbevo.firstspirit.store.access.contentstore.metadata.Text;
import de.galbevo.or.schema.Entity;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

class DatasetOrderProcessing implements OrderProcessing {
    @Override
    public List<Entity> onBeforeLoad(final List<Entity> value, final Array<?> order) {
        final Map<String, Integer> orderedKeys = collectKeys(order);
        // The comparator does the sorting; two entities whose gids compare equal share one entry,
        // and the later one is kept.
        final Map<String, Entity> mappedEntities = new TreeMap<String, Entity>(new OrderComparator(orderedKeys));
        for (final Entity entity : value) {
            final UUID gid = entity.getGid();
            if (gid != null) {
                mappedEntities.put(gid.toString(), entity);
            }
        }
        return new LinkedList<Entity>(mappedEntities.values());
    }

    private Map<String, Integer> collectKeys(final Array<?> order) {
        final Map<String, Integer> orderedKeys = new HashMap<String, Integer>();
        int index = 0;
        // Only Text entries take a position and advance the index, so [Text a, other, Text b]
        // gives a→0 and b→1.
        for (final Object entry : order) {
            if (entry instanceof Text) {
                final String id = ((Text) entry).get();
                orderedKeys.put(id, index++);
            }
        }
        return orderedKeys;
    }

    @Override
    public void onAfterStore(final List<Entity> value, final Array<?> order) {
        for (final Entity entity : value) {
            final UUID gid = entity.getGid();
            if (gid != null) {
                order.addText(gid.toString());
            }
        }
    }


    static class OrderComparator implements Comparator<String> {
        private final Map<String, Integer> _orderedKeys;

        OrderComparator(final Map<String, Integer> orderedKeys) {
            _orderedKeys = orderedKeys;
        }

        @Override
        public int compare(final String key1, final String key2) {
            final Integer index2 = _orderedKeys.get(key2);
            if (index2 == null) {
                return -1;
            }

            final Integer index1 = _orderedKeys.get(key1);
            if (index1 == null) {
                return 1;
            }

            return index1.compareTo(index2);
        }
    }
}
