package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;
import de.galbevo.storage.Cache;

/**
 * The Manager for managing the size of the FirstSpirit caches.
 */
@PublicManager
public interface CacheSizeManager extends SharedCacheManager {

	/**
	 * Name of this manager in client.
	 */
	String NAME = "CacheSizeManager";

	/**
	 * The size of the global cache.
	 */
	long getGlobalCacheSize();

	/**
	 * Register a Cache at this manager.
	 */
	void addCache(Cache cache);

	/**
	 * Remove a cache from the registry.
	 */
	void removeCache(Cache cache);

	/**
	 * Distribute the global cache memory to the Cache instances registered.
	 */
	void distributeCacheMemory();
}
