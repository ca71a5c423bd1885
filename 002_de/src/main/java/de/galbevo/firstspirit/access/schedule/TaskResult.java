package de.galbevo.firstspirit.access.schedule;

import de.galbevo.common.HideJavaDoc;

import java.io.Serializable;
import java.util.Date;

/**
 * state object of an executed task
 *
 *
 */
public interface TaskResult extends LogfileProvider {

	/**
	 * true if the result represents a final state of an executed schedule task
	 *
	 * @return true if the task execution is finished
	 */
	boolean isFinished();


	/**
	 * start time of task execution
	 *
	 * @return start time of the task execution
	 */
	Date getStartTime();


	/**
	 * finish time for task execution
	 *
	 * @return finish time for task execution
	 */
	Date getFinishTime();


	/**
	 * a text output from a task indicating execution or failure
	 *
	 * @return text suitable for display in a control dialog
	 */
	String getComment();


	/**
	 * getter for the state object of the schedule entry
	 *
	 * @return currently returned schedule state
	 */
	RunState getState();


	/**
	 * get the number of fatal failures occurred during task execution
	 *
	 * @return increasing counter for fatal failures
	 */
	int getFatalErrorCount();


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


	/**
	 * returns the task object for the object result
	 *
	 * @return task to be executed during a schedule execution
	 */
	ScheduleTask getTask();


	/**
	 * Extra data from the task that can be serialized together with this result.
	 */
	@HideJavaDoc
	Serializable getTaskInfoBean();


	/**
	 * The value must be Serializable so it can be stored with the result.
	 */
	@HideJavaDoc
	void setTaskInfoBean(Serializable _infoBean);
}
