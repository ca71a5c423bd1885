package de.galbevo.firstspirit.access.auth;

import de.galbevo.firstspirit.server.usermanagement.UserDTO;

import java.io.Serializable;
import java.security.Principal;
import java.util.Set;

import javax.security.auth.Subject;

/**
 * This class represents a subject owned by the Access system.<BR>
 * <BR>
 * It wraps the UserDTO.
 *
 * @see javax.security.auth.Subject
 * @see de.galbevo.firstspirit.access.User
 * @see de.galbevo.firstspirit.server.usermanagement.UserDTO
 */
public class FSUserPrincipal implements Comparable<Principal>, Principal, Serializable {
  private static final long serialVersionUID = 2L;

  private final String _name;
  private final UserDTO _user;

  /**
   * Create a FirstSpiritUserPrincipal with a String name.
   * Note that the name must be unique.
   *
   * @param name the name for this principal.
   *
   * @see #FSUserPrincipal(String, UserDTO)
   */
  public FSUserPrincipal(final String name) {
    this(name, null);
  }

  /**
   * Create a FSUserPrincipal with a UserDTO user.
   * Note that the name must be unique.
   *
   * @param user the user for this principal.
   * @throws NullPointerException if the <code>user</code> is <code>null</code>
   *
   * @see #FSUserPrincipal(String, UserDTO)
   */
  public FSUserPrincipal(final UserDTO user) {
    // Throws NullPointerException for a null user before any field is set.
    this(user.getLoginName(), user);
  }

  /**
   * Create a FirstSpiritUserPrincipal with a String name and an optional UserDTO user.
   * Note that the name must be unique.
   *
   * @param name the name for this principal.
   * @param user the user for this principal, may be <code>null</code>.
   *
   * @see #FSUserPrincipal(String)
   * @see #FSUserPrincipal(de.galbevo.firstspirit.server.usermanagement.UserDTO)
   */
  public FSUserPrincipal(final String name, final UserDTO user) {
    // The name is not checked. A null name makes equals, hashCode and compareTo throw
    // NullPointerException.
    _name = name;
    _user = user;
  }

  /**
   * Returns the first designated FSUserPrincipal of the given subject or<br>
   * <code>null</code> if there isn't any.
   *
   * @param subject the subject to extract the userprincipals from.
   *
   * @return the principal or <code>null</code>.
   *
   * @see javax.security.auth.Subject#getPrincipals(Class)
   */
  public static FSUserPrincipal from(final Subject subject) {
    final Set<FSUserPrincipal> principals = subject.getPrincipals(FSUserPrincipal.class);
    // If the subject holds several user principals, the set's iteration order decides which one is
    // returned.
    return principals == null || principals.isEmpty() ? null : principals.iterator().next();
  }

  /**
   * Returns the UserDTO containing the detailed user informations.
   *
   * @return UserDTO or <code>null</code> if none is given.
   */
  public UserDTO getUser() {
    return _user;
  }

  /**
   * Returns the name for this FirstSpiritUserPrincipal.
   *
   * @return the name for this FirstSpiritUserPrincipal
   */
  public String getName() {
    return _name;
  }

  public int compareTo(final Principal o) {
    return _name.compareTo(o.getName());
  }

  @Override
  public boolean equals(final Object obj) {
    // Equality uses the name alone. The UserDTO is ignored, and instanceof also lets subclasses
    // match.
    return obj instanceof FSUserPrincipal && _name.equals(((FSUserPrincipal) obj).getName());
  }

  @Override
  public int hashCode() {
    // Built from the name only, consistent with equals.
    return getName().hashCode();
  }

  @Override
  public String toString() {
    return "FSUserPrincipal[" + getName() + ']';
  }
}
