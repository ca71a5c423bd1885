package de.galbevo.common.base;

/**
 * Convenience class implementing the {@link Logger} for easier extensions.
 *
 */
public abstract class LoggerAdapter implements Logger {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isTraceEnabled(final Class<?> logger) {
		// Every enabled check and log method here delegates to isEnabled() or log() with a fixed
		// level. Subclasses implement only those two methods.
		return isEnabled(logger, LogLevel.TRACE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void logTrace(final String message, final Class<?> logger) {
		// A null throwable means the message has no stack trace.
		log(logger, LogLevel.TRACE, message, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void logTrace(final String message, final Throwable throwable, final Class<?> logger) {
		log(logger, LogLevel.TRACE, message, throwable);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isDebugEnabled(final Class<?> logger) {
		return isEnabled(logger, LogLevel.DEBUG);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void logDebug(final String message, final Throwable throwable, final Class<?> logger) {
		log(logger, LogLevel.DEBUG, message, throwable);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void logDebug(final String message, final Class<?> logger) {
		log(logger, LogLevel.DEBUG, message, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isInfoEnabled(final Class<?> logger) {
		return isEnabled(logger, LogLevel.INFO);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void logInfo(final String message, final Throwable throwable, final Class<?> logger) {
		log(logger, LogLevel.INFO, message, throwable);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void logInfo(final String message, final Class<?> logger) {
		log(logger, LogLevel.INFO, message, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isWarnEnabled(final Class<?> logger) {
		return isEnabled(logger, LogLevel.WARN);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void logWarning(final String message, final Throwable throwable, final Class<?> logger) {
		// WARN is only reachable through these methods, because JdkLoggingHandler never maps a
		// level to WARN.
		log(logger, LogLevel.WARN, message, throwable);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void logWarning(final String message, final Class<?> logger) {
		log(logger, LogLevel.WARN, message, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void logError(final String message, final Throwable throwable, final Class<?> logger) {
		log(logger, LogLevel.ERROR, message, throwable);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void logError(final String message, final Class<?> logger) {
		log(logger, LogLevel.ERROR, message, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void logFatal(final String message, final Class<?> logger) {
		// FATAL is the most severe level and is never produced by JdkLoggingHandler's mapping.
		log(logger, LogLevel.FATAL, message, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void logFatal(final String message, final Throwable throwable, final Class<?> logger) {
		log(logger, LogLevel.FATAL, message, throwable);
	}

	/**
	 * Checks whether {@link Logger.LogLevel} is enabled for this logger.
	 *
	 * @param logger the class the message originates from
	 * @param level  the log level to check for enabled state
	 * @return {@code true} if the given level should be logged, {@code false} otherwise
	 */
	protected abstract boolean isEnabled(Class<?> logger, LogLevel level);

	/**
	 * Logs a message which also outputs the given {@link Throwable}, if it is not {@code null}.
	 *
	 * @param logger    the class the message originates from
	 * @param level     log level used
	 * @param message   String message to log
	 * @param throwable trace to log
	 */
	protected abstract void log(Class<?> logger, LogLevel level, String message, Throwable throwable);
}
