package de.galbevo.firstspirit.access.schedule;

import java.util.List;

/**
 * a schedule task that could be applied to a schedule entry
 *
 *
 */
public interface ScheduleTask {

	/**
	 * returns the given schedule name of the task, which could be unified
	 *
	 * @return schedule task name
	 */
	String getName();


	/**
	 * sets the given name of the task
	 *
	 * @param _value new name for the schedule task
	 */
	void setName(String _value);



	/**
	 * short description of the intent of this task
	 *
	 * @return text describing the task's intent
	 */
	String getDescription();


	/**
	 * sets a descriptive text for this task
	 *
	 * @param _value descriptive text for the task
	 */
	void setDescription(String _value);


	/**
	 * determines if the given task is a project related task
	 *
	 * @return true if the task is only executable in a project context
	 */
	boolean isProjectTask();

	/**
	 * parent schedule entry
	 *
	 * @return return schedule task parent
	 */
	ScheduleEntry getScheduleEntry();


	/**
	 * Parameter validation
	 *
	 * @return a list of error messages for the given parameter or an empty list for valid settings
	 */
	List<String> checkParams();

	/**
	 * this method tests the given schedule task.
	 *
	 * @return test result if the given settings are compatible with the current server status
	 */
	ScheduleTaskTestResult test();

	/**
	 * returns if the task should be executed in it's own thread when executed in a execution that have
	 * more tasks
	 *
	 * @return if parallel execution if possible
	 */
	boolean getExecuteParallel();


	/**
	 * Sets the execution mode for this task
	 *
	 * @param _value if task should be executed parallely to other tasks
	 */
	void setExecuteParallel(boolean _value);

	/**
	 * returns the current state of the schedule entry
	 *
	 * @return if the task is active or not
	 */
	boolean isActive();


	/**
	 * sets the activation state of the task
	 *
	 * @param _active if the task is active
	 */
	void setActive(boolean _active);


	/**
	 * returns true if this task is loaded from or linked to an existing task template
	 *
	 * @return true, if the task has a previous template
	 */
	boolean hasTemplate();

	/**
	 * Get the associated {@link ScheduleTaskTemplate}. This template will be <code>null</code> if not {@link #hasTemplate()}.
	 *
	 * @return the {@link ScheduleTaskTemplate}
	 */
	ScheduleTaskTemplate getTemplate();


	/**
	 * sets a new template for the given task
	 * 
	 * @param _template
	 *            template for new task creation
	 */
	void setTemplate(ScheduleTaskTemplate _template);


	/**
	 * execute the task on the execution node in a cluster
	 *
	 * @return if the task are executed on another cluster node
	 */
	boolean isExecuteOnClusterNode();

	/**
	 * executes the task on another cluster node. The cluster node is set by {@link #setClusterNodeName(String)}
	 *
	 * @param _executeOnClusterNode if the task shall be executed on a different node
	 */
	void setExecuteOnClusterNode(boolean _executeOnClusterNode);

	/**
	 * returns the cluster node name the task shall be executed on
	 *
	 * @return the name of the node
	 */
	String getClusterNodeName();

	/**
	 * sets the cluster node the task shall be executed on
	 *
	 * @param _clusterNodeName the name of the node
	 */
	void setClusterNodeName(String _clusterNodeName);


	/**
	 * Schedule Tasks which will operate on another FirstSPIRIT Cluster node need a remote task type
	 * help the GUI and other client logic to treat those tasks correctly.
	 *
	 * @return remote task type. The mapping of remote task type to local task is not available as SPI
	 * version.
	 */
	RemoteTaskType getRemoteTaskType();

	/**
	 * Get status property.
	 *
	 * @return executeInFault
	 */
	boolean getExecuteInFault();

	/**
	 * Set status property.
	 *
	 * @param executeInFault new value of property
	 */
	void setExecuteInFault(boolean executeInFault);
}
