/*
 * Wraps another user service factory so that every user service it creates follows changes on the
 * server. After the parent factory builds the service, an event listener is registered for store
 * events of the same project, except store-loaded events. On each event, the affected elements are
 * fetched again through the store manager and pushed into the cached store root. The listener
 * holds the service only through a weak reference, so events that arrive after the service has
 * been collected are dropped.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.UserServiceImpl;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.event.Event;
import de.galbevo.firstspirit.server.event.EventFilter;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.StoreEvent;
import de.galbevo.firstspirit.server.io.UserServiceFactory;
import de.galbevo.firstspirit.store.access.DefaultStoreRoot;
import de.galbevo.firstspirit.store.access.StoreElementDTO;

import java.lang.ref.WeakReference;
import java.util.List;

public final class AutoUpdateUserServiceFactory implements UserServiceFactory {
	private static final Class<?> LOGGER = AutoUpdateUserServiceFactory.class;
	private final UserServiceFactory _parent;

	public AutoUpdateUserServiceFactory(UserServiceFactory parent) {
		_parent = parent;
	}

	@Override
	public UserServiceImpl createUserService(ServerConnection connection, Project project, de.galbevo.firstspirit.access.SecurityManager securityManager, UserServiceImpl.CacheType cacheType) {
		final UserServiceImpl userService = _parent.createUserService(connection, project, securityManager, cacheType);
		connection.getManager(EventManager.class)
				.addCollectableEventListener(new ElementChangeFilter(project.getId()), new ElementRefreshListener(userService), userService);
		return userService;
	}

	/**
	 * Fetches the DTOs for the given ids in one store, from either the release or the current
	 * view, through the store manager and hands them to the store root's refresh. The store must
	 * be a DefaultStoreRoot, or the cast fails.
	 */
	static void refresh(final UserServiceImpl userService, Store.Type storeType, boolean release, long... nodeIds) {
		final DefaultStoreRoot store = (DefaultStoreRoot) userService.getStore(storeType, release);
		final StoreManager storeManager = userService.getConnection().getManager(StoreManager.class);
		final List<StoreElementDTO> elementDTOs = storeManager.getElements(null, userService.getProject().getId(), storeType.getName(), nodeIds, release);
		store.refresh(elementDTOs, false);
	}

	final static class ElementChangeFilter implements EventFilter<StoreEvent> {
		private static final long serialVersionUID = 0L;
		private final long _projectId;

		ElementChangeFilter(long projectId) {
			_projectId = projectId;
		}

		@Override
		public Event.EventType getType() {
			return Event.EventType.STORE;
		}

		@Override
		public boolean acceptEvent(StoreEvent event) {
			// Rejects STORE_LOADED events even for this project; every other operation from this
			// project passes.
			return (event.getProjectId() == _projectId) && (event.getOperation() != StoreEvent.Operation.STORE_LOADED);
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + "[pId=" + _projectId + ']';
		}
	}

	static class ElementRefreshListener implements EventListener<StoreEvent> {
		private final WeakReference<UserServiceImpl> _userService;

		ElementRefreshListener(UserServiceImpl userService) {
			_userService = new WeakReference<UserServiceImpl>(userService);
		}

		@Override
		public void onEvent(StoreEvent event) {
			final UserServiceImpl userService = _userService.get();
			if (userService != null) {
				// The debug check is read once, so the start and finish messages are either both
				// written or both skipped.
				final boolean logDebug = Logging.isDebugEnabled(LOGGER);
				if (logDebug) {
					Logging.logDebug("received event " + event.getOperation() + " for " + event.getStoreType() + ", id " + event.getId(), LOGGER);
				}
				// For ELEMENT_RELEASED, the single id is refreshed in both the current store
				// (false) and the release store (true). Other operations refresh only the store
				// the event marks, with all of the event's ids.
				if (event.getOperation() == StoreEvent.Operation.ELEMENT_RELEASED) {
					AutoUpdateUserServiceFactory.refresh(userService, event.getStoreType(), false, event.getId());
					AutoUpdateUserServiceFactory.refresh(userService, event.getStoreType(), true, event.getId());
				}
				else {
					AutoUpdateUserServiceFactory.refresh(userService, event.getStoreType(), event.isRelease(), event.getIds());
				}
				if (logDebug) {
					Logging.logDebug("finished event " + event.getOperation() + " for " + event.getStoreType() + ", id " + event.getId(), LOGGER);
				}
			}
		}
	}

}
