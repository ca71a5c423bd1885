package de.galbevo.firstspirit.access.schedule;

/**
 * basic exceptioin for schedule entry failures
 *
 *
 */
public class ScheduleEntryFailure extends RuntimeException {

	/**
	 * Fixed id keeps the serialized form stable across builds.
	 */
	private static final long serialVersionUID = -5622927568763943546L;

	/**
	 * system default constructor
	 */
	public ScheduleEntryFailure() {
	}


	/**
	 * constructor
	 *
	 * @param _message short message describing the exception cause
	 */
	public ScheduleEntryFailure(String _message) {
		// The message may be null here; only the two-argument constructor documents a non-null
		// message.
		super(_message);
	}


	/**
	 * constructor
	 *
	 * @param _message non null text describing the exception cause
	 * @param _cause   pevious excepion in the application stack
	 */
	public ScheduleEntryFailure(String _message, Throwable _cause) {
		super(_message, _cause);
	}

}
