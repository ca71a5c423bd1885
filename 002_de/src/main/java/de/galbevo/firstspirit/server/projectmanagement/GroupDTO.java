package de.galbevo.firstspirit.server.projectmanagement;

import de.galbevo.firstspirit.access.Principal;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.common.xml.XMLSerializerHook;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Transfer-object of a project tagging group.
 */
@SuppressWarnings({ "UnusedDeclaration", "RedundantIfStatement" })
public final class GroupDTO extends AbstractGroupDTO implements Serializable, de.galbevo.common.Cloneable<GroupDTO>, XMLSerializerHook {

  private static final long   serialVersionUID = 0;

  /**
   * Constant indicating that the group is not an administrators group
   */
  public static final int NORMAL_TYPE = -1;

  /**
   * Constant indicating that the group is an administrators group
   */
  public static final int ADMIN_TYPE = 0;

  /**
   * Constant indicating that the group is project-independent
   */
  public static final int EVERYONE_TYPE = 1;

  private long m_projectID;
  private String m_name;
  private long m_ID;

  private boolean isAdmin;
  private boolean isEveryone;

	private String _email;

  /** empty constructor for beans */
  public GroupDTO() {
    // -1 marks a bean-built group that has no project and no id yet; _userIds stays null until
    // addUser or afterLoad.
    m_projectID = -1;
    m_ID = -1;
  }

  /**
   * Constructor
   *
   * @param name      the group's name
   * @param projectID the group's project
   * @param type      type of the group
   * @param id        the groups id
   */
  GroupDTO(final String name, final long projectID, final long id, final int type) {
    m_name = name;
    m_projectID = projectID;
    m_ID = id;

    // A type that is neither ADMIN_TYPE nor EVERYONE_TYPE, such as NORMAL_TYPE, leaves both flags
    // false.
    if (type == ADMIN_TYPE) { isAdmin = true; }

    if (type == EVERYONE_TYPE) {
      isEveryone = true;
    }

    _userIds = new HashSet<Long>();
  }

  @Override
  public String toString() {
    return m_name;
  }

  public String getName() {
    return m_name;
  }

	public void setName(final String name) {
		m_name = name;
	}

  long getProjectID() {
    return m_projectID;
  }

  public long getID() {
    return m_ID;
  }

  @Override
  public int hashCode() {
    // The usual long hash, which folds the high 32 bits into the low ones; it matches equals,
    // which compares only the id.
    return (int) (m_ID ^ (m_ID >>> 32));
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof GroupDTO && this.m_ID == ((GroupDTO) o).getID();
  }

  private Collection<Long> _userIds;


  public Set<Long> getUserIds() {
    if (isEveryone) {
      // null here means every user belongs, not that the group has no members.
      return null;
    }
    // The raw cast relies on afterLoad or the constructor having turned the collection into a set.
    return (Set) _userIds;
  }

  public boolean isMember(final UserDTO user) {
    return isMember(user.getId());
  }

  public boolean isMember(final long userId) {
    // Returns false when _userIds was never set, as with a bean-built group before
    // any user was added.
    return _userIds != null && _userIds.contains(userId);
  }

  public boolean addUser(final UserDTO user) {
    if (isEveryone) {
      throw new IllegalStateException("Group is EveryoneGroup!");
    }
    if (_userIds == null) {
      _userIds = new HashSet<Long>();
    }

    return _userIds.add(user.getId());
  }

  /**
   * Removes the specified user from this group.
   *
   * @param user the user to remove
   * @return true if the user was removed.
   * @throws IllegalStateException if this group is the everyone group.
   */
  boolean removeUser(final UserDTO user) {
    if (isEveryone) {
      throw new IllegalStateException("Group is EveryoneGroup!");
    }
    if (_userIds == null) {
      return false;
    }

    for (Long id : _userIds) {
      // Unboxes id, so the comparison is by value; the loop returns right after removing, which
      // avoids a ConcurrentModificationException.
      if (id == user.getId()) {
        //noinspection SuspiciousMethodCalls
        _userIds.remove(id);
        return true;
      }
    }
    return false;
  }

  public boolean isAdmin() {
    return isAdmin;
  }


  public boolean isEveryone() {
    return isEveryone;
  }


  public String getEmail() {
    return _email;
  }


  public void setEmail(final String email) {
		_email = email;
	}

  public int compareTo(final Principal o) {
    if (o.getType() != this.getType()) {
      return 1;
    }
    return this.getName().compareTo(o.getName());
  }

  /**
   * @return the type of the instance (e.g. as a a {@link de.galbevo.firstspirit.access.project.LocalGroup}
   * or {@link de.galbevo.firstspirit.access.project.ExternalGroup}).
   */
  int getType() {
    return Principal.GROUP;
  }
  /**
   * {@inheritDoc}
   * <p>
   * Currently unused.
   * </p>
   */
  @Override
  public void beforeSave() {
  }

  /**
   * {@inheritDoc}
   * <p>
   * Takes over user ids from the obsolete field and ensures they are held in a set.
   * </p>
   */
  @Override
  public void afterLoad() {
    // CCE: m_userIDs may be assigned with a List.
    if (_userIds == null && m_userIDs != null) {
      // Moves members from the old field into the current one when only the old field was loaded.
      _userIds = new HashSet<Long>();
      _userIds.addAll(m_userIDs);
    }

    // Turns a List into a set so getUserIds' cast to Set holds and duplicates go away.
    if (_userIds instanceof List) {
      _userIds = new HashSet<Long>(_userIds);
    }
  }

  /** @deprecated Use other field */
  @Deprecated
  private transient Collection<Long> m_userIDs;
  /** @deprecated Use other field */
  @Deprecated
  private transient Project m_project;

  @Override
  public GroupDTO clone() {
    // The clone shares _userIds with this instance after the shallow copy.
    final GroupDTO clone = (GroupDTO) super.clone();
    // we do not clone project; readonly!
    clone.m_project = null;
    // The clone gets its own set, so changes to it do not affect this instance.
    clone._userIds = _userIds == null ? null : new HashSet<Long>(_userIds);
    return clone;
  }
}
