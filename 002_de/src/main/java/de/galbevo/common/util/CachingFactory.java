package de.galbevo.common.util;

import de.galbevo.common.InterruptedError;
import de.galbevo.common.function.UnaryFunction;

import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

/**
 * The caching factory can be used in combination with a function to create values
 * for a given key and cache them. The following configuration variations can be applied:
 * <ul>
 * <li>Strong, Soft, Weak, None: the type the cache uses to hold cache elements</li>
 * <li>Duplicate Values: whether duplicate creation of equal elements can occur or not.</li>
 * </ul>
 * <b>Warning:</b> When using certain factories that delegate further calls to {@link CachingFactory#invoke(Object)} for different keys,
 * these CachingFactory methods could block each other.<br>
 * Example:
 * <pre>{@code
 * CachingFactory<Type1, Type2> cache1 = CachingFactory.create(
 *     new UnaryFunction<Type2, Type1>() {
 *          public Type2 invoke(Type1 key1) {
 *             //in this factory lies the mistake!!!!
 *             Type3 key3 = transformKey(key1);
 *             return cache2.get(key3);//indirect recursion, deadlock
 *          }
 *     },
 *     CachingFactory.PREVENT_DUPLICATE_CREATION,
 *     CacheType.WEAK
 * );
 *
 * CachingFactory<Type3, Type2> cache2 = CachingFactory.create(
 *     new UnaryFunction<Type2, Type3>() {
 *          public Type2 invoke(Type3 key3) {
 *             return cache1.get(key3.getKey());//indirect recursion, deadlock
 *          }
 *     },
 *     CachingFactory.PREVENT_DUPLICATE_CREATION,
 *     CacheType.WEAK
 * );
 * }</pre>
 * <p>
 * As an alternative, prefer to use <em>strategy</em><code>.</code>ALLOW_DUPLICATE_CREATION<code>.get()</code> in these cases.
 * </p>
 */
public class CachingFactory<K, V> implements CachingFactoryBase<K, V>
{
	/**
	 * Read once when the class loads; the spin count below depends on it.
	 */
	private static final int NCPUS = Runtime.getRuntime().availableProcessors();

	/**
	 * Spinning is useless on a single processor, so waiters skip straight to parking there.
	 */
	private static final int SPIN_COUNT = NCPUS < 2 ? 0 : 512;

	/**
	 * Private sentinel so a factory result of null can be stored: the node treats a null _value as
	 * "not yet set".
	 */
	private static final Object NULL = new int[0];

	/**
	 * Supported Value Creation Strategies.
	 */
	public static enum ValueCreationStrategy
	{


		/**
		 * This strategy prevents the same param to create values cached by the calling instance more than once.
		 * This is done by putting temporary locks in the cache while a value is being created.
		 * During that time a client thread waiting for this param will wait until the creation finished and return the value as well.
		 */
		PREVENT_DUPLICATE_CREATION
				{
					/**
					 * {@inheritDoc}
					 */
					@Override
					@SuppressWarnings("unchecked")
					<K, V> V get(Cache<K, Object> cache, UnaryFunction<V, K> factory, K key)
					{
						// Loops until a value is returned or rethrown; losing a race for the
						// placeholder, or finding its slot empty, starts again.
						while (true) {
							Object o = cache.get(key);
							if (o == null) {
								SpinAndWaitNode spinAndWaitNode = new SpinAndWaitNode();
								// Only the thread whose placeholder was stored runs the factory;
								// the others wait on that placeholder.
								if (cache.setIfAbsent(key, spinAndWaitNode) == spinAndWaitNode) {
									try {
										o = factory.invoke(key);
									}
									catch (RuntimeException | Error e) {
										// Failures are stored as values, so waiting threads
										// rethrow the same cause instead of calling the factory
										// again.
										o = new FactoryException(e);
									}
									// False when a concurrent put already completed the node; the
									// loop then reads that value.
									if (spinAndWaitNode.setValue(o)) {
										// The stored FactoryException stays cached, so later gets
										// rethrow it until it is removed.
										cache.set(key, o);//replaces the node with the created value
										if (o instanceof FactoryException) {
											Objects.rethrowException(((Throwable) o).getCause());
										}
										return (V) o;
									}
									continue;
								}
							}
							else if (o instanceof SpinAndWaitNode) {//currently being created
								o = ((SpinAndWaitNode) o).getValue();
							}
							if (o instanceof FactoryException) {
								Objects.rethrowException(((Throwable) o).getCause());
							}
							else if (o != null) {
								return (V) o;
							}
						}
					}

					/**
					 * {@inheritDoc}
					 */
					@Override
					@SuppressWarnings("unchecked")
					<K, V> void put(Cache<K, Object> cache, K key, V value)
					{
						Object o;
						do {
							o = cache.setIfAbsent(key, value);
						}
						while (o instanceof SpinAndWaitNode && !((SpinAndWaitNode) o).setValue(value));
						// Covers a live value already present, or a placeholder the put completed;
						// either way the value is stored for good.
						if (o != value) {
							cache.set(key, value);//gets replaced
						}
					}

					/**
					 * {@inheritDoc}
					 */
					@Override
					@SuppressWarnings("unchecked")
					<K, V> V getIfSet(Cache<K, Object> cache, UnaryFunction<V, K> factory, K key)
					{
						Object o = cache.get(key);
						if (o == null) {
							return null;
						}
						if (o instanceof SpinAndWaitNode) {//value may still be being created
							// Null while creation is still running, so the call returns null
							// without blocking.
							o = ((SpinAndWaitNode) o)._value;//getValue() would wait for the result, which we don't want here.
						}
						if (o instanceof FactoryException) {
							return null;
						}
						else {
							return (V) o;
						}
					}

					/**
					 * {@inheritDoc}
					 */
					@Override
					@SuppressWarnings("unchecked")
					<K, V> V remove(Cache<K, Object> cache, K key)
					{
						Object o;
						do {
							o = cache.get(key);
							if (o == null) {
								return null;
							}
							if (o instanceof SpinAndWaitNode) {//value still being created: nothing to remove yet
								o = ((SpinAndWaitNode) o)._value;
								if (o == null) {
									return null;
								}
							}
						}
						while (!cache.remove(key, o));
						if (o instanceof FactoryException) {
							return null;
						}
						else {
							return (V) o;
						}
					}

					/**
					 * {@inheritDoc}
					 */
					@Override
					@SuppressWarnings("unchecked")
					<K, V> boolean remove(Cache<K, Object> cache, K key, V value)
					{
						Object o = cache.get(key);
						if (o == null) {
							return false;
						}
						else if (value.equals(o)) {
							return cache.remove(key, o);
						}
						else if (o instanceof SpinAndWaitNode) {//wait for the value being created and compare it
							V currentValue = (V) ((SpinAndWaitNode) o).getValue();

							// After creation the cache may hold the placeholder or the created
							// value, so both removals are tried.
							return value.equals(currentValue) && (cache.remove(key, currentValue) || cache.remove(key, value));
						}
						return false;
					}
				},


		/**
		 * This strategy allows the same param to create values cached by the calling instance more than once.
		 * Concurrent callers may each create a value; the first one stored in the cache is returned.
		 */
		ALLOW_DUPLICATE_CREATION
				{
					/**
					 * {@inheritDoc}
					 */
					@Override
					@SuppressWarnings("unchecked")
					<K, V> V get(Cache<K, Object> cache, UnaryFunction<V, K> factory, K key)
					{
						V v = (V) cache.get(key);
						if (v != null) {
							return v;
						}
						// Concurrent callers may each run the factory; setIfAbsent keeps the first
						// stored value and returns it to all. A factory exception propagates and
						// nothing is cached.
						return (V) cache.setIfAbsent(key, factory.invoke(key));
					}

					/**
					 * {@inheritDoc}
					 */
					@Override
					@SuppressWarnings("unchecked")
					<K, V> V getIfSet(Cache<K, Object> cache, UnaryFunction<V, K> factory, K key)
					{
						Object o = cache.get(key);
						if (o instanceof FactoryException) {
							return null;
						}
						else {
							return (V) o;
						}
					}

					/**
					 * {@inheritDoc}
					 */
					@Override
					<K, V> boolean remove(Cache<K, Object> cache, K key, V value)
					{
						return cache.remove(key, value);
					}

					/**
					 * {@inheritDoc}
					 */
					@Override
					@SuppressWarnings("unchecked")
					<K, V> V remove(Cache<K, Object> cache, K key)
					{
						Object o = cache.remove(key);
						if (o instanceof FactoryException) {
							return null;
						}
						else {
							return (V) o;
						}
					}

				};

		/**
		 * Gets the value for a key, either retrieved from the cache or created via the factory.
		 *
		 * @param cache   the cache to use.
		 * @param factory the factory to use for creating values.
		 * @param key     the key to use.
		 *
		 * @return a retrieved or instantiated value for a cache key.
		 */
		abstract <K, V> V get(Cache<K, Object> cache, UnaryFunction<V, K> factory, K key);

		/**
		 * Sets a key/value pair in the cache regardless of the behavior of the factory.
		 *
		 * @param cache the cache to use.
		 * @param key   the key to use.
		 * @param value the value to set.
		 */
		<K, V> void put(Cache<K, Object> cache, K key, V value)
		{
			cache.set(key, value);
		}

		/**
		 * Returns a value for a given key, either from the cache or null, if none exists.
		 *
		 * @param cache   the cache to use.
		 * @param factory the factory to use.
		 * @param key     the key to use.
		 *
		 * @return a retrieved value for a cache key or null if none exists.
		 */
		abstract <K, V> V getIfSet(Cache<K, Object> cache, UnaryFunction<V, K> factory, K key);

		/**
		 * Removes a value from the cache regardless of the behavior of the factory.
		 *
		 * @param cache the cache to use.
		 * @param key   the key to use.
		 *
		 * @return the removed value for the key.
		 */
		abstract <K, V> V remove(Cache<K, Object> cache, K key);

		/**
		 * Removes a value from the cache for an arbitrary key only if there is a matching value.
		 *
		 * @param cache the cache to use.
		 * @param key   the key of a value that should be removed.
		 * @param value the value to match.
		 *
		 * @return whether a matching value has been found and removed.
		 */
		abstract <K, V> boolean remove(Cache<K, Object> cache, K key, V value);
	}


	/**
	 * @see ValueCreationStrategy#PREVENT_DUPLICATE_CREATION
	 */
	public static final ValueCreationStrategy PREVENT_DUPLICATE_CREATION = ValueCreationStrategy.PREVENT_DUPLICATE_CREATION;

	/**
	 * @see ValueCreationStrategy#ALLOW_DUPLICATE_CREATION
	 */
	public static final ValueCreationStrategy ALLOW_DUPLICATE_CREATION = ValueCreationStrategy.ALLOW_DUPLICATE_CREATION;

	private final Cache<K, Object> _cache;
	private final UnaryFunction<V, K> _factory;
	private final ValueCreationStrategy _strategy;

	public static <K, V> CachingFactory<K, V> create(UnaryFunction<V, K> factory)
	{
		return new CachingFactory<>(factory, PREVENT_DUPLICATE_CREATION, CacheType.WEAK, 0);
	}

	/**
	 * Create a new CachingFactory strategy holding on to the specified constructor function.
	 *
	 * @param factory        a function that creates values for a given key. the function output type is expected to match the value type parameter V.
	 * @param strategy       the value creation strategy to use.
	 * @param cacheType      the cache type to use.
	 * @param <K>            the key type to put.
	 * @param <V>            the value type to return.
	 */
	public static <K, V> CachingFactory<K, V> create(UnaryFunction<V, K> factory, ValueCreationStrategy strategy, CacheType cacheType)
	{
		return new CachingFactory<>(factory, strategy, cacheType, 0);
	}

	/**
	 * Create a new CachingFactory strategy holding on to the specified constructor function.
	 *
	 * @param factory        a function that creates values for a given key. the function output type is expected to match the value type parameter V.
	 * @param strategy       the value creation strategy to use.
	 * @param cacheType      the cache type to use.
	 * @param lruSize        the maximum number of entries held by the LRU cache.
	 *                       A positive value enables and parameterizes the LRU cache for faster lookup of already created values.
	 * @param <K>            the key type to put.
	 * @param <V>            the value type to return.
	 */
	public static <K, V> CachingFactory<K, V> create(UnaryFunction<V, K> factory, ValueCreationStrategy strategy, CacheType cacheType, int lruSize)
	{
		return new CachingFactory<>(factory, strategy, cacheType, lruSize);
	}

	protected CachingFactory(UnaryFunction<V, K> factory, ValueCreationStrategy strategy, CacheType cacheType, int lruSize)
	{
		_cache = Cache.Factory.create(cacheType, lruSize);
		_factory = factory;
		_strategy = strategy;
	}

	@Override
	public V get(K key)
	{
		return _strategy.get(_cache, _factory, key);
	}

	@Override
	public V getIfSet(K key)
	{
		return _strategy.getIfSet(_cache, _factory, key);
	}

	@Override
	public V invoke(K key)
	{
		return get(key);
	}

	public void clear()
	{
		_cache.clear();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public V remove(K key)
	{
		return _strategy.remove(_cache, key);
	}

	/**
	 * Removes the value for the key only if it equals the specified one.
	 *
	 * @param key   the key to use.
	 * @param value the value to match.
	 *
	 * @return whether a matching value has been found and removed.
	 */
	public boolean remove(K key, V value)
	{
		return _strategy.remove(_cache, key, value);
	}

	/**
	 * Returns an iterator of the cache's keys.
	 *
	 * @return an iterator of the cache's keys.
	 */
	public Iterator<K> keys()
	{
		return _cache.keys();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void put(K key, V value)
	{
		_strategy.put(_cache, key, value);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean containsKey(K key)
	{
		// A null result or a failed creation counts as absent.
		return getIfSet(key) != null;
	}

	private static Object maskNull(Object value)
	{
		if (value == null) {
			return NULL;
		}
		else {
			return value;
		}
	}

	private static Object unmaskNull(Object value)
	{
		if (value == NULL) {
			return null;
		}
		else {
			return value;
		}
	}

	/**
	 * The referenced thread is the one to unpark once the value is set; null means the value is
	 * set or being set.
	 */
	private static final class SpinAndWaitNode extends AtomicReference<Thread>
	{
		private static final long serialVersionUID = 0L;

		private volatile Object _value;
		/**
		 * Reads the creating thread before the constructor sets it, so it starts as null.
		 */
		private transient volatile Thread _initialThread = super.get();

		SpinAndWaitNode()
		{
			super(Thread.currentThread());
		}

		public Object getValue()
		{
			// Busy-waits up to SPIN_COUNT reads before paying for a park.
			for (int i = 0; i < SPIN_COUNT; ++i) {
				if (_value != null) {
					return unmaskNull(_value);
				}
			}

			Thread currentThread = Thread.currentThread();
			// A factory that asks again for its own key would wait on itself forever, so this
			// fails instead.
			if (_initialThread == currentThread) {
				throw(new IllegalStateException("recursive get() call detected"));
			}

			long parkDuration = 1L;
			Thread thread;
			do {
				thread = super.get();
				if (thread == null) {
					if (_value != null) {
						return unmaskNull(_value);
					}
					LockSupport.parkNanos(parkDuration);//park some more
					if (currentThread.isInterrupted()) {
						throw(new InterruptedError());
					}
					// Backoff grows by 10 ms per round: waits are 1 ns, then about 10 ms, 20 ms
					// and so on.
					parkDuration += TimeUnit.MILLISECONDS.toNanos(10L);
				}
				else if (compareAndSet(thread, currentThread)) {
					LockSupport.park();
					// The thread this one replaced is woken first, also when this one gives up
					// on an interrupt, so it never stays parked.
					LockSupport.unpark(thread);
					if (currentThread.isInterrupted()) {
						throw(new InterruptedError());
					}
				}
			}
			while (_value == null);
			return unmaskNull(_value);
		}

		public boolean setValue(Object v)
		{
			Thread waitingThread;
			do {
				waitingThread = super.get();
				if (waitingThread == null) {
					return false;
				}
			}
			while (!compareAndSet(waitingThread, null));

			_value = maskNull(v);
			LockSupport.unpark(waitingThread);
			_initialThread = null;
			return true;
		}

		// Not meant to be serialized
		@SuppressWarnings("unused")
		private void writeObject(ObjectOutputStream s) throws NotSerializableException
		{
			// A thread reference cannot be restored meaningfully, so serialization is refused.
			throw(new NotSerializableException());
		}
	}

	private static class FactoryException extends RuntimeException
	{
		private static final long serialVersionUID = 0L;

		FactoryException(Throwable cause)
		{
			super(cause);
		}

		/**
		 * Skips stack capture; the exception only carries a cause and is cached and rethrown.
		 */
		@Override
		public Throwable fillInStackTrace()
		{
			return this;
		}
	}
}
