package de.galbevo.firstspirit.server.usermanagement;

/**
 * Thrown if a user does not exist or could not be validated.
 */
public class InvalidUserException extends de.galbevo.firstspirit.common.CMSException {

  private static final long serialVersionUID = 1L;

  /**
   * Only a message is kept; there is no cause.
   */
  public InvalidUserException(final String message) {
    super(message);
  }
}
