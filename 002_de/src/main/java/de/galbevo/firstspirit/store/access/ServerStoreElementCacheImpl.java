/*
 * Server-side store element cache whose cache kind and LRU size are read from system properties
 * once, when the class loads. The static block reads the ".type" and ".lru_size" properties,
 * prefixed with the class's simple name. Invalid values log a warning and fall back to SOFT and 0.
 * Each instance passes these settings to Cache.Factory.create and hands the resulting cache to the
 * client cache superclass, and it drops the parent argument when loading elements.
 */
package de.galbevo.firstspirit.store.access;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.CacheType;
import de.galbevo.firstspirit.access.store.ElementMovedException;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;

import java.util.EnumSet;
import java.util.Locale;

/**
 * Server store element cache implementation.
 */
public class ServerStoreElementCacheImpl extends ClientStoreElementCache {

	private static final Class<?> LOGGER = ServerStoreElementCacheImpl.class;

	private static final CacheType CACHE_TYPE;

	private static final int CACHE_LRU;

	/**
	 * The full key is ServerStoreElementCacheImpl.type, and the LRU key is built the same way.
	 */
	private static final String CACHE_TYPE_PROPERTY = LOGGER.getSimpleName() + ".type";

	private static final String CACHE_LRU_PROPERTY = LOGGER.getSimpleName() + ".lru_size";

	static {
		CacheType cacheType = CacheType.SOFT;
		final String cacheTypeValue = System.getProperty(CACHE_TYPE_PROPERTY);
		if (cacheTypeValue != null) {
			try {
				// The value is trimmed and upper-cased with the English locale, so " soft " is
				// accepted whatever the default locale is.
				cacheType = CacheType.valueOf(cacheTypeValue.trim().toUpperCase(Locale.ENGLISH));
				Logging.logInfo("property value for " + CACHE_TYPE_PROPERTY + "='" + cacheType + '\'', LOGGER);
			} catch (final IllegalArgumentException ignore) {
				Logging.logWarning("invalid property value for " + CACHE_TYPE_PROPERTY + "='" + cacheTypeValue + "', valid values are " + EnumSet.allOf(CacheType.class), LOGGER);
			}
		}
		CACHE_TYPE = cacheType;
		int lru = 0;
		final String lruValue = System.getProperty(CACHE_LRU_PROPERTY);
		if (lruValue != null) {
			try {
				lru = Integer.parseInt(lruValue.trim());
				// A negative number is sent into the same catch as unparsable text, so it too ends
				// as 0.
				if (lru < 0) {
					throw new NumberFormatException();
				}
				Logging.logInfo("property value for " + CACHE_LRU_PROPERTY + "='" + lru + '\'', LOGGER);
			} catch (final NumberFormatException ignore) {
				// The reset is needed because parseInt may already have stored a negative value
				// before the throw.
				lru = 0;
				Logging.logWarning("invalid property value for " + CACHE_LRU_PROPERTY + "='" + lruValue + "', must be a positive number", LOGGER);
			}
		}
		CACHE_LRU = lru;
	}

	public ServerStoreElementCacheImpl() {
		super(Cache.Factory.create(CACHE_TYPE, CACHE_LRU));
	}

	// elements are always loaded without parent

	@Override
	protected DefaultStoreElement doLoadStoreElement(final DefaultStoreRoot store, final DefaultStoreElement parent, final Long id) throws ElementNotFoundException,
			ElementMovedException {
		return super.doLoadStoreElement(store, null, id);
	}
}
