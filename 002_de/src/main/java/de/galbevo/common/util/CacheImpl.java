package de.galbevo.common.util;

import de.galbevo.common.ThreadFactoryProvider;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Implementation of the {@link de.galbevo.common.util.Cache Cache} interface.
 *
 */
public class CacheImpl<K, V> implements Cache<K, V>
{

	/**
	 * ReferenceQueue is used for soft/weak references found in the underlying ConcurrentHashMap.
	 * (KeyValueEntry extends those indirectly)
	 * When used soft/weak references are garbage collected, the entry objects are returned to this ReferenceQueue.
	 * The returned entry objects are removed from the underlying map and the eviction listeners are notified.
	 */
	private static final ReferenceQueue<Object> REFERENCE_QUEUE = new ReferenceQueue<>();

	/**
	 * Whether stale entries are removed inline on cache access.
	 * This is the case when the cleaner thread could not be started.
	 */
	private static final boolean INLINE_CLEANING;
	static {
		// Runs for the lifetime of the JVM: blocks on the shared queue and, for each collected
		// value, drops the stale map entry before notifying listeners.
		Runnable cleaner = new Runnable()
		{
			@Override
			public void run()
			{
				try {
					while (true) {
						//noinspection unchecked
						KeyValueEntry<?, ?> reference = (KeyValueEntry<?, ?>) REFERENCE_QUEUE.remove();
						// Removal uses the entry itself as expected value, so a newer entry stored
						// under the same key is never removed by a stale reference.
						cleanEntry(reference);
						// Listeners are notified only when the value is really gone; an entry that
						// was cleared explicitly through clear() never reaches the queue, so
						// explicit removals raise no eviction.
						if (reference.isNull()) {
							try {
								//noinspection unchecked
								reference.evicted();
							}
							catch (RuntimeException ex) {
								// A failing listener must not end the cleaner loop for all caches.
							}
						}
					}
				}
				catch (InterruptedException e) {
					// Interruption is the only way this loop ends; after that, stale entries are
					// no longer removed by this thread and accumulate in the queue.
					Thread.currentThread().interrupt(); // restore the interrupt flag and leave the loop
				}
			}
		};

		// Any failure to obtain or start the thread switches every cache to inline cleaning
		// instead of failing class initialization.
		boolean threadStarted;
		try {
			Thread thread = ThreadFactoryProvider.getThreadFactory().newThread(cleaner);
			if (thread == null) {
				threadStarted = false;
			}
			else {
				// Daemon, so the endless cleaner loop never keeps the JVM alive.
				thread.setDaemon(true);
				thread.setName("cache evictor");
				thread.start();
				threadStarted = true;
			}
		}
		catch (RuntimeException e) {
			threadStarted = false;
		}

		// Computed once for the whole class, so every instance shares one cleaning mode and one
		// queue.
		INLINE_CLEANING = !threadStarted;
	}


	/**
	 * Implemented with a ConcurrentHashMap without locking.
	 *
	 * Reference System:
	 *
	 * <pre>
	 *     Map
	 *  Key --> KeyValueEntry --> user value (weak/soft reference)
	 *                       \--> CacheImpl (weak reference)
	 * </pre>
	 *
	 * The reference queue stores the stale entries that should be removed from the map.
	 * They are removed either by the cleaner thread or inline on cache access.
	 *
	 * The KeyValueEntry classes represent the weak/soft references to the broker objects (= values) and link back to the CacheImpl instance.
	 *
	 *
	 */
	private final ConcurrentMap<K, KeyValueEntry<K, V>> _map;
	private final boolean _useSoftRefs;
	/**
	 * One weak self reference is shared by all entries, so entries never keep an otherwise
	 * unreachable cache alive; once the cache is collected, its queued entries are simply dropped.
	 */
	private final WeakReference<CacheImpl<K, V>> _weakSelfRef;
	private final ConcurrentHashSet<EvictedListener<K>> _evictionListeners;


	protected CacheImpl()
	{
		this(false);
	}

	protected CacheImpl(boolean useSoftReferences)
	{
		// Instance creation is also a cache access, so it drains one stale entry as well.
		cleanInline();
		_useSoftRefs = useSoftReferences;
		_map = new ConcurrentHashMap<>();
		_weakSelfRef = new WeakReference<>(this);
		_evictionListeners = new ConcurrentHashSet<>();
	}

	/**
	 * Takes at most one entry per call, so with inline cleaning the queue shrinks only as fast as
	 * caches are accessed.
	 */
	private static void cleanInline()
	{
		// With a running cleaner thread this is a no-op, and queued entries are left to that
		// thread.
		if (INLINE_CLEANING) {
			//noinspection unchecked
			KeyValueEntry<?, ?> reference = (KeyValueEntry<?, ?>) REFERENCE_QUEUE.poll();
			if (reference != null) {
				//noinspection unchecked
				cleanEntry(reference);
				if (reference.isNull()) {
					//noinspection unchecked
					reference.evicted();
				}
			}
		}
	}

	private static <K, V> void cleanEntry(KeyValueEntry<K, V> entry)
	{
		// The owning cache may already be collected; then there is no map left to clean.
		CacheImpl<K, V> cache = entry.getCache().get();
		if (cache != null) {
			cache._map.remove(entry.getKey(), entry);
		}
	}

	/**
	 * Answers whether the cache holds an entry for the specified key.
	 *
	 * @param key The cache key
	 *
	 * @return whether the cache holds an entry for the specified key.
	 */
	@Override
	public boolean isSet(K key)
	{
		cleanInline();
		return _map.containsKey(key);
	}

	/**
	 * Gets the value for the specified key.
	 *
	 * @param key The cache key
	 *
	 * @return the value for the specified key.
	 */
	@Override
	public V get(K key)
	{
		cleanInline();
		KeyValueEntry<K, V> ref = _map.get(key);
		if (ref == null) {
			return null;
		}
		else {
			V v = ref.get();
			if (v == null) {
				// Conditional removal keeps an entry that another thread stored meanwhile under
				// the same key.
				_map.remove(key, ref);
				return null;
			}
			return v;
		}
	}

	@Override
	public V setIfAbsent(K key, V value)
	{
		cleanInline();
		// Fast path without allocating an entry when a live value is already present.
		KeyValueEntry<K, V> existingRef = _map.get(key);
		if (existingRef != null) {
			V v = existingRef.get();
			if (v != null) { //return early when the value already exists. otherwise create a new entry
				return v;
			}
		}
		KeyValueEntry<K, V> newRef = createKeyValueEntry(key, value);
		// Retries because an existing entry can lose its value between putIfAbsent and replace;
		// replace only succeeds against the exact stale entry that was seen.
		do {
			KeyValueEntry<K, V> oldRef = _map.putIfAbsent(key, newRef);
			if (oldRef == null) {
				return value;
			}
			else {
				V oldValue = oldRef.get();
				if (oldValue != null) {
					return oldValue;
				}
				else if (_map.replace(key, oldRef, newRef)) {
					return value;
				}
			}
		}
		while (true);
	}

	/**
	 * Stores a value for the specified key that should be cached.
	 *
	 * @param key   The cache key
	 * @param value the value that should be cached.
	 */
	@Override
	public void set(K key, V value)
	{
		cleanInline();
		// Unconditionally replaces any entry; the old entry is not cleared and may still be queued
		// and evicted later.
		_map.put(key, createKeyValueEntry(key, value));
	}

	private KeyValueEntry<K, V> createKeyValueEntry(K key, V value)
	{
		if (_useSoftRefs) {
			return new SoftValueReference<>(_weakSelfRef, key, value);
		}
		else {
			return new WeakValueReference<>(_weakSelfRef, key, value);
		}
	}

	/**
	 * Removes all entries from the map whose value reference was cleared by gc
	 */
	public void cleanUp()
	{
		// ConcurrentHashMap iteration is weakly consistent, so entries added or collected during
		// the loop may or may not be seen.
		for (Map.Entry<K, KeyValueEntry<K, V>> entry : _map.entrySet()) {
			KeyValueEntry<K, V> ref = entry.getValue();
			if (ref != null && ref.isNull()) {
				_map.remove(entry.getKey(), ref);
			}
		}
	}

	/**
	 * Removes the cache entry with the specified key only if there is any and its value equals to the specified one.
	 *
	 * @param key   The cache entry key
	 * @param value The cache entry value to compare to.
	 *
	 * @return whether a matching entry has been found and removed.
	 */
	@Override
	public boolean remove(K key, V value)
	{
		cleanInline();
		KeyValueEntry<K, V> oldRef = _map.get(key);
		if (oldRef != null) {
			V oldValue = oldRef.get();
			if (oldValue == null) {
				// A dead value counts as no match, so false is returned even though a stale entry
				// was dropped.
				_map.remove(key, oldRef);//(don't care for the result)
			}
			else if (oldValue.equals(value)) {
				if (_map.remove(key, oldRef)) {
					// Clearing the removed reference keeps it out of the queue, so an explicit
					// removal does not raise an eviction.
					oldRef.clear();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Removes the cache entry with the specified key.
	 *
	 * @param key The cache entry key
	 *
	 * @return the cache entry's value. If there was none, null is returned.
	 */
	@Override
	public V remove(K key)
	{
		cleanInline();
		// Returns null both for a missing key and for an entry whose value was already collected.
		KeyValueEntry<K, V> entry = _map.remove(key);
		if (entry != null) {
			V value = entry.get();
			if (value != null) {
				entry.clear();
				return value;
			}
		}
		return null;
	}

	/**
	 * Returns an iterator of the cache's keys.
	 *
	 * @return an iterator of the cache's keys.
	 */
	@Override
	public Iterator<K> keys()
	{
		cleanInline();
		return new KeyIterator();
	}

	/**
	 * Returns an iterator of the cache's values.
	 *
	 * @return an iterator of the cache's values.
	 */
	@Override
	public Iterator<V> values()
	{
		cleanInline();
		return new ValueIterator();
	}

	/**
	 * Returns the number of cache entries (with a non-null value reference).
	 *
	 * @return the number of cache entries (with a non-null value reference).
	 */
	public int size()
	{
		// Walks all entries, so this is linear in the map size rather than constant.
		cleanUp();//make sure only non-null entries are counted
		return _map.size();
	}

	/**
	 * Removes all cache entries.
	 */
	@Override
	public void clear()
	{
		// Removed entries are not cleared, so their values can still be reported to eviction
		// listeners once collected.
		_map.clear();
	}


	/**
	 * Adds a listener to be notified when an entry is evicted (its value has been garbage collected).<br>
	 * A listener that is no longer needed can be removed using {@link CacheImpl#removeEvictedListener(EvictedListener)}.
	 *
	 * @param listener the listener.
	 */
	@Override
	public void addEvictedListener(EvictedListener<K> listener)
	{
		//noinspection unchecked
		_evictionListeners.add(listener);
	}

	/**
	 * Removes a listener.
	 *
	 * @param listener the listener to remove.
	 */
	@Override
	public void removeEvictedListener(EvictedListener<K> listener)
	{
		//noinspection unchecked
		_evictionListeners.remove(listener);
	}

	/**
	 * Called from the cleaner thread or from whichever thread cleans inline, so listeners must
	 * tolerate arbitrary threads.
	 */
	void cacheObjectEvicted(K key)
	{
		//noinspection unchecked
		for (EvictedListener<K> evictionListener : _evictionListeners) {
			// An exception from a listener ends notification for this eviction; the cleaner thread
			// keeps running.
			evictionListener.entryEvicted(key);
		}
	}


	// ------------

	/**
	 * Small interface to store the broker cache key -> broker relationships in the underlying {@link ConcurrentHashMap}.
	 * Links back to the specific CacheImpl instance.
	 *
	 * @param <K> the key type
	 * @param <V> the value type
	 */
	interface KeyValueEntry<K, V>
	{
		public WeakReference<CacheImpl<K, V>> getCache();

		public K getKey();

		public V get();

		public void clear();

		public boolean isNull();

		/**
		 * Notifies the owning cache's listeners with this entry's key; does nothing if the cache
		 * is gone.
		 */
		void evicted();
	}

	private static final class WeakValueReference<K, V> extends WeakReference<V> implements KeyValueEntry<K, V>
	{
		private final WeakReference<CacheImpl<K, V>> _cache;
		private final K _key;

		private WeakValueReference(WeakReference<CacheImpl<K, V>> cache, K key, V value)
		{
			// Registering with the shared queue is what lets the cleaner find this entry once the
			// value is collected.
			super(value, REFERENCE_QUEUE);
			_cache = cache;
			_key = key;
		}

		@Override
		public WeakReference<CacheImpl<K, V>> getCache()
		{
			return _cache;
		}

		@Override
		public K getKey()
		{
			return _key;
		}

		@Override
		public boolean isNull()
		{
			return super.get() == null;
		}

		@Override
		public void evicted()
		{
			CacheImpl<K, V> kvCache = _cache.get();
			if (kvCache != null) {
				kvCache.cacheObjectEvicted(getKey());
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String toString()
		{
			// Appends "o" when the value is collected and "x" while it is still reachable.
			return super.toString() + '{' + (isNull() ? "o}" : "x}");
		}

	}

	private static final class SoftValueReference<K, V> extends SoftReference<V> implements KeyValueEntry<K, V>
	{
		private final WeakReference<CacheImpl<K, V>> _cache;
		private final K _key;

		private SoftValueReference(WeakReference<CacheImpl<K, V>> cache, K key, V value)
		{
			// Same queue as the weak variant; the value is only reclaimed under memory pressure.
			super(value, REFERENCE_QUEUE);
			_cache = cache;
			_key = key;
		}

		@Override
		public WeakReference<CacheImpl<K, V>> getCache()
		{
			return _cache;
		}

		@Override
		public K getKey()
		{
			return _key;
		}

		@Override
		public boolean isNull()
		{
			return super.get() == null;
		}

		@Override
		public void evicted()
		{
			CacheImpl<K, V> kvCache = _cache.get();
			if (kvCache != null) {
				kvCache.cacheObjectEvicted(_key);
			}
		}
	}

	// ------------

	/**
	 * Handy iterator implementation for the map.
	 * Omits all elements in the map whose value reference has been cleared by gc.
	 */
	private final class EntriesIterator implements Iterator<KeyValueEntry<K, V>>
	{
		private final Iterator<KeyValueEntry<K, V>> _iterator;
		private KeyValueEntry<K, V> _lastRet;
		private KeyValueEntry<K, V> _next;
		private V _ref;

		private EntriesIterator()
		{
			// Iterates the live map, so it reflects concurrent changes only as far as
			// ConcurrentHashMap iteration does.
			_iterator = _map.values().iterator();
			retrieve();
		}

		/**
		 * Skips entries whose value was collected, and holds the found value in _ref so it cannot
		 * be collected before next() returns it.
		 */
		private void retrieve()
		{
			// Ends with _ref null when no live entry is left; hasNext() depends on that.
			for (_next = null, _ref = null; _iterator.hasNext() && _ref == null; ) {
				_next = _iterator.next();
				_ref = _next.get();
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean hasNext()
		{
			return _ref != null;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public KeyValueEntry<K, V> next()
		{
			if (_next == null) {
				throw new NoSuchElementException("no more elements!");
			}
			_lastRet = _next;
			retrieve();
			return _lastRet;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void remove()
		{
			if (_lastRet != null) {
				// Removes by key alone, so an entry stored under that key after this one was
				// returned is removed as well.
				_map.remove(_lastRet.getKey());
			}
			else {
				throw new IllegalStateException();
			}
		}
	}


	private final class KeyIterator implements Iterator<K>
	{
		private final Iterator<KeyValueEntry<K, V>> _iterator;

		private KeyIterator()
		{
			_iterator = new EntriesIterator();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean hasNext()
		{
			return _iterator.hasNext();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public K next()
		{
			return _iterator.next().getKey();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void remove()
		{
			_iterator.remove();
		}
	}


	private final class ValueIterator implements Iterator<V>
	{
		private final Iterator<KeyValueEntry<K, V>> _iterator;

		private ValueIterator()
		{
			_iterator = new EntriesIterator();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean hasNext()
		{
			return _iterator.hasNext();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public V next()
		{
			// Can return null if the value was collected after hasNext(); the hard hold is only on
			// the entry about to be returned.
			return _iterator.next().get();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void remove()
		{
			_iterator.remove();
		}
	}

}
