package de.galbevo.common.util;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Internal cache implementation. Holds the objects in normal (hard) object
 * references.<br>
 * <br>
 */
public class ConcurrentHardCache<K,V> implements Cache<K,V>  {
  /**
   * Entries are held strongly and leave only through remove or clear.
   */
  private final ConcurrentMap<K,V> _map = new ConcurrentHashMap<K, V>();
  private final ConcurrentHashSet<EvictedListener<K>> _evictionListeners = new ConcurrentHashSet<EvictedListener<K>>();

  @Override public V setIfAbsent(final K key, final V value) {
    // putIfAbsent is atomic, so concurrent callers all get the one instance actually cached.
    final V old = _map.putIfAbsent(key, value);
    if(old != null) {
      // instance already in cache - return it
      return old;
    } else {
      // instance not in cache - return value (without doing a second cache lookup)
      return value;
    }
  }

  /**
   * Overwriting does not notify eviction listeners.
   */
  @Override public void set(final K key, final V value) {
    // store the object in the cache
    _map.put(key, value);
  }

  @Override public V remove(final K key) {
    V value = _map.remove(key);
    // Listeners are notified only when an entry was actually removed. clear notifies no one.
    if (value != null) {
      // signal that the entry was evicted
      cacheObjectEvicted(key);
    }
    return value;
  }

  @Override public boolean remove(final K key, final V expected) {
    boolean success = _map.remove(key, expected);
    if (success) {
      // signal that the entry was evicted
      cacheObjectEvicted(key);
    }
    return success;
  }

  @Override public boolean isSet(final K key) {
    return _map.containsKey(key);
  }

  @Override public V get(final K key) {
    // get the map entry
    return _map.get(key);
  }

  @Override public void clear() {
    _map.clear();
  }

  @Override public Iterator<K> keys() {
    return _map.keySet().iterator();
  }

  @Override public Iterator<V> values() {
    return _map.values().iterator();
  }

  @Override public void addEvictedListener(final EvictedListener<K> listener) {
    _evictionListeners.add(listener);
  }

  @Override public void removeEvictedListener(final EvictedListener<K> listener) {
    _evictionListeners.remove(listener);
  }

  private void cacheObjectEvicted(final K key) {
    // Listeners run on the removing thread after the entry is gone. Iterating the concurrent set
    // lets listeners be added or removed meanwhile.
    for (final EvictedListener<K> evictionListener : _evictionListeners) {
      evictionListener.entryEvicted(key);
    }
  }
}
