package de.galbevo.firstspirit.access.schedule;

/**
 * state values for the execution state of a schedule entry
 *
 *
 */
public enum RunState {
	/**
	 * schedule entry is active, scheduled and has not been started
	 */
	NOT_STARTED,
	/**
	 * schedule entry is running now
	 */
	RUNNING,
	/**
	 * schedule entry execution has been stopped during it's run
	 */
	ABORTED,
	/**
	 * an error occurred during schedule entry execution
	 */
	ERROR,
	/**
	 * schedule entry execution was ok
	 */
	SUCCESS,
	/**
	 * schedule entry has finished with errors
	 */
	FINISHED_WITH_ERRORS;

}
