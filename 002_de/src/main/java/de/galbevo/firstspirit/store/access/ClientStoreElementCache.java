package de.galbevo.firstspirit.store.access;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Cache;
import de.galbevo.firstspirit.access.store.ElementMovedException;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.server.storemanagement.exception.ElementNotFoundException;

import java.io.IOException;
import java.util.List;

/**
 * Cache for {@link DefaultStoreElement}s.
 */
public class ClientStoreElementCache extends StoreElementCacheImpl {

	private static final Class<?> LOGGER = ClientStoreElementCache.class;

	/**
	 * Read once when the class loads; a missing or non-numeric LRU_SIZE system property leaves the
	 * value at 5120, and a bad value is only logged as a warning.
	 */
	private static final int DEFAULT_LRU_SIZE;
	static {
		int lruSize = 5120;
		final String property = System.getProperty("LRU_SIZE");
		if (property != null) {
			try {
				lruSize = Integer.parseInt(property);
			} catch (NumberFormatException e) {
				Logging.logWarning("invalid property value for LRU_SIZE='" + property + '\'', LOGGER);
			}
		}
		DEFAULT_LRU_SIZE = lruSize;
	}

	/**
	 * Creates a new cache of size {@link #DEFAULT_LRU_SIZE}.
	 */
	public ClientStoreElementCache() {
		this(DEFAULT_LRU_SIZE);
	}

	/**
	 * Creates a new cache of given size.
	 * @param lruSize  size of the LRU cache
	 */
	public ClientStoreElementCache(final int lruSize) {
		this(Cache.Factory.<Long, DefaultStoreElement>create(lruSize));
	}

	/**
	 * Creates a new cache.
	 * @param cacheImpl  actual cache implementation
	 */
	protected ClientStoreElementCache(final Cache<Long, DefaultStoreElement> cacheImpl) {
		super(cacheImpl);
	}

	@Override
	protected DefaultStoreElement doLoadStoreElement(final DefaultStoreRoot store, final DefaultStoreElement storeElement, final Long id) throws ElementNotFoundException, ElementMovedException {
		final int depth;
		final Long idToLoad;
		// With a known element, its direct children are fetched (depth 1); without one, only the
		// element with the given id itself (depth 0).
		if (storeElement != null) {
			depth = 1;
			idToLoad = storeElement.getLongID();
		} else {
			depth = 0;
			idToLoad = id;
		}

		try {
			DefaultStoreElement result = null; // search for the one we look for right now
			final List<StoreElementDTO> dto = getStoreManager(store).getSubTree(
					store.getUserService().getRevision(),
					store.getProject().getId(),
					store.getType().getName(),
					idToLoad,
					depth,
					store.isRelease()
			);
			for (final StoreElementDTO elementDTO : dto) {
				final long elementDTOId = elementDTO.getId();
				// A top-level node (parent -1) is accepted only if it is this store's own root;
				// any other top-level node is skipped.
				if (elementDTO.getParent() == -1 && store.getId() != elementDTOId) {
					/*
					 * the tree we got from the server contains a remote store as a top-level node which is never allowed
					 * Do nothing here then:
					 */
				} else {
					// Element already in cache ?
					final DefaultStoreElement cachedElement = getStoreElementIfCached(elementDTOId);
					// An element that is already cached is refreshed in place rather than
					// replaced, so existing references to it stay current.
					if (cachedElement != null) {
						cachedElement.refresh(elementDTO);
						// This compares a boxed Long with a primitive long, so it unboxes and
						// compares values; a null id would throw here.
						if (id == elementDTOId) {
							result = cachedElement;
						}
					} else {
						// The element that ends up cached is returned, which may not be the
						// freshly parsed one.
						final DefaultStoreElement newElement = addStoreElementIfAbsent(store, parseStoreElementDTO(store, elementDTO));
						if (id == elementDTOId) {
							result = newElement;
						}
					}
				}
			}
			// if we haven't found the element we looked for, it seems that it has been moved
			if (result == null) {
				// The child was not among the known element's children, so it is looked up on its
				// own by id. If it still exists and is not deleted, it has moved.
				if (storeElement != null) {
					result = doLoadStoreElement(store, null, id);
					if (result == null || result.isDeleted()) {
						return null; // the element was permanently removed (or was not found at all)
					}
					throw new ElementMovedException("Element '" + result.getId() + "', moved to '" + result.getParentId() + "'", result.getId(), result.getParentId());
				}
			} else {
				if (Logging.isTraceEnabled(LOGGER)) {
					Logging.logTrace("Cache miss <" + result.getTagName() + " id=\"" + result.getId() + "\" ...", LOGGER);
				}
			}
			// This is null when no known element was given and the id was not in the returned
			// tree.
			return result;
		} catch (final IOException e) {
			throw new IOError("Error loading StoreElement: " + e.getMessage(), e);
		}
	}

}
