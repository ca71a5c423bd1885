package de.galbevo.firstspirit.client.gui.tree.store;

import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.WeakKeyCache;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.store.access.VirtualStoreElement;

/**
 * Cache for {@link de.galbevo.firstspirit.access.project.Project}-wide {@link AbstractGuiStoreElement}s instances.
 *
 * Guarantees that every instance of a {@link StoreElement} is only represented by one instance of {@link AbstractGuiStoreElement}.
 *
 */
public class GuiStoreElementCache {
	private final GuiHost _host;
	private final ActionProcessor _processor;
	/**
	 * Weak keys let the per-user-service caches go away once a UserService is no longer referenced
	 * elsewhere.
	 */
	private final Cache<UserService, GuiStoreElementCacheHolder> _us2GuiStoreElementCache;

	/**
	 * Create new instance of a guistoreelement cache.
	 *
	 * Take care that only one cache is used for every project (or rather connection!).
	 *
	 * @param host {@link GuiHost} instance which this mgr should belong to.
	 */
	public GuiStoreElementCache(final GuiHost host) {
		this(host, null);
	}

	public GuiStoreElementCache(final GuiHost host, final ActionProcessor processor) {
		_host = host;
		_processor = processor;
		_us2GuiStoreElementCache = new WeakKeyCache<UserService, GuiStoreElementCacheHolder>();
	}

	/**
	 * Gets a {@link GuiStoreElement} for a given {@link StoreElement}.
	 *
	 * If the {@link StoreElement} has no {@link GuiStoreElement} registered, a
	 * new {@link GuiStoreElement} is created, otherwise an existing
	 * {@link GuiStoreElement} is returned that belongs to the
	 * {@link StoreElement}.
	 *
	 * This method guarantees that there will be only one {@link GuiStoreElement}
	 * instance for each {@link StoreElement}, as long as the created {@link GuiStoreElement}
	 * is not garbage collected.
	 *
	 * @param storeElement The {@link StoreElement} that should be converted to a
	 * {@link GuiStoreElement}.
	 * @return the GuiStoreElement for the given store element.
	 */
	@SuppressWarnings("deprecation")
	public GuiStoreElement getGuiStoreElement(final StoreElement storeElement) {
		// Special case: null
		if (storeElement == null) {
			return null;
		}

		// Most common case: ProjectRootElement
		if (storeElement instanceof GuiProjectRoot.ProjectRootElement) {
			// Root elements are never put in the table. The GUI node comes from the link set by
			// GuiProjectRoot.setProject, and it is null once that element has been replaced.
			final GuiProjectRoot.ProjectRootElement projectRoot = (GuiProjectRoot.ProjectRootElement) storeElement;
			return projectRoot.getGuiStoreElement();
		}

		if (storeElement instanceof VirtualStoreElement) {
			final StoreElement ownerStoreElement = ((VirtualStoreElement) storeElement).getOwnerElement();
			// Recursing on the owner means virtual elements are never cached here. They are
			// resolved through the owner's GUI node, and null is returned when the owner has none.
			final GuiStoreElement ownerGuiStoreElement = getGuiStoreElement(ownerStoreElement);
			if (ownerGuiStoreElement != null) {
				final GuiStoreElement result = ownerGuiStoreElement.getGuiStoreElement(storeElement);
				if (_processor != null && result instanceof AbstractGuiStoreElement) {
					((AbstractGuiStoreElement)result).setActionProcessor(_processor);
				}
				return result;
			}

			return null;
		}

		// Other cases: Try table lookup

		final UserService us = storeElement.getStore().getUserService();
		GuiStoreElementCacheHolder guiStoreElementCache = _us2GuiStoreElementCache.get(us);
		if (guiStoreElementCache == null) {
			// setIfAbsent returns whichever holder got in first, so two concurrent first lookups
			// end up sharing one holder.
			guiStoreElementCache = _us2GuiStoreElementCache.setIfAbsent(us, new GuiStoreElementCacheHolder());
		}

		GuiStoreElement guiStoreElement = guiStoreElementCache.get(storeElement);

		/*
		 * If no cached element was found, create a
		 * new GuiElement.
		 */
		if (guiStoreElement == null) {
			// The new node is created outside any lock, so two threads can both create one here.
			guiStoreElement = createGuiStoreElement(storeElement);
			if (_processor != null && guiStoreElement instanceof AbstractGuiStoreElement) {
				((AbstractGuiStoreElement)guiStoreElement).setActionProcessor(_processor);
			}

			// Now store it in cache
			guiStoreElement = guiStoreElementCache.setIfAbsent(storeElement, guiStoreElement);
		}

		return guiStoreElement;
	}

	/**
	 * Create a guistoreelement for a storeelement.
	 *
	 * @param storeElement The {@link StoreElement} that should be converted to a
	 * {@link GuiStoreElement}.
	 * @return the GuiStoreElement for the given store element.
	 */
	protected GuiStoreElement createGuiStoreElement(final StoreElement storeElement) {
		return GuiStoreElements.create(storeElement, _host);
	}

	/**
	 * Returns the parent GuiStoreElement for the enclosed StoreElement.
	 *
	 * @return the parentGuiStoreElement.
	 */
    public GuiStoreElement getParent(final GuiStoreElement guiElement) {
        final StoreElement storeElement = guiElement.getStoreElement();
        // A null store element, or one without a parent, gives null because getGuiStoreElement
        // returns null for null.
        return (storeElement != null) ? getGuiStoreElement(storeElement.getParent()) : null;
    }

	/**
	 * Removes a binding between the {@link GuiStoreElement} and the referenced {@link StoreElement} from the map.
	 *
	 * @param storeElement The {@link StoreElement} that should be removed
	 */
	public void remove(final StoreElement storeElement) {
		// The store element must not be null, because it is dereferenced to find its user service.
		// Nothing happens if no holder exists yet.
		final GuiStoreElementCacheHolder guiStoreElementCache = _us2GuiStoreElementCache.get(storeElement.getStore().getUserService());
		if (guiStoreElementCache != null) {
			guiStoreElementCache.remove(storeElement);
		}
	}

	/**
	 *
	 * clear the cache for the given userservice (when the connection has been closed)
	 *
	 * @param us the user service whose cache is cleared
	 */
	public void clear(final UserService us) {
		if (us == null) {
			// possible if this is just created, but not joined to a user service yet.
			return;
		}
		// Drops both the current and release maps for that user service at once.
		_us2GuiStoreElementCache.remove(us);
	}

	/**
	 * Returns whether the store element which is represented by the
	 * {@link GuiStoreElement} parameter is locked by a different session.
	 * Foreign locks are not detected here.
	 *
	 * @param guiElement A {@link GuiStoreElement}.
	 * @return always <code>false</code>.
	 */
	public boolean hasForeignLock(final AbstractGuiStoreElement guiElement) {
		return false;
	}

	@SuppressWarnings("deprecation")
	private static class GuiStoreElementCacheHolder {
		private final WeakKeyCache<StoreElement,GuiStoreElement> _current = new WeakKeyCache<StoreElement, GuiStoreElement>();
		private final WeakKeyCache<StoreElement, GuiStoreElement> _release = new WeakKeyCache<StoreElement, GuiStoreElement>();

		public GuiStoreElement get(final StoreElement storeElement) {
			if (storeElement.getStore().isRelease()) {
				return _release.get(storeElement);
			} else {
				return _current.get(storeElement);
			}
		}

		public GuiStoreElement setIfAbsent(final StoreElement storeElement, final GuiStoreElement guiStoreElement) {
			if (storeElement.getStore().isRelease()) {
				return _release.setIfAbsent(storeElement, guiStoreElement);
			} else {
				return _current.setIfAbsent(storeElement, guiStoreElement);
			}
		}

		public GuiStoreElement remove(final StoreElement storeElement) {
			if (storeElement.getStore().isRelease()) {
				return _release.remove(storeElement);
			} else {
				return _current.remove(storeElement);
			}
		}
	}
}
