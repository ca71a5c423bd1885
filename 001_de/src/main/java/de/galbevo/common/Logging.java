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
import org.apache.commons.logging.impl.Jdk14Logger;

/**
 * A helper class for accessing log messages via <tt>commons-logging-api</tt>.
 *
 * @deprecated use the {@link #logTrace(String, Class)} etc and pass a class which should be logged
 * @see org.apache.commons.logging.LogFactory
 */
@Deprecated
public class Logging {

    public final static String LINE_BREAK = System.getProperty("line.separator");

    /**
     * Keyed by class so each class gets one logger; cleared by releaseAll.
     */
    protected static final Cache<Class<?>, Log> _loggersCache = Cache.Factory.create(true);
    protected static final Log _defaultLog = org.apache.commons.logging.LogFactory.getLog(Logging.class);
    /**
     * Synchronized because getLog iterates this list while other code may add handlers; handlers
     * added later only reach loggers created afterwards.
     */
    protected static final List<Handler> _jdk14Handlers = Collections.synchronizedList(new ArrayList<Handler>());
    @findbugs.SuppressWarnings("MS_SHOULD_BE_FINAL")
    protected static Level _jdk14Level = Level.INFO;

    /**
     * log to the logger for the given <tt>LogTarget</tt> (uses class name for logging).
     *
     * @param message the message for the LogTarget - <tt>null</tt> is forbidden
     * @param clazz   a <tt>Class</tt> to get a logger from or <tt>null</tt> for the default logger
     */
    public static void logTrace(String message, Class<?> clazz) {
        getLog(clazz).trace(message);
    }

    /**
     * log to the logger for the given <tt>LogTarget</tt>.
     *
     * @param message   the message for the LogTarget - <tt>null</tt> is forbidden
     * @param throwable the exception for the logger message
     * @param clazz     a <tt>Class</tt> to get a logger from or <tt>null</tt> for the default logger
     */
    public static void logTrace(String message, Throwable throwable, Class<?> clazz) {
        getLog(clazz).trace(message, throwable);
    }

    /**
     * log to the logger for the given <tt>LogTarget</tt> (uses class name for logging).
     *
     * @param message the message for the LogTarget - <tt>null</tt> is forbidden
     * @param clazz   a <tt>Class</tt> to get a logger from or <tt>null</tt> for the default logger
     */
    public static void logDebug(String message, Class<?> clazz) {
        getLog(clazz).debug(message);
    }

    /**
     * log to the logger for the given <tt>LogTarget</tt> (uses class name for logging).
     *
     * @param message the message for the LogTarget - <tt>null</tt> is forbidden
     */
    @Deprecated
    public static void logDebug(String message, Object instance) {
        getLog(getClass(instance)).debug(message);
    }

    /**
     * log to the logger for the given <tt>LogTarget</tt>.
     *
     * @param message   the message for the LogTarget - <tt>null</tt> is forbidden
     * @param throwable the exception for the logger message
     * @param clazz     a <tt>Class</tt> to get a logger from or <tt>null</tt> for the default logger
     */
    public static void logDebug(String message, Throwable throwable, Class<?> clazz) {
        getLog(clazz).debug(message, throwable);
    }

    /**
     * log to the logger for the given <tt>LogTarget</tt>.
     *
     * @param message   the message for the LogTarget - <tt>null</tt> is forbidden
     * @param throwable the exception for the logger message
     */
    @Deprecated
    public static void logDebug(String message, Throwable throwable, Object instance) {
        getLog(getClass(instance)).debug(message, throwable);
    }

    /**
     * log to the logger for the given <tt>LogTarget</tt> (uses class name for logging).
     *
     * @param message the message for the LogTarget - <tt>null</tt> is forbidden
     * @param clazz   a <tt>Class</tt> to get a logger from or <tt>null</tt> for the default logger
     */
    public static void logInfo(String message, Class<?> clazz) {
        getLog(clazz).info(message);
    }

    /**
     * log to the logger for the given <tt>LogTarget</tt> (uses class name for logging).
     *
     * @param instance the instance which causes a log output
     */
    @Deprecated
    public static void logInfo(String message, Object instance) {
        getLog(getClass(instance)).info(message);
    }

    /**
     * log to the logger for the given <tt>LogTarget</tt>.
     *
     * @param message   the message for the LogTarget - <tt>null</tt> is forbidden
     * @param throwable the exception for the logger message
     * @param clazz     a <tt>Class</tt> to get a logger from or <tt>null</tt> for the default logger
     */
    public static void logInfo(String message, Throwable throwable, Class<?> clazz) {
        getLog(clazz).info(message, throwable);
    }

    /**
     * log to the logger for the given <tt>LogTarget</tt>.
     *
     * @param message   the message for the LogTarget - <tt>null</tt> is forbidden
     * @param throwable the exception for the logger message
     */
    @Deprecated
    public static void logInfo(String message, Throwable throwable, Object instance) {
        getLog(getClass(instance)).info(message, throwable);
    }

    /**
     * log to the logger for the given <tt>LogTarget</tt> (uses class name for logging).
     *
     * @param message the message for the LogTarget - <tt>null</tt> is forbidden
     * @param clazz   a <tt>Class</tt> to get a logger from or <tt>null</tt> for the default logger
     */
    public static void logWarning(String message, Class<?> clazz) {
        getLog(clazz).warn(message);
    }

    /**
     * log to the logger for the given <tt>LogTarget</tt> (uses class name for logging).
     *
     * @param message the message for the LogTarget - <tt>null</tt> is forbidden
     */
    @Deprecated
    public static void logWarning(String message, Object instance) {
        getLog(getClass(instance)).warn(message);
    }

    /**
     * log to the logger for the given <tt>LogTarget</tt>.
     *
     * @param message   the message for the LogTarget - <tt>null</tt> is forbidden
     * @param throwable the exception for the logger message
     * @param clazz     a <tt>Class</tt> to get a logger from or <tt>null</tt> for the default logger
     */
    public static void logWarning(String message, Throwable throwable, Class<?> clazz) {
        getLog(clazz).warn(message, throwable);
    }

    /**
     * log to the logger for the given <tt>LogTarget</tt>.
     *
     * @param message   the message for the LogTarget - <tt>null</tt> is forbidden
     * @param throwable the exception for the logger message
     */
    @Deprecated
    public static void logWarning(String message, Throwable throwable, Object instance) {
        getLog(getClass(instance)).warn(message, throwable);
    }

    /**
     * log to the logger for the given <tt>LogTarget</tt> (uses class name for logging).
     *
     * @param message the message for the LogTarget - <tt>null</tt> is forbidden
     * @param clazz   a <tt>Class</tt> to get a logger from or <tt>null</tt> for the default logger
     */
    public static void logError(String message, Class<?> clazz) {
        getLog(clazz).error(message);
    }

    /**
     * log to the logger for the given <tt>LogTarget</tt> (uses class name for logging).
     *
     * @param message the message for the LogTarget - <tt>null</tt> is forbidden
     */
    @Deprecated
    public static void logError(String message, Object instance) {
        getLog(getClass(instance)).error(message);
    }

    /**
     * log to the logger for the given <tt>LogTarget</tt>.
     *
     * @param message   the message for the LogTarget - <tt>null</tt> is forbidden
     * @param throwable the exception for the logger message
     * @param clazz     a <tt>Class</tt> to get a logger from or <tt>null</tt> for the default logger
     */
    public static void logError(String message, Throwable throwable, Class<?> clazz) {
        getLog(clazz).error(message, throwable);
    }

    /**
     * log to the logger for the given <tt>LogTarget</tt>.
     *
     * @param message   the message for the LogTarget - <tt>null</tt> is forbidden
     * @param throwable the exception for the logger message
     */
    @Deprecated
    public static void logError(String message, Throwable throwable, Object instance) {
        getLog(getClass(instance)).error(message, throwable);
    }

    /**
     * log to the logger for the given <tt>LogTarget</tt> (uses class name for logging).
     *
     * @param message the message for the LogTarget - <tt>null</tt> is forbidden
     * @param clazz   a <tt>Class</tt> to get a logger from or <tt>null</tt> for the default logger
     */
    public static void logFatal(String message, Class<?> clazz) {
        getLog(clazz).fatal(message);
    }

    /**
     * log to the logger for the given <tt>LogTarget</tt> (uses class name for logging).
     *
     * @param message the message for the LogTarget - <tt>null</tt> is forbidden
     */
    @Deprecated
    public static void logFatal(String message, Object instance) {
        getLog(getClass(instance)).fatal(message);
    }

    /**
     * log to the logger for the given <tt>LogTarget</tt>.
     *
     * @param message   the message for the LogTarget - <tt>null</tt> is forbidden
     * @param throwable the exception for the logger message
     * @param clazz     a <tt>Class</tt> to get a logger from or <tt>null</tt> for the default logger
     */
    public static void logFatal(String message, Throwable throwable, Class<?> clazz) {
        getLog(clazz).fatal(message, throwable);
    }

    /**
     * log to the logger for the given <tt>LogTarget</tt>.
     *
     * @param message   the message for the LogTarget - <tt>null</tt> is forbidden
     * @param throwable the exception for the logger message
     */
    @Deprecated
    public static void logFatal(String message, Throwable throwable, Object instance) {
        getLog(getClass(instance)).fatal(message, throwable);
    }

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
     * re-sets all class specified loggers by discarding all created loggers, so new ones are created on next use.
     */
    public static void releaseAll() {
        // Already handed-out Log instances keep working; only later lookups create fresh loggers,
        // picking up the current handlers and level.
        _loggersCache.clear();
    }

    /**
     * Returns a {@link org.apache.commons.logging.Log} for the specified class.
     *
     * @param clazz the class to get a logger for
     * @return the fitting logger.
     */
    private static Log getLog(Class<?> clazz) {
        // A null class always maps to the shared default logger and never touches the cache.
        Log log;
        if (clazz != null) {
            log = _loggersCache.get(clazz);
            if (log == null) {
                try {
                    log = org.apache.commons.logging.LogFactory.getLog(clazz);
                    // The Jdk14 branch holds the java.util.logging Logger only through the commons
                    // Log; setup is repeated for every newly created logger because the JDK may
                    // collect loggers and drop their handlers.
                    if (log instanceof Jdk14Logger) {
                        // Also note for those that have JDK14 logging
                        // Since logger handler is static and we hold no strong
                        // reference to the Logger, they will be garbage collected.
                        // Resulting in log handlers being removed from the Loggers.
                        final Logger logger = ((Jdk14Logger) log).getLogger();
                        // Handler and level changes run privileged so they also work under a
                        // security manager that denies logging control to the calling code.
                        AccessController.doPrivileged(new PrivilegedAction<Object>() {
                            @findbugs.SuppressWarnings("LG_LOST_LOGGER_DUE_TO_WEAK_REFERENCE")
                            public Object run() {
                                // remove all previously added handlers
                                for (Handler h : logger.getHandlers()) {
                                    // Existing handlers are removed first so that repeated
                                    // creation after releaseAll never attaches the same handler
                                    // twice.
                                    logger.removeHandler(h);
                                }
                                // add our handlers
                                for (Handler h : _jdk14Handlers) {
                                    logger.addHandler(h);
                                }
                                // suppress logging to our root logger
                                logger.setUseParentHandlers(false);
                                logger.setLevel(_jdk14Level);
                                return null;
                            }
                        });
                    }
                }
                catch (final RuntimeException e) {
                    // When no logger can be created, fall back to stderr so fatal and error output
                    // stays visible; this fallback is cached like a real logger until releaseAll.
                    log = new SystemErrLog(clazz);
                    final StackTraceElement[] trace = e.getStackTrace();
                    if (trace.length > 0) {
                        // The first stack element is where the exception was raised, which is the
                        // most useful place to report in a one-line message.
                        final StackTraceElement last = trace[0];
                        log.fatal(
                                "failed to get log instance - " + e
                                        + " at " + last.getClassName() + '.' + last.getMethodName()
                                        + '(' + last.getFileName() + ':' + last.getLineNumber() + ')'
                        );
                    }
                    else {
                        log.fatal("failed to get log instance - " + e);
                    }
                }
                // Another thread may have cached a logger for the same class meanwhile;
                // setIfAbsent keeps the first one stored, so every caller shares one instance and
                // the Jdk14 handler setup is not lost on a discarded logger.
                log = _loggersCache.setIfAbsent(clazz, log);
            }
        }
        else {
            log = _defaultLog;
        }
        return log;
    }

    /**
     * Prepares a stacktrace for log output.
     *
     * @param ex The Exception to log
     * @return the stacktrace as in a normal java error trace, incl. Version
     */
    public static String stackTraceToString(final Throwable ex) {
        // A null throwable yields an empty string instead of throwing.
        if (null != ex) {
            StringWriter out = new StringWriter();
            out.append(de.galbevo.common.VersionInfo.getFullSystemInfoString())
                    .append('\n');
            // The version and system information line precedes the trace so every logged trace
            // records the environment it came from.
            ex.printStackTrace(new PrintWriter(out, false));
            out.flush();
            return StringUtil.removeAccessMethodLines(out.toString());
        }
        else {
            return "";
        }
    }

    /**
     * Prepares a stacktrace for log output.
     *
     * @param ex The Exception to log
     * @return the stacktrace as in a normal java error trace
     */
    public static String stackTraceToString_NoVersionInfo(final Throwable ex) {
        return StringUtil.stackTraceToString(ex);
    }

    /**
     * Returns the current time to be used for log output.
     */
    public static String getDateString() {
        return StringUtil.getDateString();
    }

    /**
     * Returns the given time to be used for log output.
     */
    public static String getDateString(long time) {
        return StringUtil.getDateString(time);
    }

    /**
     * Appends the current time to be used for log output.
     */
    public static void appendDateString(StringBuffer buffer) {
        StringUtil.appendDateString(buffer);
    }

    /**
     * Parses a date in the log output format.
     */
    public static Date parseDateString(String str) {
        return StringUtil.parseDateString(str);
    }

    /**
     * Returns the current time as yearmmdd_hhmmss; intended to be used for
     * filename-timestamps.
     */
    public static String getFileDateString() {
        // Passing null lets StringUtil choose the date, meant to be the current time.
        return getFileDateString(null);
    }

    /**
     * Returns a time as yearmmdd_hhmmss; intended to be used for filename-timestamps.
     */
    public static String getFileDateString(Date date) {
        return StringUtil.getFileDateString(date);
    }

    /**
     * Tries to parse a string in the format produced by {@link #getFileDateString()}.
     *
     * @param str the string to parse
     * @return the time extracted from the string
     */
    public static Date parseFileDateString(String str) {
        // Expects the yyyyMMdd_HHmmss layout: for "20240131_235959" the year is chars 0-3, month
        // 4-5, day 6-7, char 8 is skipped as the separator, then hour, minute and second. Shorter
        // input throws StringIndexOutOfBoundsException and non-digits throw NumberFormatException.
        final Calendar cal = new GregorianCalendar();
        cal.set(Calendar.YEAR, Integer.parseInt(str.substring(0, 4)));
        // Calendar months are zero based, so "01" becomes 0 for January.
        cal.set(Calendar.MONTH, Integer.parseInt(str.substring(4, 6)) - 1);
        cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(str.substring(6, 8)));
        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(str.substring(9, 11)));
        cal.set(Calendar.MINUTE, Integer.parseInt(str.substring(11, 13)));
        cal.set(Calendar.SECOND, Integer.parseInt(str.substring(13, 15)));
        // Milliseconds are cleared because the new calendar starts from the current time and the
        // format has no sub-second part.
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * A Class argument is used as is, so passing a class to the deprecated Object overloads
     * behaves like the Class overloads; null falls back to Object rather than to the default
     * logger.
     */
    private static Class<?> getClass(Object instance) {
        Class<?> loggerClass;
        if (instance instanceof Class) {
            loggerClass = (Class) instance;
        }
        else if (instance == null) {
            loggerClass = Object.class;
        }
        else {
            loggerClass = instance.getClass();
        }

        return loggerClass;
    }

    // direct logging to System.err to provide visibility when there is no real logging available.
    private static class SystemErrLog implements Log {
        private final String _source;

        public SystemErrLog(final Class<?> clazz) {
            // Precomputed once so each line reuses the class-name part.
            _source = " (" + clazz.getName() + "): ";
        }

        /**
         * Only error and fatal are written; the other levels are dropped and report themselves
         * disabled, keeping stderr quiet in fallback mode.
         */
        public void debug(Object o) { /* don't spam stderr */}

        public void debug(Object o, Throwable throwable) { /* don't spam stderr */}

        private StringBuffer createLine(final String category, final Object message, final Throwable t) {
            // valueOf turns a null message into "null" instead of failing.
            final String messageString = String.valueOf(message);
            // Capacity estimate: 29 covers the category prefix and the appended date, so most
            // lines fit without the buffer growing; a shortfall only costs a resize.
            int len = messageString.length() + 29 + _source.length();
            String traceString = null;
            if (t != null) {
                traceString = stackTraceToString(t);
                // One extra character for the line break placed between message and trace.
                len += (traceString.length() + 1);
            }

            final StringBuffer buffer = new StringBuffer(len);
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

        public void info(Object o) { /* don't spam stderr */}

        public void info(Object o, Throwable throwable) { /* don't spam stderr */}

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

        public void trace(Object o) { /* don't spam stderr */}

        public void trace(Object o, Throwable throwable) { /* don't spam stderr */}

        public void warn(Object o) { /* don't spam stderr */}

        public void warn(Object o, Throwable throwable) { /* don't spam stderr */}
    }
}
