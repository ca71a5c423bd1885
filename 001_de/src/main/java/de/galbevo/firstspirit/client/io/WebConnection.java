package de.galbevo.firstspirit.client.io;

import de.galbevo.common.base.Logging;
import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.CachingFactory;
import de.galbevo.firstspirit.access.AccessIOException;
import de.galbevo.firstspirit.access.AccessRuntimeException;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.ServiceLocator;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.project.RemoteProjectConfiguration;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.UserServiceImpl;
import de.galbevo.firstspirit.client.nio.ClosedIOException;
import de.galbevo.firstspirit.common.CMSException;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.MaximumNumberOfSessionsExceededException;
import de.galbevo.firstspirit.io.ConnectionInfo;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.io.servlet.WebAuthentication;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.query.BrokerBasedQueryService;
import de.galbevo.firstspirit.query.QueryService;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.RemoteManagerProvider;
import de.galbevo.firstspirit.server.authentication.AuthenticationException;
import de.galbevo.firstspirit.server.event.Event;
import de.galbevo.firstspirit.server.event.EventFilter;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.SessionEvent;
import de.galbevo.firstspirit.server.io.AbstractServerConnection;
import de.galbevo.firstspirit.server.io.RemoteServiceLocator;
import de.galbevo.firstspirit.server.io.UserServiceFactory;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;
import de.galbevo.firstspirit.server.sessionmanagement.Session;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;
import de.galbevo.firstspirit.server.usermanagement.UserImpl;
import de.galbevo.firstspirit.store.access.ClientStoreElementCache;
import de.galbevo.firstspirit.store.access.DefaultSecurityManager;
import de.galbevo.firstspirit.store.access.StoreElementCache;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * A {@link ServerConnection} that is used within a web container
 */
public class WebConnection extends AbstractServerConnection implements HttpSessionBindingListener {

  private static final Class<?> LOGGER = WebConnection.class;

  /**
   * Header that identifies the type of the calling system. Used to identify clients using
   * {@link HttpServletRequest#getHeader(String)}
   */
  protected static final String HEADER_USER_AGENT = "User-Agent";

  /**
   * The mode of this connection.
   *
   * @see #getMode()
   */
  private final int _mode;

  /**
   * The server's hostname.
   *
   * @see #getHost()
   */
  private final String _host;

  /**
   * The server's port.
   *
   * @see #getPort()
   */
  private final int _port;

  /**
   * The servlet context of this connection
   */
  private final ServletContext _servletContext;

  /**
   * The session's user.
   *
   * @see #getUser()
   */
  private final UserImpl _user;

  /**
   * The connection info for the FirstSpirit server.
   */
  private final ConnectionInfo _connectionInfo;

  /**
   * Interface to call server functions.
   */
  private final ServerCaller _caller;

  private final ManagerProvider _managerProvider;

  /**
   * Used to provide {@link UserService} instances.
   */
  private final UserServiceAccessor _userServiceAccessor;

  private boolean _connected;

  /**
   * The UserService for the currently bound project (if created).
   */
  private UserService _userService;

  /**
   * Timer that contacts the FirstSpirit server regularly.
   */
  private ScheduledFuture<?> _pingTimer;

  private SessionLogoutListener _logoutListener;

  private WebExceptionHandler _webExceptionHandler;

  /**
   * Constructs a new web connection from request, caller and session data.
   *
   * @param request The current HTTP request
   * @param caller The server caller to use for this connection
   * @param fsSessionId The fs session id of this connection
   * @param userDTO The server side user object
   * @param mode The fs mode
   * @param host The server's host.
   * @param port The server's port.
   * @param remoteProjectConfiguration the configuration to be used for remote communication
   */
  public WebConnection(HttpServletRequest request, ServerCaller caller, Long fsSessionId, UserDTO userDTO, final int mode, final String host, final int port,
                       RemoteProjectConfiguration remoteProjectConfiguration) {
    this(request.getSession(), request.getRemoteHost(), request.getHeader(HEADER_USER_AGENT), caller, fsSessionId, userDTO, mode, host, port, remoteProjectConfiguration);
  }

  /**
   * Constructs a new web connection from request, caller and session data.
   *
   * @param session The HTTP session
   * @param requestRemoteHost The remote host
   * @param requestUserAgent The current user agent
   * @param caller The server caller to use for this connection
   * @param fsSessionId The fs session id of this connection
   * @param userDTO The server side user object
   * @param mode The fs mode
   * @param host The server's host.
   * @param port The server's port.
   * @param remoteProjectConfiguration the configuration to be used for remote communication
   */
  public WebConnection(HttpSession session, String requestRemoteHost, String requestUserAgent, ServerCaller caller, Long fsSessionId, UserDTO userDTO, final int mode, final String host, final int port,
                       RemoteProjectConfiguration remoteProjectConfiguration) {
    // Whether the servlet context's manager provider is remote decides if this connection counts
    // as running on the server.
    super(remoteProjectConfiguration, isOnServer(session.getServletContext()));
    _servletContext = session.getServletContext();
    _user = new UserImpl(userDTO, this);
    _mode = mode;
    _host = host;
    _port = port;
    // The session id is set through super so that no logout listener is registered before the
    // manager provider is initialized.
    super._setSessionId(fsSessionId);
    _caller = caller;
    _managerProvider = caller.getManagerProvider();
    setManagerProvider(_managerProvider);
    _connectionInfo = new ConnectionInfo(this,
            session.getId(),
            requestRemoteHost,
            ConnectionInfo.join(_servletContext.getServerInfo(), _servletContext.getServletContextName(), _servletContext.getContextPath(), requestUserAgent));
    _connected = true;
    _setSessionId(fsSessionId);
    _pingTimer = schedulePingTask(this);
    // Connections created through this factory share this HTTP session, remote host and client
    // string but get their own caller bound to the same channel id.
    setRemoteConnectionFactory(((sessionId, config) -> {
      final SessionManager sessionManager = getManager(SessionManager.class);
      final long userId = sessionManager.getUserID(sessionId);
      final UserManager userManager = getManager(UserManager.class);
      UserDTO sessionUser = userManager.getUserByID(userId);
      return createConnection(session, sessionId, sessionUser, config);
    }));
    // Only the local connection associates the caller with its connection info; remote
    // configurations keep the caller unassociated.
    if (remoteProjectConfiguration == null) {
      // setting connection info for server.caller will result in caller associates to this connection
      _caller.setConnectionInfo(_connectionInfo);
    }
    _userServiceAccessor = new UserServiceAccessor();
    // Registered as closable so child project connections and cached user services are released
    // together with this connection.
    addClosable(_userServiceAccessor);
    addWebExceptionHandler();
  }

  @Override
  public void connect() throws IOException {
    // Any previous session, ping timer and exception handler are torn down first, so calling
    // connect twice does not leave the old session registered or its listeners active.
    disconnect();

    final long sessionId;
    try {
      SessionManager sessionManager = getSessionManager();
      sessionId = sessionManager.login(getUser().getDTO(), getSessionType(), _ipInfo);
      super._setSessionId(sessionId);
      sessionManager.setType(sessionId, getSessionType());
      _connected = true;
      _connectionInfo.setFsSessionId(sessionId);
      _caller.setConnectionInfo(_connectionInfo);
      _setSessionId(sessionId);
    } catch (Exception e) {
      throw new AccessIOException("Unable to connect: " + e.getMessage(), e);
    }
    // The ping timer is nulled by _disconnect, so this restarts it only after a disconnect; a
    // timer that is still running is never started a second time.
    if (_pingTimer == null) {
      _pingTimer = schedulePingTask(this);
    }
    // A fresh handler is registered because _disconnect disabled the previous one; the old handler
    // stays disabled and can no longer close this connection.
    addWebExceptionHandler();
  }

  @Override
  public boolean isConnected() {
    // Both the local flag and the base class state must agree before the caller is checked.
    if (_connected && super.isConnected()) {
      // A caller whose channel was closed keeps the cause and fails every call with an IOError;
      // disconnecting here keeps later calls from using a dead caller.
      if (_caller.getClosedCause() != null) {
        disconnect();
        return false;
      }
      return true;
    } else {
      return false;
    }
  }

  @Override
  public Long _getSessionId() {
    return super._getSessionId();
  }

  protected ServerCaller createCaller(ServletContext servletContext) throws IOException {
    try {
      return WebAuthentication.createChannelIdServerCaller(servletContext, _caller.getChannelId());
    } catch (AuthenticationException e) {
      throw new IOException(e);
    }
  }

  protected ConnectionInfo getConnectionInfo() {
    return _connectionInfo;
  }

  @Override
  protected void _setSessionId(Long fsSessionId) {
    // The listener for the previous session id is removed first, so a listener never watches a
    // session this connection no longer owns.
    cancelLogoutListener();
    super._setSessionId(fsSessionId);
    // A null id clears the session and registers no new listener.
    if (fsSessionId != null) {
      EventManager eventManager = getManager(EventManager.class);
      _logoutListener = new SessionLogoutListener(eventManager, this);
      eventManager.addEventListener(_logoutListener, _logoutListener);
    }
  }

  @Override
  protected void _disconnect() {
    // Cleanup steps run in a try so that the finally block always resets the state, even if
    // releasing or closing the caller throws.
    try {
      cancelWebExceptionHandler();
      cancelLogoutListener();
      if (_pingTimer != null) {
        // Passing true interrupts a ping that is currently running.
        _pingTimer.cancel(true);
      }
      _caller.releaseCaller();
      // the state of the connection is cleared by AbstractServerConnection.disconnect()
      IoUtil.safeClose(_caller);
    } finally {
      _connected = false;
      _userService = null;
      _pingTimer = null;
    }
    // The base class teardown runs only after the local state has been reset.
    super._disconnect();
  }

  public long getChannelId() {
    return _caller.getChannelId();
  }

  void setClosedCause(ClosedIOException closedCause) {
    _caller.setClosedCause(closedCause);
  }

  private void cancelLogoutListener() {
    if (_logoutListener != null) {
      _logoutListener.cancel();
      _logoutListener = null;
    }
  }

  private void addWebExceptionHandler() {
    // At most one enabled handler per connection: the previous handler is disabled rather than
    // removed, because the servlet context keeps the registration.
    cancelWebExceptionHandler();
    _webExceptionHandler = new WebExceptionHandler(this);
    WebAuthentication.addExceptionHandler(_servletContext, _webExceptionHandler);
  }

  private void cancelWebExceptionHandler() {
    WebExceptionHandler webExceptionHandler = _webExceptionHandler;
    if (webExceptionHandler != null) {
      webExceptionHandler.setEnabled(false);
      _webExceptionHandler = null;
    }
  }

  @Override
  public String getHost() {
    return _host;
  }

  @Override
  public int getPort() {
    return _port;
  }

  @Override
  public int getMode() {
    return _mode;
  }

  public String getServletZone() {
    return null;
  }

  @Deprecated
  @Override
  public UserService determineUserService(Project project) {
    Long sessionId = _getSessionId();
    if (sessionId == null) {
      throw new IllegalStateException("not connected");
    }
    // A cached user service is returned only for the same project; other projects are served
    // through child connections by the accessor.
    if (_userService != null) {
      Project p = _userService.getProject();
      if (p.equals(project)) {
        return _userService;
      }
      return _userServiceAccessor.getUserService(project.getId());
    }
    try {
      getSessionManager().requestProjectBind(sessionId, project.getId());
      long projectId = project.getId();

      boolean allowAccess;
      // Admins and projects open to everyone skip the membership check.
      if (_user.isAdmin() || project.getAllowEveryone()) {
        allowAccess = true;
      } else {
        // bind the project's public access helper to this connection before the membership check
        final PublicAccess publicAccess = (PublicAccess) project;
        publicAccess.setConnection(this);
        allowAccess = project.isMember(super.getUser());
      }

      if (allowAccess) {
        ProjectImpl p = (ProjectImpl) getService(AdminService.class).getProjectStorage().getProject(projectId);
        if (p == null) {
          throw new IllegalStateException("project id=" + projectId + " not found");
        }
        DefaultSecurityManager sm = new DefaultSecurityManager(p);
        p.setSecurityManager(sm);
        _userService = UserServiceImpl.builder(p, sm)
                .connection(this)
                .currentStoreElementCache(createStoreElementCache(p, false))
                .releaseStoreElementCache(createStoreElementCache(p, true))
                .autoUpdateForProjectInstance(TimeUnit.SECONDS, 5).create();
        return _userService;
      }
    } catch (CMSException e) {
      throw new AccessRuntimeException("couldn't get user-service!", e);
    }
    // Reached only when access was denied; a project that is missing throws earlier.
    throw new SecurityException("Access denied!");
  }

  public void unbindSession() throws IOException {
    try {
      final Long sessionId = _getSessionId();
      if (sessionId != null) {
        getManager(SessionManager.class).unbindSession(sessionId);
      }
      _userService = null;
      // Clearing the binding lets a later determineUserService create a new user service instead
      // of reusing the dropped one.
      setProject(null); // previous user service may be recreated
    } catch (CMSException e) {
      throw new AccessIOException("Unable to unbind session: " + e.getMessage(), e);
    }
  }

  @Override
  public <T> T getService(final Class<T> serviceClass) {
    final T projectService = getProjectService(serviceClass);
    // Project-specific services take precedence; every other service class falls through to the
    // base implementation.
    return projectService == null ? super.getService(serviceClass) : projectService;
  }

  @Override
  public ManagerProvider getManagerProvider() {
    return _managerProvider;
  }

  private <T> T getProjectService(final Class<T> serviceClass) {
    if (QueryService.class.equals(serviceClass)) {
      final Project project = getProject();
      if (project != null) {
        return serviceClass.cast(new BrokerBasedQueryService(this, UserServiceDelegatingSpecialistsBroker.from(project.getUserService())));
      } else {
        // There should always be a user service in this connection
        throw new IllegalStateException("No project bound to the current session.");
      }
    } else {
      return null;
    }
  }

  @Override
  public UserImpl getUser() {
    return _user;
  }

  @Override
  public String toString() {
    return "User: " + _user.getLoginName() + ", host: " + getHost() + ", session: " + _getSessionId() + ", channel: " + getChannelId() + ", connected: " + _connected;
  }

  @Override
  public void valueBound(HttpSessionBindingEvent httpSessionBindingEvent) {
    if (Logging.isDebugEnabled(LOGGER)) {
      Logging.logDebug("web connection added to session", LOGGER);
    }
  }

  @Override
  public void valueUnbound(HttpSessionBindingEvent httpSessionBindingEvent) {
    if (Logging.isDebugEnabled(LOGGER)) {
      Logging.logDebug("web connection removed from session", LOGGER);
    }
    // Removing the connection from its HTTP session, for example when the session expires, ends
    // the server session as well.
    disconnect();
  }

  protected StoreElementCache createStoreElementCache(Project p, boolean release) {
    // The release flag is ignored; both caches use the LRU size from the server property
    // web.sessionCache.lru_size.
    return new ClientStoreElementCache(getManager(ServerManager.class).getIntProperty("web.sessionCache.lru_size"));
  }

  protected WebConnection createConnection(HttpSession session, long sessionId, UserDTO userDTO, RemoteProjectConfiguration remoteProjectConfiguration) {
    try {
      final ServerCaller caller = createCaller(session.getServletContext());
      final String remoteHost = _connectionInfo.getHost();
      final String client = _connectionInfo.getClient();
      return new WebConnection(session, remoteHost, client, caller, sessionId, userDTO, getMode(), getHost(), getPort(), remoteProjectConfiguration);
    } catch (IOException e) {
      throw new IOError(e);
    }
  }

  protected Session.Type getSessionType() {
    if (isRemote()) {
      return Session.Type.REMOTE;
    }
    return Session.Type.WEBMONITOR;
  }

  @Override
  public ClassLoader getClassLoader() {
    return getManagerProvider().getManager(ModuleManager.class).getServerClassLoader();
  }

  /**
   * Disconnects the web connection when its FirstSpirit session is removed.
   */
  private static class SessionLogoutListener implements EventFilter<SessionEvent>, EventListener<SessionEvent> {

    private static final long serialVersionUID = 1;

    private final long _sessionId;
    private transient EventManager _eventManager;
    private transient WebConnection _webConnection;

    SessionLogoutListener(EventManager eventManager, WebConnection webConnection) {
      _eventManager = eventManager;
      _sessionId = webConnection.getSessionId();
      _webConnection = webConnection;
    }

    @Override
    public boolean acceptEvent(SessionEvent sessionEvent) {
      // Only the removal of this connection's own session triggers a logout; the id is captured at
      // construction time.
      return sessionEvent.getOperation() == SessionEvent.Operation.SESSION_REMOVED && _sessionId == sessionEvent.getSessionId();
    }

    @Override
    public Event.EventType getType() {
      return Event.EventType.SESSION;
    }

    @Override
    public void onEvent(SessionEvent sessionEvent) {
      // The listener unregisters itself before disconnecting, so it runs at most once.
      cancel();
      if (_webConnection != null) {
        // The session is deregistered before disconnecting so that disconnect does not act on a
        // session the server already removed.
        _webConnection._setSessionId(null);
        _webConnection.disconnect();
        _webConnection = null;
      }
    }

    /**
     * Unregisters from the event manager.
     */
    public void cancel() {
      if (_eventManager != null) {
        try {
          _eventManager.removeEventListener(this);
        } catch (IOError e) {
          Logging.logDebug("Cannot unregister logout event listener, server communication failed - " + e, LOGGER);
        } catch (RuntimeException e) {
          Logging.logWarning("Unable to remove logout event listener - " + e, e, LOGGER);
        }
        // Cleared even when removal failed, so cancel is idempotent.
        _eventManager = null;
      }
    }
  }

  /**
   * Check whether we are run in a server environment.
   *
   * @param servletContext the servlet context of the current connection
   *
   * @return {@code true} if application connection is available, {@code false} otherwise
   */
  private static boolean isOnServer(ServletContext servletContext) {
    return !(WebAuthentication.getManagerProvider(servletContext) instanceof RemoteManagerProvider);
  }

  protected ServletContext getServletContext() {
    return _servletContext;
  }

  protected ServiceLocator createServiceLocator() {
    return new RemoteServiceLocator(getManagerProvider(), _caller, this);
  }

  /**
   * Provides UserServices. Caches UserService, keeps caller for their connection.
   */
  private class UserServiceAccessor implements UserServiceFactory, Closeable {

    /**
     * Cache of previously created UserService.
     */
    private final CachingFactory<Long, UserServiceImpl> _userServiceCache
            = CachingFactory.create(new UserServiceCreator(), CachingFactory.ValueCreationStrategy.PREVENT_DUPLICATE_CREATION, CacheType.WEAK);

    /**
     * Cache of previously created connections.
     */
    private final CachingFactory<Long, ProjectConnection> _childConnectionCache
            = CachingFactory.create(new ProjectConnectionCreator(), CachingFactory.ValueCreationStrategy.PREVENT_DUPLICATE_CREATION, CacheType.HARD);

    UserServiceAccessor() {

    }

    @Override
    public UserServiceImpl createUserService(ServerConnection connection, Project project, de.galbevo.firstspirit.access.SecurityManager securityManager, final UserServiceImpl.CacheType cacheType) {
      return UserServiceImpl.builder(project, securityManager)
              .currentStoreElementCache(createStoreElementCache(project, false))
              .releaseStoreElementCache(createStoreElementCache(project, true))
              .connection(connection)
              .autoUpdateForProjectInstance(TimeUnit.SECONDS, 5).create();
    }

    /**
     * Get a user service for the given project. Try to reuse existing user services (affected by
     * {@code UserServiceCreator}).
     *
     * @param projectId the unique id of the project that should be bound
     *
     * @return a user service with OR session with the caller of the current connection
     */
    public UserServiceImpl getUserService(long projectId) {
      UserServiceImpl userService = _userServiceCache.get(projectId);
      if (userService != null) {
        if (userService.getConnection().isConnected()) {
          return userService;
        } else {
          // The user service and its connection are evicted together, so the next get rebuilds
          // both instead of pairing a new service with a dead connection.
          _userServiceCache.remove(projectId);
          _childConnectionCache.remove(projectId);
        }
      }

      // This second get creates a fresh entry through UserServiceCreator;
      // PREVENT_DUPLICATE_CREATION keeps concurrent callers from building two.
      userService = _userServiceCache.get(projectId);
      if (userService != null) {
        return userService;
      } else {
        throw new AccessRuntimeException("Failed to create UserService for project with ID " + projectId);
      }
    }

    /**
     * Get the child connection for the given project. Try to reuse existing connections (affected by {@code
     * ProjectConnectionCreator}).
     *
     * @param projectId the unique id of the project for which a new connection should be returned
     *
     * @return a connection contained in the or session from the current connection
     */
    private ProjectConnection getChildConnection(long projectId) {
      ProjectConnection connection = _childConnectionCache.get(projectId);
      if (connection != null) {
        if (connection.isConnected()) {
          return connection;
        } else {
          _childConnectionCache.remove(projectId);
        }
      }

      connection = _childConnectionCache.get(projectId);
      if (connection != null) {
        return connection;
      } else {
        throw new AccessRuntimeException("Failed to create ProjectConnection for project with ID " + projectId);
      }
    }

    @Override
    public void close() throws IOException {
      // Each entry is removed before it is disconnected, so a failing connection is not handed out
      // again; clear afterwards drops anything added meanwhile.
      final Iterator<Long> keys = _childConnectionCache.keys();
      while (keys.hasNext()) {
        final ProjectConnection connection = _childConnectionCache.remove(keys.next());
        if (connection != null) {
          connection.disconnect();
        }
      }
      _childConnectionCache.clear();
      _userServiceCache.clear();
    }

    /**
     * Creates a child connection for a given project.
     */
    private class ProjectConnectionCreator implements UnaryFunction<ProjectConnection, Long> {
      @Override
      public ProjectConnection invoke(Long projectId) {
        final ProjectImpl project = (ProjectImpl) WebConnection.this.getService(AdminService.class).getProjectStorage().getProject(projectId);
        if (project == null) {
          throw new AccessRuntimeException("unknown project with id " + projectId);
        }
        boolean allowAccess;
        if (_user.isAdmin() || project.getAllowEveryone()) {
          allowAccess = true;
        } else {
          allowAccess = project.isMember(_user);
        }
        if (allowAccess) {
          // create a new connection
          final ProjectConnection connection = new ProjectConnection(WebConnection.this, project, false, WebConnection.this.getRemoteProjectConfiguration());
          connection.setUserServiceFactory(UserServiceAccessor.this);
          connection.setCacheType(WebConnection.this.getCacheType());
          connection.setOrSessionFactory(WebConnection.this.getOrSessionFactory());
          try {
            connection.connect();
            return connection;
          } catch (IOException e) {
            throw new IOError("Failed to establish project connection", e);
          } catch (AuthenticationException e) {
            throw new AccessRuntimeException("unexpected authentication exception!", e);
          } catch (MaximumNumberOfSessionsExceededException e) {
            throw new AccessRuntimeException("maximum number of sessions reached!", e);
          }
        } else {
          throw new AccessRuntimeException("user is not allowed to access project with id " + projectId);
        }
      }
    }

    /**
     * Creates a UserService for a given project and caller.
     */
    private class UserServiceCreator implements UnaryFunction<UserServiceImpl, Long> {
      @Override
      public UserServiceImpl invoke(Long projectId) {
        // get security manager for this project
        final ProjectImpl project = (ProjectImpl) WebConnection.this.getService(AdminService.class).getProjectStorage().getProject(projectId);
        if (project == null) {
          throw new AccessRuntimeException("unknown project with id " + projectId);
        }
        final ProjectConnection connection = getChildConnection(projectId);
        final DefaultSecurityManager securityManager = new DefaultSecurityManager(project);
        // A new security manager replaces any previous one on the shared project instance.
        project.setSecurityManager(securityManager);
        return createUserService(connection, project, securityManager, WebConnection.this.getCacheType());
      }
    }
  }
}
