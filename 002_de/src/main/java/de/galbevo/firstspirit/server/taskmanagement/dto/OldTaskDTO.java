/*
 * Holds a task as read from an older stored format and turns it into a TaskDTO for import. Mode,
 * editor mode and priority are kept as raw int codes and translated into Task enums by switch
 * statements that reject unknown codes. The store type arrives as a string that afterLoad resolves
 * into Store.Type. importTask relies on afterLoad having run, because a node-bound task with no
 * resolved store type is rejected. It then overwrites ids with the caller's values and passes this
 * object to TaskDTO.setValues, which reads it back through the getters.
 */
package de.galbevo.firstspirit.server.taskmanagement.dto;

import de.galbevo.firstspirit.access.Task;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.common.xml.XMLSerializerHook;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Old task representation to be used during import.
 */
public class OldTaskDTO implements Cloneable, Serializable, XMLSerializerHook {
	private static final long serialVersionUID = 0L;

	/**
	 * Codes for m_state, which starts as OPEN; the import derives the closed flag from
	 * m_inProgress instead, so these codes are not what TaskDTO receives.
	 */
	private static final int OPEN = 0;
	private static final int CLOSED = 1;

	private long m_id = -1L;
	private long m_workflowModelID = -1L;
	private int m_state = OPEN;
	private boolean m_inProgress;

	private OldTaskStateDTO m_currentModelState;
	private List<OldTaskStateDTO> m_modelStateHistory;
	/**
	 * Raw code read by getMode: 0 is store element, 1 entity, 2 no context; any other value makes
	 * getMode throw.
	 */
	private int m_mode = 0;
	private List<OldTaskPermissionDTO> m_specialPermissions;
	private boolean m_useRelease;
	private List<String> m_editorUsers;
	private List<String> m_editorGroups;
	/**
	 * Raw code read by getEditorMode: 0 is automatic, 1 manual; other values make the getter
	 * throw.
	 */
	private int m_editorMode = 0;

	private Date m_openingDate;
	private Date m_closingDate;
	private long dueTime = -1L;
	private long m_creatorID = -1L;
	private String m_creatorName;
	private String m_customData;
	private Map<Object, Object> m_session;

	private long m_projectID = -1L;
	private String m_projectName;
	/**
	 * String form of the store type; afterLoad converts it into _storeType and then nulls it, so
	 * after loading only _storeType carries the value.
	 */
	private String m_storeType;
	/**
	 * -1 means the task is not bound to a node; importTask tests against -1 both to validate the
	 * context and to decide whether to replace the id.
	 */
	private long m_nodeID = -1L;
	private String m_nodeName;
	private String m_dataBaseName;
	private Object[] m_dataKeyValues;
	private Store.Type _storeType;

	/**
	 * Code range 0 to 4 read by getPriority; the default 2 maps to NORMAL.
	 */
	private int m_priority = 2;//defaults to normal
	private boolean timeoutMailSend;

	public long getId() {
		return m_id;
	}

	public long getWorkflowModelID() {
		return m_workflowModelID;
	}

	public int getState() {
		return m_state;
	}

	/**
	 * Return whether the task is in progress or completed.
	 *
	 * @return true, if the task is in progress, else false
	 */
	public boolean isInProgress() {
		return m_inProgress;
	}

	public OldTaskStateDTO getCurrentModelState() {
		return m_currentModelState;
	}

	public List<OldTaskStateDTO> getModelStateHistory() {
		return m_modelStateHistory;
	}

	/**
	 * Translating through a switch rather than using the code as an ordinal keeps the stored
	 * numbers independent of the order of Task.Mode constants; an unknown code throws
	 * IllegalStateException, which aborts TaskDTO.setValues midway.
	 */
	public Task.Mode getMode() {
		switch (m_mode) {
		case 0:
			return Task.Mode.STORE_ELEMENT;
		case 1:
			return Task.Mode.ENTITY;
		case 2:
			return Task.Mode.NO_CONTEXT;
		default:
			throw new IllegalStateException("Illegal mode: " + m_mode);
		}
	}

	public List<OldTaskPermissionDTO> getSpecialPermissions() {
		return m_specialPermissions;
	}

	public boolean useRelease() {
		return m_useRelease;
	}

	public List<String> getEditorUsers() {
		return m_editorUsers;
	}

	public List<String> getEditorGroups() {
		return m_editorGroups;
	}

	public Task.EditorMode getEditorMode() {
		switch (m_editorMode) {
		case 0:
			return Task.EditorMode.AUTOMATIC;
		case 1:
			return Task.EditorMode.MANUAL;
		default:
			throw new IllegalStateException("Illegal editor mode: " + m_editorMode);
		}
	}

	public Date getOpeningDate() {
		return m_openingDate;
	}

	public Date getClosingDate() {
		return m_closingDate;
	}

	public long getDueTime() {
		return dueTime;
	}

	public long getCreatorID() {
		return m_creatorID;
	}

	public String getCreatorName() {
		return m_creatorName;
	}

	public String getCustomData() {
		return m_customData;
	}

	public Map<Object, Object> getSession() {
		return m_session;
	}

	public long getProjectID() {
		return m_projectID;
	}

	public String getProjectName() {
		return m_projectName;
	}

	public long getNodeID() {
		return m_nodeID;
	}

	public String getNodeName() {
		return m_nodeName;
	}

	public String getDataBaseName() {
		return m_dataBaseName;
	}

	public Object[] getDataKeyValues() {
		return m_dataKeyValues;
	}

	public Store.Type getStoreType() {
		return _storeType;
	}

	/**
	 * Example: a stored 3 yields HIGH, while 5 or -1 throws IllegalStateException.
	 */
	public Task.Priority getPriority() {
		switch (m_priority) {
		case 0:
			return Task.Priority.VERY_LOW;
		case 1:
			return Task.Priority.LOW;
		case 2:
			return Task.Priority.NORMAL;
		case 3:
			return Task.Priority.HIGH;
		case 4:
			return Task.Priority.VERY_HIGH;
		default:
			throw new IllegalStateException("Illegal priority: " + m_priority);
		}
	}

	/**
	 * @return <tt>true</tt> if a timeout mail was send out for this task, else <tt>false</tt>
	 */
	public boolean isTimeoutMailSend() {
		return timeoutMailSend;
	}

	@Override
	public void beforeSave() {
	}

	/**
	 * Only fills _storeType while it is still null, so an already resolved value is not
	 * overwritten by the string; the string is cleared in every case.
	 */
	@Override
	public void afterLoad() {
		if (_storeType == null && m_storeType != null) {
			_storeType = Store.Type.forName(m_storeType);
		}
		m_storeType = null;
	}

	/**
	 * This method simply converts this version of a TaskDTO to the actual version.
	 */
	public TaskDTO importTask(final String projectName, final long projectId, final long creatorId, final long workflowId, final long nodeId) throws IllegalStateException {
		// A task tied to a node must have a resolved store type; without afterLoad having resolved
		// it, the import stops here before anything is changed.
		if (m_nodeID != -1L && _storeType == null) {
			throw new IllegalStateException("Task has invalid context! (nodeId=" + m_nodeID + ", storeType=" + _storeType + ")");
		}

		// These assignments change this object itself before copying, so the caller's project,
		// creator and workflow values are what setValues reads.
		m_projectID = projectId;
		m_projectName = projectName;
		m_creatorID = creatorId;
		m_workflowModelID = workflowId;
		// Only replaces the node id when the old task had one: old 42 with argument 7 gives 7,
		// while old -1 with argument 7 stays -1.
		if (getNodeID() != -1L) {
			m_nodeID = nodeId;
		}

		// setValues reads every value through this object's getters, so the overrides above reach
		// the new task.
		final TaskDTO newTask = new TaskDTO();
		newTask.setValues(this);
		return newTask;
	}
}
