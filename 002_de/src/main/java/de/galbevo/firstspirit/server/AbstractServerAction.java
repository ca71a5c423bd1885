package de.galbevo.firstspirit.server;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.server.action.ServerAction;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.sessionmanagement.Session;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;
import de.galbevo.firstspirit.store.access.AccessImplUtil;

/**
 * The Class AbstractServerAction.
 *
 * @param <T> the generic type
 * @param <R> the generic type
 */
public abstract class AbstractServerAction<T extends AbstractActionProgress, R> implements ServerAction<T, R> {
  /**
   * Per-level prefixes are padded to 7 characters so progress log lines stay aligned.
   */
  private static final Class<?> LOGGER = AbstractServerAction.class;
  private static final String DEBUG_LEVEL_PREFIX = "DEBUG: ";
  private static final String INFO_LEVEL_PREFIX = "INFO:  ";
  private static final String WARN_LEVEL_PREFIX = "WARN:  ";
  private static final String ERROR_LEVEL_PREFIX = "ERROR: ";
  /**
   * ManagerProvider which provides access to all available managers.
   */
  private ManagerProvider _managerProvider;
  /**
   * Target Project-ID of this action.
   */
  protected final long _projectId;
  /**
   * Session id of the caller.
   */
  protected final long _callerSessionId;
  /**
   * Status of action.
   */
  private boolean _running;
  /**
   * synchronize object.
   */
  private final Object _progressSync;
  /**
   * Time of finished/ending of the action.
   */
  private long _finishedTime = -1;
  /**
   * Time of starting of the action.
   */
  private long _startTime = -1;

  /**
   * Gets the manager provider.
   *
   * @return the manager provider
   */
  public ManagerProvider getManagerProvider() {
    return _managerProvider;
  }

  /**
   * The Enum LogLevel.
   */
  protected enum LogLevel {

    /** The debug. */
    DEBUG,
    /** The info. */
    INFO,
    /** The warn. */
    WARN,
    /** The error. */
    ERROR
  } //LogLevel

  /**
   * Instantiates a new server action.
   *
   * @param managerProvider  the manager provider
   * @param projectId        the project id
   * @param callerSessionId  the caller session id
   */
  protected AbstractServerAction(final ManagerProvider managerProvider, final long projectId, final long callerSessionId) {
    _managerProvider = managerProvider;
    _projectId = projectId;
    _callerSessionId = callerSessionId;
    _progressSync = new Object();
  }

  /**
   * Gets the prefix for logging to server.log.
   *
   * @return the prefix for server.log
   */
  protected abstract String getServerLogPrefix();

  /**
   * Gets the current progress of the action.
   *
   * @return the current progress
   */
  protected abstract T getCurrentProgress();

  @Override
  public boolean isRunning() {
    return _running;
  }

  @Override
  public long getFinishedTime() {
    return _finishedTime;
  }


  @Override
  public void cleanUp() {
    _managerProvider = null;
  }


  @Override
  public long getStartTime() {
    return _startTime;
  }

  /**
   * Updates the time of starting.
   */
  protected void setStarted() {
    // -1 means unset; an action can be started and finished only once each.
    if(_startTime != -1L){
      throw new IllegalStateException("action status already started (starttime=" + _startTime + ')');
    }
    _startTime = System.currentTimeMillis();
    _running = true;
  }

  /**
   * Updates the status, if the action is finished.
   */
  protected void setFinished() {
    if(_finishedTime != -1L){
      throw new IllegalStateException("action status already finished (finishedtime=" + _finishedTime + ')');
    }
    _finishedTime = System.currentTimeMillis();
    _running = false;
  }

  /**
   * Gets the runtime representation of an IDProvider for logging purpose.
   *
   * @param currentElement the current element
   *
   * @return the element log string
   */
  protected String getElementLogString(final IDProvider currentElement) {
    return AccessImplUtil.getElementLogString(currentElement);
  }

  /**
   * Returns the object for synchronize changing the progress.
   *
   * @return the progress sync object
   */
  protected final Object getProgressSyncObject() {
    return _progressSync;
  }

  /**
   * Logs a message to the different logs.
   *
   * @param logLevel  the log level of the message
   * @param message   the message to log
   * @param logStatus true to also set the message as status of the current progress
   */
  protected void log(final LogLevel logLevel, final String message, boolean logStatus) {
    // Timestamp and line are built outside the lock to keep the critical section short.
    final String dateString = StringUtil.getDateString();
    final String line = dateString + ' ' + message + '\n';
    // Progress log and status are updated together under the progress lock so concurrent log calls
    // do not interleave.
    synchronized (_progressSync) {
      String levelPrefix;
      switch(logLevel) {
        case DEBUG:
          levelPrefix = DEBUG_LEVEL_PREFIX;
          Logging.logDebug(getServerLogPrefix() + message, LOGGER);
          break;
        case INFO:
          levelPrefix = INFO_LEVEL_PREFIX;
          Logging.logInfo(getServerLogPrefix() + message, LOGGER);
          break;
        case WARN:
          levelPrefix = WARN_LEVEL_PREFIX;
          Logging.logWarning(getServerLogPrefix() + message, LOGGER);
          break;
        case ERROR:
          levelPrefix = ERROR_LEVEL_PREFIX;
          Logging.logError(getServerLogPrefix() + message, LOGGER);
          break;
        default:
          levelPrefix = INFO_LEVEL_PREFIX;
          break;
      }
      // Every message reaches the progress log; the server log uses the level-specific Logging
      // call.
      getCurrentProgress().log(levelPrefix+line);
      if (logStatus) {
        getCurrentProgress().setStatus(message);
      }
    }

  }

  /**
   * Logs a string message AND A THROWABLE to the different logs. To be used for logLevel = ERROR.
   *
   * @param message the message to log
   * @param throwable the throwable to log
   */
  protected void log(final String message, final Throwable throwable) {
    //noinspection ThrowablePrintedToSystemOut
    final String line = StringUtil.getDateString() + ' ' + message + '\n' + StringUtil.stackTraceToString(throwable) + '\n';
    // Server logging happens outside the lock; only the progress update is guarded.
    Logging.logError(getServerLogPrefix() + message, throwable, LOGGER);
    synchronized (_progressSync) {
      getCurrentProgress().log(ERROR_LEVEL_PREFIX+line);
    }
  }

  /**
   * Returns the session of the caller.
   *
   * @return the caller session
   */
  protected Session getSession() {
    // Throws NullPointerException after cleanUp, since the provider is nulled there.
    return _managerProvider.getManager(SessionManager.class).getSession(_callerSessionId);
  }

  /**
   * Returns the id of the main session for the given session.
   *
   * @param session the session
   *
   * @return the main session id
   */
  protected final long getMainSessionId(final Session session) {
    final long mainSessionId;
    // MAIN and WEBEDIT_SUB use the caller id, CHILD resolves to its parent, and any other type
    // uses its own id.
    if (session.getType() == Session.Type.MAIN || session.getType() == Session.Type.WEBEDIT_SUB) {
      mainSessionId = _callerSessionId;
    } else if (session.getType() == Session.Type.CHILD) {
      mainSessionId = session.getParentId();
    } else {
      mainSessionId = session.getID();
    }
    return mainSessionId;
  }

  /**
   * Returns the user that executes this action.
   *
   * @return the user the current executing user.
   * @throws IllegalStateException when no user is available.
   */
  protected final UserDTO getUser(final Session session) throws IllegalStateException {
    final UserDTO user = session.getUser();
    if (user == null) {
      // fail always throws, so the dereference below never sees a null user.
      fail("invalid connection, session id = " + session.getID());
    }
    // A user id of 0 is treated as not logged in.
    if (user.getId() == 0) {
      fail("invalid connection");
    }
    return user;
  }

  /**
   * Returns the project this action belongs to.
   *
   * @return the project for this action.
   * @throws IllegalStateException when no Project is available.
   */
  protected final ProjectDTO getProject() throws IllegalStateException {
    final ProjectDTO projectDTO = _managerProvider.getManager(ProjectManager.class).getProject(_projectId);
    if (projectDTO == null) {
      // fail throws here too, which is why the following dereference is not null-checked.
      fail("project ID " + _projectId + " is invalid");
    }
    //noinspection ConstantConditions
    if (!projectDTO.isActive()) {
      fail("project '" + projectDTO.getName() + " (ID=" + _projectId + ") is deactivated");
    }

    return projectDTO;
  }

  /**
   * Throws an exception with a given error message. This call also logs the message to the progress.
   *
   * @param message the error message
   *
   * @throws IllegalStateException the exception thrown
   */
  protected void fail(final String message) throws IllegalStateException {
    // The message is logged at ERROR level in both logs before the exception is thrown.
    log(LogLevel.ERROR, message, false);
    throw new IllegalStateException(message);
  }
}
