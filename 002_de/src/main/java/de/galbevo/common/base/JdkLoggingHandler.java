package de.galbevo.common.base;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * The <code>Handler</code> connects the simple JDK default logging system with the
 * SDK's logging framework.
 * <p>
 * It can be registered at an existing <code>Logger</code> by using
 * {@link #register(java.util.logging.Logger, Class)}. Already registered
 * {@link java.util.logging.ConsoleHandler}s will be removed upon registering an instance
 * of this class to prevent duplicate output to {@code stdout}.
 * <p>
 * Messages which are published using the JDK logging system will additionally be processed by a list
 * of preprocessors which can be configured using {@link #addPreprocessor(LoggingPreprocessor)}. The
 * first registered preprocessor will receive the messages first, followed by all other registered
 * {@code LoggingPreprocessor}s. The incoming {@link LogRecord} is passed to each preprocessor so
 * that changes to its data will be reflected in the published message.
 * <p>
 * The log level is mapped to the log level of this logging system:
 * <table border="1">
 * <tr><th>JDK Level</th><th>Used log level</th></tr>
 * <tr><td>{@link Level#ALL}</td><td>{@link Logger.LogLevel#TRACE}</td></tr>
 * <tr><td>{@link Level#FINEST}</td><td>{@link Logger.LogLevel#TRACE}</td></tr>
 * <tr><td>{@link Level#FINER}</td><td>{@link Logger.LogLevel#TRACE}</td></tr>
 * <tr><td>{@link Level#FINE}</td><td>{@link Logger.LogLevel#DEBUG}</td></tr>
 * <tr><td>{@link Level#CONFIG}</td><td>{@link Logger.LogLevel#DEBUG}</td></tr>
 * <tr><td>{@link Level#INFO}</td><td>{@link Logger.LogLevel#INFO}</td></tr>
 * <tr><td>{@link Level#WARNING}</td><td>{@link Logger.LogLevel#ERROR}</td></tr>
 * <tr><td>{@link Level#SEVERE}</td><td>{@link Logger.LogLevel#ERROR}</td></tr>
 * <tr><td>{@link Level#OFF}</td><td>{@link Logger.LogLevel#ERROR}</td></tr>
 * </table>
 * <p>
 * Note: if the {@code LogRecord} includes information about the originating code, that class will
 * be used for the log message. If that information cannot be found, the specified default
 * originating class will be used instead.
 * <p>
 * Be aware that each log record must be passed through the given preprocessors, map the given
 * {@link Level} and load the originating class - this all
 * results in a larger overhead and thus should be avoided whenever possible.
 *
 */
public class JdkLoggingHandler extends Handler {

	/**
	 * Fallback class used for log output, and the class loader used to resolve the originating
	 * class names of records.
	 */
	private final Class<?> _source;
	/**
	 * A concurrent queue lets preprocessors be added while publish() is iterating, and keeps them
	 * in registration order.
	 */
	private final ConcurrentLinkedQueue<LoggingPreprocessor> _preprocessors;

	private JdkLoggingHandler(final Class<?> source) {
		_source = source;
		_preprocessors = new ConcurrentLinkedQueue<LoggingPreprocessor>();
	}

	public void addPreprocessor(final LoggingPreprocessor preprocessor) {
		_preprocessors.add(preprocessor);
	}

	/**
	 * Removes all ConsoleHandlers from the logger, so that output does not appear twice on stdout.
	 * The new handler is added without checking for earlier instances, so each call adds one more
	 * handler.
	 */
	public static JdkLoggingHandler register(final java.util.logging.Logger logger, final Class<?> context) {
		// remove stdout logging
		for (final Handler handler : logger.getHandlers()) {
			if (handler instanceof ConsoleHandler) {
				logger.removeHandler(handler);
			}
		}

		final JdkLoggingHandler handler = new JdkLoggingHandler(context);
		logger.addHandler(handler);

		return handler;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void publish(final LogRecord record) {
		// Preprocessors run before the level and source are read, so their changes to the record
		// take effect in the published message.
		for (final LoggingPreprocessor preprocessor : _preprocessors) {
			preprocessor.process(record);
		}

		final Level level = record.getLevel();

		Class<?> logger = _source;
		final String sourceType = record.getSourceClassName();
		try {
			if (sourceType != null) {
				// The class is loaded through _source's class loader only. Classes that loader
				// cannot see fall back to _source, and so does a record with no source class name.
				logger = _source.getClassLoader().loadClass(sourceType);
			}
		} catch (ClassNotFoundException e) {
			// use the _source if the loading of the originating type failed
		}

		final Logger.LogLevel logLevel = fromJavaLogLevel(level);
		// The record's message is passed through as it is; JDK parameters and localization are not
		// applied.
		Logging.log(logLevel, record.getMessage(), record.getThrown(), logger, false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void flush() {
		// nothing
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws SecurityException {
		// nothing
	}

	/**
	 * Maps the JDK logging level to the SDK one.
	 *
	 * @param level for the message
	 * @return the SDK log level
	 */
	private static Logger.LogLevel fromJavaLogLevel(final Level level) {
		// equals() matches only the standard levels. Any custom Level, including a lower one,
		// falls into the ERROR branch. WARNING is also mapped to ERROR, never to WARN.
		if (Level.ALL.equals(level) || Level.FINEST.equals(level) || Level.FINER.equals(level)) {
			return Logger.LogLevel.TRACE;
		} else if (Level.FINE.equals(level) || Level.CONFIG.equals(level)) {
			return Logger.LogLevel.DEBUG;
		} else if (Level.INFO.equals(level)) {
			return Logger.LogLevel.INFO;
		} else {
			// warning, severe, off
			return Logger.LogLevel.ERROR;
		}
	}

}
