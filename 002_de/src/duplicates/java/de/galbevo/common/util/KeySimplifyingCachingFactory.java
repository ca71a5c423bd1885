package de.galbevo.common.util;

import de.galbevo.common.function.UnaryFunction;

/**
 * Wraps a {@link UnaryFunction} and caches the returned values (weakly by default) by a key that is extracted from request by a given key factory.
 * The wrapped function should create values based on the request, e.g. an ApiSession.
 * But if only the domain object, e.g. a user-id, is used as key, then the ApiSession object cannot be garbage collected as long as this user is logged in.
 * By turning the domain object into a WeakReference in a key class a caching does not prevent the garbage collector to do its work.
 * In addition the domain object can be wrapped and transformed into a "real" key type like int or String before doing a lookup in the cache.
 *
 * This class is thread-safe.
 * @param <R> parameter type of key factory - and type of the factory that is returned
 * @param <K> key type (transformed from R) - parameter type of cachingFactory
 * @param <V> type of result of the factory and (last) of the caching factory
 */
public class KeySimplifyingCachingFactory<R, K, V> implements CachingFactoryBase<R, V> {
	/**
	 * Turns a request into the cache key; a null key means that request bypasses the cache
	 * entirely.
	 */
	private final UnaryFunction<K, R>    _requestToKeyFactory;
	private final CachingFactory<K, V>   _cachingFactory;

	// holds the request of the running call for each calling thread
	private static final ThreadLocal<Object> _requestObject = new ThreadLocal<>();

	/**
	 * @see Builder
	 * @return a builder for a {@link KeySimplifyingCachingFactory}
	 */
	public static <R, K, V> Builder<R, K ,V> builder() {
		return new Builder<>();
	}

	public static class Builder<R, K, V> {
		private UnaryFunction<K, R>                             _requestToCacheKeyFactory;			// returns the key for the "calculation"
		private UnaryFunction<V, R>                             _cacheValueCreationFactory; 		// produces value for key from parameter type
		private CachingFactory.ValueCreationStrategy            _valueCreationStrategy = CachingFactory.ValueCreationStrategy.PREVENT_DUPLICATE_CREATION;
		private CacheType                                       _cacheType = CacheType.WEAK;
		private int                                             _lruSize = 0;

		public Builder<R, K, V> requestToCacheKeyFactory(final UnaryFunction<K, R> requestToCacheKeyFactory) {
			_requestToCacheKeyFactory = requestToCacheKeyFactory;
			return this;
		}

		public Builder<R, K, V> cacheValueCreationFactory(final UnaryFunction<V, R> cacheValueCreationFactory) {
			_cacheValueCreationFactory = cacheValueCreationFactory;
			return this;
		}

		public Builder<R, K, V> valueCreationStrategy(final CachingFactory.ValueCreationStrategy valueCreationStrategy) {
			_valueCreationStrategy = valueCreationStrategy;
			return this;
		}

		public Builder<R, K, V> cacheType(final CacheType cacheType) {
			_cacheType = cacheType;
			return this;
		}

		public Builder<R, K, V> lruSize(final int lruSize) {
			_lruSize = lruSize;
			return this;
		}

		/**
		 * Both factories are required, while strategy, cache type and LRU size fall back to the
		 * defaults set on the fields above.
		 */
		public KeySimplifyingCachingFactory<R, K, V> create() {
			if (_requestToCacheKeyFactory == null) {
				throw new IllegalArgumentException("request to cachekey factory missing");
			}

			if (_cacheValueCreationFactory == null) {
				throw new IllegalArgumentException("cache creation factory missing");
			}

			return new KeySimplifyingCachingFactory<>(
					  _requestToCacheKeyFactory,
					  _cacheValueCreationFactory,
					  _valueCreationStrategy,
					  _cacheType,
					  _lruSize
			);
		}
	}

	/**
	 * use this only via the builder, as it is position sensitive
	 * @see #builder()
	 */
	private KeySimplifyingCachingFactory(
			final UnaryFunction<K, R> requestToKeyFactory,
			final UnaryFunction<V, R> factory,
			final CachingFactory.ValueCreationStrategy strategy,
			final CacheType cacheType,
			final int lruSize
	) {
		_requestToKeyFactory = requestToKeyFactory;
		_cachingFactory = CachingFactory.<K, V>create(
			new UnaryFunction<V, K>() {
				@Override
				public V invoke(K cacheKey) {
					return factory.invoke((R) _requestObject.get());
				}
			},
			strategy,
			cacheType,
			lruSize
		);
	}

	private K getKey(final R request) {
		return _requestToKeyFactory.invoke(request);
	}

	@Override
	public V invoke(R parameter) {
		return get(parameter);
	}

	@Override
	public V get(final R request) {
		final K key = getKey(request);
		if (key == null) {
			// Nothing is computed or stored for a null key, and the caller gets null back.
			return null; // no caching at all
		}

		// Must be set before the cache lookup, because value creation inside the cache reads it.
		_requestObject.set(request);

		try {
			return _cachingFactory.get(key);
		} finally {
			// Removed even when creation throws, so no request object stays behind on a pooled
			// thread.
			_requestObject.remove();
		}
	}

	@Override
	public V getIfSet(final R request) {
		return _cachingFactory.getIfSet(getKey(request));
	}

	public void clear() {
		_cachingFactory.clear();
	}

	@Override
	public V remove(final R request) {
		return _cachingFactory.remove(getKey(request));
	}

	@Override
	public void put(final R request, final V value) {
		_cachingFactory.put(getKey(request), value);
	}

	@Override
	public boolean containsKey(final R request) {
		// A value that is stored but null counts as absent here.
		return getIfSet(request) != null;
	}
}
