/*
 * Represents a connection inside the server process for one session id and hands out a user
 * service per project, each sitting on a child project connection. getUserService takes a service
 * from a weak cache, which builds it through createUserService by opening or reusing the project
 * connection. It then checks the service's session and, when that session is invalid, evicts the
 * entry and retries. _disconnect tears down all child connections, closes a dummy session and
 * clears the cache. Host, port, mode and class loader are answered from local managers.
 */
package de.galbevo.firstspirit.server.io;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.CachingFactory;
import de.galbevo.firstspirit.access.AccessRuntimeException;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.InvalidSessionException;
import de.galbevo.firstspirit.access.ServiceLocator;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.client.UserServiceImpl;
import de.galbevo.firstspirit.client.io.ProjectConnection;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.MaximumNumberOfSessionsExceededException;
import de.galbevo.firstspirit.io.OrSessionFactory;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.server.DelegatingManagerProvider;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.RemoteManagerProvider;
import de.galbevo.firstspirit.server.authentication.AuthenticationException;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.server.usermanagement.UserImpl;
import de.galbevo.firstspirit.store.access.DefaultSecurityManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Local {@link de.galbevo.firstspirit.access.Connection Connection} implementation.
 */
public class ServerConnectionImpl extends AbstractServerConnection
{
	private static final Class<?> LOGGER = ServerConnectionImpl.class;
	private final static int MAX_RETRY_COUNT = 3;

	// ------------------------------------------------------------------------
	// instance
	// ------------------------------------------------------------------------

	private final boolean _isDummySession;
	/**
	 * User services are built lazily per project id by createUserService; the cache is weak and is
	 * created with duplicate creation prevented.
	 */
	private final CachingFactory<Long, UserServiceImpl> _userServiceCache;
	/**
	 * Open project connections keyed by project id; they are shared between cache entries and
	 * disconnected with this connection.
	 */
	private final ConcurrentMap<Long, ProjectConnection> _childConnections;

	public ServerConnectionImpl(final ManagerProvider managerProvider, final Long sessionId, final boolean isDummySession)
	{
		this (managerProvider, sessionId, isDummySession, null);
	}

	private ServerConnectionImpl(final ManagerProvider managerProvider,
	                            final Long sessionId,
	                            final boolean isDummySession,
	                            final RemoteProjectConfiguration remoteProjectConfiguration)
	{
		super(remoteProjectConfiguration, true);
		if (sessionId == null)
		{
			throw new NullPointerException("session id not set");
		}
		this._setSessionId(sessionId);
		// When the root provider is not remote, manager calls are routed through a
		// CallContextManagerProvider built on the root provider and this connection. A remote root
		// keeps the provider as it was given.
		if(!(DelegatingManagerProvider.Util.getRootManagerProvider(managerProvider) instanceof RemoteManagerProvider))
		{
			this.setManagerProvider(new CallContextManagerProvider(DelegatingManagerProvider.Util.getRootManagerProvider(managerProvider), this));
		}
		else
		{
			this.setManagerProvider(managerProvider);
		}

		_isDummySession = isDummySession;

		_userServiceCache = CachingFactory.create(projectId -> createUserService(projectId),
				CachingFactory.ValueCreationStrategy.PREVENT_DUPLICATE_CREATION, CacheType.WEAK);

		_childConnections = new ConcurrentHashMap<Long, ProjectConnection>();

		this.setCacheType(UserServiceImpl.CacheType.SERVER);

		// Connections for another session and remote project configuration are built the same way
		// and share this connection's manager provider and dummy flag.
		this.setRemoteConnectionFactory((session, config) -> new ServerConnectionImpl(getManagerProvider(), session, _isDummySession, config));
	}

	@Override
	public void connect() throws IOException, AuthenticationException, MaximumNumberOfSessionsExceededException
	{
		if (Logging.isTraceEnabled(LOGGER))
		{
			Logging.logTrace("Connect, sessionId=" + getSessionId() + ", isDummy=" + _isDummySession, LOGGER);
		}
	}

	@Override
	protected void _disconnect()
	{
		if (Logging.isTraceEnabled(LOGGER))
		{
			Logging.logTrace("Disconnect, sessionId=" + getSessionId() + ", isDummy=" + _isDummySession, LOGGER);
		}
		// Each child connection is disconnected and removed through the iterator, so the map is
		// empty before the session itself is released.
		final Iterator<ProjectConnection> it = _childConnections.values().iterator();
		while (it.hasNext())
		{
			it.next().disconnect();
			it.remove();
		}

		// Only a dummy session is closed here through the session manager. Clearing the id
		// afterwards makes a second disconnect skip this step.
		if (this._getSessionId() != null && _isDummySession)
		{
			getSessionManager().closeDummySession(_getSessionId());
			this._setSessionId(null);
		}

		super._disconnect();
		// The cache is cleared last, after the child connections its services referenced have been
		// removed.
		_userServiceCache.clear();
	}

	@Override
	@Deprecated
	public UserServiceImpl determineUserService(final Project project)
	{
		return getUserService(project.getId());
	}

	public UserServiceImpl getUserService(final ProjectDTO projectDTO)
	{
		return getUserService(projectDTO.getID());
	}

	private UserServiceImpl getUserService(final long projectId)
	{
		InvalidSessionException ise = null;
		// At most MAX_RETRY_COUNT (3) passes are made; each one fetches or builds a service and
		// checks its session id with the SessionManager. On InvalidSessionException the stale
		// child connection and cache entry are dropped so the next pass builds fresh ones. If all
		// three passes fail, the last exception is rethrown.
		for (int i = 0; i < MAX_RETRY_COUNT; i++)
		{
			final UserServiceImpl userService = _userServiceCache.get(projectId);
			try
			{
				getManagerProvider().getManager(SessionManager.class).checkSessionID(userService.getSessionId());
				return userService;
			}
			catch (InvalidSessionException e)
			{
				ise = e;
				// invalidate project-session cache and try again...
				_childConnections.remove(projectId, userService.getConnection());
				_userServiceCache.remove(projectId);
			}
		}
		throw ise;
	}

	private UserServiceImpl createUserService(final long projectId)
	{
		final ProjectImpl project = (ProjectImpl) getService(AdminService.class).getProjectStorage().getProject(projectId);
		assert (project != null);

		// An existing child connection for the project is reused. Otherwise a new one is
		// configured with this connection's cache type, user service factory and OR session
		// factory, then connected, with checked failures rethrown as unchecked errors.
		ProjectConnection childConnection = _childConnections.get(projectId);
		if (childConnection == null)
		{
			childConnection = new ProjectConnection(this, project, _isDummySession, this.getRemoteProjectConfiguration());
			childConnection.setCacheType(this.getCacheType());
			childConnection.setUserServiceFactory(this.getUserServiceFactory());
			childConnection.setOrSessionFactory(getOrSessionFactory());
			try
			{
				childConnection.connect();
			}
			catch (IOException e)
			{
				throw new IOError(e);
			}
			catch (AuthenticationException e)
			{
				throw new AccessRuntimeException("unexpected authentication exception!", e);
			}
			catch (MaximumNumberOfSessionsExceededException e)
			{
				throw new AccessRuntimeException("maximum number of sessions reached!", e);
			}

			// putIfAbsent settles a race between threads creating the same project's connection:
			// the losing thread disconnects its own connection and uses the winner's.
			final ProjectConnection previousAssociated = _childConnections.putIfAbsent(project.getId(), childConnection);
			if (previousAssociated != null)
			{
				// overwritten by another thread...disconnect!
				childConnection.disconnect();
				childConnection = previousAssociated;
			}
		}

		de.galbevo.firstspirit.access.SecurityManager securityManager = getSecurityManager();
		// A DefaultSecurityManager is replaced by a new one scoped to the project; any other
		// security manager is passed on unchanged.
		if (securityManager instanceof DefaultSecurityManager)
		{
			securityManager = new DefaultSecurityManager(project);
		}
		final UserServiceImpl userService = getUserServiceFactory().createUserService(this, project, securityManager, getCacheType());
		userService.setConnection(childConnection);
		return userService;
	}

	@Override
	public void setOrSessionFactory(final OrSessionFactory value)
	{
		super.setOrSessionFactory(value);

		// The new factory is also pushed to child connections that are already open, because
		// createUserService applies it only to connections it creates later.
		final Iterator<ProjectConnection> it = _childConnections.values().iterator();
		while (it.hasNext())
		{
			final ProjectConnection connection = it.next();
			connection.setOrSessionFactory(value);
		}
	}

	@Override
	public UserImpl _getUser()
	{
		try
		{
			return super._getUser();
		}
		catch (InvalidSessionException e)
		{
			// If the session is no longer valid, this falls back to the admin user from the
			// UserManager instead of failing.
			return new UserImpl(((UserManager) getManagerProvider().getManager("UserManager")).getAdminUser(), this);
		}
	}

	@Override
	public String getHost()
	{
		return "localhost";
	}

	@Override
	public int getPort()
	{
		// The port is read from the ServerManager's SOCKET_PORT property, while the host is fixed
		// to localhost.
		return ((ServerManager) this.getManager("ServerManager")).getIntProperty("SOCKET_PORT");
	}

	@Override
	public int getMode()
	{
		return 3;
	}

	public String getServletZone()
	{
		return null;
	}

	@Override
	public ClassLoader getClassLoader()
	{
		return getManager(de.galbevo.firstspirit.manager.ModuleManager.class).getServerClassLoader();
	}

	/**
	 * Services are resolved by ServerServiceLocator against this connection's manager provider.
	 */
	protected ServiceLocator createServiceLocator()
	{
		return new ServerServiceLocator(getManagerProvider(), this);
	}

}
