package de.galbevo.common.util;

/**
 *
 * @param <K> the type for which one can ask the dictionary for related values.
 * @param <V> the type for values in the dictionary.
 */
public interface ModifyableDict<K, V> extends Dict<K, V> {
	/**
	 * Associates the given value with the given key in this dictionary.
	 * @param key the key to be associated with the new value.
	 * @param value the value to be associated with the key.
	 * @return the previous value that was associated with the given key or {@code null} if no such key was in the dictionary before.
	 */
	public V put(K key, V value);

	/**
	 * Removes the given key from this dictionary.
	 * @param key the key to be removed from this dictionary.
	 * @return the value that was associated with the given key before or {@code null} if that key was not in this dictionary before.
	 */
	public V remove(K key);
}
