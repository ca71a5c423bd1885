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

public abstract class AbstractServerAction<T extends AbstractActionProgress, R> implements ServerAction<T, R> {
    private final static Class<?> LOGGER = AbstractServerAction.class;
    private static final String DEBUG_LEVEL_PREFIX = "DEBUG: ";
    private static final String INFO_LEVEL_PREFIX = "INFO:  ";
    private static final String WARN_LEVEL_PREFIX = "WARN:  ";
    private static final String ERROR_LEVEL_PREFIX = "ERROR: ";

    private ManagerProvider _managerProvider;
    protected final long _projectId;
    protected final long _callerSessionId;

    private boolean _running;
    private final Object _progressSync;

    /**
     * -1 marks "not yet"; setStarted() and setFinished() each succeed only once per action.
     */
    private long _finishedTime = -1L;
    private long _startTime = -1L;

    protected enum LogLevel {
      DEBUG,
      INFO,
      WARN,
      ERROR
    }

    /**
     * @return the managerProvider of this action, or <code>null</code> after {@link #cleanUp()}.
     */
    public ManagerProvider getManagerProvider() {
      return _managerProvider;
    }

  protected abstract String getServerLogPrefix();

  protected abstract T getCurrentProgress();

    protected AbstractServerAction(final ManagerProvider managerProvider, final long projectId, final long callerSessionId) {
      _managerProvider = managerProvider;
      _projectId = projectId;
      _callerSessionId = callerSessionId;
      _progressSync = new Object();
    }

    public boolean isRunning() {
      return _running;
    }

    public long getFinishedTime() {
      return _finishedTime;
    }

    public void cleanUp() {
      // Later calls to getSession() or getProject() then fail with a NullPointerException.
      _managerProvider = null;
    }

    public long getStartTime() {
      return _startTime;
    }

    protected void setStarted() {
      if (_startTime != -1) {
        throw new IllegalStateException("action status already started (starttime=" + _startTime + ')');
      }
      _startTime = System.currentTimeMillis();
      _running = true;
    }

    protected void setFinished() {
      if (_finishedTime != -1) {
        throw new IllegalStateException("action status already finished (finishedtime=" + _finishedTime + ')');
      }
      _finishedTime = System.currentTimeMillis();
      _running = false;
    }

    protected String getElementLogString(final IDProvider currentElement) {
      return AccessImplUtil.getElementLogString(currentElement);
    }

    /**
     * Prefer to use this object to synchronize on.
     *
     * @return the object to synchronize on while writing the progress.
     */
    protected final Object getProgressSyncObject() {
      return _progressSync;
    }

    /**
     * Writes to the server log and appends a timestamped, level-prefixed line to the progress;
     * both happen under the progress lock so progress lines do not interleave.
     */
    protected void log(final LogLevel logLevel, final String message, final boolean logStatus) {
      String dateString = StringUtil.getDateString();
      final String line = dateString + ' ' + message + '\n';

      synchronized (_progressSync) {
        // Falls back to the INFO prefix for any level without its own case.
        String levelPrefix = INFO_LEVEL_PREFIX;

        switch (logLevel) {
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
        }

        getCurrentProgress().fs_access_087(levelPrefix + line);
        if (logStatus) {
            getCurrentProgress().setStatus(message);
        }
      }
    }

    protected void log(final String message, final Throwable throwable) {
        final String line = StringUtil.getDateString() + ' ' + message + '\n' + StringUtil.stackTraceToString(throwable) + '\n';

        Logging.logError(getServerLogPrefix() + message, throwable, LOGGER);

        synchronized (_progressSync) {
            getCurrentProgress().fs_access_087( ERROR_LEVEL_PREFIX + line);
        }
    }

    protected Session getSession() {
        return _managerProvider.<SessionManager>getManager(SessionManager.class).getSession(_callerSessionId);
    }

    /**
     * Retrieves the session ID of the <i>main</i> session of the specified session (identified by ID).
     * In most cases, this is just the caller session ID. However, if the specified session is a child session
     * of a main session, the caller session ID is the ID of a child session, and therefore not suitable e.g.
     * for sending log messages/gui updates. In such a case, the parent session ID is returned.
     * @param session The session to retrieve the main session ID for.
     * @return The session ID of the main session of the specified session.
     */
    protected final long getMainSessionId(Session session) {
      final long mainSessionId;
      // For MAIN and WEBEDIT_SUB sessions this returns the caller ID, not session.getID(), so the
      // passed session is assumed to be the caller's.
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
     * Returns the user attached to the session.
     *
     * @param session the session to query user instance for
     * @return the user dto
     * @throws IllegalStateException if the user is <code>null</code> or has the id 0
     */
    protected final UserDTO getUser(Session session) throws IllegalStateException {
      final UserDTO user = session.getUser();
      if (user == null) {
        // fail() always throws, so the null check guards the getId() call below.
        fail("invalid connection, session id = "+session.getID());
      }
      if (user.getId() == 0) {
        fail("invalid connection");
      }
      return user;
    }

    protected final ProjectDTO getProject() throws IllegalStateException {
        ProjectDTO projectDTO = _managerProvider.<ProjectManager>getManager(ProjectManager.class).getProject(_projectId);
        if (projectDTO == null) {
            fail("project ID " + _projectId + " is invalid");
        }
        if (!projectDTO.isActive()) {
            fail("project '" + projectDTO.getName() + " (ID=" + _projectId + ") is deactivated");
        }
        return projectDTO;
    }

    /**
     * Logs to server log and progress without changing the status, then always throws.
     */
    protected void fail(String message) throws IllegalStateException {
        log(LogLevel.ERROR, message, false);
        throw new IllegalStateException(message);
    }
}
