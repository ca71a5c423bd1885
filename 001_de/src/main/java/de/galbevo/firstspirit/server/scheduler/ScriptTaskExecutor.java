/*
 * Runs a scheduled script task. It puts the schedule's security manager into read-only mode for
 * the current thread and copies the task parameters into both the context properties and the
 * script's parameter map. When the task asks for it, it logs in as a separate user so the script
 * gets its own connection. It then wraps the context with a broker scoped to the resulting user
 * service and hands the map to ScriptUtil. The finally block resets read-only mode and closes any
 * user connection on every exit path, so the two calls must stay paired.
 */
package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ConnectionManager;
import de.galbevo.firstspirit.access.InvalidSessionException;
import de.galbevo.firstspirit.access.ServiceLocator;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.schedule.ScheduleContext;
import de.galbevo.firstspirit.access.schedule.ScheduleEntry;
import de.galbevo.firstspirit.access.schedule.ScriptTask;
import de.galbevo.firstspirit.access.script.Executable;
import de.galbevo.firstspirit.agency.ConnectionDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.DelegatingSpecialistBroker;
import de.galbevo.firstspirit.agency.PasswordAgent;
import de.galbevo.firstspirit.agency.ProcessAgent;
import de.galbevo.firstspirit.agency.ProcessAgentImpl;
import de.galbevo.firstspirit.agency.SpecialistType;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UserServiceDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.common.ScriptUtil;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.AuthenticationManager;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.server.authentication.AuthLoginContext;
import de.galbevo.firstspirit.server.authentication.MapCallbackHandler;
import de.galbevo.firstspirit.server.io.ServerConnectionImpl;
import de.galbevo.firstspirit.server.io.ServerServiceLocator;
import de.galbevo.firstspirit.server.sessionmanagement.Session;
import de.galbevo.firstspirit.server.usermanagement.InvalidUserException;
import de.galbevo.firstspirit.server.usermanagement.ServerUserManager;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;
import de.galbevo.firstspirit.store.access.DefaultSecurityManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.security.auth.login.LoginException;

public class ScriptTaskExecutor implements TaskExecutor
{
  private static final String PROPERTY_CONNECTION = "connection";
  private static final String PROPERTY_USERSERVICE = "userService";
  private static final Class<?> LOGGER = ScriptTaskExecutor.class;

  @Override
  public void run(final ScheduleContext context) throws Exception
  {
    ScheduleContext localContext = context;
    final Connection connection = localContext.getConnection();
    // The cast lets null through, so requireNonNull is what turns a context without a current task
    // (task index -1 in ScheduleContextImpl) into an immediate NullPointerException.
    final ScriptTask task = Objects.requireNonNull((ScriptTask) localContext.getTask());

    // A missing property or one of another type fails here, before read-only mode is set, so no
    // reset is needed for that case.
    final RestrictedTaskSecurityManager securityManager = Objects.requireNonNull((RestrictedTaskSecurityManager) localContext.getProperty("#securityManager"));
    // This is set outside the try so that the finally block always undoes it. Threads the script
    // starts afterwards inherit read-only true.
    securityManager.setReadOnly(true);
    ScriptTaskServerConnection userConnection = null;
    try
    {
      final Executable executable = task.getExecutable();

      final Map<String, Object> params = new HashMap<>();
      // Each parameter is visible to the script through context properties and through the binding
      // map. The keys "connection", "userService" and "context" are written later, so a parameter
      // with one of those names is overwritten in params but stays as a context property.
      for (final Map.Entry<String, String> param : task.getParameters())
      {
        localContext.setProperty(param.getKey(), param.getValue());
        params.put(param.getKey(), param.getValue());
      }
      final Properties properties = task.getProperties();
      // username and password may be specified in the task's properties to run the script with its own connection,
      // if not, revert to current login
      final String createConnection = properties.getProperty("createConnection");
      Project project = localContext.getProject();
      // Only the exact strings "1", "TRUE" and "true" enable a dedicated connection. "True", "yes"
      // or an absent property falls to the else branch, which uses the schedule's own connection.
      if ("1".equals(createConnection) || "TRUE".equals(createConnection) || "true".equals(createConnection))
      {
        final String user = properties.getProperty("connectionUser");
        final String password = properties.getProperty("connectionPassword");
        final ServerConnection scheduleConnection = (ServerConnection) connection;
        long sessionId;
        final SessionManager sessionManager = scheduleConnection.getManager(SessionManager.class);
        final ServerUserManager userManager = scheduleConnection.getManager(ServerUserManager.class);
        UserDTO userDto;

        AuthLoginContext loginContext = null;
        try
        {
          final PasswordAgent passwordAgent = scheduleConnection.getBroker().requireSpecialist(PasswordAgent.TYPE);
          // An encrypted password with CORE_7234 enabled is decrypted and authenticated through
          // JAAS. In every other case the stored value is treated as a hash by validateUserByHash,
          // and the login is logged as legacy.
          if (TsFeatures.CORE_7234.isEnabled() && passwordAgent.isEncryptedPassword(password))
          {
            final AuthenticationManager authenticationManager = scheduleConnection.getManager(AuthenticationManager.class);
            final MapCallbackHandler callbackHandler = new MapCallbackHandler(ConnectionManager.createLoginParams(user, passwordAgent.decryptPassword("ScriptTask", password)));
            // The login module name comes from getLoginModule, which falls back to "system".
            loginContext = authenticationManager.createLoginContext(getLoginModule(scheduleConnection), callbackHandler);
            loginContext.login();
            sessionId = sessionManager.login(loginContext.getSubject(), Session.Type.DUMMY, null);
            final long userId = sessionManager.getUserID(sessionId);
            userDto = userManager.getUserByID(userId);
          }
          else
          {
            userDto = userManager.validateUserByHash(user, password);
            sessionId = sessionManager.login(userDto, Session.Type.DUMMY, null);
            final ScheduleEntry scheduleEntry = task.getScheduleEntry();
            Logging.logInfo("Legacy password login for user '" + user + "' detected (name='" + scheduleEntry.getName() + "',id="+ scheduleEntry.getId() +").", LOGGER);
          }
        }
        catch (LoginException | InvalidSessionException | InvalidUserException e)
        {
          Logging.logError("Invalid login: '" + user + "' - " + e.getMessage(), LOGGER, false);
          // After a failed login the script does not run. The outer finally still resets read-only
          // mode, and userConnection is still null at that point. Exceptions other than these
          // three propagate out of run.
          return;
        }
        finally
        {
          // The login context is only needed to obtain the subject for the session login, so it is
          // closed whether or not login succeeded.
          IoUtil.safeClose(loginContext);
        }
        // The new connection uses the fresh session id. It is both registered as a closeable on
        // the context and closed in the outer finally block.
        userConnection = new ScriptTaskServerConnection(scheduleConnection, sessionId);
        if (TsFeatures.TS_201926.isEnabled())
        {
          // The project passed here is the schedule's project as seen through the original
          // connection, and it may be null.
          userConnection.setSecurityManager(new DefaultSecurityManager(project));
        }
        userConnection.setServiceLocator(new ServerServiceLocator(scheduleConnection, userConnection));
        localContext.addCloseable(userConnection);
        params.put(PROPERTY_CONNECTION, userConnection);
        Logging.logInfo("skript connection created: " + sessionId + ", user=" + user, LOGGER);
        if (project != null)
        {
          final String projectName = project.getName();
          final long projectId = project.getId();
          // The project is fetched again by id through the user connection, so it is seen with
          // that user's rights. A null result means the user cannot see it: an error is logged, no
          // userService is passed, localContext stays the original context, and the script still
          // runs.
          project = userConnection.getProjectById(projectId);
          if (project != null)
          {
            final UserService userService = project.getUserService();
            params.put(PROPERTY_USERSERVICE, userService);
            // Work requested through the broker is run by the schedule connection's
            // ExecutionManager, not by the user connection.
            final ConnectionDelegatingSpecialistsBroker.Executor excecutor = (runnable, name) -> scheduleConnection.getManager(ExecutionManager.class).execute(runnable, name);
            // The wrapper adds a local ProcessAgent on top of the user service broker.
            final SpecialistsBroker localBroker = new WrapperProcessDelegatingBroker(UserServiceDelegatingSpecialistsBroker.from(userService, excecutor));
            localContext = new DelegatingScheduleContext(context, localBroker, userConnection, project);
          }
          else
          {
            Logging.logError("user '" + userDto.getLoginName() + "' (id=" + userDto.getId() + ") cannot see project '" + projectName + "' (id=" + projectId + ')', LOGGER, false);
          }
        }
        else
        {
          final ScheduleEntry scheduleEntry = task.getScheduleEntry();
          Logging.logInfo("user service not available cause this schedule entry (name='" + scheduleEntry.getName() + "',id="+ scheduleEntry.getId() +") is not project dependent", LOGGER);
          final SpecialistsBroker localBroker = new WrapperProcessDelegatingBroker(ConnectionDelegatingSpecialistsBroker.from(userConnection));
          // Without a project, the script still gets a wrapped context, with a broker built from
          // the user connection and a null project.
          localContext = new DelegatingScheduleContext(context, localBroker, userConnection, null);
        }
      }
      else
      {
        // Here the script shares the schedule's connection, and the user service comes from the
        // context itself.
        params.put(PROPERTY_CONNECTION, connection);
        project = localContext.getProject();
        if (project != null)
        {
          final UserService userService = localContext.getUserService();
          params.put(PROPERTY_USERSERVICE, userService);
          final SpecialistsBroker localBroker = new WrapperProcessDelegatingBroker(UserServiceDelegatingSpecialistsBroker.from(userService));
          localContext = new DelegatingScheduleContext(context, localBroker, connection, project);
        }
        else
        {
          // With no project and no dedicated connection, localContext remains the original
          // context.
          final ScheduleEntry scheduleEntry = task.getScheduleEntry();
          Logging.logInfo("user service not available cause this schedule entry (name='" + scheduleEntry.getName() + "',id="+ scheduleEntry.getId() +") is not project dependent", LOGGER);
        }
      }
      // This is put last, so it refers to the wrapped context whenever one was built in the
      // branches above.
      params.put("context", localContext);

      try
      {
        // LinkageError and RuntimeException thrown by the script are logged and swallowed. Checked
        // exceptions leave run after the finally block has run.
        ScriptUtil.execute(executable, params);
      }
      catch (LinkageError | RuntimeException e)
      {
        Logging.logError("error during script execution : " + e, e, LOGGER, false);
      }
    }
    finally
    {
      // Runs on every exit path, including the early return after a failed login.
      securityManager.setReadOnly(false);
      IoUtil.safeClose(userConnection);
    }
  }

  /**
   * Test representative for {@link #run(ScheduleContext)};
   *
   * @param context The ScheduleContext
   */
  @Override
  public void test(final ScheduleContext context) throws Exception
  {
    // A test run performs the full task, including any login and the script execution.
    this.run(context);
  }

  /**
   * Returns the JAAS system login module name to use.
   *
   * @return the login module name
   */
  private String getLoginModule(final ServerConnection connection)
  {
    // The module name is read from the server property JAAS.system, with "system" as the default.
    return connection.getManager(ServerManager.class).getProperty("JAAS.system", "system");
  }

  /**
   * This subclass exists so that run can call setServiceLocator on the user connection.
   */
  private static class ScriptTaskServerConnection extends ServerConnectionImpl
  {
    ScriptTaskServerConnection(final ServerConnection scheduleConnection, final long sessionId)
    {
      super(scheduleConnection, sessionId, true);
    }

    /**
     * Redeclaring the protected method in this package makes it callable from run without changing
     * its behaviour.
     */
    @Override
    protected void setServiceLocator(final ServiceLocator serviceLocator)
    {
      super.setServiceLocator(serviceLocator);
    }

  }

  /**
   * Adds a ProcessAgent to whatever broker it wraps.
   */
  private static class WrapperProcessDelegatingBroker extends DelegatingSpecialistBroker
  {
    WrapperProcessDelegatingBroker(final SpecialistsBroker delegate)
    {
      super(delegate);
    }

    public <S> S requestLocalSpecialist(final SpecialistType<S> type)
    {
      // Every ProcessAgent request gets a new ProcessAgentImpl, since nothing is cached. Any other
      // type yields null from this method.
      if (ProcessAgent.TYPE.equals(type))
      {
        return type.cast(new ProcessAgentImpl());
      }
      return null;
    }

  }
}
