package de.galbevo.common.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Cache-implementierung mit begrenzter größe, und einer Impelemetierung, die versucht, die wenig benutzten Einträge zu löschen wenn es nötig ist.
 *
 * @param <K> the type for which one can ask the cache for included values.
 * @param <V> the type for values within the cache.
 */
public class LeastRecentlyUsedCache<K, V> extends CacheImpl<K, V> {
	/**
	 * Ring of strong references to recently used values, which keeps them alive even though the
	 * base cache holds them only softly or weakly.
	 */
	private final Object[]       _lru;
	private final AtomicInteger  _index;

	public LeastRecentlyUsedCache(final int lruSize) {
		this(lruSize, true);
	}

	/**
	 * @param lruSize the size after which the least recently used will be removed from the cache.
	 * @param useSoftReferences configure, whether soft ({@code true}) or weak ({@code false}) references should be used for weak referencing of all values in the cache.
	 */
	public LeastRecentlyUsedCache(final int lruSize, final boolean useSoftReferences) {
		super(useSoftReferences);

		if (lruSize <= 0) {
			throw new IllegalArgumentException("invalid lru size");
		}

		_lru = new Object[lruSize];
		_index = new AtomicInteger();
	}

	@Override
	public void set(final K key, final V value) {
		addToLRU(key, value);

		super.set(key, value);
	}

	@Override
	public V get(final K key) {
		final V v = super.get(key);
		if (v != null) {
			addToLRU(key, v); // add to LRU list if not evicted
		}
		return v;
	}

	@Override
	public V setIfAbsent(final K key, final V value) {
		final V v = super.setIfAbsent(key, value);

		addToLRU(key, v); // add the resulting value to LRU

		return v;
	}

	@Override
	public V remove(final K key) {
		final V value = super.remove(key);
		if (value != null) {
			removeFromLru(value);
			cacheObjectEvicted(key);
		}

		return value;
	}

	@Override
	public boolean remove(final K key, final V expected) {
		if (super.remove(key, expected)) {
			removeFromLru(expected);
			return true;
		}
		return false;
	}

	@Override
	public void clear() {
		for (int i = 0; i < _lru.length; ++i) {
			_lru[i] = null;
		}
		super.clear();
	}

	private void addToLRU(final K key, final V value) {
		int i = _index.getAndIncrement();
		int index = i;
		// When the counter passes the array length it is folded back into range, for example
		// length 10 and counter 23 give slot 3, and the counter is reset to 4 so it does not grow
		// forever.
		if (index >= _lru.length) {
			for (index -= _lru.length; index >= _lru.length; index -= _lru.length) { /* empty */ }

			// Losing this race to another thread only delays the wrap to a later call.
			_index.compareAndSet(i + 1, index + 1); // do not care if other threads have tried it too
			// Reached only on wrap-around, so the eviction notice names the key that is being
			// added, not the value being overwritten.
			cacheObjectEvicted(key);
		}
		_lru[index] = value;
	}

	private void removeFromLru(final V expected) {
		for (int i = 0; i < _lru.length; ++i) {
			// Compares by identity and clears every slot holding this value, since one value can
			// sit in the ring more than once.
			if (_lru[i] == expected) {
				_lru[i] = null;
			}
		}
	}

	final int getLruIndex() {
		return _index.get();
	}
}
