/*
 * Maps each key to a HashSet of values, so a key holds a given value at most once and a repeated
 * put changes nothing. Each successful change goes through onModification, which bumps a counter
 * and drops the cached total size that size() rebuilds lazily. The entries() view flattens the
 * key-to-set map into one key/value pair per value, and its iterator compares the counter so a
 * change made during iteration fails on the next call to next().
 */
package de.galbevo.common.util;

import com.google.common.annotations.GwtCompatible;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Memory efficient implementation of a basic multi-value map.
 *
 * @param <K> The key type of this multimap.
 * @param <V> The value type of this multimap.
 *
 */
@GwtCompatible
public class HashedMultiMap<K, V> implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * A key can stay mapped to an empty set after remove(key, value) takes its last value;
   * containsKey and keys() still report it, and the entry iterator skips it.
   */
  final HashMap<K, Set<V>> _map = new HashMap<K, Set<V>>();

  /**
   * EntryIterator copies this at construction and compares it on each next().
   */
  private volatile int _modificationCount;

  /**
   * Total number of values over all sets, or -1 when stale so that size() recounts.
   */
  private int _size = -1;

  private HashedMultiMap() {
    // do nothing
  }

  public static <K, V> HashedMultiMap<K, V> create() {
    return new HashedMultiMap<K, V>();
  }

  /**
   * Copies pair by pair through put, so the new map gets its own HashSets instead of the source's.
   */
  public static <K, V> HashedMultiMap<K, V> create(HashedMultiMap<K, V> multiMap) {
    final HashedMultiMap<K, V> map = create();
    for (Map.Entry<K, V> entry : multiMap.entries()) {
      map.put(entry.getKey(), entry.getValue());
    }
    return map;
  }

  /**
   * Returns the count from before the increment; the callers shown ignore it.
   */
  private int onModification() {
    _size = -1;
    return _modificationCount++;
  }

  public boolean containsKey(K key) {
    return _map.containsKey(key);
  }

  /**
   * Returns the backing set itself, or null for an unknown key; edits through it skip the counter
   * and the size cache.
   */
  public Collection<V> get(K key) {
    return _map.get(key);
  }

  public boolean put(K key, V value) {
    // The set is created on first use of a key; e.g. put(k, 1) twice returns true, then false, and
    // counts one change.
    if (!_map.containsKey(key)) {
      _map.put(key, new HashSet<V>());
    }

    final Set<V> values = _map.get(key);
    if (values.add(value)) {
      onModification();
      return true;
    }

    return false;
  }

  public Collection<V> remove(K key) {
    // The whole set is dropped, so size() falls by that set's size on its next recount.
    if (_map.containsKey(key)) {
      onModification();
      return _map.remove(key);
    }

    return null;
  }

  public boolean remove(K key, V value) {
    final Set<V> values = _map.get(key);

    if (values == null) {
      return false;
    }

    if (values.remove(value)) {
      onModification();
      return true;
    }

    return false;
  }

  public int size() {
    // E.g. sets {a, b} and {c} give 3, which is cached until the next change.
    if (_size == -1) {
      _size = 0;
      for (Collection<V> values : _map.values()) {
        _size += values.size();
      }
    }

    return _size;
  }

  public void clear() {
    // No counter bump when already empty, so open iterators keep working.
    if (_map.size() > 0) {
      _map.clear();
      onModification();
    }
  }

  public Collection<Map.Entry<K, V>> entries() {
    return new EntryView();
  }

  public Set<K> keys() {
    return Collections.unmodifiableSet(_map.keySet());
  }

  public boolean isEmpty() {
    return _map.isEmpty();
  }

  private class EntryView extends AbstractSet<Map.Entry<K, V>> {
    @Override
    public boolean add(Map.Entry<K, V> entry) { // NOSONAR
      return HashedMultiMap.this.put(entry.getKey(), entry.getValue());
    }

    @Override
    public boolean remove(Object o) {
      if (o instanceof Map.Entry) {
        final Map.Entry<?, ?> entry = (Map.Entry)o;
        // With keys or values of the wrong type, the lookups find nothing and this returns false.
        return HashedMultiMap.this.remove((K)entry.getKey(), (V)entry.getValue());
      }

      return false;
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
      return new EntryIterator();
    }

    @Override
    public int size() {
      return HashedMultiMap.this.size();
    }
  }

  private class EntryIterator implements Iterator<Map.Entry<K, V>> {
    private int _expectedModificationCount;

    private Iterator<Map.Entry<K, Set<V>>> _iSets;
    private Iterator<V> _values;
    private K _key;

    private EntryIterator() {
      _expectedModificationCount = _modificationCount;
      _iSets = _map.entrySet().iterator();
      // Positions on the first non-empty set so hasNext can just ask _values.
      loadNext();
    }

    private void loadNext() {
      // At the end _values keeps its exhausted iterator, so hasNext turns false.
      while (_iSets.hasNext()) {
        Map.Entry<K, Set<V>> entry = _iSets.next();
        final Set<V> values = entry.getValue();

        if (!values.isEmpty()) {
          _key = entry.getKey();
          _values = entry.getValue().iterator();
          break;
        }
      }
    }

    @Override
    public boolean hasNext() {
      return _values != null && _values.hasNext();
    }

    @Override
    public Map.Entry<K, V> next() {
      // Null only if no non-empty set existed at construction.
      if (_values == null) {
        throw new NoSuchElementException();
      }

      if (_expectedModificationCount != _modificationCount) {
        throw new ConcurrentModificationException();
      }

      final DelegatingEntry entry = new DelegatingEntry(_key, _values.next());

      // Advances eagerly so hasNext stays a single check.
      if (!_values.hasNext()) {
        loadNext();
      }

      return entry;
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Fixed snapshot of one pair; setValue is rejected.
   */
  private class DelegatingEntry implements Map.Entry<K, V> {
    private final K _key;
    private final V _value;

    public DelegatingEntry(K key, V value) { // NOSONAR
      _key = key; // NOSONAR
      _value = value;
    }

    @Override
    public K getKey() {
      return _key;
    }

    @Override
    public V getValue() {
      return _value;
    }

    @Override
    public V setValue(V value) {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof Map.Entry)) {
        return false;
      }

      final Map.Entry<?, ?> other = (Map.Entry<?, ?>)obj;
      final Object myKey = getKey();
      final Object otherKey = other.getKey();

      if (myKey == otherKey || (myKey != null && myKey.equals(otherKey))) {
        final Object myValue = getValue();
        final Object otherValue = other.getValue();

        if (myValue == otherValue || (myValue != null && myValue.equals(otherValue))) {
          return true;
        }
      }

      return false;
    }

    /**
     * This is the Map.Entry formula, so it hashes alike with equal entries of other Map.Entry
     * types.
     */
    @Override
    public int hashCode() {
      // it must be "xor'd" so that the same value with the same content produce the same hashCode
      return (_key == null ? 0 : _key.hashCode()) ^ (_value == null ? 0 : _value.hashCode());
    }
  }
}
