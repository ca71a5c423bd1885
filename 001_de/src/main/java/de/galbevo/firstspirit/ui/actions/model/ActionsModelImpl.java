/*
 * Stores descriptors in a concurrent map keyed by id and rejects a descriptor whose id is already
 * present. A lookup by id and item type returns null when the id is unknown or the descriptor's
 * type is not exactly the requested class. Listing by descriptor class filters and casts the
 * matches into a fresh read-only list.
 */
package de.galbevo.firstspirit.ui.actions.model;

import de.galbevo.firstspirit.ui.actions.Item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Internal model of actions and groups and their descriptors.
 */
class ActionsModelImpl implements ActionsModel {


    private final ConcurrentMap<String, Descriptor<? extends Item>> _descriptors =
            new ConcurrentHashMap<String, Descriptor<? extends Item>>();

    void addDescriptor(final Descriptor<? extends Item> descriptor) throws DuplicateIdException {
        if (_descriptors.containsKey(descriptor.getId())) {
            throw new DuplicateIdException(descriptor.getId());
        }

        _descriptors.put(descriptor.getId(), descriptor);
    }

    public Descriptor<? extends Item> getDescriptor(final String id) {
        return _descriptors.get(id);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Item> Descriptor<T> getDescriptor(final String id, final Class<T> type) {
        final Descriptor<? extends Item> descriptor = getDescriptor(id);
        // Compares Class objects with ==, so a descriptor whose type is a subtype of the requested
        // class does not match; this check is what lets the unchecked cast below hold.
        if ((descriptor != null) && (descriptor.getType() == type)) {
            return (Descriptor<T>) descriptor;
        }

        return null;
    }

    @Override
    public Collection<Descriptor<? extends Item>> getDescriptors() {
        // A read-only live view, so descriptors added later also appear in it.
        return Collections.unmodifiableCollection(_descriptors.values());
    }

    @Override
    public <T extends Descriptor<? extends Item>> Collection<T> getDescriptors(final Class<T> clazz) {
        final List<T> result = new ArrayList<T>();

        for (final Descriptor<? extends Item> descriptor : _descriptors.values()) {
            if (clazz.isInstance(descriptor)) {
                result.add(clazz.cast(descriptor));
            }
        }

        return Collections.unmodifiableCollection(result);
    }
}
