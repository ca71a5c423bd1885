package de.galbevo.firstspirit.access.schedule;

import de.galbevo.firstspirit.access.Lockable;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.project.Project;

import java.util.List;

/**
 * interface definition for the control point of FirstSpirit schedule entries
 *
 *
 */
public interface ScheduleEntry extends Lockable {

	/**
	 * unique id of this schedule entry
	 *
	 * @return unique id for this schedule entry
	 */
	long getId();

	/**
	 * list of currently active schedule executions
	 *
	 * @return list of currently active schedule executions
	 */
	List<ScheduleEntryControl> getRunningEntries();



	/**
	 * Executes the scheduled Entry as once job. For a project task entry, project mode must be active.
	 * This method will be executed in the same thread as the execute call and might block the current process.
	 *
	 * @return control point for schedule entry execution for async monitoring and control
	 *
	 * @throws ScheduleEntryRunningException if the schedule entry is already running in another thread
	 */
	ScheduleEntryControl execute() throws ScheduleEntryRunningException;


	/**
	 * gets the human readable unique name of this entry
	 *
	 * @return schedule entry name
	 */
	String getName();


	/**
	 * sets the human readable unique name of this entry
	 *
	 * @param _value new name for the schedule entry
	 */
	void setName(String _value);


	/**
	 * description for this schedule entry
	 *
	 * @return text describing the intent of this schedule
	 */
	String getDescription();


	/**
	 * describe the intent of this schedule
	 *
	 * @param _text description text for this schedule entry
	 */
	void setDescription(String _text);


	/**
	 * gets the state if this schedule entry
	 *
	 * @return current activation state
	 */
	boolean isActive();


	/**
	 * Determines if the schedule entry comes from the server, global scheduler. If this returns false,
	 * the schedule entry is a project task entry.
	 *
	 * @return true, if this entry is maintained in the global scheduler.
	 */
	boolean isSystem();


	/**
	 * state change for entry active property
	 *
	 * @param _state true if the entry shall be activated
	 */
	void setActive(boolean _state);


	/**
	 * list of all task entries for this schedule entry
	 *
	 * @return list of all tasks found for this schedule
	 */
	List<ScheduleTask> getTasks();


	/**
	 * factory method for creating tasks with given class type
	 *
	 * @param _taskType type of tasks requested
	 * @param <T>       type is of type ScheduleTask
	 * @return new created or unified instance of the task type
	 */
	<T extends ScheduleTask> T createTask(Class<T> _taskType);


	/**
	 * adds the given task to the list of unified tasks. Important if the given object has a unified name already in use. If the
	 * description or active property is not set (or set to null) they will be initialized with the value of the unified
	 * task.
	 *
	 * @param _task task object with a unified name
	 */
	void addUnifiedTask(ScheduleTask _task);


	/**
	 * Creates a new task from a given task template. The task type is dependend on the template type.
	 *
	 * @param _template
	 *            ScheduleTaskTemplate which should be used for task creation
	 * @return new created or unified instance of the task type
	 */
	ScheduleTask createTask(ScheduleTaskTemplate _template);


	/**
	 * Creates a new schedule task from a given task. Currently the task is copied exactly.
	 *
	 * @param _task task to be copied
	 * @return copied task instance
	 */
	<T extends ScheduleTask> T copyTask(T _task);

	/**
	 * email address to notify if this entry ends in error state
	 *
	 * @return email for this schedule entry
	 */
	String getEmail();


	/**
	 * email for informing administrators on schedule execution results
	 *
	 * @param _email address for notification
	 */
	void setEmail(String _email);


	/**
	 * read only property for schedule execution mode
	 *
	 * @return true if this entry is a project related schedule entry
	 */
	boolean isProjectSchedule();


	/**
	 * project this schedule entry is on
	 *
	 * @return linked project for this entry or null for global schedule
	 */
	Project getProject();


	/**
	 * setter for project this entry is assigned to
	 *
	 * @param _project project node for project related tasks
	 */
	void setProject(Project _project);


	/**
	 * the execution schedule for this entry (calendar object)
	 *
	 * @return execution schedule object
	 */
	ExecutionSchedule getExecutionSchedule();


	/**
	 * creates a new execution schedule for a given class type and adds it to the entry
	 *
	 * @param _scheduleType class of the requested execution schedule
	 * @param <T>           ExecutionSchedule compatible class type
	 * @return new created or unified instance of the execution schedule
	 */
	<T extends ExecutionSchedule> T createExecutionSchedule(Class<T> _scheduleType);


	/**
	 * returns true if the current schedule entry has been modified since last save operation
	 *
	 * @return false, if the object is in unchanged state
	 */
	@Override
	boolean isChanged();


	/**
	 * returns statistic information for the schedule entry
	 *
	 * @return statistics of this schedule entry
	 */
	ScheduleEntryStatistic getStatistic();


	/**
	 * resets the statisic data for the given schedule entry
	 */
	void resetStatistic();


	/**
	 * removes this schedule entry from the global store (if allowed)
	 *
	 * @return if schedule has been deleted
	 */
	boolean delete();


	/**
	 * returns if schedule execution with project elements locks them all till execution has finished
	 *
	 * @return if auto lock option has been set (schedule returns true if any of the tasks should be executed in an interactive mode)
	 */
	boolean getAllowInteractiveExecution();


	/**
	 * sets the auto lock option for schedule execution with project elements
	 * If this options is set to true, task execution can lock all elements if an interactive mode is requested
	 *
	 * @param _value if auto lock option is active (default is true for NON project schedules)
	 */
	void setAllowInteractiveExecution(boolean _value);

	/**
	 * List of all users this entry should be executed with. An empty list means execution with the current user at
	 * execution.
	 *
	 * @return users for entry execution
	 */
	List<User> getUsers();


	/**
	 * Adds a new user to this entry execution.
	 *
	 * @param _user used user
	 */
	void addUser(User _user);


	/**
	 * Removes a user used for entry execution.
	 *
	 * @param _user removed user
	 */
	void removeUser(User _user);


	/**
	 * List of all groups this entry should be executed with. An empty list means execution with the current user at
	 * execution.
	 *
	 * @return groups for entry execution
	 */
	List<Group> getGroups();


	/**
	 * Adds a new group to this entry execution.
	 *
	 * @param _group used group
	 */
	void addGroup(Group _group);


	/**
	 * Removes a group used for entry execution.
	 *
	 * @param _group removed group
	 */
	void removeGroup(Group _group);

	/**
	 * Define parallel execution mode for a schedule entry.
	 *
	 */
	public enum ParallelExecutionMode{

		/**
		 * This mode denies the parallel execution of a schedule entry.
		 */
		DISALLOWED,
		/**
		 * This mode allows the parallel execution of a schedule entry.
		 */
		ALLOWED,
		/**
		 * This mode denies the parallel execution of a schedule entry and tries to execute it
		 * directly, after the running schedule has finished.
		 */
		DISALLOWED_WAIT
	}

	/**
	 * Get the parallel execution mode of the schedule entry.
	 *
	 * @return {@link ParallelExecutionMode}
	 */
	ParallelExecutionMode getParallelExecutionMode();

	/**
	 * Set the parallel execution mode of the schedule entry.
	 */
	void setParallelExecutionMode(ParallelExecutionMode parallelExecutionMode);

	/**
	 * Returns the schedule-type depending folderName-property of this entry.
	 *
	 * @return folderName of schedule task
	 */
	String getFolderName();

	/**
	 * Sets the schedule-type depending folder name of this entry.
	 */
	void setFolderName(String folderName);
}
