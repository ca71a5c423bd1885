package de.galbevo.firstspirit.logging;

import de.galbevo.common.LogLevel;
import de.galbevo.common.StringUtil;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.server.sessionmanagement.Session;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;

/**
 * Utility class for log-related tasks on server side.
 */
@SuppressWarnings("unchecked")
public final class ServerLogging {

	// the keys used by the loggers
	public static final String MDC_KEY_CONTEXT = "C";
	private static final String MDC_KEY_SESSION = "sID";
	public static final String MDC_KEY_PROJECT_ID = "pID";
	private static final String MDC_KEY_PROJECT_NAME = "pn";
	private static final String MDC_KEY_USER_LOGIN = "uL";
	private static final String MDC_KEY_USER_NAME = "uN";
	public static final String MDC_KEY_USER_ID = "uID";

	// the different contexts used by the loggers
	public static final String MDC_CONTEXT_CLIENT_ERROR = "CE";
	public static final String MDC_CONTEXT_CLIENT_WARNING = "CW";
	private static final String MDC_CONTEXT_CLIENT_INFO = "CI";

	public static final String MDC_CONTEXT_WEBAPP_ERROR = "wAE";
	public static final String MDC_CONTEXT_WEBAPP_WARNING = "wAW";
	public static final String MDC_CONTEXT_WEBAPP_INFO = "wAI";
	public static final String MDC_CONTEXT_WEBAPP_DEBUG = "wAD";
	public static final String MDC_CONTEXT_WEBAPP_FATAL = "wAF";
	public static final String MDC_WEBAPP_HOSTNAME = "wHN";
	public static final String MDC_WEBAPP_PORT = "wPO";

	public static final String MDC_GENERATE_NODE_ID = MDCKey.MDC_GENERATED_NODE_ID.getKey();
	public static final String MDC_GENERATE_SECTION_ID = MDCKey.MDC_GENERATED_SECTION_ID.getKey();
	public static final String MDC_GENERATE_ENTITY_ID = MDCKey.MDC_GENERATED_ENTITY_ID.getKey();

	private static final Cache<String, Logger> _loggersCache = Cache.Factory.create(true);
	private static final Logger _defaultLogger = Logger.getLogger(ServerLogging.class);

	////////////////////////// FOR CONTEXT UPDATE //////////////////////////

	/**
	 * Sets the session, project and user information in the context, or removes it if no session is given.
	 */
	private static void setSessionInfo(final Session session, final Pair<String, Long> projectInfo) {
		// With a null session the project id and project name are both removed from the context.
		if (session != null) {
			MDC.put(MDC_KEY_SESSION, session.getID());
			setProjectInfo(projectInfo);
			setUserInfo(session.getUser());
		} else {
			MDC.remove(MDC_KEY_SESSION);
			setProjectInfo((Pair<String, Long>) null);
			setUserInfo(null);
		}
	}

	/**
	 * Removes the project from context
	 */
	public static void resetProjectInfo() {
		MDC.remove(MDC_KEY_PROJECT_ID);
	}

	/**
	 * @param projectId the project id to put into the context
	 */
	public static void setProjectInfo(final long projectId) {
		MDC.put(MDC_KEY_PROJECT_ID, projectId);
	}

	/**
	 * @param projectInfo the project name and id to put into the context, or <code>null</code> to remove them
	 */
	public static void setProjectInfo(final Pair<String, Long> projectInfo) {
		if (projectInfo != null) {
			// Throws if the pair holds a null id, since the Long is unboxed.
			setProjectInfo(projectInfo.getValue().longValue());
			MDC.put(MDC_KEY_PROJECT_NAME, projectInfo.getKey());
		} else {
			resetProjectInfo();
			MDC.remove(MDC_KEY_PROJECT_NAME);
		}
	}

	/**
	 * Puts the id, login and name of the user into the context, or removes them if no user is given.
	 */
	public static void setUserInfo(final UserDTO user) {
		if (user != null) {
			MDC.put(MDC_KEY_USER_ID, user.getId());
			MDC.put(MDC_KEY_USER_LOGIN, user.getLoginName());
			MDC.put(MDC_KEY_USER_NAME, user.getName());
		} else {
			MDC.remove(MDC_KEY_USER_ID);
			MDC.remove(MDC_KEY_USER_LOGIN);
			MDC.remove(MDC_KEY_USER_NAME);
		}
	}

	/**
	 * Adds the specified context to the set of contexts stored in the {@link MDC}.
	 */
	private static void addContextInfo(final String context) {
		// The context set is stored as a mutable object in the MDC, so this updates the shared set
		// in place; a new set is created only when none is stored yet.
		Set<Object> contexts = (Set<Object>) MDC.get(MDC_KEY_CONTEXT);
		if (contexts == null) {
			contexts = new HashSet<>();
		}
		contexts.add(context);
		MDC.put(MDC_KEY_CONTEXT, contexts);
	}

	/**
	 * Removes the specified context from the set of contexts stored in the {@link MDC}.
	 */
	private static void removeContextInfo(final String context) {
		// Removing a context that was never added leaves an empty set in the MDC under the context
		// key rather than no entry.
		Set<Object> contexts = (Set<Object>) MDC.get(MDC_KEY_CONTEXT);
		if (contexts == null) {
			contexts = new HashSet<>();
		}
		contexts.remove(context);
		MDC.put(MDC_KEY_CONTEXT, contexts);
	}

	/**
	 * Puts a key into the context
	 *
	 * @param key the key to be added to the context
	 * @param info the information to be stored, or <code>null</code> to remove the key
	 */
	public static void setInfo(final String key, final Object info) {
		if (info != null) {
			MDC.put(key, info);
		} else {
			MDC.remove(key);
		}
	}

	/**
	 * Puts the specified map with key value pairs into context.
	 *
	 * @param infos infos to become part of the MDC context
	 */
	public static void setInfos(final Map<String, Object> infos) {
		// Null values remove their keys instead of being stored, so a map can both set and clear
		// entries in one call.
		infos.forEach(ServerLogging::setInfo);
	}

	/**
	 * Removes all context information from the <code>MDC</code>.
	 */
	public static void clearInfos() {
		MDC.clear();
	}

	/**
	 * Returns the currently stored context information.
	 *
	 * @return the context information currently stored in the MDC
	 */
	public static Map<String, Object> getCopyOfInfos() {
		// The copy detaches the caller from later MDC changes; an empty immutable map is returned
		// when no context exists.
		final Map<String, Object> context = MDC.getContext();
		if (context != null) {
			return new HashMap<>(context);
		}

		return Collections.emptyMap();
	}

	////////////////////////// FOR LOGGING: CLIENT //////////////////////////

	/**
	 * Logs an error if the client throws it to the server.
	 */
	public static void logClientError(final Session session, final Pair<String, Long> projectInfo, final String clientInfo, final String message, final String stacktrace) {
		// Add further information to the context
		addContextInfo(MDC_CONTEXT_CLIENT_ERROR);
		// Session data is added only when a session is given, and is removed afterwards only in
		// that case, so context set by the caller survives a call without a session.
		if (session != null) {
			setSessionInfo(session, projectInfo);
		}

		try {
			final StringBuilder logMessage = new StringBuilder();
			logMessage.append("Client error: ");
			logMessage.append(message);
			if (clientInfo != null) {
				logMessage.append(StringUtil.LINE_BREAK);
				logMessage.append(clientInfo);
			}
			if (stacktrace != null) {
				logMessage.append(StringUtil.LINE_BREAK);
				logMessage.append(stacktrace);
			}
			getLogger(ServerLogging.class).error(logMessage.toString());
		} finally {
			if (session != null) {
				// This clears session, project id, project name and user keys, including any that
				// the caller had set before this call.
				setSessionInfo(null, null);
			}
			removeContextInfo(MDC_CONTEXT_CLIENT_ERROR);
		}
	}

	/**
	 * Logs a warning if the client throws it to the server.
	 */
	public static void logClientWarning(final Session session, final Pair<String, Long> projectInfo, final String clientInfo, final String message) {
		// Add further information to the context
		addContextInfo(MDC_CONTEXT_CLIENT_WARNING);
		if (session != null) {
			setSessionInfo(session, projectInfo);
		}

		try {
			// Prepare actual message to be logged
			final StringBuilder logMessage = new StringBuilder();
			logMessage.append("Client warning: ");
			logMessage.append(message);
			if (clientInfo != null) {
				logMessage.append(StringUtil.LINE_BREAK);
				logMessage.append(clientInfo);
			}
			getLogger(ServerLogging.class).warn(logMessage.toString());
		} finally {
			if (session != null) {
				setSessionInfo(null, null);
			}
			removeContextInfo(MDC_CONTEXT_CLIENT_WARNING);
		}
	}

	/**
	 * Logs info from the client.
	 */
	public static void logClientInfo(final Session session, final Pair<String, Long> projectInfo, final String clientInfo, final String message) {
		// Add further information to the context
		addContextInfo(MDC_CONTEXT_CLIENT_INFO);
		if (session != null) {
			setSessionInfo(session, projectInfo);
		}

		try {
			// Prepare actual message to be logged
			final StringBuilder logMessage = new StringBuilder();
			logMessage.append("Client info: ");
			logMessage.append(message);
			if (clientInfo != null) {
				logMessage.append(StringUtil.LINE_BREAK);
				logMessage.append(clientInfo);
			}
			getLogger(ServerLogging.class).info(logMessage.toString());
		} finally {
			if (session != null) {
				setSessionInfo(null, null);
			}
			removeContextInfo(MDC_CONTEXT_CLIENT_INFO);
		}
	}

	////////////////////////// FOR LOGGING: WEBAPP //////////////////////////

	/**
	 * Logs log messages from a web application.
	 *
	 * @param logger the log name to log the messages
	 * @param hostname the host name of the web application
	 * @param port the port where the webapp runs
	 * @param level the log level for the entry (e.g., "ERROR", "WARN")
	 * @param message the message to be logged
	 * @param stacktrace the stacktrace if defined
	 */
	public static void logWebApp(final String logger, final String hostname, final String port, final String level, final String message, final String stacktrace) {
		// Kept outside the try so the finally block knows which context to remove.
		String mdcContext = null;

		// Add further information to the context
		try {
			MDC.put(MDC_WEBAPP_HOSTNAME, hostname);
			MDC.put(MDC_WEBAPP_PORT, port);

			LogLevel logLevel = null;
			// Level names are matched exactly and case-sensitively, so "error" or an unknown name
			// sets no context and logs nothing.
			if (LogLevel.ERROR.name().equals(level)) {
				logLevel = LogLevel.ERROR;
				mdcContext = MDC_CONTEXT_WEBAPP_ERROR;
				addContextInfo(mdcContext);
			} else if (LogLevel.WARN.name().equals(level)) {
				logLevel = LogLevel.WARN;
				mdcContext = MDC_CONTEXT_WEBAPP_WARNING;
				addContextInfo(mdcContext);
			} else if (LogLevel.INFO.name().equals(level)) {
				logLevel = LogLevel.INFO;
				mdcContext = MDC_CONTEXT_WEBAPP_INFO;
				addContextInfo(mdcContext);
			} else if (LogLevel.DEBUG.name().equals(level)) {
				logLevel = LogLevel.DEBUG;
				mdcContext = MDC_CONTEXT_WEBAPP_DEBUG;
				addContextInfo(mdcContext);
			}  else if (LogLevel.FATAL.name().equals(level)) {
				logLevel = LogLevel.FATAL;
				mdcContext = MDC_CONTEXT_WEBAPP_FATAL;
				addContextInfo(mdcContext);
			}

			// Append the stacktrace to the original message otherwise it is lost
			final StringBuilder logMessage = new StringBuilder();

			logMessage.append(message);
			if (stacktrace != null) {
				logMessage.append(StringUtil.LINE_BREAK);
				logMessage.append(stacktrace);
			}

			// Unknown levels return here; the finally block still removes host name and port.
			if (logLevel == null) {
				return;
			}

			switch (logLevel) {
			case DEBUG:
				getLogger(logger).debug(logMessage.toString());
				break;
			case INFO:
				getLogger(logger).info(logMessage.toString());
				break;
			case WARN:
				getLogger(logger).warn(logMessage.toString());
				break;
			case ERROR:
				getLogger(logger).error(logMessage.toString());
				break;
			case FATAL:
				getLogger(logger).fatal(logMessage.toString());
				break;
			default:
				break;
			}
		} finally {
			MDC.remove(MDC_WEBAPP_HOSTNAME);
			MDC.remove(MDC_WEBAPP_PORT);

			if (mdcContext != null) {
				removeContextInfo(mdcContext);
			}
		}
	}

	////////////////////////// FOR LOGGING: OTHER //////////////////////////

	public static void addLogListener(LogListener listener) {
		LogListenerRegistry.addLogListener(listener);
	}

	public static void removeLogListener(LogListener listener) {
		LogListenerRegistry.removeLogListener(listener);
	}

	/**
	 * Returns a cached logger named after the specified class, object class or string,
	 * or the default logger if <code>null</code> is given.
	 */
	public static Logger getLogger(final Object obj) {
		if (obj != null) {
			final String classname;
			if (obj instanceof Class) {
				final Class<?> clazz = (Class<?>)obj;
				classname = clazz.getName();
			} else if (obj instanceof String) {
				classname = String.valueOf(obj);
			} else {
				final Class<?> clazz = obj.getClass();
				classname = clazz.getName();
			}
			// A second thread may create the same logger concurrently; setIfAbsent keeps one
			// instance, and the returned value is used so all callers share it.
			Logger logger = _loggersCache.get(classname);
			if (logger == null) {
				logger = Logger.getLogger(classname);
				logger = _loggersCache.setIfAbsent(classname, logger);
			}
			return logger;
		}
		// Null input falls back to the logger named after this class.
		return _defaultLogger;
	}
}
