package de.galbevo.common.base;

import com.google.common.annotations.GwtCompatible;

import de.galbevo.common.HideJavaDoc;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * Stellt Methoden zur Protokollierung von Meldungen zur Verfügung. Es existieren zwei Varianten für jeden der sechs
 * unterstützten Loglevels, wobei eine Variante ohne Fehlerobjekt, eine mit Fehlerobjekt auskommt. Ist bei einem
 * eingetretenen Fehler ein entsprechendes Fehlerobjekt vorhanden, das zum Eintritt des Fehlers führte, so sollte dieses
 * auch mitübergeben werden, damit ein entsprechendes Fehlerlog angelegt werden kann.
 * <p>
 * Der reale {@link Logger}, wie auch der reale {@link MappedDiagnosticContext} kann über
 * {@link #init(Logger)}, {@link #initMDC(MappedDiagnosticContext)} festgelegt werden. Ist kein Logger gesetzt,
 * wird über den {@link SystemLogger} auf System.err und System.out ausgegeben.
 * </p>
 *
 * @see Logger
 * @see Logging#init(Logger)
 * @see Logging#initMDC(MappedDiagnosticContext)
 * @see SystemLogger
 */
@GwtCompatible
public class Logging {
  /**
   * Ist dieser Schlüssel im {@link MappedDiagnosticContext} gesetzt, soll die Meldung nicht gemeldet werden.
   */
  @HideJavaDoc
  private static final String MDC_CONTEXT_DO_NOT_REPORT = "dNR";

  /**
   * wird verwendet, falls {@link Logging#init(Logger)} mit null aufgerufen...
   */
  @HideJavaDoc
  private static final Logger DEFAULT_LOGGER = new SystemLogger();

  /**
   * halte ein LogListenerSupport bereit, welches es Dritten erlaubt, die Loggingmeldungen ueber LogListener
   * entgegenzunehmen.
   */
  private static LogListenerSupport LOG_LISTENER_SUPPORT;
  /**
   * nach dem Eintragen einer Loggingmeldung wird dieser Kanal genutzt, um die Listener ueber ein Event zu unterrichten.
   */
  private static LogListener LOG_LISTENER_CALLBACK;

  // MDC-Handling

  /**
   * wird verwendet, falls {@link Logging#initMDC(MappedDiagnosticContext)} mit null aufgerufen...
   */
  @HideJavaDoc
  private static final MappedDiagnosticContext DEFAULT_MDC = new EmptyMappedDiagnosticContext();

  /**
   * standardmäßig {@link #DEFAULT_LOGGER}, siehe {@link #init(Logger)}
   */
  @HideJavaDoc
  private static Logger LOGGER = DEFAULT_LOGGER;

  /**
   * siehe auch {@link Logging Klassenkommentar},
   */
  @HideJavaDoc
  private static MappedDiagnosticContext MDC = DEFAULT_MDC;

  //
  // TRACE
  //

  /**
   * Prüft, ob TRACE-Meldungen ausgegeben werden sollen.
   *
   * @return {@code true}, falls TRACE-Meldungen ausgegeben werden sollen.
   */
  public static boolean isTraceEnabled(Class<?> logger) {
    return LOGGER.isTraceEnabled(logger);
  }

  public static void logTrace(String message, Class<?> logger) {
    // The level is checked here because log() itself does not filter. The ERROR and FATAL methods
    // skip this check and always reach LOGGER.
    if (isTraceEnabled(logger)) {
      log(Logger.LogLevel.TRACE, message, logger, true);
    }
  }

  public static void logTrace(String message, Throwable throwable, Class<?> logger) {
    if (isTraceEnabled(logger)) {
      log(Logger.LogLevel.TRACE, message, throwable, logger, true);
    }
  }

  //
  // DEBUG
  //


  /**
   * Prüft, ob DEBUG-Meldungen ausgegeben werden sollen.
   *
   * @return {@code true}, falls DEBUG-Meldungen ausgegeben werden sollen.
   */
  public static boolean isDebugEnabled(Class<?> logger) {
    return LOGGER.isDebugEnabled(logger);
  }

  public static void logDebug(String message, Throwable throwable, Class<?> logger) {
    if (isDebugEnabled(logger)) {
      log(Logger.LogLevel.DEBUG, message, throwable, logger, true);
    }
  }

  public static void logDebug(String message, Class<?> logger) {
    if (isDebugEnabled(logger)) {
      log(Logger.LogLevel.DEBUG, message, logger, true);
    }
  }


  //
  // INFO
  //

  /**
   * Prüft, ob INFO-Meldungen ausgegeben werden sollen.
   *
   * @return {@code true}, falls INFO-Meldungen ausgegeben werden sollen.
   */
  public static boolean isInfoEnabled(Class<?> logger) {
    return LOGGER.isInfoEnabled(logger);
  }

  public static void logInfo(String message, Throwable throwable, Class<?> logger) {
    if (isInfoEnabled(logger)) {
      log(Logger.LogLevel.INFO, message, throwable, logger, true);
    }
  }

  public static void logInfo(String message, Class<?> logger) {
    if (isInfoEnabled(logger)) {
      log(Logger.LogLevel.INFO, message, logger, true);
    }
  }

  //
  // WARNING
  //

  /**
   * Prüft, ob WARNING-Meldungen ausgegeben werden sollen.
   *
   * @return {@code true}, falls WARNING-Meldungen ausgegeben werden sollen.
   */
  public static boolean isWarnEnabled(Class<?> logger) {
    return LOGGER.isWarnEnabled(logger);
  }

  @SuppressWarnings({"UnusedDeclaration"})
  public static void logWarning(String message, Throwable throwable, Class<?> logger) {
    if (isWarnEnabled(logger)) {
      log(Logger.LogLevel.WARN, message, throwable, logger, true);
    }
  }

  public static void logWarning(String message, Class<?> logger) {
    if (isWarnEnabled(logger)) {
      log(Logger.LogLevel.WARN, message, logger, true);
    }
  }

  //
  // ERROR
  //
  @SuppressWarnings({"UnusedDeclaration"})
  public static void logError(String message, Throwable throwable, Class<?> logger) {
    log(Logger.LogLevel.ERROR, message, throwable, logger, true);
  }

  @HideJavaDoc
  public static void logError(String message, Throwable throwable, Class<?> logger, boolean report) {
    log(Logger.LogLevel.ERROR, message, throwable, logger, report);
  }

  public static void logError(String message, Class<?> logger) {
    log(Logger.LogLevel.ERROR, message, logger, true);
  }

  @HideJavaDoc
  public static void logError(String message, Class<?> logger, boolean report) {
    log(Logger.LogLevel.ERROR, message, logger, report);
  }

  //
  // FATAL
  //

  public static void logFatal(String message, Class<?> logger) {
    log(Logger.LogLevel.FATAL, message, logger, true);
  }

  public static void logFatal(String message, Throwable throwable, Class<?> logger) {
    log(Logger.LogLevel.FATAL, message, throwable, logger, true);
  }

  @HideJavaDoc
  public static void logFatal(String message, Throwable throwable, Class<?> logger, boolean report) {
    log(Logger.LogLevel.FATAL, message, throwable, logger, report);
  }

  //
  // OTHER
  //

  @HideJavaDoc
  public static boolean isEnabled(Logger.LogLevel level, Class<?> logger) {
    // ERROR and FATAL always count as enabled here, and so does any level not listed.
    switch (level) {
      case TRACE:
        return LOGGER.isTraceEnabled(logger);
      case DEBUG:
        return LOGGER.isDebugEnabled(logger);
      case INFO:
        return LOGGER.isInfoEnabled(logger);
      case WARN:
        return LOGGER.isWarnEnabled(logger);
      case ERROR:
      case FATAL:
      default:
        return true;
    }
  }

  @HideJavaDoc
  public static void log(Logger.LogLevel logLevel, String message, Class<?> logger) {
    log(logLevel, message, logger, true);
  }

  /**
   * Ist {@code report} {@code false}, wird während der Ausgabe der Nicht-Melden-Schlüssel im MDC gesetzt.
   */
  @HideJavaDoc
  public static void log(Logger.LogLevel logLevel, String message, Class<?> logger, boolean report) {
    // With report false, the do-not-report key is in the MDC only while LOGGER runs, so the logger
    // can read shouldReport() for this one message.
    setReportingFlag(report);
    try {
      switch (logLevel) {
        case TRACE:
          LOGGER.logTrace(message, logger);
          break;
        case DEBUG:
          LOGGER.logDebug(message, logger);
          break;
        case INFO:
          LOGGER.logInfo(message, logger);
          break;
        case WARN:
          LOGGER.logWarning(message, logger);
          break;
        case ERROR:
          LOGGER.logError(message, logger);
          break;
        case FATAL:
          LOGGER.logFatal(message, logger);
          break;
        default:
          // A level without its own branch is written at INFO with the level name as prefix, for
          // example "X: message".
          LOGGER.logInfo(logLevel + ": " + message, logger);
      }
    } finally {
      // Cleared in finally so an exception thrown by LOGGER cannot leave the key behind and
      // silence later messages. With report false, the key is removed even if it was already set
      // before this call.
      clearReportingFlag(report);
    }

    // Listeners are told after the logger call and after the key is cleared, whatever the level.
    // This method does no enabled check, so a message that LOGGER suppressed still raises an
    // event. If LOGGER throws, no event is sent.
    if(LOG_LISTENER_CALLBACK !=null){
      LOG_LISTENER_CALLBACK.onLogEvent(logger, logLevel, message, null);
    }
  }

  @HideJavaDoc
  public static void log(Logger.LogLevel logLevel, String message, Throwable throwable, Class<?> logger) {
    log(logLevel, message, throwable, logger, true);
  }

  @HideJavaDoc
  public static void log(Logger.LogLevel logLevel, String message, Throwable throwable, Class<?> logger, boolean report) {
    // A null throwable goes through the message-only overload, so either way exactly one listener
    // event is raised.
    if (throwable == null) {
      log(logLevel, message, logger, report);
    } else {
      setReportingFlag(report);
      try {
        switch (logLevel) {
          case TRACE:
            LOGGER.logTrace(message, throwable, logger);
            break;
          case DEBUG:
            LOGGER.logDebug(message, throwable, logger);
            break;
          case INFO:
            LOGGER.logInfo(message, throwable, logger);
            break;
          case WARN:
            LOGGER.logWarning(message, throwable, logger);
            break;
          case ERROR:
            LOGGER.logError(message, throwable, logger);
            break;
          case FATAL:
            LOGGER.logFatal(message, throwable, logger);
            break;
          default:
            LOGGER.logInfo(logLevel + ": " + message, throwable, logger);
        }
      } finally {
        clearReportingFlag(report);
      }

      // Same order as the message-only overload: output first, then the key is cleared, then the
      // event is sent.
      if(LOG_LISTENER_CALLBACK !=null){
        LOG_LISTENER_CALLBACK.onLogEvent(logger, logLevel, message, throwable);
      }
    }
  }

  /**
   * Registriert den zu nutzenden {@link Logger Logger}
   *
   * @param pLogger festzulegender {@link Logger Logger}. Wird pLogger mit null
   *                uebergeben, so wird der {@link SystemLogger} genutzt, der auf System.out bzw. System.err ausgibt.
   */
  public static void init(Logger pLogger) {
    // Null resets to DEFAULT_LOGGER instead of keeping the previous logger.
    if (pLogger != null) {
      LOGGER = pLogger;
    } else {
      LOGGER = DEFAULT_LOGGER;
    }
  }

  @HideJavaDoc
  public static void initMDC(MappedDiagnosticContext pMDC) {
    // Same null rule as init: null restores the empty context.
    if (pMDC != null) {
      MDC = pMDC;
    } else {
      MDC = DEFAULT_MDC;
    }
  }

  public static Logger getLogger() {
    return LOGGER;
  }


  public static MappedDiagnosticContext getMappedDiagnosticContext() {
    return MDC;
  }

  @HideJavaDoc
  public static void initLogListenerSupport(LogListenerSupport pLogListeneSupport, LogListener pLogListenerCallback) {
    // Both arguments must be non-null. A new pair replaces any earlier registration.
    if (pLogListeneSupport == null)
      throw new NullPointerException();
    if (pLogListenerCallback == null)
      throw new NullPointerException();

    LOG_LISTENER_SUPPORT = pLogListeneSupport;
    LOG_LISTENER_CALLBACK = pLogListenerCallback;
  }

  @HideJavaDoc
  public static void removeLogListenerSupport(LogListenerSupport pLogListeneSupport) {
    // Compared by identity. Passing a different instance leaves the current support and callback
    // in place.
    if (pLogListeneSupport == LOG_LISTENER_SUPPORT) {
      LOG_LISTENER_SUPPORT = null;
      LOG_LISTENER_CALLBACK = null;
    }
  }

  @HideJavaDoc
  public static LogListenerSupport getLogListenerSupport() {
    return LOG_LISTENER_SUPPORT;
  }

  @HideJavaDoc
  public static void putDoNotReport_MDC_ContextInfos() {
    // Only presence matters. shouldReport() tests for null, so the empty value still marks the
    // message as not to be reported. The default empty context stores nothing, so shouldReport()
    // stays true until initMDC sets a real context.
    MDC.putMDC(MDC_CONTEXT_DO_NOT_REPORT, "");
  }

  @HideJavaDoc
  public static boolean shouldReport() {
    return MDC.getMDC(MDC_CONTEXT_DO_NOT_REPORT) == null;
  }

  private static void setReportingFlag(boolean report) {
    if (!report) {
      putDoNotReport_MDC_ContextInfos();
    }
  }

  private static void clearReportingFlag(boolean report) {
    if (!report) {
      MDC.removeMDC(MDC_CONTEXT_DO_NOT_REPORT);
    }
  }

  @HideJavaDoc
  private final static class EmptyMappedDiagnosticContext implements MappedDiagnosticContext {

    @Override
    public void putMDC(String pKey, String pVal) {
      // nop
    }

    @Override
    public String getMDC(String pKey) {
      // Always null, so shouldReport() is true while this context is in use.
      return null;
    }

    @Override
    public void removeMDC(String pKey) {
      // nop
    }

    @Override
    public void clearMDC() {
      // nop
    }

    @Override
    public Iterator<Map.Entry<String, String>> iterator() {
      return Collections.<Map.Entry<String, String>>emptySet().iterator();
    }
  }
}
