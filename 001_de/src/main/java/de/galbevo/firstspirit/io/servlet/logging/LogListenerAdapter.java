/*
 * Bridges a LoggerAdapter to a parent Logger and also copies each logged message to the
 * LogListener instances in LogListenerRegistry. log first writes the message to the parent at the
 * matching severity. Then, only if listeners exist, forward converts the level, logger class name
 * and cause into the listener format and hands the same values to each listener. isEnabled asks
 * the parent only about the four lower levels.
 */
package de.galbevo.firstspirit.io.servlet.logging;

import de.galbevo.common.base.Logger;
import de.galbevo.common.base.LoggerAdapter;
import de.galbevo.firstspirit.logging.LogListener;
import de.galbevo.firstspirit.logging.LogListenerRegistry;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;

public class LogListenerAdapter extends LoggerAdapter
{
  /**
   * Receives every log call; set once in the constructor and never replaced.
   */
  private final Logger _parentLogger;

  /**
   * Constructs a {@link LoggerAdapter} instance for the given parent logger instance.
   *
   * @param parentLogger The parent logger to which the LoggerAdapter delegates its calls.
   */
  LogListenerAdapter(Logger parentLogger)
  {
    _parentLogger = parentLogger;
  }

  @SuppressWarnings("deprecation")
  protected boolean isEnabled(Class<?> logger, LogLevel level) { // NOSONAR...
    // Only TRACE to WARN are checked against the parent; ERROR, FATAL and any other level fall
    // past the switch and count as enabled.
    switch (level) {
      case TRACE:
        return _parentLogger.isTraceEnabled(logger);
      case DEBUG:
        return _parentLogger.isDebugEnabled(logger);
      case INFO:
        return _parentLogger.isInfoEnabled(logger);
      case WARN:
        return _parentLogger.isWarnEnabled(logger);
    }
    return true;
  }

  protected void log(Class<?> logger, LogLevel level, String message, Throwable cause) {
    // Each branch calls the parent overload that takes a cause only when cause is non-null.
    switch (level) {
      case TRACE:
        if (cause != null) _parentLogger.logTrace(message, cause, logger); else _parentLogger.logTrace(message, logger);
        break;
      case DEBUG:
        if (cause != null) _parentLogger.logDebug(message, cause, logger); else _parentLogger.logDebug(message, logger);
        break;
      case INFO:
        if (cause != null) _parentLogger.logInfo(message, cause, logger); else _parentLogger.logInfo(message, logger);
        break;
      case WARN:
        if (cause != null) _parentLogger.logWarning(message, cause, logger); else _parentLogger.logWarning(message, logger);
        break;
      case ERROR:
        if (cause != null) _parentLogger.logError(message, cause, logger); else _parentLogger.logError(message, logger);
        break;
      case FATAL:
        if (cause != null) _parentLogger.logFatal(message, cause, logger); else _parentLogger.logFatal(message, logger);
        break;
    }

    final Collection<LogListener> listeners = LogListenerRegistry.getLogListeners(); // Nur wenn Listener registriert sind, wird weitergeleitet,
    if (!listeners.isEmpty()) {                                                      // sodass die Allokationen in forward sonst entfallen.
      forward(listeners, logger, level, message, cause);                             // -> siehe forward Methode
    }
  }

  private void forward(final Collection<LogListener> listeners, final Class<?> logger, final LogLevel level, final String message, final Throwable cause) {
    // Name, stack trace lines and converted level are computed once and reused for every listener
    // in the loop.
    final String loggerName = logger.getName();
    final String[] stackTrace = getStackTrace(cause);
    final de.galbevo.common.LogLevel commonLevel = getCommonLevel(level);
    for (LogListener listener : listeners) {
      listener.addLogText(commonLevel, loggerName, message, stackTrace);
    }
  }

  private static de.galbevo.common.LogLevel getCommonLevel(final LogLevel level) {
    switch(level) {
      case TRACE:
        return de.galbevo.common.LogLevel.TRACE;
      case DEBUG:
        return de.galbevo.common.LogLevel.DEBUG;
      case INFO:
        return de.galbevo.common.LogLevel.INFO;
      case WARN:
        return de.galbevo.common.LogLevel.WARN;
      case ERROR:
        return de.galbevo.common.LogLevel.ERROR;
      case FATAL:
        return de.galbevo.common.LogLevel.FATAL;
      default:
        // Reached only for a level without a counterpart; the six listed levels map one to one by
        // name.
        throw new IllegalArgumentException("Illegal log level: " + level);
    }
  }

  private static String[] getStackTrace(final Throwable throwable) {
    // A missing cause gives null, not an empty array, so listeners receive null as the stack
    // trace.
    if (throwable == null) return null;
    final StringWriter sw = new StringWriter();
    try(final PrintWriter pw = new PrintWriter(sw, true)){
      throwable.printStackTrace(pw);
    }
    // Splits the printed trace into lines: an exception with two frames yields three entries, the
    // header line and one per "at" line, because split drops the trailing empty piece.
    return sw.toString().split("\n");
  }
}
