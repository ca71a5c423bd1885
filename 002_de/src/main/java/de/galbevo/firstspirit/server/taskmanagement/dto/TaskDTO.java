/*
 * Holds a task in the current format. Mode, editor mode and priority are stored as enum ordinals,
 * and times are epoch milliseconds with -1 for none. The constructor creates the state history and
 * special permission lists empty; they are changed through the add, remove, contains and clear
 * methods. Editor lists and custom attributes are plain references set from outside. setValues
 * overwrites all task fields except the revision id from an OldTaskDTO, building new TaskStateDTO
 * and TaskPermissionDTO objects for the nested data.
 */
package de.galbevo.firstspirit.server.taskmanagement.dto;

import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.store.Store;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data object for the task data.
 */
public class TaskDTO implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private long _id;
	private long _workflowModelId;
	private boolean _closed;
	/**
	 * Stored as an ordinal, so reordering the Task.Mode constants would change the meaning of
	 * values already stored; the same holds for _editorMode and _priority.
	 */
	private int _mode = Task.Mode.STORE_ELEMENT.ordinal();

	private TaskStateDTO _currentModelState;
	private List<TaskStateDTO> _modelStateHistory;
	private List<TaskPermissionDTO> _specialPermissions;
	private boolean _useRelease;
	private List<String> _editorUsers;
	private List<String> _editorGroups;
	private int _editorMode = Task.EditorMode.AUTOMATIC.ordinal();

	private long _openingTime = -1L;
	private long _closingTime = -1L;
	private long _dueTime = -1L;
	private long _creatorId = -1L;
	private String _creatorName;
	private String _customData;
	/**
	 * Starts as an empty HashMap, but setValues and setCustomAttributes replace the reference, so
	 * it can become null or shared with the source object.
	 */
	private Map<Object, Object> _customAttributes;

	private long _projectId;
	private String _projectName;
	private long _nodeId = -1L;
	private String _nodeName;
	private String _dataBaseName;
	private Object [] _dataKeyValues;
	private Store.Type _storeType;

	private int _priority = Task.Priority.NORMAL.ordinal();
	private boolean _timeoutMailSend;

	/**
	 * Set to -1 by the constructor and left untouched by setValues, so an imported task keeps -1
	 * until setRevisionId is called.
	 */
	private long _revisionId;

	/**
	 * Only the history, attribute and permission containers are created; editor user and group
	 * lists stay null until set.
	 */
	public TaskDTO() {
		_modelStateHistory = new ArrayList<TaskStateDTO>();
		_customAttributes = new HashMap<Object, Object>();
		_specialPermissions = new ArrayList<TaskPermissionDTO>();
		_revisionId = -1l;
	}

	public long getId() {
		return _id;
	}

	public void setId(final long id) {
		_id = id;
	}

	public long getWorkflowModelId() {
		return _workflowModelId;
	}

	public void setWorkflowModelId(final long workflowModelId) {
		_workflowModelId = workflowModelId;
	}

	public boolean isClosed() {
		return _closed;
	}

	public void setClosed(final boolean closed) {
		_closed = closed;
	}

	public Task.Mode getMode() {
		// Indexes values() with the stored ordinal, so an out-of-range int throws
		// ArrayIndexOutOfBoundsException; the same applies to getEditorMode and getPriority.
		return Task.Mode.values()[_mode];
	}

	public void setMode(final Task.Mode mode) {
		// Passing null throws NullPointerException from ordinal(); the other enum setters behave
		// the same way.
		_mode = mode.ordinal();
	}

	public TaskStateDTO getCurrentModelState() {
		return _currentModelState;
	}

	public void setCurrentModelState(final TaskStateDTO currentModelState) {
		_currentModelState = currentModelState;
	}

	/**
	 * Returns the live list, so changes made by the caller alter this task's history directly.
	 */
	public List<TaskStateDTO> getModelStateHistory() {
		return _modelStateHistory;
	}

	public void addModelState(final TaskStateDTO state) {
		_modelStateHistory.add(state);
	}

	/**
	 * TaskStateDTO does not override equals, so remove and contains match only the same instance,
	 * not an equal-looking copy.
	 */
	public void removeModelState(final TaskStateDTO state) {
		_modelStateHistory.remove(state);
	}

	public boolean containsModelState(final TaskStateDTO state) {
		return _modelStateHistory.contains(state);
	}

	public void clearModelStateHistory() {
		_modelStateHistory.clear();
	}

	public List<TaskPermissionDTO> getSpecialPermissions() {
		return _specialPermissions;
	}

	public void addSpecialPermission(final TaskPermissionDTO permission) {
		_specialPermissions.add(permission);
	}

	/**
	 * TaskPermissionDTO does not override equals either, so these lookups also match by instance
	 * identity.
	 */
	public void removeSpecialPermission(final TaskPermissionDTO permission) {
		_specialPermissions.remove(permission);
	}

	public boolean containsSpecialPermission(final TaskPermissionDTO permission) {
		return _specialPermissions.contains(permission);
	}

	public void clearSpecialPermissions() {
		_specialPermissions.clear();
	}

	public boolean getUseRelease() {
		return _useRelease;
	}

	public void setUseRelease(final boolean useRelease) {
		_useRelease = useRelease;
	}

	public List<String> getEditorUsers() {
		return _editorUsers;
	}

	public void setEditorUsers(final List<String> editorUsers) {
		_editorUsers = editorUsers;
	}

	public List<String> getEditorGroups() {
		return _editorGroups;
	}

	public void setEditorGroups(final List<String> editorGroups) {
		_editorGroups = editorGroups;
	}

	public Task.EditorMode getEditorMode() {
		return Task.EditorMode.values()[_editorMode];
	}

	public void setEditorMode(final Task.EditorMode editorMode) {
		_editorMode = editorMode.ordinal();
	}

	public long getOpeningTime() {
		return _openingTime;
	}

	public void setOpeningTime(final long openingTime) {
		_openingTime = openingTime;
	}

	public long getClosingTime() {
		return _closingTime;
	}

	public void setClosingTime(final long closingTime) {
		_closingTime = closingTime;
	}

	public long getDueTime() {
		return _dueTime;
	}

	public void setDueTime(final long dueTime) {
		_dueTime = dueTime;
	}

	public long getCreatorId() {
		return _creatorId;
	}

	public void setCreatorId(final long creatorId) {
		_creatorId = creatorId;
	}

	public String getCreatorName() {
		return _creatorName;
	}

	public void setCreatorName(final String creatorName) {
		_creatorName = creatorName;
	}

	public String getCustomData() {
		return _customData;
	}

	public void setCustomData(final String customData) {
		_customData = customData;
	}

	public Map<Object, Object> getCustomAttributes() {
		return _customAttributes;
	}

	public void setCustomAttributes(final Map<Object, Object> customAttributes) {
		_customAttributes = customAttributes;
	}

	public long getProjectId() {
		return _projectId;
	}

	public void setProjectId(final long projectId) {
		_projectId = projectId;
	}

	public String getProjectName() {
		return _projectName;
	}

	public void setProjectName(final String projectName) {
		_projectName = projectName;
	}

	public long getNodeId() {
		return _nodeId;
	}

	public void setNodeId(final long nodeId) {
		_nodeId = nodeId;
	}

	public String getNodeName() {
		return _nodeName;
	}

	public void setNodeName(final String nodeName) {
		_nodeName = nodeName;
	}

	public String getDataBaseName() {
		return _dataBaseName;
	}

	public void setDataBaseName(final String dataBaseName) {
		_dataBaseName = dataBaseName;
	}

	public Object[] getDataKeyValues() {
		return _dataKeyValues;
	}

	public void setDataKeyValues(final Object[] dataKeyValues) {
		_dataKeyValues = dataKeyValues;
	}

	public Store.Type getStoreType() {
		return _storeType;
	}

	public void setStoreType(final Store.Type storeType) {
		_storeType = storeType;
	}

	public Task.Priority getPriority() {
		return Task.Priority.values()[_priority];
	}

	public void setPriority(final Task.Priority priority) {
		_priority = priority.ordinal();
	}

	public boolean getTimeoutMailSend() {
		return _timeoutMailSend;
	}

	public void setTimeoutMailSend(final boolean timeoutMailSend) {
		_timeoutMailSend = timeoutMailSend;
	}

	public long getRevisionId() {
		return _revisionId;
	}

	public void setRevisionId(long revisionId) {
		_revisionId = revisionId;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Updates all fields of the Task from an OldTaskDTO.
	 */
	public void setValues(final OldTaskDTO oldDto) {
		// The old task's current model state must be non-null, since TaskStateDTO.setValues reads
		// it immediately. A bad mode, editor mode or priority code makes a getter throw, leaving
		// this object partly overwritten.
		_id = oldDto.getId();
		_workflowModelId = oldDto.getWorkflowModelID();
		// Closed is the inverse of the old in-progress flag: in progress true gives closed false;
		// the old state code is not consulted.
		_closed = !oldDto.isInProgress();
		_mode = oldDto.getMode().ordinal();

		_currentModelState = new TaskStateDTO();
		_currentModelState.setValues(oldDto.getCurrentModelState());
		// Cleared before refilling so repeated calls do not accumulate entries; a null old history
		// leaves the list empty rather than null.
		_modelStateHistory.clear();
		if (oldDto.getModelStateHistory() != null) {
			for (final OldTaskStateDTO oldTaskState : oldDto.getModelStateHistory()) {
				final TaskStateDTO newTaskState = new TaskStateDTO();
				newTaskState.setValues(oldTaskState);
				_modelStateHistory.add(newTaskState);
			}
		}

		// Same pattern for permissions: cleared first, then one new TaskPermissionDTO per old
		// entry, each needing non-null user and group lists.
		_specialPermissions.clear();
		if (oldDto.getSpecialPermissions() != null) {
			for (final OldTaskPermissionDTO oldPerm : oldDto.getSpecialPermissions()) {
				final TaskPermissionDTO newPerm = new TaskPermissionDTO();
				newPerm.setValues(oldPerm);
				_specialPermissions.add(newPerm);
			}
		}

		_useRelease = oldDto.useRelease();
		// The editor lists are taken by reference, so later changes to the old lists show up in
		// this task.
		_editorUsers = oldDto.getEditorUsers();
		_editorGroups = oldDto.getEditorGroups();
		_editorMode = oldDto.getEditorMode().ordinal();

		// Converts the old Date to epoch milliseconds, with null becoming -1; for example, a Date
		// one second after the epoch gives 1000.
		if (oldDto.getOpeningDate() != null) {
			_openingTime = oldDto.getOpeningDate().getTime();
		} else {
			_openingTime = -1L;
		}

		if (oldDto.getClosingDate() != null) {
			_closingTime = oldDto.getClosingDate().getTime();
		} else {
			_closingTime = -1L;
		}

		_dueTime = oldDto.getDueTime();
		_creatorId = oldDto.getCreatorID();
		_creatorName = oldDto.getCreatorName();
		_customData = oldDto.getCustomData();
		_customAttributes = oldDto.getSession();

		_projectId = oldDto.getProjectID();
		_projectName = oldDto.getProjectName();
		// Receives the node id as importTask left it: either the caller's id or -1 for a task
		// without a node.
		_nodeId = oldDto.getNodeID();
		_nodeName = oldDto.getNodeName();
		_dataBaseName = oldDto.getDataBaseName();
		_dataKeyValues = oldDto.getDataKeyValues();
		_storeType = oldDto.getStoreType();

		_priority = oldDto.getPriority().ordinal();
		_timeoutMailSend = oldDto.isTimeoutMailSend();
	}
}
