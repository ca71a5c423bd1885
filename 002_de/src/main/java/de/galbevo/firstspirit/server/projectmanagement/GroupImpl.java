/*
 * Presents a GroupDTO as a project group: name, email, type and membership are read from the DTO,
 * and every change goes through the owning project, found by looking up the DTO's project id on
 * the connection. Each mutator checks CHANGE_PROJECT access, takes the project's write lock, edits
 * the DTO and marks the project changed. Membership changes also reset a lazily built user list.
 * The "everyone" group keeps no member ids; it reports all project users and removes users from
 * the project itself.
 */
package de.galbevo.firstspirit.server.projectmanagement;

import de.galbevo.common.util.LazyReference;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.Principal;
import de.galbevo.firstspirit.access.SecurityManager;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.server.usermanagement.UserImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;

public class GroupImpl extends AbstractGroupImpl {
	
	private GroupDTO _dto;
	/**
	 * Member list built on first get by keeping the project's users whose ids are in the DTO's id
	 * set, in project order; it is reset after membership or DTO changes so the next get rebuilds
	 * it.
	 */
	private final LazyReference<List<User>> _users;
	
	public GroupImpl(final GroupDTO dto, final Connection connection) {
		_dto = dto;
		_users = LazyReference.create(() -> {
			final Set<Long> userIds = _dto.getUserIds();
			// A null id set gives an empty list instead of failing.
			if (userIds == null) {
				return Collections.emptyList();
			} else {
				final List<User> users = new ArrayList<>(userIds.size());
				for (final User user : getProject().getUsers()) {
					if (userIds.contains(user.getId())) {
						users.add(user);
					}
				}
				return Collections.unmodifiableList(users);
			}
		});
		setConnection(connection);
	}
	
	@Override
	public String getName() {
		return _dto.getName();
	}
	
	@Override
	public void setName(String name) {
		final ProjectImpl project = (ProjectImpl)getProject();
		checkAccess(SecurityManager.Action.CHANGE_PROJECT, project);
		final Lock lock = project.writeLock();
		try {
			for (Group group : project.getGroups()) {
				// Only other groups (by id) count as duplicates, so renaming a group to its own
				// current name passes; the match is exact and case-sensitive.
				if (group.getName().equals(name) && group.getId() != getId()) {
					throw new IllegalArgumentException("group '" + name + "' already exists!");
				}
			}
			_dto.setName(name);
			project.setChanged();
		} finally {
			// Released in finally, so the lock is freed also when the duplicate check throws.
			lock.unlock();
		}
	}
	
	@Override
	public User[] getUsers() {
		if (isEveryone()) {
			final List<User> users = getProject().getUsers();
			return users.toArray(new User[users.size()]);
		} else {
			final List<User> userList = _users.get();
			return userList.toArray(new User[userList.size()]);
		}
	}
	
	@Override
	public boolean addUser(User user) {
		final ProjectImpl project = (ProjectImpl)getProject();
		checkAccess(SecurityManager.Action.CHANGE_PROJECT, project);
		// The project access check runs before the lock is taken and before the DTO is touched.
		if (!project.accessAllowed(user)) {
			throw new IllegalArgumentException("user '" + user.getName() + "' isn't allowed to access project '" + project + "'");
		} else {
			final Lock lock = project.writeLock();
			try {
				// A false result from the DTO leaves the project unflagged and the cached list
				// untouched.
				if (_dto.addUser(((UserImpl) user).getDTO())) {
					project.setChanged();
					_users.reset();
					return true;
				}
			} finally {
				lock.unlock();
			}
		}
		return false;
	}
	
	@Override
	public void addUsers(User[] users) throws IllegalArgumentException {
		final ProjectImpl project = (ProjectImpl)getProject();
		checkAccess(SecurityManager.Action.CHANGE_PROJECT, getProject());
		final Lock lock = project.writeLock();
		try {
			for (final User user : users) {
				// A rejected user ends the loop with an exception; users handled before it stay
				// added in the DTO.
				if (!project.accessAllowed(user)) {
					throw new IllegalArgumentException("user '" + user.getName() + "' isn't allowed to access project '" + project + "'");
				}
				if (_dto.addUser(((UserImpl) user).getDTO())) {
					project.setChanged();
				}
			}
			_users.reset();
		} finally {
			lock.unlock();
		}
	}
	
	@Override
	public boolean removeUser(final User user) {
		final ProjectImpl project = (ProjectImpl)getProject();
		checkAccess(SecurityManager.Action.CHANGE_PROJECT, project);
		if (isEveryone()) {
			// For the everyone group, removing a member means removing the user from the project,
			// and only users with project access are removed.
			if (project.accessAllowed(user)) {
				project.removeUser(user);
				return true;
			}
		} else {
			final Lock lock = project.writeLock();
			try {
				if (_dto.removeUser(((UserImpl) user).getDTO())) {
					project.setChanged();
					_users.reset();
					return true;
				}
			} finally {
				lock.unlock();
			}
		}
		return false;
	}
	
	@Override
	public void removeUsers(final User[] users) {
		final ProjectImpl project = (ProjectImpl)getProject();
		checkAccess(SecurityManager.Action.CHANGE_PROJECT, project);
		if (isEveryone()) {
			for (User user : users) {
				// Admin users are skipped here, so they stay in the project.
				if (!user.isAdmin())
				{
					project.removeUser(user);
				}
			}
		} else {
			final Lock lock = project.writeLock();
			try {
				for (final User user : users) {
					if (_dto.removeUser(((UserImpl) user).getDTO())) {
						project.setChanged();
					}
				}
				_users.reset();
			} finally {
				lock.unlock();
			}
		}
	}
	
	@Override
	public boolean isAdmin() {
		return _dto.isAdmin();
	}
	
	@Override
	public void setAdmin(final boolean admin) {
		final ProjectImpl project = (ProjectImpl)getProject();
		checkAccess(SecurityManager.Action.CHANGE_PROJECT, project);
		// Only the current value is accepted; any attempt to change the admin state throws.
		if (admin == isAdmin()) {
		} else {
			throw new IllegalArgumentException("admin state of internal group can't be changed!");
		}
	}
	
	@Override
	public boolean isEveryone() {
		return _dto.isEveryone();
	}
	
	@Override
	public boolean isExternal() {
		return false;
	}
	
	@Override
	public boolean isMember(final User user) {
		// In the everyone group every user is a member, without consulting the DTO.
		return isEveryone() || _dto.isMember(((UserImpl) user).getDTO());
	}
	
	private Project getProject() {
		return getConnection().getProjectById(getProjectID());
	}
	
	@Override
	public long getProjectID() {
		return _dto.getProjectID();
	}
	
	@Override
	public int getType() {
		return _dto.getType();
	}
	
	@Override
	public long getId() {
		return _dto.getID();
	}

	@Override
	public String getEmail() {
		return _dto.getEmail();
	}

	@Override
	public void setEmail(final String email) {
		final ProjectImpl project = (ProjectImpl) getProject();
		checkAccess(SecurityManager.Action.CHANGE_PROJECT, project);
		final Lock lock = project.writeLock();
		try {
			_dto.setEmail(email);
			project.setChanged();
		} finally {
			lock.unlock();
		}

	}

	@Override
	public int compareTo(Principal o) {
		if (o.getType() != getType()) {
			// Whenever types differ the result is +1, so a group never sorts before a principal of
			// another type; equal types sort by name.
			return +1;
		} else {
			return getName().compareTo(o.getName());
		}
	}
	
	@Override
	public GroupDTO getDTO() {
		return _dto;
	}
	
	@Override
	public String toString() {
		return getName();
	}
	
	final void setDto(final GroupDTO value) {
		assert value != null;
		_dto = value;
		// Swapping the DTO resets the cache, so the next getUsers reads the new id set.
		_users.reset();
	}

}
