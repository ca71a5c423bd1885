package de.galbevo.firstspirit.client.io;

/**
 * Thrown when an already bound service is bound to the session again.
 */
public class SessionAlreadyBoundException extends IllegalStateException {

  /**
   * Unchecked, as a subclass of IllegalStateException, so callers need not declare it.
   */
  public SessionAlreadyBoundException(final String message) {
    super(message);
  }

  public SessionAlreadyBoundException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public SessionAlreadyBoundException(final Throwable cause) {
    super(cause);
  }

  public SessionAlreadyBoundException() {
    super();
  }
}
