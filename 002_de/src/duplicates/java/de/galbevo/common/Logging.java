/*
 * Routes log calls for a class to a commons-logging Log that is looked up once per class and kept
 * in a shared cache, while a null class uses the log created for this class itself. When the
 * factory returns a JDK 1.4 backed log, its handlers are replaced by the shared handler list and
 * its level set to the shared level before first use. The Object-taking overloads first reduce
 * their argument to a class. If the factory fails, a private Log is used that writes only error
 * and fatal lines to standard error. Date and stack-trace helpers delegate mostly to StringUtil.
 */
package de.galbevo.common;

import de.galbevo.common.util.Cache;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.logging.impl.Jdk14Logger;

/**
 * <p>Statische Hilfsklasse zur Datenausgabe, Loggen und Fehlersuche.</p>
 *
 */
@Deprecated
public class Logging {
  public static final String LINE_BREAK = System.getProperty("line.separator");

  /**
   * Per-class Log instances, filled by getLog on a miss and emptied by releaseAll.
   */
  protected static final Cache<Class<?>, Log> _loggersCache = Cache.Factory.create(true);
  /**
   * Returned for a null class; it never enters the cache and never gets the JDK handler setup done
   * in getLog.
   */
  protected static final Log _defaultLog = LogFactory.getLog(Logging.class);

  /**
   * Handlers put on each JDK 1.4 logger when getLog first creates it; changing the list later
   * leaves already cached loggers as they are until releaseAll forces them to be rebuilt.
   */
  protected static final List<Handler> _jdk14Handlers = Collections.synchronizedList(new ArrayList<Handler>());
  @findbugs.SuppressWarnings("MS_SHOULD_BE_FINAL")
  protected static Level _jdk14Level;

  static {
    // Like the handler list, this level is read only when getLog builds a new entry, so changing
    // it affects later-created loggers only.
    _jdk14Level = Level.INFO;
  }


  /**
   * Every logging method resolves its Log through getLog, so the first call for a class pays for
   * the factory lookup and later calls hit the cache.
   */
  public static void logTrace(String message, Class<?> clazz) {
    getLog(clazz).trace(message);
  }


  public static void logTrace(String message, Throwable ex, Class<?> clazz) {
    getLog(clazz).trace(message, ex);
  }


  public static void logDebug(String message, Class<?> clazz) {
    getLog(clazz).debug(message);
  }


  /**
   * A Class passed as instance is used as is, because getClass returns it unchanged; a null
   * instance logs under Object.
   */
  @Deprecated
  public static void logDebug(String message, Object instance) {
    getLog(getClass(instance)).debug(message);
  }


  public static void logDebug(String message, Throwable ex, Class<?> clazz) {
    getLog(clazz).debug(message, ex);
  }


  @Deprecated
  public static void logDebug(String debug, Throwable ex, Object instance) {
    getLog(getClass(instance)).debug(debug, ex);
  }


  public static void logInfo(String message, Class<?> clazz) {
    getLog(clazz).info(message);
  }


  @Deprecated
  public static void logInfo(String message, Object instance) {
    getLog(getClass(instance)).info(message);
  }


  public static void logInfo(String message, Throwable ex, Class<?> clazz) {
    getLog(clazz).info(message, ex);
  }


  @Deprecated
  public static void logInfo(String message, Throwable ex, Object instance) {
    getLog(getClass(instance)).info(message, ex);
  }


  public static void logWarning(String message, Class<?> clazz) {
    getLog(clazz).warn(message);
  }


  @Deprecated
  public static void logWarning(String message, Object instance) {
    getLog(getClass(instance)).warn(message);
  }


  public static void logWarning(String message, Throwable ex, Class<?> clazz) {
    getLog(clazz).warn(message, ex);
  }


  @Deprecated
  public static void logWarning(String message, Throwable ex, Object instance) {
    getLog(getClass(instance)).warn(message, ex);
  }


  public static void logError(String message, Class<?> clazz) {
    getLog(clazz).error(message);
  }


  @Deprecated
  public static void logError(String message, Object instance) {
    getLog(getClass(instance)).error(message);
  }


  public static void logError(String message, Throwable ex, Class<?> clazz) {
    getLog(clazz).error(message, ex);
  }


  @Deprecated
  public static void logError(String debug, Throwable ex, Object instance) {
    getLog(getClass(instance)).error(debug, ex);
  }


  public static void logFatal(String message, Class<?> clazz) {
    getLog(clazz).fatal(message);
  }


  @Deprecated
  public static void logFatal(String message, Object instance) {
    getLog(getClass(instance)).fatal(message);
  }


  public static void logFatal(String message, Throwable ex, Class<?> clazz) {
    getLog(clazz).fatal(message, ex);
  }


  @Deprecated
  public static void logFatal(String message, Throwable ex, Object instance) {
    getLog(getClass(instance)).fatal(message, ex);
  }


  /**
   * Reports the resolved Log's own setting, so a caller can test it before building a costly
   * message; for a null class this is the default log's setting.
   */
  public static boolean isTraceEnabled(Class<?> clazz) {
    return getLog(clazz).isTraceEnabled();
  }


  public static boolean isDebugEnabled(Class<?> clazz) {
    return getLog(clazz).isDebugEnabled();
  }


  public static boolean isInfoEnabled(Class<?> clazz) {
    return getLog(clazz).isInfoEnabled();
  }


  public static boolean isWarnEnabled(Class<?> clazz) {
    return getLog(clazz).isWarnEnabled();
  }


  public static boolean isErrorEnabled(Class<?> clazz) {
    return getLog(clazz).isErrorEnabled();
  }


  public static boolean isFatalEnabled(Class<?> clazz) {
    return getLog(clazz).isFatalEnabled();
  }


  @Deprecated
  public static boolean isDebugEnabled(Object instance) {
    return getLog(getClass(instance)).isDebugEnabled();
  }


  @Deprecated
  public static boolean isInfoEnabled(Object instance) {
    return getLog(getClass(instance)).isInfoEnabled();
  }


  @Deprecated
  public static boolean isWarnEnabled(Object instance) {
    return getLog(getClass(instance)).isWarnEnabled();
  }


  @Deprecated
  public static boolean isErrorEnabled(Object instance) {
    return getLog(getClass(instance)).isErrorEnabled();
  }


  @Deprecated
  public static boolean isFatalEnabled(Object instance) {
    return getLog(getClass(instance)).isFatalEnabled();
  }


  /**
   * After clearing, the next getLog for each class asks LogFactory again and reapplies the current
   * shared handlers and level.
   */
  public static void releaseAll() {
    _loggersCache.clear();
  }


  private static Log getLog(Class<?> clazz) {
    Log log;
    // A null class skips both the cache and the factory and falls through to the default log.
    if (clazz != null) {
      log = _loggersCache.get(clazz);
      if (log != null) {
        return log;
      }

      Log tmpLog;
      try {
        tmpLog = LogFactory.getLog(clazz);

        // Only JDK 1.4 backed logs are rewired: their own handlers are removed, the shared ones
        // added, and parent handlers switched off so records reach only the shared handlers, then
        // the shared level is set.
        if (tmpLog instanceof Jdk14Logger) {
          final Logger logger = ((Jdk14Logger) tmpLog).getLogger();
          // Runs as a privileged action because changing a JDK logger's handlers and level is
          // checked against the logging control permission when a security manager is installed.
          AccessController.doPrivileged(new PrivilegedAction<Object>() {
            @findbugs.SuppressWarnings("LG_LOST_LOGGER_DUE_TO_WEAK_REFERENCE")
            public Object run() {
              for (final Handler handler : logger.getHandlers()) {
                logger.removeHandler(handler);
              }
              for (Handler handler : _jdk14Handlers) {
                logger.addHandler(handler);
              }
              logger.setUseParentHandlers(false);
              logger.setLevel(_jdk14Level);
              return null;
            }
          });
        }
      } catch (RuntimeException ex) {
        // Any RuntimeException from the factory or the rewiring leaves a SystemErrLog for this
        // class, which is cached like any other Log, so the failure line is printed when the entry
        // is created rather than on every call.
        tmpLog = new SystemErrLog(clazz);
        final StackTraceElement[] trace = ex.getStackTrace();
        // The first frame is where the exception was thrown and is shown as
        // class.method(file:line); an empty trace gets only the exception text.
        if (trace.length > 0) {
          final StackTraceElement last = trace[0];
          tmpLog.fatal("failed to get log instance - " + ex + " at " + last.getClassName() + '.' +
                               last.getMethodName() + '(' + last.getFileName() + ':' + last.getLineNumber() + ')');
        } else {
          tmpLog.fatal("failed to get log instance - " + ex);
        }
      }
      // What setIfAbsent returns is handed back, not tmpLog itself.
      log = _loggersCache.setIfAbsent(clazz, tmpLog);
    } else {
      log = _defaultLog;
    }
    return log;
  }

  /**
   * Erstellt aus einem Throwable einen String, der Stack-Trace enthält.
   *
   * @param ex ein Throwable
   * @return der Stack-Trace als String
   */
  public static String stackTraceToString(Throwable ex) {
    // A null throwable yields an empty string; otherwise the text starts with a system info line
    // from VersionInfo, followed by the printed trace, and the whole is filtered by
    // StringUtil.removeAccessMethodLines.
    if (null != ex) {
      StringWriter out = new StringWriter();
      out.append(VersionInfo.getFullSystemInfoString()).append('\n');
      ex.printStackTrace(new PrintWriter(out, false));
      out.flush();
      return StringUtil.removeAccessMethodLines(out.toString());
    } else {
      return "";
    }
  }

  /**
   * Erstellt aus einem Throwable einen String, der den Stack-Trace enthält.
   * <em>Im Gegensatz zu `stackTraceToString` enthält der Trace nicht die Systeminformationen.</em>
   *
   * @param ex ein Throwable
   * @return der Stack-Trace als String
   */
  public static String stackTraceToString_NoVersionInfo(Throwable ex) {
    return StringUtil.stackTraceToString(ex);
  }


  public static String getDateString() {
    return StringUtil.getDateString();
  }


  public static String getDateString(long time) {
    return StringUtil.getDateString(time);
  }


  public static void appendDateString(StringBuffer buffer) {
    StringUtil.appendDateString(buffer);
  }


  public static Date parseDateString(String s) {
    return StringUtil.parseDateString(s);
  }


  public static String getFileDateString() {
    return getFileDateString(null);
  }


  public static String getFileDateString(Date date) {
    return StringUtil.getFileDateString(date);
  }


  /**
   * Reads fixed positions: year from chars 0-3, month 4-5, day 6-7, hour 9-10, minute 11-12,
   * second 13-14, with char 8 skipped as a separator; the month is reduced by one because Calendar
   * months count from zero. Input shorter than 15 chars throws StringIndexOutOfBoundsException and
   * non-digits throw NumberFormatException. Milliseconds are zeroed and the default time zone
   * applies.
   */
  public static Date parseFileDateString(String s) {
    Calendar cal = new GregorianCalendar();
    cal.set(Calendar.YEAR, Integer.parseInt(s.substring(0, 4)));
    cal.set(Calendar.MONTH, Integer.parseInt(s.substring(4, 6)) - 1);
    cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(s.substring(6, 8)));
    cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s.substring(9, 11)));
    cal.set(Calendar.MINUTE, Integer.parseInt(s.substring(11, 13)));
    cal.set(Calendar.SECOND, Integer.parseInt(s.substring(13, 15)));
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTime();
  }


  /**
   * Order matters: a Class is checked first so it is not replaced by Class.class, then null maps
   * to Object.class, else the runtime class is used.
   */
  private static Class<?> getClass(Object instance) {
    if (instance instanceof Class) {
      return (Class<?>) instance;
    }
    if (instance == null) {
      return Object.class;
    }
    return instance.getClass();
  }


  /**
   * Fallback Log for when LogFactory fails: only error and fatal write to System.err, all other
   * levels do nothing, and the is...Enabled answers match that split.
   */
  private static class SystemErrLog implements Log {

    private final String _source;


    public SystemErrLog(Class<?> clazz) {
      // Prefix placed after the date in each line, e.g. " (java.lang.String): " for String.
      _source = " (" + clazz.getName() + "): ";
    }


    public void debug(Object o) {
    }


    public void debug(Object o, Throwable throwable) {
    }


    /**
     * Builds one line as category, date, source prefix and message, plus a newline and the full
     * stack trace when t is set; String.valueOf turns a null message into "null".
     */
    private StringBuffer createLine(String category, Object message, Throwable t) {
      String messageString = String.valueOf(message);
      // Sizes the buffer up front from the message, the source prefix and a fixed 29, adding the
      // trace length plus one for its newline, so appending rarely has to grow it.
      int len = messageString.length() + 29 + _source.length();
      String traceString = null;
      if (t != null) {
        traceString = stackTraceToString(t);
        len += traceString.length() + 1;
      }
      StringBuffer buffer = new StringBuffer(len);

      buffer.append(category);
      appendDateString(buffer);
      buffer.append(_source);
      buffer.append(messageString);
      if (traceString != null) {
        buffer.append('\n');
        buffer.append(traceString);
      }
      return buffer;
    }


    public void error(Object o) {
      System.err.println(createLine("ERROR ", o, null));
    }


    public void error(Object o, Throwable throwable) {
      System.err.println(createLine("ERROR ", o, throwable));
    }


    public void fatal(Object o) {
      System.err.println(createLine("FATAL ", o, null));
    }


    public void fatal(Object o, Throwable throwable) {
      System.err.println(createLine("FATAL ", o, throwable));
    }


    public void info(Object o) {
    }


    public void info(Object o, Throwable throwable) {
    }


    public boolean isDebugEnabled() {
      return false;
    }


    public boolean isErrorEnabled() {
      return true;
    }


    public boolean isFatalEnabled() {
      return true;
    }


    public boolean isInfoEnabled() {
      return false;
    }


    public boolean isTraceEnabled() {
      return false;
    }


    public boolean isWarnEnabled() {
      return false;
    }


    public void trace(Object o) {
    }


    public void trace(Object o, Throwable throwable) {
    }


    public void warn(Object o) {
    }


    public void warn(Object o, Throwable throwable) {
    }
  }
}
