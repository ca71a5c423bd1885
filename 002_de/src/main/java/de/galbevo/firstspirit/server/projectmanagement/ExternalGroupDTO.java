/*
 * Holds the stored data of a group mapped to an external directory group: id, display name,
 * external name, admin flag and e-mail. Membership is decided by matches, which checks whether a
 * user group's external name contains this group's external name, ignoring case; isMember applies
 * that test to each group of a UserDTO. Equality compares name, external name and admin flag,
 * while hashCode uses only the name.
 */
package de.galbevo.firstspirit.server.projectmanagement;

import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.io.Serializable;
import java.util.Locale;

/**
 * Transfer-object of an external tagging group.
 */
@SuppressWarnings({ "UnusedDeclaration", "RedundantIfStatement" })
public final class ExternalGroupDTO extends AbstractGroupDTO implements Serializable, de.galbevo.common.Cloneable<ExternalGroupDTO> {

  private static final long serialVersionUID = 1L;

  private String _name;
  private long _id;
	private String _externalName;
  private boolean _admin;
	private String _email;




	public ExternalGroupDTO() {
  }

  public ExternalGroupDTO(final long id, final String name, final String externalName, final boolean admin) {
    _name = name;
    _id = id;
    _externalName = externalName;
    _admin = admin;
  }
  
  public boolean isAdmin() {
    return _admin;
  }

  public void setAdmin(final boolean admin) {
    _admin = admin;
  }

	public String getExternalName() {
		return _externalName;
	}

	public void setExternalName(final String externalName) {
		_externalName = externalName;
	}

	public String getName() {
		return _name;
	}

	public void setName(final String name) {
		_name = name;
	}

  public long getID() {
    return _id;
  }

	public String getEmail() {
		return _email;
	}

	public void setEmail(final String email) {
		_email = email;
	}

	public boolean matches(final ExternalGroupDTO groupToCheck) {
    if ((groupToCheck.getExternalName() != null) && (_externalName != null)) {
		  final String extNameToCheck = groupToCheck.getExternalName().toLowerCase(Locale.ENGLISH);
		  final String externalName = _externalName.toLowerCase(Locale.ENGLISH);
      // This is a substring test. With an external name of "Editors", a user group named
      // "cn=EDITORS,ou=groups" matches, because both names are lowercased with the English locale
      // first. A null name on either side never matches.
      return extNameToCheck.contains(externalName);
		}
    return false;
	}

	@Override
  public int hashCode() {
		// Uses only the name, which equals also compares, so equal objects share a hash; a null
		// name throws here.
		return _name.hashCode();
	}

	@SuppressWarnings({"ObjectEquality"})
  private boolean equals(final Object o1, final Object o2) {
		if (o1 == o2) return true;
		if (o1 == null || o2 == null) return false;

		return o1.equals(o2);
	}

	@Override
  public boolean equals(final Object obj) {
    return (obj instanceof ExternalGroupDTO) &&
           equals(_name, ((ExternalGroupDTO) obj).getName()) &&
           equals(_externalName, ((ExternalGroupDTO) obj).getExternalName()) &&
           (_admin == ((ExternalGroupDTO) obj).isAdmin());
  }

	@Override
  public String toString() {
    return "ExternalGroupDTO[id=" + _id + ",name=" + _name + ",external='" + _externalName + '\'' + (_admin ? ",ADMIN" : "") + ']';
  }

  /**
   * Checks if the given user groups matches this external group.
   * The comparison is be done by the external name only!
   *
   * @param user      the user to check
   * @return true if there is at least one group of this user that matches the given tagging group
   */
  public boolean isMember(final UserDTO user) {
    final ExternalGroupDTO[] userGroups = user.getGroups();

    if (userGroups != null) {
      for (final ExternalGroupDTO userGroup : userGroups) {
        if (matches(userGroup)) {
          return true;
        }
      }
    }

    return false;
  }

  @Override
  public ExternalGroupDTO clone() {
    // Shallow copy through AbstractGroupDTO.clone; all fields are strings or primitives, so the
    // copy shares nothing mutable.
    return (ExternalGroupDTO) super.clone();
  }
}
