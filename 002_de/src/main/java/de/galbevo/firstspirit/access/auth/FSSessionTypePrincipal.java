package de.galbevo.firstspirit.access.auth;

import de.galbevo.firstspirit.server.sessionmanagement.Session;

import java.io.Serializable;
import java.security.Principal;

/**
 * Session principal for used to store the type of a session.
 */
public class FSSessionTypePrincipal implements Principal, Serializable {

  /**
   * The type of the {@link Session}.
   */
  private final Session.Type _type;

  /**
   * Create a FSSessionTypePrincipal with a session type.
   *
   * @param type the type of the {@link Session}.
   */
  public FSSessionTypePrincipal(final Session.Type type) {
    // The type is stored as given. Null is not rejected, and toString() then prints "null".
    _type = type;
  }

  /**
   * Returns the {@link Session.Type} for this FSSessionTypePrincipal.
   *
   * @return the type for this FSSessionTypePrincipal
   */
  public Session.Type getType() {
    return _type;
  }

  /**
   * Return the name of the principal.<br>
   * This is equal to the string returned by {@link #toString()}.
   * @return name of the principal.
   */
  @Override
  public String getName() {
    // Identity is not overridden, so instances with equal types remain separate set entries.
    return toString();
  }

  /**
   * Return a string representation of this FSSessionTypePrincipal.
   *
   * @return a string representation of this FSSessionTypePrincipal.
   */
  @Override
  public String toString() {
    return "FSSessionTypePricipal[" + getType() + ']';
  }
}
