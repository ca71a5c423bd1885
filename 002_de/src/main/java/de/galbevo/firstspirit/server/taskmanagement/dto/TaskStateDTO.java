/*
 * Holds one workflow state entry of a task in the current format: state and activity ids and
 * names, the acting user, creation time, comment and timeout flag, with the mode stored as a
 * TaskState.Mode ordinal. Unset numeric fields default to 0 here, unlike the -1 of
 * OldTaskStateDTO; setValues copies old values so a -1 carries over. There is no equals override,
 * so TaskDTO list lookups match instances by identity.
 */
package de.galbevo.firstspirit.server.taskmanagement.dto;

import de.galbevo.firstspirit.access.TaskState;

import java.io.Serializable;

/**
 * Data object for the task state data.
 */
public class TaskStateDTO implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private long _stateId;
	private String _stateName;
	private int _mode;
	private long _activityId;
	private String _activityName;
	private long _userId;
	private String _userName;
	private long _creationTime;
	private String _comment;
	private boolean _timeoutMailSend;

	public long getStateId() {
		return _stateId;
	}

	public void setStateId(final long stateId) {
		_stateId = stateId;
	}

	public String getStateName() {
		return _stateName;
	}

	public void setStateName(final String stateName) {
		_stateName = stateName;
	}

	public TaskState.Mode getMode() {
		// Indexes values() with the stored ordinal; the default 0 gives the first TaskState.Mode
		// constant, and an out-of-range int throws ArrayIndexOutOfBoundsException.
		return TaskState.Mode.values()[_mode];
	}

	public void setMode(final TaskState.Mode mode) {
		_mode = mode.ordinal();
	}

	public long getActivityId() {
		return _activityId;
	}

	public void setActivityId(final long activityId) {
		_activityId = activityId;
	}

	public String getActivityName() {
		return _activityName;
	}

	public void setActivityName(final String activityName) {
		_activityName = activityName;
	}

	public long getUserId() {
		return _userId;
	}

	public void setUserId(final long userId) {
		_userId = userId;
	}

	public String getUserName() {
		return _userName;
	}

	public void setUserName(final String userName) {
		_userName = userName;
	}

	public long getCreationTime() {
		return _creationTime;
	}

	public void setCreationTime(final long creationTime) {
		_creationTime = creationTime;
	}

	public String getComment() {
		return _comment;
	}

	public void setComment(final String comment) {
		_comment = comment;
	}

	public boolean getTimeoutMailSend() {
		return _timeoutMailSend;
	}

	public void setTimeoutMailSend(final boolean timeoutMailSend) {
		_timeoutMailSend = timeoutMailSend;
	}

	/**
	 * Updates all fields of the TaskState from an OldTaskStateDTO.
	 */
	void setValues(final OldTaskStateDTO oldDto) {
		// A null oldDto throws NullPointerException here, so callers must pass a state; TaskDTO
		// passes the old current state and each history entry.
		_stateId = oldDto.getStateID();
		_stateName = oldDto.getStateName();
		// The old code goes through OldTaskStateDTO.getMode, so code 1 becomes the ordinal of
		// AUTOMATIC wherever that constant sits. An unknown code throws after stateId and
		// stateName have already been overwritten.
		_mode = oldDto.getMode().ordinal();
		_activityId = oldDto.getActivityID();
		_activityName = oldDto.getActivityName();
		_userId = oldDto.getUserID();
		_userName = oldDto.getUserName();
		_creationTime = oldDto.getCreationTime();
		_comment = oldDto.getComment();
		_timeoutMailSend = oldDto.isTimeoutMailSend();
	}
}
