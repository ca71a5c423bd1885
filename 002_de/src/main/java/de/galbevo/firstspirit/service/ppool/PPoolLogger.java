/*
 * Sends each message to the shared Logging facility and also prints it to a PrintWriter that this
 * logger closes. The line printed to the writer carries a level prefix, the current date and the
 * class name.
 */
package de.galbevo.firstspirit.service.ppool;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;

import java.io.Closeable;
import java.io.PrintWriter;

/**
 * Logger for Package Pool actions. The created log entries include the current time, class and logging level.<br>
 * Each entry is passed to the common logging and also written to the given writer.
 */
public class PPoolLogger implements Closeable {
	/**
	 * Serves both as the category passed to Logging and as the source of CLASS_STRING.
	 */
	private static final Class<PPoolLogger> LOGGER = PPoolLogger.class;

	/**
	 * These codes only pick a prefix in getLogText. Any other value throws
	 * IllegalArgumentException.
	 */
	private static final int LOG_DEBUG = 1;
	private static final int LOG_INFO = 2;
	private static final int LOG_WARNING = 4;
	private static final int LOG_ERROR = 8;

	/**
	 * Every prefix is padded to six characters so that messages line up in the written log.
	 */
	private static final String DEBUG_LEVEL_TEXT = "DEBUG ";

	private static final String INFO_LEVEL_TEXT = "INFO  ";

	private static final String WARN_LEVEL_TEXT = "WARN  ";

	private static final String ERROR_LEVEL_TEXT = "ERROR ";

	private static final String CLASS_STRING =  LOGGER.getName();
	private final PrintWriter _out;

	PPoolLogger(final PrintWriter out) {
		_out = out;
	}


	public void logInfo(final String text) {
		// Info reaches Logging only when it is enabled there, but it is always printed to the
		// writer. Warnings and errors go to both unconditionally.
		if (Logging.isInfoEnabled(LOGGER)) {
			Logging.logInfo(text, LOGGER);
		}

		_out.println(getLogText(LOG_INFO, text, null));
	}

	public void logWarning(final String text) {
		Logging.logWarning(text, LOGGER);
		_out.println(getLogText(LOG_WARNING, text, null));
	}

	public void logError(final String text) {
		Logging.logError(text, LOGGER);
		_out.println(getLogText(LOG_ERROR, text, null));
	}

	public void logError(final String text, final Throwable ex) {
		Logging.logError(text, ex, LOGGER);
		_out.println(getLogText(LOG_ERROR, text, ex));
	}

	@Override
	public void close() {
		// Closes the writer passed at construction. Log calls made afterwards still print to the
		// closed writer.
		_out.close();
	}

	@SuppressWarnings("null")
	private String getLogText(final int level, final String text, final Throwable t) {
		String levelText;
		switch (level) {
			case LOG_DEBUG:
				levelText = DEBUG_LEVEL_TEXT;
				break;
			case LOG_INFO:
				levelText = INFO_LEVEL_TEXT;
				break;
			case LOG_WARNING:
				levelText = WARN_LEVEL_TEXT;
				break;
			case LOG_ERROR:
				levelText = ERROR_LEVEL_TEXT;
				break;
			default:
				throw new IllegalArgumentException("invalid level " + level);
		}
		return getLogText(levelText, text, t);
	}

	/**
	 * Produces, for example, "INFO  <date> (de.galbevo.firstspirit.service.ppool.PPoolLogger):
	 * text". Null text becomes empty, and a throwable's stack trace is appended after a newline.
	 */
	private String getLogText(final String level, final String text, final Throwable t) {
		String methodText = text;
		if (methodText == null) {
			methodText = "";
		}
		final String dateString = StringUtil.getDateString();

		final StringBuffer result = new StringBuffer();
		result.append(level);
		result.append(dateString);
		result.append(" (");
		result.append(CLASS_STRING);
		result.append("): ");
		result.append(methodText);
		if (t != null) {
			result.append('\n');
			result.append(StringUtil.stackTraceToString(t));
		}
		return result.toString();
	}
}
