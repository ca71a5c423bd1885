package de.galbevo.firstspirit.access.schedule;

import de.galbevo.common.CheckedException;
import de.galbevo.common.HideJavaDoc;

/**
 * Exception occurring, if a shchedule entry execution is not allowed, because the entry is already running.
 *
 */
public class ScheduleEntryRunningException extends CheckedException {

	private static final long serialVersionUID = 0L;

	// the name of the schedule entry that is already running
	private final String _entryName;

	/**
	 * This exception is thrown, if a schedule execution is not allowed to be running parallel to others
	 * 
	 * @param _message exeption cause
	 * @param _entryName name of the already running schedule entry
	 * 
	 */
	@HideJavaDoc
	public ScheduleEntryRunningException(String _message, String _entryName) {
		// The message is passed on unchanged; the entry name is kept separately for getEntryName.
		super(_message);
		this._entryName = _entryName;
		// A fixed error code ties this exception to its resource key, whatever the message text
		// is.
		setErrorCode("fs-resource.de.galbevo.firstspirit.access.schedule.ScheduleEntryRunningException");
	}

	@HideJavaDoc
	@Override
	public boolean isInfoOnly() {
		// Always true: an already running entry is reported as information rather than as a
		// failure.
		return true;
	}

	/**
	 * the name of the schedule entry that has been executed or tried to be scheduled.
	 *
	 * @return the name of the already running entry.
	 */
	public String getEntryName() {
		return _entryName;
	}

}
