package de.galbevo.common.util;

import de.galbevo.common.function.UnaryFunction;

/**
 * A cachting factory, which cache entries via (probabyl simpler) keys.
 * This is useful when the {@link de.galbevo.common.function.UnaryFunction} to get an underlying value is complex and for a broad set of
 * different requests the equals to the needed no value. let take this Function for Person: {@link de.galbevo.common.function.UnaryFunction}&lt;Person, Address&gt;
 * If the function only need the city to find the address - and for graet part of the input the same address is returned -
 * its better to establish a key (city name) to improve cache hits.
 *
 * @param <R> Request Objekt Type. This type is used to extract the key of the KeySimplifyingCachingFactory
 * @param <K> The type of keys maintained by KeySimplifyingCachingFactory
 * @param <V> The type of mapped values
 */
public class KeySimplifyingCachingFactory<R, K, V> implements CachingFactoryBase<R, V> {

  private final UnaryFunction<K, R> _requestToKeyFactory;
  private final CachingFactory<K, V> _cachingFactory;

  /**
   * Static, so it is shared across all instances; the cache's value factory reads the pending
   * request from here because it only receives the key.
   */
  private static final ThreadLocal<Object> _requestObject = new ThreadLocal<Object>();

  public static <R, K, V> Builder<R, K, V> builder() {
    return new Builder<R, K, V>();
  }

  public static class Builder<R, K, V> {

    private UnaryFunction<K, R> _requestToCacheKeyFactory;
    private UnaryFunction<V, R> _cacheValueCreationFactory;
    private CachingFactory.ValueCreationStrategy _valueCreationStrategy = CachingFactory.ValueCreationStrategy.PREVENT_DUPLICATE_CREATION;
    private CacheType _cacheType = CacheType.WEAK;
    private int _lruSize = 0;

    public Builder<R, K, V> requestToCacheKeyFactory(UnaryFunction<K, R> requestToCacheKeyFactory) {
      _requestToCacheKeyFactory = requestToCacheKeyFactory;
      return this;
    }

    public Builder<R, K, V> cacheValueCreationFactory(UnaryFunction<V, R> cacheValueCreationFactory) {
      _cacheValueCreationFactory = cacheValueCreationFactory;
      return this;
    }

    public Builder<R, K, V> valueCreationStrategy(CachingFactory.ValueCreationStrategy valueCreationStrategy) {
      _valueCreationStrategy = valueCreationStrategy;
      return this;
    }

    public Builder<R, K, V> cacheType(CacheType cacheType) {
      _cacheType = cacheType;
      return this;
    }

    public Builder<R, K, V> lruSize(int lruSize) {
      _lruSize = lruSize;
      return this;
    }

    public KeySimplifyingCachingFactory<R, K, V> create() {
      if (_requestToCacheKeyFactory == null) {
        throw new IllegalArgumentException("request to cachekey factory missing");
      }
      if (_cacheValueCreationFactory == null) {
        throw new IllegalArgumentException("cache creation factory missing");
      }
      return new KeySimplifyingCachingFactory<R, K, V>(_requestToCacheKeyFactory, _cacheValueCreationFactory, _valueCreationStrategy, _cacheType, _lruSize);
    }
  }

  /**
   * Simple Constructor to setup a CachingFactory:
   *
   * @param requestToKeyFactory Factory, which is used to create an key object of type K. This key is used to access the underlying cache of
   * this factory
   * @param factory factory to create an Object of Type V. All in the request incoming request data: is available in a threadlocal field, so
   * the original request objects reference can be used in the factory method
   * @see CachingFactory#create(UnaryFunction, CachingFactory.ValueCreationStrategy, CacheType, int)
   */
  private KeySimplifyingCachingFactory(UnaryFunction<K, R> requestToKeyFactory,
                                       final UnaryFunction<V, R> factory,
                                       CachingFactory.ValueCreationStrategy strategy, CacheType cacheType, int lruSize) {
    _requestToKeyFactory = requestToKeyFactory;
    // The wrapped function ignores cacheKey and builds the value from the whole request of the
    // calling thread, so the first request per key decides the cached value.
    _cachingFactory = CachingFactory.<K, V>create(new UnaryFunction<V, K>() {

      @Override
      public V invoke(K cacheKey) {
        // Unchecked cast; the object stored here is always the R passed to get on this thread.
        return factory.invoke((R) _requestObject.get());
      }

    }, strategy, cacheType, lruSize);
  }

  private K getKey(R request) {
    return _requestToKeyFactory.invoke(request);
  }

  public V invoke(R parameter) {
    return get(parameter);
  }

  public V get(R request) {
    K key = getKey(request);
    // A null key means no caching and no value creation: null is returned.
    if (key == null) {
      return null;
    }
    // Must be set before the cache lookup, since the value factory may run inside it on this
    // thread.
    _requestObject.set(request);
    try {
      return _cachingFactory.get(key);
    } finally {
      // Removed even on failure so a later call on a pooled thread never sees a stale request.
      _requestObject.remove();
    }
  }

  /**
   * Unlike get, a null key is passed on to the cache unchecked.
   */
  public V getIfSet(R request) {
    return _cachingFactory.getIfSet(getKey(request));
  }

  public void clear() {
    _cachingFactory.clear();
  }

  public boolean containsKey(R request) {
    // An entry holding a null value counts as absent.
    return getIfSet(request) != null;
  }

  public V remove(R request) {
    return _cachingFactory.remove(getKey(request));
  }

  public void put(R request, V value) {
    _cachingFactory.put(getKey(request), value);
  }
}
