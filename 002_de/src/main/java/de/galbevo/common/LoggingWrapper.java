/*
 * Adapts the Logger interface to the static Logging class in this package. Each level check and
 * each log call forwards its message, optional cause and logger class unchanged, so callers can
 * hold a Logger instance instead of calling the statics.
 */
package de.galbevo.common;

import de.galbevo.common.base.Logger;

public class LoggingWrapper implements Logger {

	/**
	 * The wrapper has no fields, so every instance behaves the same.
	 */
	public LoggingWrapper() {
	}

	/**
	 * The logger class is passed through as given and is never stored here.
	 */
	public boolean isTraceEnabled(final Class<?> logger) {
		return Logging.isTraceEnabled(logger);
	}

	public void logTrace(final String message, final Class<?> logger) {
		Logging.logTrace(message, logger);
	}

	public void logTrace(final String message,
	                            final Throwable cause,
	                            final Class<?> logger) {
		Logging.logTrace(message, cause, logger);
	}

	public boolean isDebugEnabled(final Class<?> logger) {
		return Logging.isDebugEnabled(logger);
	}

    public void logDebug(final String message, final Throwable cause, final Class<?> logger) {
		Logging.logDebug(message, cause, logger);
	}

	public void logDebug(final String message, final Class<?> logger) {
		Logging.logDebug(message, logger);
	}

	public boolean isInfoEnabled(final Class<?> logger) {
		return Logging.isInfoEnabled(logger);
	}

    public void logInfo(final String message, final Class<?> logger) {
		Logging.logInfo(message, logger);
	}

	public void logInfo(final String message,
	                            final Throwable cause,
	                            final Class<?> logger) {
		Logging.logInfo(message, cause, logger);
	}

	public boolean isWarnEnabled(final Class<?> logger) {
		return Logging.isWarnEnabled(logger);
	}

	public void logWarning(final String message, final Class<?> logger) {
		Logging.logWarning(message, logger);
	}

	public void logWarning(final String message,
	                              final Throwable cause,
	                              final Class<?> logger) {
		Logging.logWarning(message, cause, logger);
	}

	public void logError(final String message, final Class<?> logger) {
		Logging.logError(message, logger);
	}

    public void logError(final String message, final Throwable cause, final Class<?> logger) {
		Logging.logError(message, cause, logger);
	}

	public void logFatal(final String message, final Class<?> logger) {
		Logging.logFatal(message, logger);
	}

    public void logFatal(final String message, final Throwable cause, final Class<?> logger) {
		Logging.logFatal(message, cause, logger);
	}

    /**
     * Does nothing, because the wrapper keeps no diagnostic context of its own to clear.
     */
    public void clearMDC() {
    }
}
