/*
 * Registry backed by a linked list, which keeps entries in insertion order and reports the class
 * given at construction as its type.
 */
package de.galbevo.common.base.control;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

public class CollectionRegistry<T extends RegistryEntry> implements Registry<T> {

    private final Class<T> _type;
    /**
     * The store is a list, not a set, so adding the same entry twice keeps both copies, and remove
     * drops only the first match.
     */
    private final Collection<T> _entries = new LinkedList<T>();

    public CollectionRegistry(Class<T> type) {

        _type = type;
    }

    public Class<? extends T> getRegistryType() {

        return _type;
    }

    public void add(T entry) {

        _entries.add(entry);
    }

    public Iterator<T> iterator() {

        return _entries.iterator();
    }

    /**
     * Returns the list itself, so changes made through it change the registry.
     */
    public Collection<T> getEntries() {

        return _entries;
    }

    public void remove(T entry) {

        _entries.remove(entry);
    }

    public int size() {

        return _entries.size();
    }
}
