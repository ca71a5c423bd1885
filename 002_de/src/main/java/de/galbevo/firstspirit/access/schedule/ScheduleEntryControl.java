package de.galbevo.firstspirit.access.schedule;

import de.galbevo.firstspirit.access.User;

import java.util.Date;

/**
 * control object for schedule entry execution states
 *
 *
 */
public interface ScheduleEntryControl {

	/**
	 * unique id of this schedule entry
	 *
	 * @return unique id for this control
	 */
	long getId();

	/**
	 * gets the user instance used for the execution
	 *
	 * @return user instance used for execution
	 */
	User getUser();


	/**
	 * start time of a schedule execution
	 *
	 * @return exact start time of the entry execution
	 */
	Date getStartTime();


	/**
	 * finish time of a schedule execution or null if a execution has not been finished yet
	 *
	 * @return exact finish time of a schedule entry execution or null till execution ends
	 */
	Date getFinishTime();


	/**
	 * returns the currently managed schedule entry
	 *
	 * @return pointer to the managed entry
	 */
	ScheduleEntry getScheduleEntry();


	/**
	 * non blocking test for running schedule entry execution
	 *
	 * @return indicator flag for running execution
	 */
	boolean isRunning();


	/**
	 * stops the execution of an entry if running
	 */
	void stopExecution();


	/**
	 * blocking test for running schedule entry execution
	 */
	void awaitTermination();


	/**
	 * returns the state information for the schedule entry execution. If there's an
	 * execution running, only partial data will be returned
	 *
	 * @return state information of the schedule entry
	 */
	ScheduleEntryState getState();

	/**
	 * forces the state object to be reloaded
	 */
	void refresh();
}
