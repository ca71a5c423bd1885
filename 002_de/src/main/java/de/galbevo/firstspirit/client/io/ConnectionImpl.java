package de.galbevo.firstspirit.client.io;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.AccessRuntimeException;
import de.galbevo.firstspirit.access.AdminService;
import de.galbevo.firstspirit.access.ConnectionManager;
import de.galbevo.firstspirit.access.ServiceLocator;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.MaximumNumberOfSessionsExceededException;
import de.galbevo.firstspirit.manager.AuthenticationManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.server.authentication.AuthLoginContext;
import de.galbevo.firstspirit.server.authentication.AuthenticationException;
import de.galbevo.firstspirit.server.authentication.MapCallbackHandler;
import de.galbevo.firstspirit.server.io.AbstractServerConnection;
import de.galbevo.firstspirit.server.io.RemoteServiceLocator;
import de.galbevo.firstspirit.server.sessionmanagement.Session;
import de.galbevo.firstspirit.store.access.DefaultSecurityManager;
import de.galbevo.firstspirit.server.projectmanagement.ProjectImpl;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

/**
 * The connection of a client to the server: a {@link ServerCaller} in the mode asked for (http or socket) that logs in
 * through the server's JAAS configuration for the login method and keeps the session alive. Projects are worked on
 * through one {@link ProjectConnection} each.
 */
public class ConnectionImpl extends AbstractServerConnection {

  private static final Class<?> LOGGER = ConnectionImpl.class;

  private final String _host;
  private final int _port;
  private final int _mode;
  private final String _servletZone;
  private final String _loginMethod;
  private final CallbackHandler _cbHandler;

  private final Map<Long, ProjectConnection> _projectConnections = new ConcurrentHashMap<Long, ProjectConnection>();
  private final Map<Long, UserService> _userServices = new ConcurrentHashMap<Long, UserService>();

  private ServerCaller _caller;
  private ScheduledFuture<?> _pingTask;

  public ConnectionImpl(final String host, final int port, final int mode, final String servletZone, final String loginMethod,
                        final CallbackHandler cbHandler) {
    _host = host;
    _port = port;
    _mode = mode;
    _servletZone = servletZone;
    // A null login method falls back to the default method.
    _loginMethod = loginMethod != null ? loginMethod : ConnectionManager.AUTH_DEFAULT;
    _cbHandler = cbHandler;
  }

  /**
   * Returns the callback handler answering the login with the given parameters (e.g. {@code user} and {@code password}).
   */
  public static CallbackHandler createCallbackHandler(final Map<String, String> loginParams) {
    return new MapCallbackHandler(loginParams);
  }

  @Override
  public void connect() throws IOException, AuthenticationException, MaximumNumberOfSessionsExceededException {
    // Connecting twice throws. After a disconnect _caller is null, so a new connect is possible.
    if (isConnected()) {
      throw new IllegalStateException("already connected - " + this);
    }
    final ServerCaller caller = ConnectionManager.createCaller(_host, _port, _mode, _servletZone);
    try {
      caller.connect();
    } catch (final IOError e) {
      // The caller is closed so a failed connect leaves nothing open. The error is rethrown as
      // IOException naming host and port.
      IoUtil.safeClose(caller);
      throw new IOException("Unable to connect to " + _host + ':' + _port + " - " + e.getMessage(), e);
    }
    // Set before login(), which gets its managers through getManager.
    _caller = caller;
    setManagerProvider(caller.getManagerProvider());
    // A flag instead of a catch: any failure of login, including runtime exceptions and errors,
    // closes the caller and clears _caller, while the original exception propagates.
    boolean loggedIn = false;
    try {
      login();
      loggedIn = true;
    } finally {
      if (!loggedIn) {
        _caller = null;
        IoUtil.safeClose(caller);
      }
    }
    // The ping task starts only after a successful login, so a failed connect never schedules one.
    _pingTask = schedulePingTask(this);
  }

  private void login() throws AuthenticationException, MaximumNumberOfSessionsExceededException {
    final AuthenticationManager authenticationManager = getManager(AuthenticationManager.class);
    final AuthLoginContext loginContext;
    try {
      // A LoginException here means the login configuration for the method cannot be used. It is
      // reported as an AuthenticationException naming the method.
      loginContext = authenticationManager.createLoginContext(getMappedLoginModule(_loginMethod), _cbHandler);
    } catch (final LoginException e) {
      throw new AuthenticationException("Login configuration '" + _loginMethod + "' failed: " + e.getMessage(), e);
    }
    try {
      loginContext.login();
      // A server session is opened only after the JAAS login succeeded, for the subject it
      // authenticated.
      final long sessionId = getManager(SessionManager.class).login(loginContext.getSubject(), Session.Type.MAIN);
      _setSessionId(sessionId);
    } catch (final LoginException e) {
      throw new AuthenticationException("Login failed: " + e.getMessage(), e);
    } finally {
      // Closed in every case, also after success, because the session id has already been taken.
      loginContext.close();
    }
  }

  @Override
  protected void _disconnect() {
    try {
      // Project connections are closed first. The ping is cancelled without interrupting a ping
      // already running, and super then logs out.
      closeProjectConnections();
      if (_pingTask != null) {
        _pingTask.cancel(false);
      }
      // logs the session out while the caller is still open
      super._disconnect();
    } finally {
      // In the finally block, so the caller is closed and cleared even if closing or logout
      // throws. isConnected reports false afterwards.
      _pingTask = null;
      IoUtil.safeClose(_caller);
      _caller = null;
    }
  }

  @Override
  public boolean isConnected() {
    // Read once, so a concurrent disconnect that sets _caller to null cannot strike between the
    // check and the call.
    final ServerCaller caller = _caller;
    return caller != null && caller.isConnected() && super.isConnected();
  }

  @Deprecated
  @Override
  public UserService determineUserService(final Project project) {
    final long projectId = project.getId();
    UserService userService = _userServices.get(projectId);
    // A cached user service is reused only while its connection is up; otherwise it is built anew
    // and replaces the old entry.
    if (userService != null && userService.getConnection().isConnected()) {
      return userService;
    }
    final ProjectImpl projectImpl = checkAccess((ProjectImpl) getService(AdminService.class).getProjectStorage().getProject(projectId));
    if (projectImpl == null) {
      // A null result from checkAccess means the user has no access to the project.
      throw new SecurityException("Access denied!");
    }
    final ProjectConnection connection = getProjectConnection(projectImpl);
    final DefaultSecurityManager securityManager = new DefaultSecurityManager(projectImpl);
    // The security manager is set on the project before the user service is built with it.
    projectImpl.setSecurityManager(securityManager);
    userService = getUserServiceFactory().createUserService(connection, projectImpl, securityManager, getCacheType());
    _userServices.put(projectId, userService);
    return userService;
  }

  private ProjectConnection getProjectConnection(final ProjectImpl project) {
    ProjectConnection connection = _projectConnections.get(project.getId());
    // A dead connection is replaced by a new one, not reused.
    if (connection != null && connection.isConnected()) {
      return connection;
    }
    connection = new ProjectConnection(this, project, false, getRemoteProjectConfiguration());
    connection.setUserServiceFactory(getUserServiceFactory());
    connection.setCacheType(getCacheType());
    try {
      connection.connect();
    } catch (final IOException e) {
      // determineUserService declares no checked exceptions, so the failures of connect are
      // rethrown unchecked.
      throw new IOError("Failed to establish project connection", e);
    } catch (final AuthenticationException e) {
      throw new AccessRuntimeException("unexpected authentication exception!", e);
    } catch (final MaximumNumberOfSessionsExceededException e) {
      throw new AccessRuntimeException("maximum number of sessions reached!", e);
    }
    _projectConnections.put(project.getId(), connection);
    return connection;
  }

  /**
   * Closes the connection of the project (e.g. after the project was deleted); its user service goes with it.
   */
  public void closeProjectConnection(final long projectId) {
    // Unknown ids are ignored. Both entries for the id are removed whether or not a connection
    // existed.
    _userServices.remove(projectId);
    final ProjectConnection connection = _projectConnections.remove(projectId);
    if (connection != null) {
      connection.disconnect();
    }
  }

  private void closeProjectConnections() {
    // Removing while iterating is allowed on ConcurrentHashMap's keySet and never throws
    // ConcurrentModificationException.
    for (final Long projectId : _projectConnections.keySet()) {
      closeProjectConnection(projectId);
    }
    // Also drops user services whose project has no connection entry.
    _userServices.clear();
  }

  /**
   * Drops the user services kept for the projects, so that the next request builds them anew from the server's state.
   */
  public void clearCache() {
    // The guard avoids building the message when debug logging is off.
    if (Logging.isDebugEnabled(LOGGER)) {
      Logging.logDebug("clear cache - " + this, LOGGER);
    }
    // Project connections stay open. Only user services are dropped, and the next request builds
    // them on the existing connection.
    _userServices.clear();
  }

  @Override
  protected ServiceLocator createServiceLocator() {
    return new RemoteServiceLocator(getManagerProvider(), _caller, this);
  }

  @Override
  public ClassLoader getClassLoader() {
    final ServerCaller caller = _caller;
    // Falls back to this class's loader while no caller is set.
    return caller != null ? caller.getClassLoader() : getClass().getClassLoader();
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

  @Override
  public String getServletZone() {
    return _servletZone;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[host=" + _host + ':' + _port + ", mode=" + _mode + ", login=" + _loginMethod
        + ", session=" + _getSessionId() + ']';
  }
}
