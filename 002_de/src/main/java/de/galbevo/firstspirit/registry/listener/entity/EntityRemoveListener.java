/*
 * Removes from the entity_gid store of FS_GID each entry passed to nextValue whose schema id
 * equals the one given, and counts the removals. Each value is read as an entity entry. Every
 * removal runs under the transaction passed in at construction. getCounter reports the total once
 * the values have been passed over.
 */
package de.galbevo.firstspirit.registry.listener.entity;

import de.galbevo.firstspirit.registry.key.CompositeValue;
import de.galbevo.firstspirit.common.EntityGidEntry;
import de.galbevo.firstspirit.common.GidRegistry;
import de.galbevo.firstspirit.registry.Registry;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.registry.Transaction;
import de.galbevo.firstspirit.registry.ValueListener;
import de.galbevo.firstspirit.registry.ValueMap;

import java.io.IOException;

/**
 * Value-Listener for entity-removal.
 */
public class EntityRemoveListener implements ValueListener {

    private final Registry _registry;
    private final Long _schemaId;
    private final Transaction _transaction;
    /**
     * Number of successful removals. It is an int, widened to long by getCounter.
     */
    private int _counter;

    public EntityRemoveListener(final Registry registry, final Long schemaId, final Transaction transaction) {
        _registry = registry;
        _schemaId = schemaId;
        _transaction = transaction;
    }

    @Override
    public boolean nextValue(final ValueMap<?> value) throws IOException {
        EntityGidEntry gidEntry = new EntityGidEntry((ValueMap<CompositeValue>) value);
        // Long.equals compares values, so ids outside the small boxed-integer cache still match.
        if (gidEntry.getSchemaId().equals(_schemaId)) {
            try {
                _registry.removeValue("FS_GID", "entity_gid", GidRegistry.UUID_KEY, gidEntry.getGid(), _transaction);
                _counter++;
                return true;
            } catch (RegistryException e) {
                throw new IOException("Error deleting entry " + gidEntry + " - " + e, e);
            }
        }
        return false;
    }

    public long getCounter() {
        return _counter;
    }
}
