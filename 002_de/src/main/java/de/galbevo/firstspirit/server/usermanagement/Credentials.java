package de.galbevo.firstspirit.server.usermanagement;

import java.io.Serializable;

/**
 * A login name together with a password hash in the form {@link UserDTO#computePasswordHash} produces.
 */
public final class Credentials implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * These fields are public and final, so they hold exactly what was passed to create, including
   * null.
   */
  public final String userName;
  public final String passwordHash;

  private Credentials(final String userName, final String passwordHash) {
    this.userName = userName;
    this.passwordHash = passwordHash;
  }

  public static Credentials create(final String userName, final String passwordHash) {
    return new Credentials(userName, passwordHash);
  }
}
