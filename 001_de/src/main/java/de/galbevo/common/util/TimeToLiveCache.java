/*
 * Wraps each value in a holder stamped with System.nanoTime() and stores the holders in a delegate
 * cache of the chosen CacheType. Reads treat a holder whose age has reached the timeout as absent.
 * get, isSet and setIfAbsent also remove such a holder at once, so expiry happens on access rather
 * than on a timer.
 */
package de.galbevo.common.util;

import java.util.Iterator;

/**
 * Decoator for {@link Cache} items get discarded after a specified timeout.
 */
public class TimeToLiveCache<K, V> implements Cache<K, V> {

  /**
   * Age limit in nanoseconds; a value of 0 or less makes every entry count as expired when read.
   */
  private final long _nanoTimeOut;
  private final Cache<K, TimeToLiveCacheWrapper<V>> _delegate;

  private TimeToLiveCache(long nanoTimeOut, CacheType type) {
    this._nanoTimeOut = nanoTimeOut;
    _delegate = Cache.Factory.<K, TimeToLiveCacheWrapper<V>>create(type);
  }

  /**
   * Creates a new instance of {@link TimeToLiveCache}
   *
   * @param nanoTimeOut  timeout for cached entries
   * @param type         {@link CacheType} to use for underlying cache
   */
  public static <K, V> TimeToLiveCache<K, V> create(long nanoTimeOut, CacheType type) {
    return new TimeToLiveCache<K, V>(nanoTimeOut, type);
  }

  @Override
  public V setIfAbsent(K key, V value) {
    final V cached = _get(key);
    if (cached == null) {
      // The _get call above has already dropped an expired holder for this key, so a stale entry
      // does not block the new value.
      return _delegate.setIfAbsent(key, new TimeToLiveCacheWrapper<V>(value)).getCacheObject();
    }
    return cached;
  }

  @Override
  public void set(K key, V value) {
    _delegate.set(key, new TimeToLiveCacheWrapper<V>(value));
  }

  @Override
  public V remove(K key) {
    // A holder that had already expired yields null, as if the key were absent.
    return _checkAndGet(_delegate.remove(key));
  }

  @Override
  public Iterator<K> keys() {
    // Keys come straight from the delegate, so they include entries that have expired but have not
    // yet been removed.
    return _delegate.keys();
  }

  @Override
  public Iterator<V> values() {
    final FilteredIterator<TimeToLiveCacheWrapper<V>> filteredIterator = new FilteredIterator<TimeToLiveCacheWrapper<V>>(_delegate.values()) {
      @Override
      public boolean isValid(TimeToLiveCacheWrapper<V> o) {
        // Each expired holder met during iteration is removed through the iterator and skipped.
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

  @Override
  public boolean remove(K key, V expected) {
    // Holder equality looks only at the wrapped value, so the fresh timestamp on this holder does
    // not stop it matching the stored one.
    return _delegate.remove(key, new TimeToLiveCacheWrapper<V>(expected));
  }

  @Override
  public void clear() {
    _delegate.clear();
  }

  @Override
  public V get(K key) {
    return _get(key);
  }

  /**
   * Returns the cached value without checking its timeout.
   *
   * <b>Warning:</b> Client code should avoid using this method!
   */
  V getNoCheck(K key) {
    TimeToLiveCacheWrapper<V> cached = _delegate.get(key);
    return cached != null ? cached.getCacheObject() : null;
  }

  @Override
  public boolean isSet(K key) {
    return _get(key) != null;
  }

  @Override
  public void addEvictedListener(EvictedListener<K> listener) {
    _delegate.addEvictedListener(listener);
  }

  @Override
  public void removeEvictedListener(EvictedListener<K> listener) {
    _delegate.removeEvictedListener(listener);
  }

  private V _get(K key) {
    final TimeToLiveCacheWrapper<V> cached = _delegate.get(key);
    final V result = _checkAndGet(cached);
    // A holder that exists but gives null (expired) is removed; a missing key leaves the delegate
    // untouched.
    if (result == null && cached != null) {
      _delegate.remove(key);
    }
    return result;
  }

  private V _checkAndGet(TimeToLiveCacheWrapper<V> cached) {
    if (cached == null) {
      return null;
    }
    // With a timeout of 1_000_000_000 (one second), a holder 999 ms old returns its value, while
    // one exactly 1 s old returns null because the test is >=.
    return cached.isTimedOut(_nanoTimeOut) ? null : cached.getCacheObject();

  }

  private static class TimeToLiveCacheWrapper<K> {

    private final K _cacheObject;
    private long _created;

    TimeToLiveCacheWrapper(K cacheObject) {
      this._cacheObject = cacheObject;
      this._created = System.nanoTime();
    }

    public K getCacheObject() {
      return _cacheObject;
    }

    public boolean isTimedOut(long timeOutNanos) {
      return System.nanoTime() - _created >= timeOutNanos;
    }

    @Override
    public boolean equals(Object obj) {
      return obj instanceof TimeToLiveCacheWrapper && Objects.equal(_cacheObject, ((TimeToLiveCacheWrapper) obj).getCacheObject());
    }

    @Override
    public int hashCode() {
      // Uses only the wrapped value, matching equals, so equal values hash alike whatever their
      // creation time.
      return _cacheObject.hashCode() ^ 0x2a;
    }
  }
}
