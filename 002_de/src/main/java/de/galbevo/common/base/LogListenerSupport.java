package de.galbevo.common.base;

import com.google.common.annotations.GwtCompatible;

/**
 * This interface provides means to register <code>LogListener</code>s to an object.
 */
@GwtCompatible
public interface LogListenerSupport {

	/**
	 * Adds a logging listener which might be interested in the log events of a certain log level.
	 *
	 * @param listener to add
	 */
	void addLogListener(LogListener listener);

	/**
	 * Removes a previously registered log listener.
	 *
	 * @param listener to remove
	 */
	void removeLogListener(LogListener listener);

}
