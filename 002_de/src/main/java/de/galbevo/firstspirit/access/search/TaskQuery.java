package de.galbevo.firstspirit.access.search;

import java.io.Serializable;
import java.util.Date;

/**
 * Encapsulates workflow parameters for search operations.
 * New <code>TaskQuery</code> instances can only be created via the {@link #create()} method.<br>
 * <br>
 * Additionally some parameters to filter the found entries can be defined.
 * <br>
 * With the <b>states</b> <code>open</code> and <code>closed</code> it is possible to filter which state in the workflow should be found.
 * Also the <b>node id</b>, <b>workflow id</b> and / or <b>Users</b> are arguments for filtering the search results.
 * For all these arguments a <i>null</i> value is a wildcard for this argument, means that this criterion does not affect the result.
 *
 *
 * These arguments are:
 * <ul>
 *     <li>the <b>node id</b>,</li>
 *     <li>the <b>maximum task id</b>,</li>
 *     <li>the <b>state name</b>,</li>
 *     <li>the <b>user names</b> and</li>
 *     <li>the <b>creation date</b> (maximum and minimum)</li>
 * </ul>
 * <br><br>
 * <i><b>Example</b>: A search request, which only returns the open tasks, that have a matching <b>nodeId</b> and are already in <b>state 2</b>:</i><br>
 * <code>
 *  // create the new object<br>
 *  Task parent = project.getWorkflowService().getTask(16342);<br>
 *  TaskQuery query = TaskQuery.create();<br>
 *  query.includeOpen(true);<br>
 *  query.includeClosed(false);<br><br>
 *
 *  // defines the group to search in<br>
 *  query.nodeId(parent.getNodeId());<br>
 *  query.stateName("state2");<br><br>
 *
 *  // call the search<br>
 * 	project.getWorkflowService().searchTasks(-1, query);<br>
 * </code>
 *
 */
public class TaskQuery
	implements Cloneable, Serializable {
	/**
	 * Part of the serialized form; change it only when the field layout changes incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Defaults match the class docs: open tasks only, at most 250 results, and no node, workflow,
	 * user, state or date filter.
	 */
	private boolean _includeOpen = true;
	private boolean _includeClosed = false;
	private int _resultCount = 250;
	private long _maxTaskId = 0;
	/**
	 * Every nullable field below treats null as a wildcard for its criterion; _workflowId is also
	 * null because it has no initializer.
	 */
	private Long _nodeId = null;
	private Long _workflowId;
	private String _creatorUserName = null;
	private String _stateName = null;
	private String _stateUserName = null;
	/**
	 * Dates are stored as epoch milliseconds and not as Date objects, so the query never shares a
	 * mutable Date with the caller.
	 */
	private Long _startDate = null;
	private Long _endDate = null;
	private String _transitionUserName = null;

	/**
	 * Private constructor; new instances can only come from create().
	 */
	private TaskQuery() {
	}

	/**
	 * Returns whether open tasks are included in the search.<br>
	 *
	 * @return {@code true} if open tasks are included
	 */
	public boolean includeOpen() {
		return _includeOpen;
	}

	/**
	 * Sets whether open tasks are included in the search.<br>
	 * The default is {@code true}.
	 * <p/>
	 *
	 * @param includeOpen whether open tasks are included
	 * @return the same {@code TaskQuery} object
	 */
	public TaskQuery includeOpen(boolean includeOpen) {
		_includeOpen = includeOpen;
		return this;
	}

	/**
	 * Returns whether closed tasks are included in the search.<br>
	 *
	 * @return {@code true} if closed tasks are included
	 */
	public boolean includeClosed() {
		return _includeClosed;
	}

	/**
	 * Sets whether closed tasks are included in the search.<br>
	 * The default is {@code false}.<br>
	 *
	 * @param includeClosed whether closed tasks are included
	 * @return the same {@code TaskQuery} object
	 */
	public TaskQuery includeClosed(boolean includeClosed) {
		_includeClosed = includeClosed;
		return this;
	}

	/**
	 * Returns the max result count of the search.
	 *
	 * @return the max result count
	 */
	public int resultCount() {
		return _resultCount;
	}

	/**
	 * Sets the max result count of the search<br>
	 * The default is <b>250</b>
	 * <p/>
	 *
	 * @param resultCount the max result count
	 * @return the same {@code TaskQuery} object
	 */
	public TaskQuery resultCount(final int resultCount) {
		// Zero and every negative value collapse to 0: -5 becomes 0, and 100 stays 100.
		_resultCount = (resultCount <= 0) ? 0 : resultCount;
		return this;
	}

	/**
	 * Returns the maximum parent task ID.<br>
	 *
	 * @return the maximum parent task ID
	 */
	public long maxTaskId() {
		return _maxTaskId;
	}

	/**
	 * If specified, only tasks matching the passed IDs will be considered.
	 * <br>The default is <b>0</b>
	 * <p/>
	 *
	 * @param maxTaskId the maximum ID
	 * @return the same {@link TaskQuery} object
	 */
	public TaskQuery maxTaskId(final long maxTaskId) {
		// Same clamping as resultCount: anything not positive becomes 0, which is also the
		// default.
		_maxTaskId = (maxTaskId <= 0) ? 0 : maxTaskId;
		return this;
	}

	/**
	 * If specified, only tasks with this matching node ID will be considered.
	 * <br>The default is {@code null}
	 * <p/>
	 *
	 * @param nodeId the matching node ID. A value of {@code -1} resets the node ID to {@code null}
	 * @return the same {@link TaskQuery} object
	 */
	public TaskQuery nodeId(final long nodeId) {
		// Only -1 resets the value to null. Every other value, including other negative numbers,
		// is stored unchanged.
		if (nodeId != -1) {
			_nodeId = nodeId;
		} else {
			_nodeId = null;
		}
		return this;
	}

	/**
	 * Returns the node ID.<br>
	 *
	 * @return the node ID
	 */
	public Long nodeId() {
		return _nodeId;
	}

	/**
	 * If specified, only tasks with this matching workflow ID will be considered.
	 * <br>The default is {@code null}
	 * <p/>
	 *
	 * @param workflowId the matching workflow Id. A value of {@code -1} means all workflows
	 * @return the same {@link TaskQuery} object
	 */
	public TaskQuery workflowId(final long workflowId) {
		// -1 is the only value that maps to null, meaning all workflows; any other value is stored
		// as given.
		if (workflowId != -1) {
			_workflowId = workflowId;
		} else {
			_workflowId = null;
		}
		return this;
	}

	/**
	 * Returns the workflow ID.<br>
	 *
	 * @return the workflow ID
	 */
	public Long workflowId() {
		return _workflowId;
	}

	/**
	 * If specified, only tasks with this matching state will be considered.
	 * <br>The default is {@code null}
	 * <p/>
	 *
	 * @param stateName the matching state name. A {@code NULL} value means all states
	 * @return the same {@link TaskQuery} object
	 */
	public TaskQuery stateName(final String stateName) {
		_stateName = stateName;
		return this;
	}

	/**
	 * Returns the state name.<br>
	 *
	 * @return the state name
	 */
	public String stateName() {
		return _stateName;
	}

	/**
	 * If specified, only tasks for which this user acts as a creator will be considered.
	 * <br>The default is {@code null}.
	 * This acts as a wildcard, leading to tasks being considered no matter what user acts as a creator of the task.
	 *
	 * @param name a user's name or {@code NULL} to not filter for a specific user
	 * @return the same {@link TaskQuery} object
	 */
	public TaskQuery creatorUserName(final String name) {
		_creatorUserName = name;
		return this;
	}

	/**
	 * Returns the user name.<br>
	 *
	 * @return the creator user name
	 */
	public String creatorUserName() {
		return _creatorUserName;
	}

	/**
	 * If specified, only tasks whose current state is performed by this user will be considered.
	 * <br>The default is {@code NULL}.
	 * This acts as a wildcard, leading to all tasks being considered no matter what user holds this state.
	 *
	 * @param userName perfectly matching user concerning the state or {@code NULL} to consider foreign states
	 * @return the same {@link TaskQuery} object
	 */
	public TaskQuery stateUserName(final String userName) {
		_stateUserName = userName;
		return this;
	}

	/**
	 * Returns the state user name.<br>
	 *
	 * @return the state user name
	 */
	public String stateUserName() {
		return _stateUserName;
	}

	/**
	 * If specified, only tasks which were created between this dates will be considered.
	 * Set the one or other date to &lt;code&gt;null&lt;/code&gt; to ignore this criterion side.
	 * The Date is matched inclusive.
	 * <br>The default is &lt;code&gt;null&lt;/code&gt;,<br>
	 * This acts as wildcards, leading to all tasks being considered no matter when they were performed.
	 *
	 * @param startDate task creation lower bound or &lt;code&gt;null&lt;/code&gt; to include all older tasks
	 * @param endDate   task creation higher bound or &lt;code&gt;null&lt;/code&gt; to include all newer tasks
	 * @return the same {@link TaskQuery} object
	 */
	public TaskQuery creationDate(final Date startDate, final Date endDate) {
		// Each bound is copied to a long on its own. A null bound leaves that side open, and later
		// changes to the Date the caller passed in have no effect here.
		_startDate = (startDate != null) ? startDate.getTime() : null;
		_endDate = (endDate != null) ? endDate.getTime() : null;
		return this;
	}

	/**
	 * Returns the start date.<br>
	 *
	 * @return the start date
	 */
	public Date startCreationDate() {
		// Builds a new Date on every call, so changing the returned object does not change the
		// query.
		return (_startDate != null) ? new Date(_startDate) : null;
	}

	/**
	 * Returns the end date.<br>
	 *
	 * @return the end date
	 */
	public Date endCreationDate() {
		// Same as the start date: a fresh Date each time, or null when that side is open.
		return (_endDate != null) ? new Date(_endDate) : null;
	}

	public String transitionUserName() {
		return _transitionUserName;
	}

	/**
	 * If specified, only tasks which were already processed by this user will be considered.
	 *
	 * @param transitionUserName perfectly matching user which performed a transition for tasks to consider or {@code NULL} to consider all transitions.
	 * @return the same {@link TaskQuery} object
	 */
	public TaskQuery transitionUserName(String transitionUserName) {
		_transitionUserName = transitionUserName;
		return this;
	}

	/**
	 * Factory method for creating new query instances.
	 *
	 * @return the created query instance
	 */
	public static TaskQuery create() {
		return new TaskQuery();
	}

	/**
	 * Shallow copy. That is enough here, because every field is a primitive, an immutable boxed
	 * Long or a String.
	 */
	@Override
	public TaskQuery clone() {
		try {
			// Cannot fail, since the class implements Cloneable; the catch only satisfies the
			// checked exception.
			return (TaskQuery) super.clone();
		} catch (CloneNotSupportedException e) {
			// should never happen
			throw new RuntimeException(e);
		}
	}
}
