/*
 * Builds Activity objects from the permissions stored in a store object's field. The one-argument
 * getActivities takes the field name from the project's permission variable and hands off to the
 * two-argument form. That form asks the PermissionsProvider for the Permissions and wraps each
 * activity name together with its allowed groups.
 */
package de.galbevo.firstspirit.access.editor;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.editor.value.Permissions;
import de.galbevo.firstspirit.access.store.IDProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Implementation of the {@link PermissionsAgent}.
 *
 * @see PermissionsAgent
 *
 */
public class PermissionsAgentImpl implements PermissionsAgent {
	private final UserService _userService;
	private final PermissionsProvider _permissionsProvider;
	
	/**
	 * Create a new instance of a permission agent.
	 * 
	 * @param userService
	 *            The current user service for the task.
	 */
	public PermissionsAgentImpl(final UserService userService) {
		this(userService, PermissionsProvider.DEFAULT);
	}
	
	/**
	 * Lets code in this package pass its own provider in place of PermissionsProvider.DEFAULT.
	 */
	PermissionsAgentImpl(final UserService userService, final PermissionsProvider permissionsProvider) {
		_userService = userService;
		_permissionsProvider = permissionsProvider;
	}
	
	PermissionsProvider getPermissionsProvider() {
		return _permissionsProvider;
	}

	@Override
	public Collection<Activity> getActivities(final IDProvider element) {
		final String fieldname = _userService.getProject().getPermissionVariable();
		return getActivities(element, fieldname);
	}

	@Override
	public Collection<Activity> getActivities(final IDProvider element, final String fieldname) {
		// A null field name or a null Permissions result gives an empty, modifiable list, never
		// null.
		final List<Activity> activities = new LinkedList<Activity>();
		
		if (fieldname != null) {
			final Permissions permissions = _permissionsProvider.provide(element, fieldname);
			if (permissions != null) {
				for (final String activityName : permissions.getActivityNames()) {
					activities.add(new ActivityImpl(activityName, permissions.getAllowed(activityName)));
				}
			}
		}
		
		return activities;
	}
	
	private static class ActivityImpl implements Activity {
		private final String _name;
		private final Set<String> _allowedGroups;

		
		private ActivityImpl(final String name, final Set<String> allowedGroups) {
			_name = name;
			// Copies the groups into a TreeSet, so later changes to the passed set don't show here
			// and the groups iterate in sorted order.
			_allowedGroups = new TreeSet<String>(allowedGroups);
		}

		@Override
		public String getName() {
			return _name;
		}

		@Override
		public Set<String> getAllowedGroups() {
			// Callers get a read-only view, and any attempt to change it throws
			// UnsupportedOperationException.
			return Collections.unmodifiableSet(_allowedGroups);
		}
	}
}
