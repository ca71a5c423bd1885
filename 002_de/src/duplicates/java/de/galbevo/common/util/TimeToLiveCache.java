package de.galbevo.common.util;

import java.util.Iterator;

/**
 * Cache where objects will be removed from the cache after a given time.
 * Note that this class always does a lazy remove, so that if an object shall be removed after
 * 1 second, this doesn't mean that the object will get removed after exactly 1 second. Just on
 * any cache access after 1 second it'll be removed from the cache.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class TimeToLiveCache<K, V> implements Cache<K, V> {

  /**
   * The timeout is in nanoseconds and measured from when each value was stored.
   */
  public static <K, V> TimeToLiveCache<K, V> create(long nanoTimeOut, Cache.CacheType type) {
    return new TimeToLiveCache<K, V>(nanoTimeOut, type);
  }

  private final long _nanoTimeOut;
  private final Cache<K,TimeToLiveCacheWrapper<V>> _delegate;

  private TimeToLiveCache(long nanoTimeOut, Cache.CacheType type) {
    _nanoTimeOut = nanoTimeOut;
    _delegate = Cache.Factory.create(type);
  }

  /**
   * {@inheritDoc}
   */
  public V setIfAbsent(K key, V value) {
    // Checks expiry first, so an expired entry is dropped and replaced instead of being returned.
    final V existing = _get(key);
    if (existing == null) {
      // Another thread may win the race; its value is returned in that case.
      return _delegate.setIfAbsent(key, new TimeToLiveCacheWrapper<V>(value)).getCacheObject();
    } else {
      return existing;
    }
  }

  /**
   * {@inheritDoc}
   */
  public void set(K key, V value) {
    // Overwriting restarts the time to live.
    _delegate.set(key, new TimeToLiveCacheWrapper<V>(value));
  }

  /**
   * {@inheritDoc}
   */
  public V remove(K key) {
    // A removed entry that had already expired is reported as null.
    return _checkAndGet(_delegate.remove(key));
  }

  /**
   * {@inheritDoc}
   */
  public Iterator<K> keys() {
    // Keys are not checked for expiry and may include expired entries.
    return _delegate.keys();
  }

  /**
   * Note: if an element has timed out while iterating it'll be removed from the cache
   *
   * @see Cache#values()
   */
  @Override
  public Iterator<V> values() {
    final FilteredIterator<TimeToLiveCacheWrapper<V>> filteredIterator = new FilteredIterator<TimeToLiveCacheWrapper<V>>(_delegate.values()) {
      @Override
      public boolean isValid(TimeToLiveCacheWrapper<V> o) {
        // Expired entries are filtered out and removed from the underlying cache during iteration.
        final V cached = _checkAndGet(o);
        if (cached == null) {
          remove();
        }
        return cached != null;
      }
    };
    return new Iterator<V>() {
      @Override
      public boolean hasNext() {
        return filteredIterator.hasNext();
      }

      @Override
      public V next() {
        return filteredIterator.next().getCacheObject();
      }

      @Override
      public void remove() {
        filteredIterator.remove();
      }
    };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean remove(K key, V expected) {
    // Wrappers compare by value only, so the creation time does not affect the match.
    return _delegate.remove(key, new TimeToLiveCacheWrapper<V>(expected));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void clear() {
    _delegate.clear();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public V get(K key) {
    return _get(key);
  }

  /**
   * Internal use only
   */
  V getNoCheck(K key) {
    // Returns the value even if it has expired, and leaves it in place.
    final TimeToLiveCacheWrapper<V> cached = _delegate.get(key);
    return cached != null ? cached.getCacheObject() : null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isSet(K key) {
    return _get(key) != null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addEvictedListener(EvictedListener<K> listener) {
    _delegate.addEvictedListener(listener);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeEvictedListener(EvictedListener<K> listener) {
    _delegate.removeEvictedListener(listener);
  }

  /**
   * Gets the value for the given key. If the element is timed out this method will return null and remove the element.
   *
   * @param key the key
   *
   * @return the value, <code>NULL</code> if the value isn't set or timed out
   */
  private V _get(K key) {
    final TimeToLiveCacheWrapper<V> cached = _delegate.get(key);
    final V result = _checkAndGet(cached);
    // Only an expired entry is removed; a missing key leaves the cache alone.
    if (result == null && cached != null) {
      _delegate.remove(key);
    }
    return result;
  }

  /**
   * Get and check if the object has timed out
   */
  private V _checkAndGet(TimeToLiveCacheWrapper<V> cached) {
    return cached != null && !cached.isTimedOut(_nanoTimeOut) ? cached.getCacheObject() : null;
  }

  /**
   * Holds a cached object together with its creation time
   */
  private static class TimeToLiveCacheWrapper<K> {

    private final K _cacheObject;
    private long _created;

    TimeToLiveCacheWrapper(K cacheObject) {
      _cacheObject = cacheObject;
      _created = System.nanoTime();
    }

    public K getCacheObject() {
      return _cacheObject;
    }

    public boolean isTimedOut(long timeOutNanos) {
      // Subtracting nanoTime values keeps the comparison correct across overflow; a timeout of
      // zero or less means always expired.
      return System.nanoTime() - _created >= timeOutNanos;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof TimeToLiveCacheWrapper && Objects.equal(_cacheObject, ((TimeToLiveCacheWrapper) obj).getCacheObject());
    }

    @Override
    public int hashCode() {
      // Fails with NullPointerException for null values.
      return _cacheObject.hashCode() ^ 0x2a;
    }
  }
}
