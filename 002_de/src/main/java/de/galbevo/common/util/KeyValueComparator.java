package de.galbevo.common.util;

/**
 * This interface encapsulates a comparison of two keys and their related values.
 * @param <K> the type of keys to be compared.
 * @param <V> the type of values related to the keys.
 */
public interface KeyValueComparator<K, V> {
	/**
	 * @param key1 one key to be compared
	 * @param value1 some value related to the key.
	 * @param key2 another key to be compared.
	 * @param value2 some value related to the key.
	 * @return the result of the comparison, following the contract of {@link java.util.Comparator#compare(Object, Object)}.
	 */
	int compare(K key1, V value1, K key2, V value2);
}
