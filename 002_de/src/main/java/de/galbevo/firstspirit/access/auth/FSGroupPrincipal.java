package de.galbevo.firstspirit.access.auth;

import java.io.Serializable;
import java.security.Principal;

/**
 *  This class represents a group that is assigned to the user during login.
 */
public class FSGroupPrincipal implements Principal, Serializable {

  private static final long serialVersionUID = 190456674481763180L;

  private final String _name;

  /**
   * Create a FirstSpiritGroupPrincipal with a String name.
   * Note that the name must be unique.
   *
   * @param name the name for this principal.
   */
  protected FSGroupPrincipal(final String name) {
    // The name is stored as given, with no null check. getName() and toString() pass a null
    // through, and compareTo then throws NullPointerException.
    _name = name;
  }

  /**
   * Returns the name for this FirstSpiritGroupPrincipal.
   *
   * @return the name for this FirstSpiritGroupPrincipal
   */
  public String getName() {
    return _name;
  }

  /**
   * Compares the specified Object with this FirstSpiritGroupPrincipal name for equality.
   * Returns a negative value, zero, or a positive value depending on whether
   * this name is alphabetically less than, equal to, or greater than the
   * specified object.
   *
   * @param o the Group principal to be compared
   * @return a negative value, zero, or a positive value depending on whether
   * this name is alphabetically less than, equal to, or greater than the
   * specified object.
   */
  public int compareTo(final Principal o) {
    // Compares by name alone, so any Principal type with the same name ranks equal. A null name on
    // either side throws NullPointerException.
    return _name.compareTo(o.getName());
  }

  /**
   * Return a string representation of this FirstSpiritGroupPrincipal.
   *
   * @return a string representation of this FirstSpiritGroupPrincipal.
   */
  @Override
  public String toString() {
    return "FSGroupPrincipal[" + getName() + ']';
  }
}
