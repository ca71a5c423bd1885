/*
 * Exposes an ExternalGroupDTO as a project group through the access API, reading fields straight
 * from the DTO. Each setter first checks the CHANGE_PROJECT right against the project. It then
 * changes the DTO while holding the project's write lock and marks the project changed before
 * unlocking. User lists cannot be edited: getUsers is always empty and the add and remove methods
 * throw, since membership comes from matching external names in ExternalGroupDTO.isMember.
 */
package de.galbevo.firstspirit.server.projectmanagement;

import de.galbevo.firstspirit.access.Principal;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.project.ExternalGroup;
import de.galbevo.firstspirit.server.usermanagement.UserImpl;

import java.util.Objects;
import java.util.concurrent.locks.Lock;

/**
 * Implementation of an external tagging group.
 */
public class ExternalGroupImpl extends AbstractGroupImpl implements ExternalGroup {

  /**
   * Not final, because setDto can swap in a new DTO; equals and hashCode in AbstractGroupImpl
   * follow the current one.
   */
  private ExternalGroupDTO _dto;
  private final ProjectImpl _project;

  /**
   * Constructor
   *
   * @param groupDTO the DTO
   * @param project the underlying project
   */
  public ExternalGroupImpl(final ExternalGroupDTO groupDTO, final ProjectImpl project) {
    _dto = groupDTO;
    _project = project;

    // Takes the connection of the owning project, so the group shares it.
    setConnection(_project.getConnection());
  }

	/**
   * {@inheritDoc}
	 */
	@Override
	AbstractGroupDTO getDTO() {
    return _dto;
	}

	/**
  * Returns the group name.
	 *
	 * @return group's name
	 */
	@Override
  public String getName() {
    return _dto.getName();
	}

  @Override
  public void setName(final String name) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT, _project);
    // The access check runs before locking, so a denied caller never takes the lock; unlock sits
    // in finally, so a failing change still releases it.
    final Lock lock = _project.writeLock();
    try {
      _dto.setName(name);
      _project.setChanged();
    } finally {
      lock.unlock();
    }
  }

	/**
	 * Returns the external group name.
	 *
	 * @return external group name
	 */
	@Override
	public String getExternalName() {
		return _dto.getExternalName();
	}

	/**
	 * Sets the external group name.
	 *
	 * @param name the external name to set
	 */
  @Override
  public void setExternalName(final String name) {
    // Unlike the other setters, this one rejects a null value before any access check or lock.
    Objects.requireNonNull(name);
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT, _project);
    final Lock lock = _project.writeLock();
    try {
      _dto.setExternalName(name);
      _project.setChanged();
    } finally {
      lock.unlock();
    }
  }

  /**
   * Shared empty result of {@link #getUsers()}.
   */
  private static final User[] EMPTY_USER_ARRAY = new User[0];

	/**
   * {@inheritDoc}
	 */
  @Override
  public User[] getUsers() {
    // nothing to return for external groups ...
    return EMPTY_USER_ARRAY;
  }

	/**
   * {@inheritDoc}
	 */
  @Override
  public boolean addUser(final User user) {
    throw new UnsupportedOperationException("external groups are imutable!");
  }

	/**
   * {@inheritDoc}
	 */
  @Override
  public void addUsers(final User[] users) throws IllegalArgumentException {
    throw new UnsupportedOperationException("external groups are imutable!");
  }

  @Override
  public boolean removeUser(final User user) {
    throw new UnsupportedOperationException("external groups are imutable!");
  }

  @Override
  public void removeUsers(final User[] users) {
    throw new UnsupportedOperationException("external groups are imutable!");
  }

  /**
   * {@inheritDoc}
   */
	@Override
  public boolean isAdmin() {
    return _dto.isAdmin();
  }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * <em>Requires</em> the right to change the project!
	 * </p>
	 */
	@Override
  public void setAdmin(final boolean admin) {
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT, _project);
    final Lock lock = _project.writeLock();
    try {
      _dto.setAdmin(admin);
      _project.setChanged();
    } finally {
      lock.unlock();
    }
	}

	@Override
  public boolean isEveryone() {
		return false;
	}

	@Override
  public boolean isExternal() {
		return true;
	}

	/**
   * {@inheritDoc}
   */
  @Override
  public boolean isMember(final User user) {
    // Casts to UserImpl, so any other User implementation throws ClassCastException; the test
    // itself compares external names only.
    return _dto.isMember(((UserImpl)user).getDTO());
  }

	@Override
  public long getProjectID() {
    return _project.getId();
  }

	@Override
  public int getType() {
    return Principal.GROUP;
  }

  // External Group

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
    checkAccess(de.galbevo.firstspirit.access.SecurityManager.Action.CHANGE_PROJECT, _project);
    final Lock lock = _project.writeLock();
    try {
      _dto.setEmail(email);
      _project.setChanged();
    } finally {
      lock.unlock();
    }
  }

  @Override
  public int compareTo(final Principal o) {
    // A principal of another type always yields 1, so this group sorts after it; principals of the
    // same type compare by name.
    if (o.getType() != this.getType()) {
      return 1;
    }
    return this.getName().compareTo(o.getName());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return _dto.toString();
  }

    public void setDto(final ExternalGroupDTO value) {
      // Replaces the backing DTO; the non-null check runs only when the JVM has assertions
      // enabled.
      assert (value != null);
        _dto = value;
    }
}
