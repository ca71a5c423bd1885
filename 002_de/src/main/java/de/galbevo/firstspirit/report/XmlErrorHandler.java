package de.galbevo.firstspirit.report;

import de.galbevo.common.base.Logger;
import de.galbevo.common.base.Logging;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * ErrorHandler implementation which writes all errors to log
 * via {@link Logging}.
 */
public class XmlErrorHandler implements ErrorHandler {
	// -------------------------------------------------------------------------
	// Fields
	// -------------------------------------------------------------------------

	private static final Class<?> LOGGER = XmlErrorHandler.class;

	// -------------------------------------------------------------------------
	// Implementations
	// -------------------------------------------------------------------------

	@Override
	public void error(SAXParseException e) {
		// Errors the parser can recover from are only logged, never rethrown, so parsing goes on
		// after them.
		log(Logger.LogLevel.ERROR, "Error", e);
	}

	@Override
	public void fatalError(SAXParseException e) {
		// Fatal errors are logged too without rethrowing; the parser decides itself whether to
		// stop.
		log(Logger.LogLevel.FATAL, "Fatal Error", e);
	}

	@Override
	public void warning(SAXParseException e) {
		log(Logger.LogLevel.WARN, "Warning", e);
	}

	// -------------------------------------------------------------------------
	// Class-specific
	// -------------------------------------------------------------------------

	/**
	 * Logs the data from the exception to the log using the specified log level.
	 * @param    level         the log level to use
	 * @param    message       the prefix of the logged message
	 * @param    exception     the exception to log
	 */
	public static void log(final Logger.LogLevel level, final String message, final SAXParseException exception) {
		// Line and column may be -1 when the parser has no location, and the ids may be null; both
		// are logged as they are.
		final int line = exception.getLineNumber();
		final int col = exception.getColumnNumber();
		final String publicId = exception.getPublicId();
		final String systemId = exception.getSystemId();

		String msg = message + ": " +
				exception.getMessage() +
				": line=" + line +
				", col=" + col +
				", PUBLIC=" + publicId +
				", SYSTEM=" + systemId;

		// Only ERROR, FATAL and WARN are supported; any other level throws instead of being
		// dropped silently.
		switch (level) {
			case ERROR:
				Logging.logError(msg, LOGGER);
				break;
			case FATAL:
				Logging.logFatal(msg, LOGGER);
				break;
			case WARN:
				Logging.logWarning(msg, LOGGER);
				break;
			default:
				throw new IllegalArgumentException("Unknown LogLevel=" + level);
		}

	}
}
