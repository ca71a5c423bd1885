package de.galbevo.firstspirit.access.schedule;

import java.util.Date;
import java.util.List;

/**
 * provider interface for state information on a running schedule entry
 *
 *
 */
public interface ScheduleEntryState extends LogfileProvider {


	/**
	 * unique id of this running entry state
	 *
	 * @return unique id of this running entry state
	 */
	long getId();

	/**
	 * defines the time when the execution started
	 *
	 * @return start time of the current execution
	 */
	Date getStartTime();


	/**
	 * time of the execution end or null if the execution has not finished yet
	 *
	 * @return time of the scheduler execution or null, if it is still running
	 */
	Date getFinishTime();


	/**
	 * returns the list of already finished tasks
	 *
	 * @return list of task objects finished in the current execution run
	 */
	List<TaskResult> getTaskResults();


	/**
	 * current execution state
	 *
	 * @return current state of the schedule entry execution
	 */
	RunState getState();

}
