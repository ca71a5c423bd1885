/*
 * Sends Logging calls to java.util.logging. The installed LoggerAdapter has two hooks that fetch
 * the JDK Logger named after the class and convert the library's level before checking it or
 * logging.
 */
package de.galbevo.common.bootstrap;

import de.galbevo.common.base.LoggerAdapter;
import de.galbevo.common.base.Logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class JdkLoggingSetup implements LoggingSetup {

	private Logger getLog(final Class<?> clazz) {
		return Logger.getLogger(clazz.getName());
	}

	/**
	 * TRACE becomes FINER and DEBUG becomes FINE. ERROR and FATAL both become SEVERE, so JDK
	 * output cannot tell them apart.
	 */
	private Level mapLogLevel(final de.galbevo.common.base.Logger.LogLevel logLevel) {
		switch (logLevel) {
			case TRACE:
				return Level.FINER;
			case DEBUG:
				return Level.FINE;
			case INFO:
				return Level.INFO;
			case WARN:
				return Level.WARNING;
			case ERROR:
			case FATAL:
				return Level.SEVERE;
			default:
				return Level.OFF;
		}
	}

	@Override
	public void setupLogging() {
		Logging.init(new LoggerAdapter() {
			@Override
			protected boolean isEnabled(final Class<?> logger, final de.galbevo.common.base.Logger.LogLevel level) {
				return getLog(logger).isLoggable(mapLogLevel(level));
			}

			@Override
			protected void log(final Class<?> logger, final de.galbevo.common.base.Logger.LogLevel level, final String message, final Throwable cause) {
				getLog(logger).log(mapLogLevel(level), message, cause);
			}
		});
	}
}
