package de.galbevo.common.base;

import com.google.common.annotations.GwtCompatible;

import java.io.PrintStream;
import java.util.Date;

/**
 * {@link Logger Logger}-Implementierung, die sämtliche Aufrufe auf System.out bzw. System.err delegiert.
 */
@GwtCompatible
public class SystemLogger implements Logger {
  private final LogLevel _logLevel;

  public SystemLogger() {
    // Properties are read once per construction. Changing them later has no effect on an existing
    // instance.
    this(determineDefaultLogLevel());
  }

  public SystemLogger(LogLevel pLogLevel) {
    _logLevel = pLogLevel;
  }

  @Override
  public void logError(String message, Throwable throwable, Class<?> logger) {
    log(LogLevel.ERROR, message, throwable, logger);
  }

  @Override
  public void logError(String message, Class<?> logger) {
    log(LogLevel.ERROR, message, null, logger);
  }

  @Override
  public void logWarning(String message, Throwable throwable, Class<?> logger) {
    log(LogLevel.WARN, message, throwable, logger);
  }

  @Override
  public void logWarning(String message, Class<?> logger) {
    log(LogLevel.WARN, message, null, logger);
  }

  @Override
  public void logInfo(String message, Throwable throwable, Class<?> logger) {
    log(LogLevel.INFO, message, throwable, logger);
  }

  @Override
  public void logInfo(String message, Class<?> logger) {
    log(LogLevel.INFO, message, null, logger);
  }

  @Override
  public void logDebug(String message, Throwable throwable, Class<?> logger) {
    log(LogLevel.DEBUG, message, throwable, logger);
  }

  @Override
  public void logDebug(String message, Class<?> logger) {
    log(LogLevel.DEBUG, message, null, logger);
  }

  @Override
  public void logTrace(String message, Class<?> logger) {
    log(LogLevel.TRACE, message, null, logger);
  }

  @Override
  public void logTrace(String message, Throwable throwable, Class<?> logger) {
    log(LogLevel.TRACE, message, throwable, logger);
  }

  @Override
  public final boolean isTraceEnabled(Class<?> logger) {
    return isEnabled(LogLevel.TRACE);
  }

  @Override
  public final boolean isDebugEnabled(Class<?> logger) {
    return isEnabled(LogLevel.DEBUG);
  }

  @Override
  public final boolean isInfoEnabled(Class<?> logger) {
    return isEnabled(LogLevel.INFO);
  }

  @Override
  public final boolean isWarnEnabled(Class<?> logger) {
    return isEnabled(LogLevel.WARN);
  }

  /**
   * Prüft, ob die Loglevelausgabe aktiv ist, bzw. ob Meldungen der Stufe {@code level} ausgegeben werden sollen.
   *
   * @param level eine Loglevelstufe
   * @return {@code true}, falls Meldungen der Stufe {@code level} ausgegeben werden sollen.
   */
  public final boolean isEnabled(LogLevel level) {
    // Relies on LogLevel being declared from least to most severe. With threshold ERROR, WARN has
    // a lower ordinal and is dropped, while FATAL passes.
    return level.ordinal() >= _logLevel.ordinal();
  }

  @Override
  public void logFatal(String message, Class<?> logger) {
    log(LogLevel.FATAL, message, null, logger);
  }

  @Override
  public void logFatal(String message, Throwable throwable, Class<?> logger) {
    log(LogLevel.FATAL, message, throwable, logger);
  }

  /**
   * Delegiert die übergebenen Parameter an {@link #_printLog(Logger.LogLevel, String, Throwable, Class)}, wenn {@link #isEnabled(Logger.LogLevel)} für die
   * gewünschte Loglevelstufe {@code true} liefert.
   *
   * @param logLevel  ein Loglevel, nicht {@code null}
   */
  protected void log(LogLevel logLevel, String message, final Throwable throwable, Class<?> logger) {
    if (isEnabled(logLevel)) {
      _printLog(logLevel, message, throwable, logger);
    }
  }

  private static void _printLog(LogLevel logLevel, String message, Throwable throwable, Class<?> logger) {

    final String logMessage = getMessage(logLevel, message, logger);

    // ERROR and every level above it go to System.err, all others to System.out.
    final PrintStream stream = isErrorLevel(logLevel) ?
                               System.err : System.out;
    if (throwable == null) {
      stream.println(logMessage);
    } else {
      // The trace block is headed by throwable.toString(), and collectErrorTrace prints toString()
      // again on the next line.
      stream.println(logMessage + '\n' + getErrorTrace(throwable.toString(), throwable));
    }
  }

  private static String getErrorTrace(final String message, final Throwable throwable) {
    final StringBuffer buf = new StringBuffer(256);

    collectErrorTrace(buf, message, throwable);

    return buf.toString();
  }

  private static void collectErrorTrace(final StringBuffer buffer, String message, final Throwable pThrowable) {
    Throwable throwable = pThrowable;
    while (throwable != null) {
      final StackTraceElement[] traceElements = throwable.getStackTrace();
      buffer.append(message).append('\n');
      buffer.append(throwable.toString()).append('\n');
      for (StackTraceElement traceElement : traceElements) {
        buffer.append("    at ");
        buffer.append(traceElement.getClassName());
        buffer.append('.');
        buffer.append(traceElement.getMethodName());
        buffer.append('(');
        // A frame without file information prints "null", and its line number is negative when
        // unknown.
        buffer.append(traceElement.getFileName());
        buffer.append(':');
        buffer.append(traceElement.getLineNumber());
        buffer.append(")\n");
      }
      throwable = throwable.getCause();
      // Every cause after the first is headed "caused by:". The loop ends when getCause() returns
      // null.
      message = "caused by:";
    }
  }

  /**
   * @param logLevel ein Loglevel, nicht {@code null}
   * @return {@code true}, wenn die Loglevelstufe für Fehler-(oder höhere) Level spezifiziert ist. Dann wird statt in {@link System#out} in {@link System#err}
   * geloggt.
   */
  private static boolean isErrorLevel(LogLevel logLevel) {
    return logLevel.ordinal() >= LogLevel.ERROR.ordinal();
  }

  static String getMessage(LogLevel logLevel, String message, Class<?> logger) {
    final StringBuffer buf = new StringBuffer();

    buf.append(logLevel.toString());
    // Pads the level name to six characters so timestamps line up: "INFO" becomes "INFO  " and
    // "ERROR" becomes "ERROR ". Longer names are not cut.
    while (buf.length() < 6) {
      buf.append(' ');
    }

    buf.append(new Date());
    buf.append(" (");
    // logger must not be null here.
    buf.append(logger.getName());
    buf.append(") ");
    buf.append(message);
    return buf.toString();
  }

  /**
   * Ermittelt die Standard-Log-Level-Stufe. Hat die System Property {@code debug} oder {@code DEBUG} oder {@code Debug} einen
   * der Werte 1, yes oder true, wird {@link Logger.LogLevel#DEBUG} verwendet; alternativ gilt die System Property {@code sysout.loglevel}. Liegt dieser Wert außerhalb der
   * verfügbaren Log-Level-Stufen, wird eine entsprechende Fehlermeldung ausgegeben. Ist keine Stufe gesetzt oder tritt ein Fehler auf, wird die Log-Level-Stufe
   * {@link Logger.LogLevel#ERROR} verwendet.
   *
   * @return required level
   */
  private static LogLevel determineDefaultLogLevel() {
    // Any of the debug properties takes precedence over sysout.loglevel.
    if (isDebugMode()) {
      return LogLevel.DEBUG;
    }
    try {
      // Matched against enum names without regard to case. "warn" selects WARN, while "warning"
      // matches nothing and falls back to ERROR.
      final String logLevel = System.getProperty("sysout.loglevel", null);
      if (logLevel != null) {
        for (final LogLevel level : LogLevel.values()) {
          if (logLevel.equalsIgnoreCase(level.name())) {
            return level;
          }
        }
        // The static _printLog is used because this runs during construction, before the instance
        // has a level.
        _printLog(LogLevel.ERROR, "unkown log level in system property (sysout.loglevel=" + logLevel + "), fallback to level ERROR", null, SystemLogger.class);
      }
    } catch (RuntimeException e) {
      _printLog(LogLevel.ERROR, "cannot determine default log , fallback to level ERROR", e, SystemLogger.class);
    }
    return LogLevel.ERROR;
  }

  private static boolean isDebugMode() {
    return evaluateToBoolean(System.getProperty("debug", null))
           || evaluateToBoolean(System.getProperty("DEBUG", null))
           || evaluateToBoolean(System.getProperty("Debug", null));
  }

  private static boolean evaluateToBoolean(final String value) {
    // "1" must match exactly, while "yes" and "true" may be in any case. Anything else, including
    // null, is false.
    return null != value && ("1".equals(value) || "yes".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value));
  }
}
