/*
 * Serves preview requests for one project over an internal server connection. The constructor
 * opens a connection on a dummy session and sets its security manager, a weak store cache, a
 * per-thread session cache and an auto-updating user service factory, and only then loads the
 * project's user service. Each public preview call clears the thread's session cache when it ends.
 * User services are supplied by getActualUserService, which reconnects on demand, or by
 * createUserService for a given revision.
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.base.store.PreviewPathModel;
import de.galbevo.firstspirit.client.UserServiceImpl;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.PreviewMetaData;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.SessionHandlerIdentifier;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.io.OrSessionFactoryImpl;
import de.galbevo.firstspirit.server.io.ServerConnectionImpl;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.store.access.ReadOnlySecurityManager;
import de.galbevo.or.Session;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class DistributedPreviewManagerImpl extends AbstractPreviewManager {

	/**
	 * Each thread starts with its own empty map, so cached sessions are never shared between
	 * threads.
	 */
	private static final ThreadLocal<Map<SessionHandlerIdentifier, Session>> SESSION_CACHE
			= ThreadLocal.withInitial(HashMap::new);

	private final UserService _userService;

	private final ManagerProvider _host;
	private final ServerConnectionImpl _connection;

	public DistributedPreviewManagerImpl(final ManagerProvider managerProvider, long projectId, final File tmpDir) {
		_host = managerProvider;
		setTempDir(tmpDir);
		final ProjectDTO pDTO = managerProvider.getManager(ProjectManager.class).getProject(projectId);
		SessionManager sessionManager = managerProvider.getManager(SessionManager.class);
		_connection = new ServerConnectionImpl(managerProvider, sessionManager.getDummySession(pDTO, "Clustered Preview Manager (project " + projectId + ')'), true);
		// With this feature flag on, the connection and every user service built below get the
		// read-only security manager.
		if (TsFeatures.TS_201926.isEnabled()) {
			_connection.setSecurityManager(ReadOnlySecurityManager.INSTANCE);
		}
		_connection.setCacheType(UserServiceImpl.CacheType.WEAK);
		// cache Session instances per thread so the same Session is reused within a thread
		_connection.setOrSessionFactory(new OrSessionFactoryImpl(managerProvider) {
			// Looks the id up in the calling thread's map and asks the parent factory only on a
			// miss, storing the result, so repeated lookups within one call return the same
			// Session.
			@Override
			public Session getSession(SessionHandlerIdentifier id) {
				Map<SessionHandlerIdentifier, Session> cache = SESSION_CACHE.get();
				Session session = cache.get(id);
				if (session == null) {
					session = super.getSession(id);
					cache.put(id, session);
				}
				return session;
			}
		});
		// Every user service created through this connection is wrapped so that it refreshes
		// itself from store events.
		_connection.setUserServiceFactory(new AutoUpdateUserServiceFactory((connection, project, securityManager, cacheType) ->
				UserServiceImpl.builder(project, TsFeatures.TS_201926.isEnabled() ? ReadOnlySecurityManager.INSTANCE : securityManager)
						.connection(connection)
						.storeElementCacheType(cacheType)
						.create()));
		// All settings above are in place before this lookup creates the project and its user
		// service through the connection.
		final ProjectImpl project = (ProjectImpl) _connection.getService(AdminService.class).getProjectStorage().getProject(projectId);
		if (project == null) {
			throw new IllegalArgumentException("invalid project id " + projectId);
		}
		_userService = project.getUserService();
	}

	@Override
	public void getPreview(OutputStream out, String contextName, PreviewPathModel.ContentProducerNodeParameter params,
						   ElementInfoProvider elementInfoProvider, boolean webedit) {
		try {
			super.getPreview(out, contextName, params, elementInfoProvider, webedit);
		} finally {
			// Removing the map in finally, also when an exception is thrown, drops the sessions
			// cached during this call, so a later call on the same thread fetches new ones.
			SESSION_CACHE.remove();
		}
	}

	@Override
	public void getLog(OutputStream out, String contextName, PreviewPathModel.ContentProducerNodeParameter params, boolean webedit) {
		try {
			super.getLog(out, contextName, params, webedit);
		} finally {
			SESSION_CACHE.remove();
		}
	}

	@Override
	public PreviewMetaData getPreviewMetaData(long userId, long timeout, PreviewPathModel.ContentProducerNodeParameter params) {
		try {
			return super.getPreviewMetaData(userId, timeout, params);
		} finally {
			SESSION_CACHE.remove();
		}
	}

	public boolean isValid() {
		return _userService.getConnection().isConnected();
	}

	@Override
	protected ManagerProvider getHost() {
		return _host;
	}

	@Override
	protected void sync() {
		_host.getManager(EventManager.class).sync();
	}

	@Override
	protected UserService getActualUserService(StoreManager storeManager, long projectId) {
		// Reconnects a dropped connection here; runtime exceptions pass through unchanged, and
		// checked ones become IllegalStateException.
		if (!_userService.getConnection().isConnected()) {
			try {
				_userService.getConnection().connect();
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		return _userService;
	}

	@Override
	protected UserService createUserService(long projectId, Revision revision) {
		try {
			// The IllegalStateException for an unknown id is a RuntimeException, so the first
			// catch rethrows it as it is.
			final Project p = _connection.getService(AdminService.class).getProjectStorage().getProject(projectId);
			if (p == null) {
				throw new IllegalStateException("unknown project id=" + projectId);
			}
			return p.getUserService(revision);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void close() throws IOException {
		super.close();
		_connection.disconnect();
	}
}
