package de.galbevo.common.base.control;

/**
 * Registering a component at an action processor failed with an error.
 */
public class RegistrationFailedException extends ActionProcessingException {

  private static final long serialVersionUID = 1L;

  /**
   * This is the only constructor, so a message and a cause are always passed.
   */
  public RegistrationFailedException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
