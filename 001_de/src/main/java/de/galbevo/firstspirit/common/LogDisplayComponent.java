package de.galbevo.firstspirit.common;

import de.galbevo.common.LogLevel;

/**
 * Lets a UI show log text filtered per LogLevel.
 */
public interface LogDisplayComponent
{
	/**
	 * Log text for the given log level.
	 * @param level the log level
	 * @param text the text
	 */
	void addLogText(LogLevel level, String text);
	
	/**
	 * Query log status.
	 * @return true if the logLevel is enabled, false otherwise
	 */
	boolean isLogEnabled(LogLevel logLevel);
	
	/**
	 * Enable/disable display of a certain type of log messages.
	 * @param logLevel which log level to enable/disable
	 * @param enable true for enable
	 */
	void enableLog(LogLevel logLevel, boolean enable);
}
