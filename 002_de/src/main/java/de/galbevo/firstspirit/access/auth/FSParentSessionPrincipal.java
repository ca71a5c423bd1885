package de.galbevo.firstspirit.access.auth;

import java.io.Serializable;
import java.security.Principal;

/**
 * Session principal for used to store the id of the parent session.
 */
public class FSParentSessionPrincipal implements Principal, Serializable {

  /**
   * The id of the parent session or -1 for no parent session.
   */
  private final long _parentSessionId;

  /**
   * Create a FSParentSessionPrincipal with a long id.
   * Note that the id must be unique.
   *
   * @param parentSessionId the id for this principal.
   */
  public FSParentSessionPrincipal(final long parentSessionId) {
    // Stored as given; -1 stands for no parent session.
    _parentSessionId = parentSessionId;
  }

  /**
   * Returns the id for this FSParentSessionPrincipal.
   *
   * @return the id for this FSParentSessionPrincipal
   */
  public long getParentSessionId() {
    return _parentSessionId;
  }

  /**
   * Return the name of the principal.<br>
   * This is equal to the string returned by {@link #toString()}.
   * @return name of the principal.
   */
  @Override
  public String getName() {
    // equals and hashCode are not overridden, so two instances with the same id stay distinct in a
    // principal set.
    return toString();
  }

  /**
   * Return a string representation of this FSParentSessionPrincipal.
   *
   * @return a string representation of this FSParentSessionPrincipal.
   */
  @Override
  public String toString() {
    // For example, id 42 gives "FSParentSessionPricipal[42]", which getName() also returns.
    return "FSParentSessionPricipal[" + getParentSessionId() + ']';
  }
}
