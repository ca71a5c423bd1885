package de.galbevo.common.base;

/**
 * This interface declares methods which must be used to log messages
 * or check log level state of outputless debug trace elements.
 */
public interface Logger {

    /**
     * The constants are declared in ascending order of severity, so ordinal() can be used to
     * compare levels.
     */
    public static enum LogLevel {

        /**
         * Log-Level for trace.
         */
        TRACE, //

        /**
         * Log-Level for debug.
         */
        DEBUG, //

        /**
         * Log-Level for info.
         */
        INFO, //

        /**
         * Log-Level for warning.
         */
        WARN, //

        /**
         * Log-Level for error.
         */
        ERROR, //

        /**
         * Log-Level for fatal.
         */
        FATAL; //

    }

    /**
     * Checks whether {@link LogLevel#TRACE} is enabled for this logger.
     *
     * @param logger the class the message originates from
     * @return is trace enabled?
     */
    boolean isTraceEnabled(Class<?> logger);

    /**
     * Logs a trace message.
     *
     * @param message String message to log
     * @param logger the class the message originates from
     */
    void logTrace(String message, Class<?> logger);

    /**
     * Logs a trace message which also outputs the given {@link Throwable}.
     *
     * @param message String message to log
     * @param throwable trace to log
     * @param logger the class the message originates from
     */
    void logTrace(String message, Throwable throwable, Class<?> logger);

	/**
	 * Checks whether {@link LogLevel#DEBUG} is enabled for this logger.
	 *
	 * @param logger the class the message originates from
	 * @return is debug enabled?
	 */
	boolean isDebugEnabled(Class<?> logger);

	/**
	 * Logs a debug message with including the exception.
	 *
	 * @param s String message to log
	 * @param e exception to log
	 * @param logger the class the message originates from
	 */
	void logDebug(String s, Throwable e, Class<?> logger);

	/**
	 * Logs a debug message.
	 *
	 * @param message String message to log
	 * @param logger the class the message originates from
	 */
	void logDebug(String message, Class<?> logger);

	/**
	 * Checks whether {@link LogLevel#INFO} is enabled for this logger.
	 *
	 * @param logger the class the message originates from
	 * @return is info enabled?
	 */
	boolean isInfoEnabled(Class<?> logger);

	/**
	 * Logs a info message with including the exception.
	 *
	 * @param s String message to log
	 * @param e exception to log
	 * @param logger the class the message originates from
	 */
	void logInfo(String s, Throwable e, Class<?> logger);

	/**
	 * Logs a info message.
	 *
	 * @param s String message to log
	 * @param logger the class the message originates from
	 */
	void logInfo(String s, Class<?> logger);

	/**
	 * Checks whether {@link LogLevel#WARN} is enabled for this logger.
	 *
	 * @param logger the class the message originates from
	 * @return is warning enabled?
	 */
	boolean isWarnEnabled(Class<?> logger);

    /**
     * Logs a warning message with the exception.
     *
     * @param s String message to log
     * @param e exception to log
     * @param logger the class the message originates from
     */
    void logWarning(String s, Throwable e, Class<?> logger);

    /**
     * Logs a warning message.
     *
     * @param s String message to log
     * @param logger the class the message originates from
     */
    void logWarning(String s, Class<?> logger);

    /**
     * Logs a error message with the exception.
     *
     * @param s String message to log
     * @param e exception to log
     * @param logger the class the message originates from
     */
    void logError(String s, Throwable e, Class<?> logger);

	/**
	 * Logs a error message.
	 *
	 * @param s String message to log
	 * @param logger the class the message originates from
	 */
	void logError(String s, Class<?> logger);

	/**
	 * Logs a fatal message.
	 *
	 * @param s String message to log
	 * @param logger the class the message originates from
	 */
	void logFatal(String s, Class<?> logger);

	/**
	 * Logs a fatal error message with the exception.
	 *
	 * @param s String message to log
	 * @param e exception to log
	 * @param logger the class the message originates from
	 */
	void logFatal(String s, Throwable e, Class<?> logger);

}
