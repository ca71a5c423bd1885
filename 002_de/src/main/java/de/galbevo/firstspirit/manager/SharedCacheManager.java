package de.galbevo.firstspirit.manager;

import de.galbevo.storage.Cache;

/**
 * Caches added here are shared and used by the CacheManager until they are removed.
 */
public interface SharedCacheManager {

	/**
	 * Adds a shared cache.
	 * @param cache the cache, which will be shared and used by the {@link CacheManager}
	 */
	void addSharedCache( final Cache cache );

	/**
	 * Removes a shared cache.
	 * @param cache the cache, which was shared and used by the {@link CacheManager}
	 */
	void removeSharedCache( final Cache cache );

}
