/*
 * Sends the library's Logging calls to Apache Commons Logging. setupLogging installs an anonymous
 * Logger through Logging.init. Each method of that Logger looks up a Commons Log for the given
 * class through getLog and forwards the message, and the cause if one is given, to the method of
 * the matching level. The isXEnabled checks ask the same Log. Logs are created lazily by
 * LogFactory.getLog and kept in a per-instance cache keyed by class.
 */
package de.galbevo.common.bootstrap;

import de.galbevo.common.base.Logger;
import de.galbevo.common.base.Logging;
import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.CachingFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommonsLoggingSetup implements LoggingSetup {
	/**
	 * Maps each class to its Commons Log. The constructor fills it, and every method of the
	 * installed Logger reads from it.
	 */
	private final CachingFactory<Class<?>, Log> _logCache;

	public CommonsLoggingSetup() {
		// The function runs only when the cache has no entry for the class. The creation strategy
		// and CacheType.SOFT are passed to CachingFactory as named options.
		_logCache = CachingFactory.create(new UnaryFunction<Log, Class<?>>() {
			@Override
			public Log invoke(final Class<?> clazz) {
				return LogFactory.getLog(clazz);
			}
		}, CachingFactory.ValueCreationStrategy.PREVENT_DUPLICATE_CREATION, CacheType.SOFT);
	}

	/**
	 * Every adapter method goes through here, so each log call reads the class's Log from the
	 * cache instead of calling LogFactory directly.
	 */
	private Log getLog(final Class<?> clazz) {
		return _logCache.get(clazz);
	}

	@Override
	public void setupLogging() {
		// Once Logging.init holds this Logger, Logging calls from any class are written through
		// Commons Logging at the level whose name matches.
		Logging.init(new Logger() {
			@Override
			public boolean isTraceEnabled(final Class<?> logger) {
				return getLog(logger).isTraceEnabled();
			}

			@Override
			public void logTrace(final String message, final Class<?> logger) {
				getLog(logger).trace(message);
			}

			@Override
			public void logTrace(final String message, final Throwable cause, final Class<?> logger) {
				getLog(logger).trace(message, cause);
			}

			@Override
			public boolean isDebugEnabled(final Class<?> logger) {
				return getLog(logger).isDebugEnabled();
			}

			@Override
			public void logDebug(final String message, final Class<?> logger) {
				getLog(logger).debug(message);
			}

			@Override
			public void logDebug(final String message, final Throwable cause, final Class<?> logger) {
				getLog(logger).debug(message, cause);
			}

			@Override
			public boolean isInfoEnabled(final Class<?> logger) {
				return getLog(logger).isInfoEnabled();
			}

			@Override
			public void logInfo(final String message, final Class<?> logger) {
				getLog(logger).info(message);
			}

			@Override
			public void logInfo(final String message, final Throwable cause, final Class<?> logger) {
				getLog(logger).info(message, cause);
			}

			@Override
			public boolean isWarnEnabled(final Class<?> logger) {
				return getLog(logger).isWarnEnabled();
			}

			@Override
			public void logWarning(final String message, final Class<?> logger) {
				getLog(logger).warn(message);
			}

			@Override
			public void logWarning(final String message, final Throwable cause, final Class<?> logger) {
				getLog(logger).warn(message, cause);
			}

			@Override
			public void logError(final String message, final Throwable cause, final Class<?> logger) {
				getLog(logger).error(message, cause);
			}

			@Override
			public void logError(final String message, final Class<?> logger) {
				getLog(logger).error(message);
			}

			// FATAL keeps its own Commons level here rather than being merged into error.
			@Override
			public void logFatal(final String message, final Class<?> logger) {
				getLog(logger).fatal(message);
			}

			@Override
			public void logFatal(final String message, final Throwable cause, final Class<?> logger) {
				getLog(logger).fatal(message, cause);
			}
		});
	}
}
