/*
 * Holds one special permission for a task: an optional transition id with lists of allowed user
 * and group ids. The lists are private and handed out only as unmodifiable views. Callers change
 * them through the add, remove, contains and clear methods. setValues replaces both lists with
 * copies of an old permission's lists.
 */
package de.galbevo.firstspirit.server.taskmanagement.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Data object for the task special permission data.
 */
public class TaskPermissionDTO implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private Long _transitionId;
	private List<Long> _allowedUsers = new ArrayList<Long>();
	private List<Long> _allowedGroups = new ArrayList<Long>();

	public Long getTransitionId() {
		return _transitionId;
	}

	public void setTransitionId(final Long transitionId) {
		_transitionId = transitionId;
	}

	public List<Long> getAllowedUsers() {
		// The view reflects later changes to the list but throws UnsupportedOperationException on
		// any attempt to modify it.
		return Collections.unmodifiableList(_allowedUsers);
	}

	public void addAllowedUser(final Long user) {
		_allowedUsers.add(user);
	}

	public void removeAllowedUser(final Long user) {
		// With a Long argument, List.remove(Object) is chosen, so removing 3L drops the first
		// element equal to 3, not the element at index 3.
		_allowedUsers.remove(user);
	}

	public boolean containsAllowedUser(final Long user) {
		return _allowedUsers.contains(user);
	}

	public void clearAllowedUsers() {
		_allowedUsers.clear();
	}

	public List<Long> getAllowedGroups() {
		return Collections.unmodifiableList(_allowedGroups);
	}

	public void addAllowedGroup(final Long group) {
		_allowedGroups.add(group);
	}

	public void removeAllowedGroup(final Long group) {
		_allowedGroups.remove(group);
	}

	public boolean containsAllowedGroup(final Long group) {
		return _allowedGroups.contains(group);
	}

	public void clearAllowedGroups() {
		_allowedGroups.clear();
	}

	/**
	 * Updates all fields of the TaskPermission from an OldTaskPermissionDTO.
	 */
	void setValues(final OldTaskPermissionDTO oldDto) {
		_transitionId = oldDto.getTransitionId();
		// new ArrayList throws NullPointerException on a null list, so both old lists must be set;
		// copying keeps later changes to the old lists out of this object.
		_allowedUsers = new ArrayList<Long>(oldDto.getAllowedUsers());
		_allowedGroups = new ArrayList<Long>(oldDto.getAllowedGroups());
	}
}
