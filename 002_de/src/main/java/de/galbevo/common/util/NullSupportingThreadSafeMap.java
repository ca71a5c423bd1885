/*
 * Offers a thread-safe map that accepts null keys and values by storing them in a
 * ConcurrentHashMap. Every write replaces null with a private sentinel, and every read turns the
 * sentinel back into null. The entry-set view wraps each backing entry, so iteration, setValue,
 * equals and hashCode translate too. Because a missing key and a key mapped to null both read as
 * null, containsKey or isSet is the way to tell them apart.
 */
package de.galbevo.common.util;

import de.galbevo.common.function.UnaryFunction;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A map implementation backed by a ConcurrentHashMap that allows null keys and values. NULL_MARKER
 * will be used to convert null values to non-null and vice versa.
 */
class NullSupportingThreadSafeMap<K, V> extends AbstractMap<K, V> implements Serializable, ModifyableDict<K, V> {
	private static final long serialVersionUID = 2872840750579585704L;

	/**
	 * Private sentinel that stands in for null, because ConcurrentHashMap rejects null keys and
	 * values. An enum constant, so it serializes and stays the same instance after deserialization.
	 */
	private static final Object NULL_MARKER = NullMarker.INSTANCE;

	private enum NullMarker { INSTANCE }

	private final ConcurrentMap<Object, Object> _map;

	NullSupportingThreadSafeMap(final int initialCapacity) {
		// Defaults to load factor 0.7 and concurrency level 1.
		this(initialCapacity, 0.7f, 1);
	}

	NullSupportingThreadSafeMap(final int initialCapacity, final float loadFactor, final int concurrencyLevel) {
		_map = new ConcurrentHashMap<>(initialCapacity, loadFactor, concurrencyLevel);
	}

	@Override
	public V get(final Object o) {
		// Example: after put(null, "a") the backing map holds the sentinel as key, so get(null)
		// looks up the sentinel and returns "a".
		return (V) replaceNullMarker(_map.get(replaceNull(o)));
	}

	@Override
	public V put(final K key, final V value) {
		// The previous value comes back translated, so replacing a null-mapped key returns null,
		// just as a new key does.
		return (V) replaceNullMarker(_map.put(replaceNull(key), replaceNull(value)));
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return new EntrySet<>(_map);
	}

	@Override
	public boolean containsKey(final Object key) {
		return _map.containsKey(replaceNull(key));
	}

	@Override
	public boolean containsValue(final Object value) {
		return _map.containsValue(replaceNull(value));
	}

	@Override
	public int size() {
		return _map.size();
	}

	@Override
	public void clear() {
		_map.clear();
	}

	private static Object replaceNullMarker(final Object o) {
		if (o == NULL_MARKER) {
			return null;
		} else {
			return o;
		}
	}

	private static Object replaceNull(final Object o) {
		if (o == null) {
			return NULL_MARKER;
		} else {
			return o;
		}
	}

	@Override
	public boolean isSet(K key) {
		// Goes through containsKey, so a key mapped to null counts as set.
		return containsKey(key);
	}

	private static class EntrySet<K, V> extends AbstractSet<Map.Entry<K, V>> {
		private final Map<Object, Object> _map;

		EntrySet(final Map<Object, Object> map) {
			_map = map;
		}

		@Override
		public Iterator<Map.Entry<K, V>> iterator() {
			// Each backing entry is wrapped in a MappedEntry, so callers never see the sentinel.
			return CollectionUtil.mappedIterator(_map.entrySet().iterator(), new UnaryFunction<Map.Entry<K, V>, Map.Entry<Object, Object>>() {
				@Override
				public Map.Entry<K, V> invoke(final Map.Entry<Object, Object> entry) {
					return new MappedEntry<>(entry);
				}
			});
		}

		@Override
		public int size() {
			return _map.size();
		}
	}

	private static class MappedEntry<K, V> implements Map.Entry<K, V> {
		private final Map.Entry<Object, Object> _entry;

		MappedEntry(final Map.Entry<Object, Object> entry) {
			_entry = entry;
		}

		@Override
		public K getKey() {
			return (K) replaceNullMarker(_entry.getKey());
		}

		@Override
		public V getValue() {
			return (V) replaceNullMarker(_entry.getValue());
		}

		@Override
		public V setValue(final V value) {
			// Writes the sentinel for null into the backing entry and returns the old value
			// translated.
			return (V) replaceNullMarker(_entry.setValue(replaceNull(value)));
		}

		@Override
		public boolean equals(final Object o) {
			return o == this || (o instanceof Map.Entry && sameContent((Map.Entry<?, ?>) o));
		}

		private boolean sameContent(final Map.Entry<?, ?> e) {
			return Objects.equal(getKey(), e.getKey()) && Objects.equal(getValue(), e.getValue());
		}

		@Override
		public int hashCode() {
			// Hashes the raw entry with the sentinel counted as 0, matching the Map.Entry rule
			// that a null key or value hashes to 0.
			final Object k = _entry.getKey();
			final Object v = _entry.getValue();

			return (k == NULL_MARKER ? 0 : k.hashCode()) ^ (v == NULL_MARKER ? 0 : v.hashCode());
		}
	}

}
