/*
 * Keeps values behind soft references in a HashMap, so the garbage collector may reclaim them when
 * memory is short, while the class presents the ordinary Map interface. Lookups unwrap the
 * reference and drop any entry whose value has been cleared. size, isEmpty and keySet first sweep
 * out every cleared entry through cleanUp. values and entrySet build new collections holding only
 * the values still alive when they run.
 */
package de.galbevo.firstspirit.common;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map which automatically removes items when memory becomes scarce.
 *
 */
public class SoftValueMap<K, V> implements Map<K, V> {

  private Map<K, SoftReference<V>> _map = new HashMap<>();

  @Override
  public int size() {
    cleanUp();
    return _map.size();
  }

  @Override
  public boolean isEmpty() {
    cleanUp();
    return _map.isEmpty();
  }

  @Override
  public boolean containsKey(final Object key) {
    // A cleared reference counts as absent, and its entry is removed as a side effect, so a read
    // can shrink the map.
    final SoftReference<V> v = _map.get(key);
    if (v != null) {
      final V o = v.get();
      if (o == null) {
        _map.remove(key);
      }
      return o != null;
    }
    return false;
  }

  @Override
  public boolean containsValue(final Object value) {
    final Set entries = _map.entrySet();
    for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
      final Map.Entry entry = (Map.Entry) iterator.next();
      final SoftReference v = (SoftReference) entry.getValue();
      // The reference is read once, so a value cleared during the check cannot make equals run on
      // null.
      final Object o = v.get();
      if (o == null) {
        iterator.remove();
      } else if (o.equals(value)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public V get(final Object key) {
    final SoftReference<V> v = _map.get(key);
    if (v != null) {
      final V o = v.get();
      if (o == null) {
        _map.remove(key);
      }
      return o;
    }
    return null;
  }

  @Override
  public V put(final K key, final V value) {
    // The old value comes back only if it has not been collected, so null means either no earlier
    // mapping or one that was already reclaimed.
    final SoftReference<V> ref = _map.put(key, new SoftReference<>(value));
    if (ref != null) {
      return ref.get();
    }
    return null;
  }

  @Override
  public V remove(final Object key) {
    // As with put, null may mean the removed value had already been collected.
    final SoftReference<V> ref = _map.remove(key);
    if (ref != null) {
      return ref.get();
    }
    return null;
  }

  @Override
  public void putAll(final Map<? extends K, ? extends V> t) {
    for (Map.Entry<? extends K, ? extends V> entry : t.entrySet()) {
      _map.put(entry.getKey(), new SoftReference<>(entry.getValue()));
    }
  }

  @Override
  public void clear() {
    _map.clear();
  }

  @Override
  public Set<K> keySet() {
    cleanUp();
    return _map.keySet();
  }

  @Override
  public Collection<V> values() {
    // The result is a detached list, so changing it does not change the map.
    final List<V> result = new ArrayList<>(_map.size());
    final Iterator<Map.Entry<K, SoftReference<V>>> it = _map.entrySet().iterator();
    while (it.hasNext()) {
      final SoftReference<V> v = it.next().getValue();
      if (v.get() == null) {
        it.remove();
      } else {
        result.add(v.get());
      }
    }
    return result;
  }

  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    // size() sweeps cleared entries first, so the initial capacity matches the live entries at
    // that moment.
    final HashSet<Map.Entry<K, V>> result = new HashSet<>(size());

    final Iterator<Map.Entry<K, SoftReference<V>>> it = _map.entrySet().iterator();
    while (it.hasNext()) {
      final Map.Entry<K, SoftReference<V>> entry = it.next();
      final V v = entry.getValue().get();
      if (v == null) {
        it.remove();
      } else {
        result.add(new Entry<>(entry.getKey(), v));
      }
    }
    return result;
  }

  /**
   * Removal goes through the iterator so the sweep does not throw ConcurrentModificationException
   * on the backing map.
   */
  private void cleanUp() {
    final Set entries = _map.entrySet();
    for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
      final Map.Entry entry = (Map.Entry) iterator.next();
      final SoftReference v = (SoftReference) entry.getValue();
      if (v.get() == null) {
        iterator.remove();
      }
    }
  }

  /**
   * Holds a strong copy of the key and value taken from the snapshot, so the value cannot be
   * collected while the entry is in use.
   */
  private class Entry<K, V> implements Map.Entry<K, V> {

    private K _key;
    private V _value;

    private Entry(final K k, final V v) {
      _key = k;
      _value = v;
    }

    public K getKey() {
      return _key;
    }

    public V getValue() {
      return _value;
    }

    /**
     * Snapshot entries cannot write back; callers must use put to change a mapping.
     */
    public V setValue(final V value) {
      throw new java.lang.UnsupportedOperationException();
    }

  }
}
