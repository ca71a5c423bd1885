/*
 * Carries one old-format workflow state entry for TaskStateDTO.setValues to copy: state, activity,
 * user, creation time, comment and timeout flag. Ids and creation time default to -1 and strings
 * to null; projectID and taskID have getters but the copy does not read them.
 */
package de.galbevo.firstspirit.server.taskmanagement.dto;

import de.galbevo.firstspirit.access.TaskState;

import java.io.Serializable;

/**
 * Old task state representation to be used during import.
 */
public class OldTaskStateDTO implements Cloneable, Serializable {
	private static final long serialVersionUID = -7605039341440959165L;

	protected String stateName = null;
	protected long stateID = -1;
	protected String activityName = null;
	protected long activityID = -1;
	protected long userID = -1;
	protected String userName = null;
	protected long creationTime = -1;
	protected long projectID = -1;
	protected long taskID = -1;
	protected String m_comment = null;
	protected boolean timeoutMailSend = false;
	protected int m_mode = 0;

	public String getStateName() {
		return stateName;
	}

	public long getStateID() {
		return stateID;
	}

	public String getActivityName() {
		return activityName;
	}

	public long getActivityID() {
		return activityID;
	}

	public long getUserID() {
		return userID;
	}

	public String getUserName() {
		return userName;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public long getProjectID() {
		return projectID;
	}

	public long getTaskID() {
		return taskID;
	}

	public String getComment() {
		return m_comment;
	}

	public boolean isTimeoutMailSend() {
		return timeoutMailSend;
	}

	/**
	 * Code 0 means MANUAL and 1 AUTOMATIC, the reverse of OldTaskDTO's editor mode codes; any
	 * other value throws IllegalStateException, which aborts TaskStateDTO.setValues.
	 */
	public TaskState.Mode getMode() {
		switch (m_mode) {
		case 0:
			return TaskState.Mode.MANUAL;
		case 1:
			return TaskState.Mode.AUTOMATIC;
		default:
			throw new IllegalStateException("Illegal mode: " + m_mode);
		}
	}
}
