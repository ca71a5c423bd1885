package de.galbevo.firstspirit.access.schedule;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.ScriptContext;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;

import java.io.Closeable;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * implicitly created context object, if a scheduled task is started
 *
 *
 */
public interface ScheduleContext extends ScriptContext {

	/**
	 * the task where this context object was instantiated
	 *
	 * @return access to the task instantiating the context
	 */
	ScheduleTask getTask();


	/**
	 * the index of this task in the list of tasks for execution
	 *
	 * @return running task index
	 */
	int getTaskIndex();


	/**
	 * list of tasks for this schedule entry
	 *
	 * @return list of tasks in use
	 */
	List<? extends ScheduleTask> getTasks();


	/**
	 * project from where this task has been scheduled (may be null on global tasks)
	 *
	 * @return linked project or null for global tasks
	 */
	Project getProject();


	/**
	 * the user service in use when the task was executed
	 *
	 * @return user service instance
	 */
	UserService getUserService();


	/**
	 * server path of the running schedule entry
	 *
	 * @return server path including the parent folder
	 */
	String getPath();


	/**
	 * a list of all custom property names for the context
	 *
	 * @return non null list of property names (read only)
	 */
	Set<String> getVariableNames();


	/**
	 * getter for variables set on the context object
	 *
	 * @param _name name of the variable
	 * @return current value for a given name or null if it's not set
	 */
	Object getVariable(String _name);


	/**
	 * setter for variables on the context object
	 *
	 * @param _name name of the variable
	 * @param _value new value for the property
	 */
	void setVariable(String _name, Serializable _value);


	/**
	 * removes a single variable
	 *
	 * @param _name name of the variable to be removed
	 */
	void removeVariable(String _name);


	/**
	 * sets a property on the context object
	 *
	 * @param name name of the property
	 * @param value property value
	 */
	@Override
	void setProperty(String name, Object value);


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
	 * Sets the summary text that getComment returns for the running task.
	 */
	@HideJavaDoc
	void setComment(String _comment);


	/**
	 * current comment for a running task
	 *
	 * @return the current comment text with summary of messages
	 */
	@HideJavaDoc
	String getComment();


	/**
	 * setter for marking the current schedule entry as failure
	 */
	void setStateToFailed();


	/**
	 * setter for marking the current schedule entry as success
	 */
	void setStateToSuccess();


	/**
	 * functional state getter
	 *
	 * @return true if the task has been marked as failed
	 */
	boolean isStateFailed();


	/**
	 * functional state getter
	 *
	 * @return true if the task has been marked as successful
	 */
	boolean isStateSuccess();


	/**
	 * this is the date when a task started running or null, if no task is currently running
	 *
	 * @return date when a task started running or null, if no task is currently running
	 */
	Date getStartTime();


	/**
	 * setter for global entry start: USE WITH CAUTION!
	 *
	 * @param _startTime date when a task started running
	 */
	void setStartTime(Date _startTime);


	/**
	 * adds a closable object to the list of auto closable elements for a
	 * schedule context
	 *
	 * @param _closeable item to close after task completion
	 */
	void addCloseable(Closeable _closeable);

}
