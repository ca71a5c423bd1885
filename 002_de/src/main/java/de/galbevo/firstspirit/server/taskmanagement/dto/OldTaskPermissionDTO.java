/*
 * Carries an old-format special permission: an optional transition id with allowed user and group
 * id lists. Fields start null and have no setters; TaskPermissionDTO.setValues copies both lists
 * and needs them non-null.
 */
package de.galbevo.firstspirit.server.taskmanagement.dto;

import java.io.Serializable;
import java.util.List;

/**
 * Old task permission representation to be used during import.
 */
public class OldTaskPermissionDTO implements Serializable {
	private static final long serialVersionUID = 5872534516249969565L;

	private Long m_transitionId = null;
	private List<Long> m_allowedUsers = null;
	private List<Long> m_allowedGroups = null;

	public Long getTransitionId() {
		return m_transitionId;
	}

	public List<Long> getAllowedUsers() {
		return m_allowedUsers;
	}

	public List<Long> getAllowedGroups() {
		return m_allowedGroups;
	}
}
