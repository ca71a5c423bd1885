package de.galbevo.common.util;

import de.galbevo.common.function.UnaryFunction;

/**
 * A caching factory is used in combination with a function to create values
 * for a given key and cache them. See {@link CachingFactory} for the configuration variations.
 * <p>
 * <b>Warning:</b> When using certain factories that delegate further calls to {@link CachingFactoryBase#invoke(Object)} for different keys,
 * these CachingFactory methods could block each other.
 * </p>
 */
public interface CachingFactoryBase<K, V> extends UnaryFunction<V, K>
{

	/**
	 * Gets the value for a key, either retrieved from the cache or created via the factory.
	 *
	 * @param key   the key to use.
	 */
	V get(K key);

	/**
	 * Whether this cache has already an entry or not.
	 *
	 * @param key
	 *            the cache key.
	 * @return whether there's an object created already in this cache for this key or not.
	 */
	boolean containsKey(K key);


	/**
	 * Sets a key/value pair in the cache regardless of the behavior of the factory.
	 *
	 * @param key   the key to use.
	 * @param value the value to set.
	 */
	void put(K key, V value);

	/**
	 * Removes a value from the cache regardless of the behavior of the factory.
	 *
	 * @param key the key to use.
	 *
	 * @return the removed value for the key.
	 */
	V remove(K key);

	/**
	 * Returns a value for a given key, either from the cache or null, if none exists.
	 *
	 * @param key   the key to use.
	 *
	 * @return a retrieved value for a cache key or null if none exists.
	 */
	V getIfSet(K key);

}
