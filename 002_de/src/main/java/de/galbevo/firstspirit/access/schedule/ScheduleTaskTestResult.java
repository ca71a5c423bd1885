package de.galbevo.firstspirit.access.schedule;

/**
 * quality values holding information for schedule tasks
 *
 *
 */
public interface ScheduleTaskTestResult {

	/**
	 * returns the given messages for failures occurred in the test run
	 *
	 * @return failure messages in the component test run
	 */
	String getMessages();


	/**
	 * return the success of the task
	 *
	 * @return success of the test run
	 */
	boolean wasSuccessful();

	/**
	 * get the number of fatal failures occurred during task execution
	 *
	 * @return increasing counter for fatal failures
	 */
	int getFatalCount();


	/**
	 * get the number of errors occurred during task execution
	 *
	 * @return increasing counter for errors
	 */
	int getErrorCount();

	/**
	 * get the number of warnings occurred during task execution
	 *
	 * @return increasing counter for warnings
	 */
	int getWarningCount();

}
