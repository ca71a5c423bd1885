/*
 * Implements the shared part of a server connection: it holds the session id and lazily resolves
 * the user, project, session manager, services, broker and security manager, then tears them all
 * down in disconnect. Managers come from an injected ManagerProvider after a context permission
 * check. Services are looked up first in a per-connection generator map, then in registered client
 * services, then in a ServiceLocator supplied by the subclass. Child connections to remote
 * projects log in a REMOTE session linked to this one, are held weakly per project and symbolic
 * name, are pinged with this session and are closed on disconnect. Subclasses must call
 * setManagerProvider and set the session id before most calls work, and must call
 * setRemoteConnectionFactory before a remote connection can be opened.
 */
package de.galbevo.firstspirit.server.io;

import de.galbevo.common.base.Logging;
import de.galbevo.common.function.CachingGenerator;
import de.galbevo.common.function.Generator;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.ConcurrentTypeGeneratorMap;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ConnectionManager;
import de.galbevo.firstspirit.access.ExceptionHandler;
import de.galbevo.firstspirit.access.InvalidSessionException;
import de.galbevo.firstspirit.access.MailService;
import de.galbevo.firstspirit.access.MessageService;
import de.galbevo.firstspirit.access.ServerConfiguration;
import de.galbevo.firstspirit.access.ServiceLocator;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.access.search.SearchService;
import de.galbevo.firstspirit.admin.AdminImpl;
import de.galbevo.firstspirit.agency.ConnectionDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.GadgetComponentServiceImpl;
import de.galbevo.firstspirit.client.MailServiceImpl;
import de.galbevo.firstspirit.client.MessageServiceImpl;
import de.galbevo.firstspirit.client.UserServiceImpl;
import de.galbevo.firstspirit.client.io.IoStatistic;
import de.galbevo.firstspirit.common.ClassMapper;
import de.galbevo.firstspirit.common.FileUtilities;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.MaximumNumberOfSessionsExceededException;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.CMSClientServerInterface;
import de.galbevo.firstspirit.io.ContextPermission;
import de.galbevo.firstspirit.io.ContextSecurityManager;
import de.galbevo.firstspirit.io.OrSessionFactory;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.license.LicenseService;
import de.galbevo.firstspirit.license.LicenseServiceImpl;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.module.GadgetComponentService;
import de.galbevo.firstspirit.search.SearchServiceImpl;
import de.galbevo.firstspirit.server.DelegatingManagerProvider;
import de.galbevo.firstspirit.server.ManagerNotFoundException;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.authentication.AuthenticationException;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.server.sessionmanagement.Session;
import de.galbevo.firstspirit.server.usermanagement.InvalidUserException;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;
import de.galbevo.firstspirit.server.usermanagement.UserImpl;
import de.galbevo.firstspirit.service.value.ValueServiceBroker;
import de.galbevo.firstspirit.service.value.ValueServiceBrokerImpl;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Abstract superclass for server-connections.
 */
public abstract class AbstractServerConnection implements ServerConnection, IoStatistic.IoStatisticProvider,
        DelegatingManagerProvider
{
  /**
   * Class used as the logging category for every Logging call here.
   */
  private static final Class<?> LOGGER = AbstractServerConnection.class;

  // 1 min
  private static final long TIMER_CYCLE = 60 * 1000;

  // 10 sec
  private static final long ISCONNECTED_TIMEOUT = 10 * 1000;

  /**
   * Filled lazily by getUser and cleared on disconnect.
   */
  private UserImpl _user;
  /**
   * Stays null while the session has no project; cleared on disconnect.
   */
  private Project _project;
  /**
   * Null means not connected: isConnected returns false and getLongSessionId throws
   * InvalidSessionException.
   */
  private Long _sessionId;
  /**
   * Passed as the client address when logging in sessions for remote connections.
   */
  protected String _ipInfo;

  /**
   * Keyed by (project name, symbolic name) of a remote configuration, so at most one stored
   * wrapper exists per pair.
   */
  private final ConcurrentMap<Pair<String, String>, RemoteConnectionWrapper> _remoteConnections;

  private ServiceLocator _serviceLocator;
  /**
   * An AtomicReference so that threads racing in getBroker all end up returning the single broker
   * that won compareAndSet.
   */
  private final AtomicReference<SpecialistsBroker> _broker = new AtomicReference<SpecialistsBroker>();
  private ManagerProvider _managerProvider;
  private SessionManager _sessionManager;
  private ClassMapper _classMapper;
  private ExceptionHandler _ioeh;
  private OrSessionFactory _orSessionFactory;

  /**
   * Millisecond time of the last ping started by isConnected; it starts at 0, so the first check
   * always pings.
   */
  private long _lastIsConnectedPingTime;

  /**
   * Non-null marks this connection as a remote one (see isRemote).
   */
  private final RemoteProjectConfiguration _remoteProjectConfiguration;
  private final boolean _isOnServer;

  /**
   * Volatile for the double-checked lazy creation in getServiceGenerators; disconnect nulls it
   * under the same lock.
   */
  private volatile ConcurrentTypeGeneratorMap _serviceGenerators;
  /**
   * Volatile for the double-checked lazy creation in getClientServicesMap; disconnect nulls it
   * under the same lock.
   */
  private volatile ConcurrentMap<Class<?>, Object> _clientServices;

  /**
   * Defaults to LRU and is copied to every remote connection this one creates.
   */
  UserServiceImpl.CacheType _storeElementCacheType;
  private UserServiceFactory _userServiceFactory;
  /** Factory for remote-connections. */
  private RemoteConnectionFactory _remoteConnectionFactory;

  /** List of objects to close when this connection is closed. */
  private final Queue<Closeable> _closables;

  /** The security manager. */
  private de.galbevo.firstspirit.access.SecurityManager _securityManager;

  /** Default constructor. */
  public AbstractServerConnection()
  {
    this(null, false);
  }

  /** Protected constructor for subclasses. */
  protected AbstractServerConnection(RemoteProjectConfiguration remoteProjectConfiguration, boolean isOnServer)
  {
    _remoteConnections = new ConcurrentHashMap<Pair<String, String>, RemoteConnectionWrapper>();
    _remoteProjectConfiguration = remoteProjectConfiguration;
    _isOnServer = isOnServer;
    _userServiceFactory = DefaultUserServiceFactory.INSTANCE;
    _storeElementCacheType = UserServiceImpl.CacheType.LRU;
    _closables = new ConcurrentLinkedQueue<Closeable>();
  }

  /**
   * Example: the last ping ran at 100,000 ms. At 105,000, 100,000 < 95,000 is false, so the method
   * returns true without a call. At 115,000, 100,000 < 105,000 holds, so it pings. The timestamp
   * is set before pinging, so a ping that failed with IOError or SecurityException is not retried
   * for the next 10 seconds.
   */
  public boolean isConnected()
  {
    if(_sessionId == null)
    {
      return false;
    }

    final long now = System.currentTimeMillis();
    if(_lastIsConnectedPingTime < now - ISCONNECTED_TIMEOUT)
    {
      _lastIsConnectedPingTime = now;
      try
      {
        ping();
      }
      catch(InvalidSessionException e)
      {
        // invalidate also private field, now
        _sessionId = null;
        return false;
      }
      catch(IOError e)
      {
        return false;
      }
      catch(SecurityException e)
      {
        return false;
      }
    }

    return true;
  }

  /**
   * The first call resolves the user through the session manager and admin user storage. It throws
   * InvalidSessionException when there is no session.
   */
  public UserImpl getUser() throws InvalidSessionException
  {
    if(_user == null)
    {
      _user = _getUser();
    }

    return _user;
  }

  public String createTicket()
  {
    return createTicket(true);
  }

  /**
   * Delegates to the session manager for this session; the third argument is passed as false
   * unchanged.
   */
  public String createTicket(boolean oneTimeTicket)
  {
    return getSessionManager().createTicket(getSessionId(), oneTimeTicket, false);
  }

  public void removeTicket(final String ticket)
  {
    getSessionManager().removeTicket(ticket);
  }

  /**
   * A null DTO leaves _project null, so the session manager is asked again on the next call.
   */
  public Project getProject()
  {
    if(_project == null)
    {
      final ProjectDTO dto = getSessionManager().getProject(getSessionId());
      if(dto != null)
      {
        // The project is resolved by id through the AdminService storage, so callers get the
        // storage's Project object rather than the DTO.
        _project = getService(AdminService.class).getProjectStorage().getProject(dto.getID());
      }
    }
    return _project;
  }

  protected void setProject(ProjectImpl project)
  {
    _project = project;
  }

  /**
   * Returns the {@link CMSClientServerInterface} used by this connection.
   *
   * @return the {@link CMSClientServerInterface} used by this connection.
   *
   * @deprecated Use <code>getManager(CMSClientServerInterface.class)</code> as a replacement.
   */
  @Deprecated
  public CMSClientServerInterface getServerConnection()
  {
    // A lookup by string name, so it passes the same permission check and exception handling as
    // getManager(String).
    return (CMSClientServerInterface) getManager("CMSClientServerInterface");
  }

  /**
   * Asks the session manager for the user id of this session and loads that user from admin user
   * storage. An id the storage does not know yields IllegalStateException rather than null.
   */
  protected UserImpl _getUser()
  {
    final long userID = getSessionManager().getUserID(getSessionId());
    final UserImpl userByID = (UserImpl) getService(AdminService.class).getUserStorage().getUserByID(userID);
    if(userByID == null)
    {
      throw new IllegalStateException("invalid user id " + userID);
    }

    return userByID;
  }

  /**
   * If two threads race, both may build a broker, but only the first one stored by compareAndSet
   * is returned to either of them.
   */
  public SpecialistsBroker getBroker()
  {
    if(_broker.get() == null)
    {
      _broker.compareAndSet(null, ConnectionDelegatingSpecialistsBroker.from(this));
    }

    return _broker.get();
  }

  public ProjectImpl[] getProjects()
  {
    final AdminService adminService = getService(AdminService.class);
    final UserImpl user = getUser();
    // True only for super admins whose id is not 0. Example: a super admin with id 5 does not get
    // a project whose barAdmin is true. A user with id 0, or any non-super-admin, gets every
    // project the storage returns.
    final boolean respectBarAdmin = user.getDTO().isSuperAdmin() && user.getId() != 0;

    final List<ProjectImpl> userProjects = new ArrayList<ProjectImpl>();
    for(final Project project : adminService.getProjectStorage().getProjects(true))
    {
      if(!respectBarAdmin || !project.barAdmin())
      {
        userProjects.add((ProjectImpl) project);
      }
    }

    final ProjectImpl[] result = userProjects.toArray(new ProjectImpl[userProjects.size()]);
    // Sorted by ProjectImpl's natural ordering, so the order does not depend on storage order.
    Arrays.sort(result);
    return result;
  }

  @Override
  public Project getProjectByName(String name)
  {
    return getService(AdminService.class).getProjectStorage().getProject(name);
  }

  @Override
  public Project getProjectById(long id)
  {
    return getService(AdminService.class).getProjectStorage().getProject(id);
  }

  /**
   * Remote child connections are pinged first, and any that no longer answer are dropped. Then
   * this session is refreshed. InvalidSessionException is rethrown as is, logged as a warning on
   * the server and as info elsewhere. Any other exception is wrapped in IOError.
   */
  public void ping() throws IOError, InvalidSessionException
  {
    pingRemoteConnections();

    try
    {
      // getSessionId throws InvalidSessionException when there is no session, which takes the
      // first catch branch below.
      getSessionManager().refreshSession(getSessionId());
    }
    catch(final InvalidSessionException x)
    {
      if(isOnServer())
      {
        Logging.logWarning("InvalidSession: sessionId=" + _getSessionId(), x, LOGGER);
      }
      else if(Logging.isInfoEnabled(LOGGER))
      {
        Logging.logInfo("InvalidSession: sessionId=" + _getSessionId(), x, LOGGER);
      }
      throw x;
    }
    catch(final Exception e)
    {
      if(Logging.isDebugEnabled(LOGGER))
      {
        Logging.logDebug("Ping failed, sessionId=" + _getSessionId() + " - " + e, e, LOGGER);
      }
      throw new IOError("Ping failed!", e);
    }
  }

  /**
   * Order matters. Remote children close first, because a collected child is logged out through
   * this connection's session manager. Closables come next. Then _disconnect runs, which by
   * default logs out through getManager. Fields are cleared only after that, because clearing
   * _managerProvider earlier would make the logout fail.
   */
  @Override
  public final void disconnect()
  {
    if(Logging.isDebugEnabled(LOGGER))
    {
      Logging.logDebug("disconnect - " + this, LOGGER);
    }

    closeRemoteConnections();
    for(Closeable closable : _closables)
    {
      IoUtil.safeClose(closable);
    }

    _disconnect();

    _closables.clear();
    _serviceLocator = null;
    _user = null;
    _project = null;
    _managerProvider = null;
    _sessionId = null;
    // Nulled under the lock used for their double-checked creation. The next access rebuilds them
    // empty, so services registered before disconnect are gone.
    synchronized(this)
    {
      _serviceGenerators = null;
      _clientServices = null;
    }
    _orSessionFactory = null;
    _sessionManager = null;
    // Reset so a later getBroker builds a fresh broker for the new state.
    _broker.set(null);
  }

  /** Overwritten by subclasses - invoked during {@link #disconnect()}. */
  protected void _disconnect()
  {
    logoutSession();
  }

  /** Logout the current session. */
  protected void logoutSession()
  {
    final Long sessionId = _sessionId;
    if(sessionId != null)
    {
      try
      {
        getManager(SessionManager.class).logout(sessionId);
      }
      catch(final Exception e)
      {
        Logging.logDebug("cannot logout session id " + sessionId + " - " + e, LOGGER);
      }
      finally
      {
        _setSessionId(null);
      }
    }
  }

  private void pingRemoteConnections()
  {
    // A wrapper reports false when its child was collected, already disconnected, or has an
    // invalid session; such entries are removed. An IOError from a child propagates and leaves the
    // remaining children unpinged.
    for(Iterator<RemoteConnectionWrapper> iterator = _remoteConnections.values().iterator(); iterator.hasNext();)
    {
      if(!iterator.next().ping())
      {
        iterator.remove();
      }
    }
  }

  protected final void closeRemoteConnections()
  {
    // Each child is disconnected and then removed; the ConcurrentHashMap iterator allows removal
    // while other threads modify the map.
    for(Iterator<RemoteConnectionWrapper> iterator = _remoteConnections.values().iterator(); iterator.hasNext();)
    {
      iterator.next().disconnect();
      iterator.remove();
    }
  }

  public void close()
  {
    disconnect();
  }

  /**
   * Returns the project when it is open to everyone, the user is an admin, or the project allows
   * this user; otherwise it returns null.
   */
  protected ProjectImpl checkAccess(final ProjectImpl project)
  {
    final UserImpl user = getUser();
    return project.getAllowEveryone() || user.isAdmin() || project.accessAllowed(user.getUser()) ? project : null;
  }

  /**
   * Cached after the first lookup and cleared on disconnect.
   */
  protected final SessionManager getSessionManager()
  {
    if(_sessionManager == null)
    {
      _sessionManager = getManager(SessionManager.class);
    }

    return _sessionManager;
  }

  /**
   * Unboxes getLongSessionId, so it throws InvalidSessionException instead of failing on a null
   * id.
   */
  public long getSessionId() throws InvalidSessionException
  {
    return getLongSessionId();
  }

  @Override
  public Long getLongSessionId() throws InvalidSessionException
  {
    if(_sessionId != null)
    {
      return _sessionId;
    }

    throw new InvalidSessionException("No session (probably not connected)!", -1);
  }

  protected Long _getSessionId()
  {
    return _sessionId;
  }

  protected void _setSessionId(final Long value)
  {
    _sessionId = value;
  }

  /**
   * Returns a cached live connection when there is one. Otherwise it loops. It creates a
   * connection and tries putIfAbsent. If that wins, the new connection is returned. If another
   * wrapper is stored, the new one is disconnected, which logs out its session, and the stored
   * connection is reused if it is still alive. Otherwise the stale entry is removed, only if it is
   * still that same wrapper, and the loop retries. Example: a collected child's wrapper still sits
   * in the map, so one connection is created and discarded before the entry is cleared and a
   * second one is stored.
   */
  public Connection getRemoteConnection(final RemoteProjectConfiguration config) throws IOException,
          AuthenticationException, MaximumNumberOfSessionsExceededException
  {
    final Pair<String, String> key = Pair.create(config.getProjectName(), config.getSymbolicName());
    final RemoteConnectionWrapper info = _remoteConnections.get(key);
    if(info != null)
    {
      final Connection existingConnection = info.getConnection();
      if(existingConnection != null)
      {
        return existingConnection;
      }
    }

    // Note: RemoteConnectionWrapper holds only a WeakReference to the ServerConnection; it is still
    //       needed for closing the created sessions.
    while(true)
    {
      final ServerConnection newConnection = createRemoteConnection(config);
      final RemoteConnectionWrapper newInfo = new RemoteConnectionWrapper(newConnection);

      final RemoteConnectionWrapper storedInfo = _remoteConnections.putIfAbsent(key, newInfo);
      if(storedInfo == null)
      {
        return newConnection;
      }

      newInfo.disconnect();

      final ServerConnection storedConnection = storedInfo.getConnection();
      if(storedConnection != null)
      {
        return storedConnection;
      }

      _remoteConnections.remove(key, storedInfo);
    }
  }

  /**
   * The user is either a clone of the current user's DTO, with no validation, or is validated by
   * UserManager against the config. InvalidUserException becomes AuthenticationException with the
   * config's login name. A REMOTE session is then logged in, linked to this session and wrapped by
   * the factory.
   */
  protected ServerConnection createRemoteConnection(final RemoteProjectConfiguration config)
          throws MaximumNumberOfSessionsExceededException, AuthenticationException, IOException
  {
    final RemoteConnectionFactory remoteConnectionFactory = getRemoteConnectionFactory();

    try
    {
      final UserDTO user;

      // If the current user is set to be used, do not validate.
      if(config.useCurrentUser())
      {
        user = getUser().getDTO().clone();
      }
      else
      {
        final UserManager userMgr = getManager(UserManager.class);
        user = userMgr.validateUser(config);
      }

      final SessionManager sessionMgr = getManager(SessionManager.class);
      final long remoteSessionId = sessionMgr.login(user, Session.Type.REMOTE, _ipInfo);
      sessionMgr.linkSessions(getSessionId(), remoteSessionId);

      final AbstractServerConnection remoteConnection = remoteConnectionFactory.createRemoteConnection(remoteSessionId,
              config);
      // The child inherits this connection's user service factory and cache type.
      remoteConnection.setUserServiceFactory(getUserServiceFactory());
      remoteConnection.setCacheType(_storeElementCacheType);
      return remoteConnection;
    }
    catch(InvalidUserException e)
    {
      throw new AuthenticationException(config.getLoginName());
    }
  }

  /**
   * Reads the server property "JAAS." plus the name, with the name itself as default. Example:
   * "Foo" yields the value of "JAAS.Foo", or "Foo" when that property is unset.
   */
  protected String getMappedLoginModule(final String name)
  {
    final ServerManager serverMgr = getManager(ServerManager.class);
    return serverMgr.getProperty("JAAS." + name, name);
  }

  public final boolean isRemote()
  {
    return _remoteProjectConfiguration != null;
  }

  protected final RemoteProjectConfiguration getRemoteProjectConfiguration()
  {
    return _remoteProjectConfiguration;
  }

  @Override
  public final String getRemoteProjectConfigurationName()
  {
    return _remoteProjectConfiguration != null ? _remoteProjectConfiguration.getSymbolicName() : null;
  }

  public boolean isOnServer()
  {
    return _isOnServer;
  }

  /**
   * Lookup order: the generator map, then registered client services, then the service locator. A
   * null at one stage falls through to the next.
   */
  public <T> T getService(final Class<T> serviceClass)
  {
    final T service = getServiceGenerators().generate(serviceClass);
    if(service != null)
    {
      return service;
    }

    final T clientService = getClientService(serviceClass);
    if(clientService != null)
    {
      return clientService;
    }

    return getServiceLocator().getService(serviceClass);
  }

  public <T> T getClientService(final Class<T> clientServiceClass)
  {
    // An unchecked cast. Entries are stored by registerClientService under their Class key, so the
    // value matches that type when registered through it.
    return (T) getClientServicesMap().get(clientServiceClass);
  }

  @Override
  public <T> void registerClientService(Class<T> clientServiceType, T clientService)
  {
    getClientServicesMap().put(clientServiceType, clientService);
  }

  /**
   * Removes every entry whose value equals the given service, so one service registered under
   * several types is removed from all of them.
   */
  @Override
  public <T> void unregisterClientService(T clientService)
  {
    for(Iterator<Object> clientServiceIter = getClientServicesMap().values().iterator(); clientServiceIter
            .hasNext();)
    {
      final Object service = clientServiceIter.next();
      if(service.equals(clientService))
      {
        clientServiceIter.remove();
      }
    }
  }

  /**
   * Double-checked lazy creation on the volatile field. After disconnect, a new empty map is
   * created on the next access.
   */
  Map<Class<?>, Object> getClientServicesMap()
  {
    if(_clientServices == null)
    {
      synchronized(this)
      {
        if(_clientServices == null)
        {
          _clientServices = new ConcurrentHashMap<Class<?>, Object>();
        }
      }
    }
    assert _clientServices != null;
    return _clientServices;
  }

  private ConcurrentTypeGeneratorMap getServiceGenerators()
  {
    if(_serviceGenerators == null)
    {
      synchronized(this)
      {
        if(_serviceGenerators == null)
        {
          _serviceGenerators = createServiceGeneratorMap();
        }
      }
    }

    assert _serviceGenerators != null;
    return _serviceGenerators;
  }

  /**
   * Replaces any generator already registered for the type. The map is rebuilt with only the
   * defaults after disconnect, so added generators do not survive it.
   */
  public <T> void addServiceGenerator(final Class<T> clazz, final Generator<T> generator)
  {
    final ConcurrentTypeGeneratorMap gen = getServiceGenerators();
    gen.put(clazz, generator);
  }

  /**
   * Each default service is wrapped in a CachingGenerator so it is built once on demand.
   * AdminService, MessageService, MailService and LicenseService use SOFT caching; the others use
   * the factory's default.
   */
  private ConcurrentTypeGeneratorMap createServiceGeneratorMap()
  {
    final ServerConnection connection = this;
    final ConcurrentTypeGeneratorMap serviceGenerators = new ConcurrentTypeGeneratorMap();
    serviceGenerators.put(GadgetComponentService.class,
            CachingGenerator.Factory.create(new Generator<GadgetComponentService>()
            {
              @Override
              public GadgetComponentService invoke()
              {
                return new GadgetComponentServiceImpl(connection.getManager(ModuleManager.class));
              }
            }));

    serviceGenerators.put(SearchService.class, CachingGenerator.Factory.create(new Generator<SearchService>()
    {
      @Override
      public SearchService invoke()
      {
        return new SearchServiceImpl(connection);
      }
    }));

    serviceGenerators.put(AdminService.class, CachingGenerator.Factory.create(new Generator<AdminService>()
    {
      @Override
      public AdminService invoke()
      {
        return new AdminImpl(connection);
      }
    }, CacheType.SOFT));

    serviceGenerators.put(MessageService.class, CachingGenerator.Factory.create(new Generator<MessageService>()
    {
      @Override
      public MessageService invoke()
      {
        // Resolves the user when the service is first generated, so it needs a valid session at
        // that point.
        return new MessageServiceImpl(connection, getUser());
      }
    }, CacheType.SOFT));

    serviceGenerators.put(MailService.class, CachingGenerator.Factory.create(new Generator<MailService>()
    {
      @Override
      public MailService invoke()
      {
        return new MailServiceImpl(connection);
      }
    }, CacheType.SOFT));

    serviceGenerators.put(LicenseService.class, CachingGenerator.Factory.create(new Generator<LicenseService>()
    {
      @Override
      public LicenseService invoke()
      {
        return new LicenseServiceImpl(connection);
      }
    }, CacheType.SOFT));

    serviceGenerators.put(ValueServiceBroker.class,
            CachingGenerator.Factory.create(new Generator<ValueServiceBroker>()
            {
              @Override
              public ValueServiceBroker invoke()
              {
                return new ValueServiceBrokerImpl(connection);
              }
            }));

    return serviceGenerators;
  }

  /**
   * Lookups by name skip the generator map and the client services and go straight to the locator.
   */
  public Object getService(final String serviceName)
  {
    return getServiceLocator().getService(serviceName);
  }

  /**
   * Created lazily by the subclass unless setServiceLocator set one. Disconnect nulls it, so the
   * next use creates a new locator.
   */
  private ServiceLocator getServiceLocator()
  {
    if(_serviceLocator == null)
    {
      _serviceLocator = createServiceLocator();
    }

    return _serviceLocator;
  }

  /** Subclasses implement this method in order to manage their own service-locator. */
  protected abstract ServiceLocator createServiceLocator();

  /** Sets a service locator which shall be used in {@link #getService(String)}. */
  protected void setServiceLocator(ServiceLocator serviceLocator)
  {
    _serviceLocator = serviceLocator;
  }

  /**
   * The permission check runs before any lookup. With the TS_209075 toggle enabled, it uses a
   * depth-2 permission built from the broker, which may create the broker. Otherwise it uses depth
   * 1. ManagerNotFoundException is caught first so it reaches the caller without the exception
   * handler. Other runtime failures go to the handler and are then rethrown.
   */
  public <T> T getManager(final Class<T> managerClass)
  {
    if(TsFeatures.TS_209075.isEnabled())
    {
      ContextSecurityManager.getContextSecurityManager()
              .checkPermission(ContextPermission.create(getBroker(), ContextPermission.DEPTH_2));
    }
    else
    {
      ContextSecurityManager.getContextSecurityManager().checkPermission(ContextPermission.DEPTH_1);
    }

    try
    {
      return getManagerProvider().getManager(managerClass);
    }
    catch(final ManagerNotFoundException e)
    {
      throw e;
    }
    catch(final RuntimeException e)
    {
      handleException(e);
      throw e;
    }
  }

  /**
   * Same permission check and exception handling as getManager(Class), but the lookup is by name.
   */
  public Object getManager(String name)
  {
    if(TsFeatures.TS_209075.isEnabled())
    {
      ContextSecurityManager.getContextSecurityManager()
              .checkPermission(ContextPermission.create(getBroker(), ContextPermission.DEPTH_2));
    }
    else
    {
      ContextSecurityManager.getContextSecurityManager().checkPermission(ContextPermission.DEPTH_1);
    }

    try
    {
      return getManagerProvider().getManager(name);
    }
    catch(final ManagerNotFoundException e)
    {
      throw e;
    }
    catch(final RuntimeException e)
    {
      handleException(e);
      throw e;
    }
  }

  /**
   * Never returns null. With no provider, it throws one of two messages depending on isConnected.
   * Trace with a session id set: isConnected pings, and the ping's getSessionManager reaches this
   * method again. Because the ping time was already updated, the inner isConnected returns true
   * without pinging, so no recursion loop occurs. The inner "not initialized" error becomes
   * IOError, isConnected returns false, and the outer call throws "not connected".
   */
  public ManagerProvider getManagerProvider()
  {
    if(_managerProvider == null)
    {
      if(!isConnected())
      {
        throw new IllegalStateException("not connected - " + this);
      }
      else
      {
        throw new IllegalStateException("manager provider not initialized - " + this);
      }
    }
    else
    {
      return _managerProvider;
    }
  }

  /**
   * Null is rejected so getManagerProvider can treat null as "never set".
   */
  protected final void setManagerProvider(ManagerProvider value)
  {
    if(value == null)
    {
      throw new NullPointerException();
    }

    _managerProvider = value;
  }

  /**
   * Starts periodic pings every TIMER_CYCLE milliseconds; the returned future lets the caller
   * cancel them.
   */
  protected static ScheduledFuture<?> schedulePingTask(final AbstractServerConnection connection)
  {
    return PingExecutor.startPing(connection, TIMER_CYCLE);
  }

  /**
   * The mapper is rebuilt whenever the connection's class loader is not the identical object the
   * cached mapper was built with. The mapping text is read from the server as ASCII.
   */
  public final ClassMapper getClassMapper()
  {
    final ClassLoader classLoader = getClassLoader();
    if(_classMapper == null || _classMapper.getParent() != classLoader)
    {
      final String mappings = FileUtilities
              .inputStreamToString(getManager(ServerManager.class).getClassMapping(), "ASCII");
      _classMapper = new ClassMapper(mappings, classLoader);
    }
    return _classMapper;
  }

  public ExceptionHandler getExceptionHandler()
  {
    return _ioeh;
  }

  public void setExceptionHandler(final ExceptionHandler handler)
  {
    _ioeh = handler;
  }

  /**
   * Uses this connection's handler, falls back to the global default handler, and does nothing if
   * neither exists.
   */
  protected void handleException(RuntimeException e)
  {
    ExceptionHandler exceptionHandler = getExceptionHandler();
    if(exceptionHandler == null)
    {
      exceptionHandler = ConnectionManager.getDefaultExceptionHandler();
    }

    if(exceptionHandler != null)
    {
      exceptionHandler.handleException(this, e);
    }
  }

  public ServerConfiguration getServerConfiguration()
  {
    return getService(AdminService.class).getServerConfiguration();
  }

  /**
   * To override the default implementation.
   *
   * @param value
   *          The new factory.
   *
   * @see AbstractServerConnection#getOrSessionFactory()
   */
  public void setOrSessionFactory(final OrSessionFactory value)
  {
    _orSessionFactory = value;
  }

  /**
   * This method returns an {@link OrSessionFactory}. An existing factory can be overridden by invoking
   * {@link AbstractServerConnection#setOrSessionFactory(OrSessionFactory)}.
   *
   * @return The OR-Session-Factory to use.
   *
   */
  public OrSessionFactory getOrSessionFactory()
  {
    // Lazily creates a soft-cached default. Disconnect nulls the field, so a factory set through
    // setOrSessionFactory is replaced by the default after a disconnect.
    if(_orSessionFactory == null)
    {
      _orSessionFactory = new CachingOrSessionFactory(this, CacheType.SOFT);
    }
    return _orSessionFactory;
  }

  /**
   * Returns the version of the server.
   *
   * @return Version of the server.
   */
  public String getServerVersion()
  {
    return getManager(ServerManager.class).getServerVersionString();
  }

  /**
   * Returns the IP information associated with this connection.
   *
   * @return the IP information of this connection.
   */
  public String getIpInfo()
  {
    return _ipInfo;
  }

  protected UserServiceFactory getUserServiceFactory()
  {
    return _userServiceFactory;
  }

  public void setUserServiceFactory(final UserServiceFactory userServiceFactory)
  {
    // Checked only when assertions are enabled.
    assert userServiceFactory != null;
    _userServiceFactory = userServiceFactory;
  }

  public final UserServiceImpl.CacheType getCacheType()
  {
    return _storeElementCacheType;
  }

  public void setCacheType(final UserServiceImpl.CacheType value)
  {
    _storeElementCacheType = value;
  }

  public void addClosable(final Closeable closeable)
  {
    // Queued closeables are closed once during disconnect, in insertion order, and the queue is
    // then emptied.
    if(_closables != null)
    {
      _closables.add(closeable);
    }
  }

  /**
   * Returns null when the provider offers no statistics, and throws IllegalStateException when no
   * provider is set.
   */
  @Override
  public IoStatistic getIoStatistic()
  {
    final ManagerProvider managerProvider = getManagerProvider();
    if(managerProvider instanceof IoStatistic.IoStatisticProvider)
    {
      return ((IoStatistic.IoStatisticProvider) managerProvider).getIoStatistic();
    }
    return null;
  }

  /**
   * May be set only once; null or a second call throws.
   */
  protected void setRemoteConnectionFactory(final RemoteConnectionFactory remoteConnectionFactory)
  {
    if(remoteConnectionFactory == null)
    {
      throw new NullPointerException();
    }
    if(_remoteConnectionFactory != null)
    {
      throw new IllegalStateException();
    }

    _remoteConnectionFactory = remoteConnectionFactory;
  }

  /**
   * Throws AssertionError whether or not assertions are enabled, so a missing factory fails
   * createRemoteConnection loudly.
   */
  private RemoteConnectionFactory getRemoteConnectionFactory()
  {
    if(_remoteConnectionFactory == null)
    {
      throw new AssertionError("no remote connection factory - " + this);
    }

    return _remoteConnectionFactory;
  }

  @Override
  public void setSecurityManager(de.galbevo.firstspirit.access.SecurityManager value)
  {
    // Setting the same instance is a no-op. Replacing an existing manager first asks it to allow
    // SET_SECURITY_MANAGER, which can throw. If no manager has been set or created yet, no check
    // is made.
    if(Objects.requireNonNull(value) != _securityManager)
    {
      if(_securityManager != null)
      {
        _securityManager.checkAction(de.galbevo.firstspirit.access.SecurityManager.Action.SET_SECURITY_MANAGER,
                null, null);
      }

      _securityManager = value;
    }
  }

  @Override
  public de.galbevo.firstspirit.access.SecurityManager getSecurityManager()
  {
    // Creates a default ServerSecurityManager on first read; later setSecurityManager calls must
    // then pass its check.
    if(_securityManager == null)
    {
      _securityManager = new ServerSecurityManager();
    }

    return _securityManager;
  }

  /**
   * Builds a child connection for a session that createRemoteConnection has already logged in and
   * linked.
   */
  public static interface RemoteConnectionFactory
  {
    AbstractServerConnection createRemoteConnection(final long sessionId, final RemoteProjectConfiguration config)
            throws MaximumNumberOfSessionsExceededException, IOException, AuthenticationException;
  }

  /**
   * Holds the child only weakly, so the cache does not keep it alive. It keeps the session id so
   * that session can still be logged out after the child is collected. The _connected flag makes
   * disconnect act only once.
   */
  private class RemoteConnectionWrapper
  {
    private final WeakReference<ServerConnection> _connection;
    private final long _sessionId;

    private boolean _connected;

    private RemoteConnectionWrapper(final ServerConnection connection)
    {
      _connection = new WeakReference<ServerConnection>(connection);
      // Read eagerly, so the child must already have a session or InvalidSessionException leaves
      // getRemoteConnection.
      _sessionId = connection.getSessionId();
      _connected = true;
    }

    /**
     * The flag is cleared first, so repeated calls do nothing. A still-reachable child is
     * disconnected directly; otherwise its session is logged out through this connection's session
     * manager. Failures are only logged at debug level.
     */
    private void disconnect()
    {
      if(_connected)
      {
        _connected = false;

        final ServerConnection connection = _connection.get();
        try
        {
          Logging.logDebug("disconnect remote-connection (session=" + _sessionId + ')', LOGGER);

          if(connection != null)
          {
            connection.disconnect();
          }
          else
          {
            getSessionManager().logout(_sessionId);
          }
        }
        catch(Exception e)
        {
          Logging.logDebug("remote-connection (session=" + _sessionId + ") couldn't be disconnected: " + e, LOGGER);
        }
      }
    }

    /**
     * Returns null once disconnected. If the child was collected, it logs out the orphaned session
     * and returns null.
     */
    private ServerConnection getConnection()
    {
      if(_connected)
      {
        final ServerConnection connection = _connection.get();
        if(connection == null)
        {
          disconnect();
        }
        return connection;
      }

      return null;
    }

    /**
     * Returns false for a collected or disconnected child and for an invalid session. IOError
     * propagates to the caller.
     */
    private boolean ping() throws IOError
    {
      final ServerConnection connection = getConnection();
      if(connection != null)
      {
        try
        {
          connection.ping();
          return true;
        }
        catch(InvalidSessionException e)
        {
          return false;
        }
      }

      return false;
    }
  }

}
