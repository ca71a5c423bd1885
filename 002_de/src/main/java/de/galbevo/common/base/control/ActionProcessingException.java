package de.galbevo.common.base.control;

/**
 * Failure while processing actions (registering, granting, handling).
 */
public class ActionProcessingException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, so callers need not declare it. Subclasses such as RegistrationFailedException mark
   * a specific kind of failure.
   */
  public ActionProcessingException() {
  }

  public ActionProcessingException(final String message) {
    super(message);
  }

  public ActionProcessingException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public ActionProcessingException(final Throwable cause) {
    super(cause);
  }
}
