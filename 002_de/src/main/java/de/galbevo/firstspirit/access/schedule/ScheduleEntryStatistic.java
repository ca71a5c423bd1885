package de.galbevo.firstspirit.access.schedule;

import java.util.Date;

/**
 * statistic values for entries of the schedule store
 *
 *
 */
public interface ScheduleEntryStatistic {

	/**
	 * the last execution time for a scheduled entry. If the entry is currently scheduled, this is the
	 * start time
	 *
	 * @return last execution start time or null if non has happened yet
	 */
	Date getLastExecutionTime();

	/**
	 * the last execution end time for a scheduled entry. This value is valid if the entry isn't scheduled.
	 * Otherwise the execution end time should be set to null.
	 *
	 * @return last execution end time or null if non has happened yet
	 */
	Date getLastExecutionEndTime();


	/**
	 * last execution duration. Includes the complete duration up to now, if the entry is actually in
	 * execution
	 *
	 * @return last execution duration
	 */
	long getLastDuration();


	/**
	 * returns the number of execution runs for the given entry
	 *
	 * @return number of finished schedule entry executions
	 */
	long getExecutionCount();


	/**
	 * the average value over all schedule entry execution times in ms
	 *
	 * @return average duration over all executions
	 */
	long getAverageDuration();

}
