package de.galbevo.firstspirit.generate;

import de.galbevo.common.LogLevel;

/**
 * An entry containing a log message.
 *
 */
public class LogEntry {

	/**
	 * Creates a new Logentry with the given Loglevel and a message.
	 *
	 * @param logLevel the new loglevel.
	 * @param message the corresponding log message.
	 */
	LogEntry(final LogLevel logLevel, final String message) {
		_level = logLevel;
		_text = message;
	}

	/**
	 *
	 * @return the LogLevel of this Entry.
	 */
	public LogLevel getLogLevel() {
		return _level;
	}

	/**
	 *
	 * @return the log message of this entry
	 */
	public String getMessage() {
		return _text;
	}

	/**
	 * Returns whether this entry is in the specified level.
	 *
	 * @param logLevel the log level to check for.
	 * @return is true, if this Log Entry is in the level. <br/>
	 * a Loglevel of FATAL is always considered to be in ERROR.<br/>
	 * every entry is always considered to be in TRACE.<br/>
	 */
	public boolean isInLevel(final LogLevel logLevel) {
		// Membership is not a threshold: an entry is in a level only when the levels are equal,
		// except for the TRACE and FATAL-in-ERROR rules below.
		return shouldLog(logLevel, _level);
	}

	/**
	 * Returns whether this entry is an INFO entry.
	 *
	 * @return is true, if this Log Entry is in {@link LogLevel#INFO}.
	 */
	public boolean isInfo() {
		return _level == LogLevel.INFO;
	}

	/**
	 * Returns whether this entry is an DEBUG entry.
	 *
	 * @return is true, if this Log Entry is in {@link LogLevel#DEBUG}.
	 */
	public boolean isDebug() {
		return _level == LogLevel.DEBUG;
	}

	/**
	 * Returns whether this entry is an WARNING entry.
	 *
	 * @return is true, if this Log Entry is in {@link LogLevel#WARN}.
	 */
	public boolean isWarning() {
		return _level == LogLevel.WARN;
	}

	/**
	 * Returns whether this entry is an ERROR or FATAL entry
	 *
	 * @return is true, if this Log Entry is in {@link LogLevel#ERROR} or
	 *   {@link LogLevel#FATAL}.
	 */
	public boolean isError() {
		return (_level == LogLevel.ERROR) || (_level == LogLevel.FATAL);
	}

	/**
	 * Returns whether this entry is an FATAL entry.
	 *
	 * @return is true, if this Log Entry is in {@link LogLevel#FATAL}.
	 */
	public boolean isFatalError() {
		return _level == LogLevel.FATAL;
	}

	/**
	 * Returns a string representation of this entry containing the log level and the log message.
	 */
	@Override
	public String toString() {
		// No separator is inserted, so any spacing has to come from getLogName.
		return _level.getLogName() + _text;
	}

	/**
	 * @param level the level, such as DEBUG, INFO, ERROR
	 * @param logged the level the line was logged in
	 * @return true, if a line logged at <code>logged</code> level should be displayed at
	 *         <code>level</code>
	 */
	public static boolean shouldLog(final LogLevel level, final LogLevel logged) {
		// TRACE shows every line, whatever level it was logged at.
		if(level == LogLevel.TRACE) {
			return true;
		}
		// a line logged at fatal level is displayed at error level too
		if((level == LogLevel.ERROR) && (logged == LogLevel.FATAL)) {
			return true;
		}
		return level == logged;
	}

	private final LogLevel _level;
	private final String _text;
}
