/*
 * Maps keys to weakly held values. Each value is wrapped in a WeakValueReference that remembers
 * its key and registers with one shared reference queue. When the garbage collector clears a
 * value, its reference is enqueued, and cleanUp drains the queue and deletes the matching keys.
 * size, get, put, remove, putAll, containsKey and keySet run cleanUp first. containsValue, values
 * and entrySet instead walk the backing map and drop entries whose referent already reads null.
 */
package de.galbevo.common;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides similar functionality to {@code WeakHashMap} except that this implementation keeps weak references to the
 * values contained in this {@code Map}.
 *
 * @param <K> the key type
 * @param <V> the non-null value type
 */
public class WeakValueMap<K, V> implements Map<K, V> {

    /**
     * Backing store: the referent of each reference may be cleared at any time, so reading it can
     * yield null.
     */
    private final Map<K, WeakValueReference<K, V>> _map = new HashMap<K, WeakValueReference<K, V>>();
    /**
     * Shared by every reference this map creates, so that cleanUp learns which values were
     * collected.
     */
    private final ReferenceQueue<V> _queue = new ReferenceQueue<V>();

    @Override public int size() {
        cleanUp();
        return _map.size();
    }

    @Override public boolean isEmpty() {
        return size() == 0;
    }

    @Override public boolean containsKey(Object key) {
        cleanUp();
        return _map.containsKey(key);
    }

    /**
     * Skips cleanUp and removes entries whose referent is already null during the scan; only live
     * values are compared with the argument.
     */
    @Override public boolean containsValue(Object value) {
        final Set<Map.Entry<K, WeakValueReference<K, V>>> entries = _map.entrySet();
        for (Iterator<Map.Entry<K, WeakValueReference<K, V>>> iterator = entries.iterator(); iterator.hasNext(); ) {
            final V v = iterator.next().getValue().get();
            if (v == null) {
                iterator.remove();
                continue;
            }

            if (v.equals(value)) {
                return true;
            }
        }
        return false;
    }

    @Override public V get(Object key) {
        cleanUp();
        final WeakValueReference<K, V> ref = _map.get(key);
        // A key can still be present with a cleared reference before the queue is drained; that
        // case returns null, just like a missing key.
        return ref != null ? ref.get() : null;
    }

    @Override public V put(K key, V value) {
        // Null is rejected because a null referent could not be told apart from a collected value.
        if (value == null) {
            throw new NullPointerException("null values not allowed!");
        }

        cleanUp();
        // The previous value is returned only if it is still reachable, so replacing an entry
        // whose value was collected yields null.
        final WeakValueReference<K, V> oldRef = _map.put(key, new WeakValueReference<K, V>(key, value, _queue));
        return oldRef != null ? oldRef.get() : null;
    }

    @Override public V remove(Object key) {
        cleanUp();
        final WeakValueReference<K, V> oldRef = _map.remove(key);
        return oldRef != null ? oldRef.get() : null;
    }

    @Override public void putAll(Map<? extends K, ? extends V> map) {
        cleanUp();
        for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
            _map.put(entry.getKey(), new WeakValueReference<K, V>(entry.getKey(), entry.getValue(), _queue));
        }
    }

    /**
     * Draining the queue discards notices for references already gone from the map, so later
     * cleanUp calls do not act on them.
     */
    @Override public void clear() {
        _map.clear();
        //noinspection StatementWithEmptyBody
        while (_queue.poll() != null) {
        }
    }

    @Override public Set<K> keySet() {
        cleanUp();
        // Returns a live view of the backing keys, not a copy, so later collection can leave keys
        // whose values read null.
        return _map.keySet();
    }

    @Override public Collection<V> values() {
        // Collected values are pruned while copying, so the list can be shorter than the capacity
        // taken from size().
        final List<V> result = new ArrayList<V>(size());
        for (Iterator<Map.Entry<K, WeakValueReference<K, V>>> iterator = _map.entrySet().iterator(); iterator.hasNext(); ) {
            final Map.Entry<K, WeakValueReference<K, V>> entry = iterator.next();
            final V v = entry.getValue().get();
            if (v == null) {
                iterator.remove();
                continue;
            }
            result.add(v);
        }
        return Collections.unmodifiableList(result);
    }

    @Override public Set<Map.Entry<K, V>> entrySet() {
        final HashSet<Map.Entry<K, V>> entries = new HashSet<Map.Entry<K, V>>(size());
        for (Iterator<Map.Entry<K, WeakValueReference<K, V>>> iterator = _map.entrySet().iterator(); iterator.hasNext(); ) {
            final Map.Entry<K, WeakValueReference<K, V>> entry = iterator.next();
            final V v = entry.getValue().get();
            if (v == null) {
                iterator.remove();
                continue;
            }
            entries.add(new Entry<K, V>(entry.getKey(), v));
        }
        return Collections.unmodifiableSet(entries);
    }

    private void cleanUp() {
        WeakValueReference<K, V> ref;
        // Each polled reference carries its key, because the cleared referent itself can no longer
        // be read.
        while ((ref = (WeakValueReference<K, V>) _queue.poll()) != null) {
            _map.remove(ref.getKey());
        }
    }

    /**
     * Keeps the key next to the weakly held value so the map entry can still be found after the
     * value is collected.
     */
    private static final class WeakValueReference<K, V> extends WeakReference<V> {

        private final K _key;

        private WeakValueReference(K key, V referent, ReferenceQueue<? super V> q) {
            super(referent, q);
            _key = key;
        }

        public final K getKey() {
            return _key;
        }

    }

    /**
     * Snapshot entry that holds its value strongly, which keeps the value alive while the caller
     * uses it; setValue always throws.
     */
    private static final class Entry<K, V> implements Map.Entry<K, V> {

        private final K _key;
        private final V _value;

        private Entry(K key, V value) {
            _key = key;
            _value = value;
        }

        @Override public final K getKey() {
            return _key;
        }

        @Override public final V getValue() {
            return _value;
        }

        @Override public final V setValue(V value) {
            throw new UnsupportedOperationException("modification not supported!");
        }

    }

}
