package de.galbevo.common.base;

import com.google.common.annotations.GwtCompatible;

import de.galbevo.common.HideJavaDoc;

/**
 * An implementation of <code>LogListener</code> is responsible for receiving a log entry.
 */
@GwtCompatible
public interface LogListener {

	/**
	 * Called when a log entry is added to the log.
	 *
	 * @param logger  the logger this log entry is associated with
	 * @param level   the log level of the entry
	 * @param message the message for this entry
	 * @param t       an eventual stacktrace of this entry (can be null)
	 */
	@HideJavaDoc
	void onLogEvent(final Class<?> logger, final Logger.LogLevel level, final String message, final Throwable t);

}
