package de.galbevo.firstspirit.server.scheduler;

import de.galbevo.firstspirit.access.schedule.ScheduleContext;

/**
 * Implementation of a scheduled task.<br>
 * The run method of the class will be executed by the
 * server when the corresponding schedule task is
 * running.
 */
public interface TaskExecutor {

	/**
	 * Will be called by the server when the task
	 * should be executed.
	 * @param context context of this execution containing references to the availabe data sources
	 * @throws Exception on error
	 */
	void run(final ScheduleContext context) throws Exception;


	/**
	 * Will be called by the server when the task should be tested.
	 * @param context context of this execution containing references to the availabe data sources
	 * @throws Exception on error
	 */
	void test(final ScheduleContext context) throws Exception;

}
