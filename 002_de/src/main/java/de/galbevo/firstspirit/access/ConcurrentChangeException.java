package de.galbevo.firstspirit.access;

import de.galbevo.common.HideJavaDoc;

import java.util.ConcurrentModificationException;

/**
 * Thrown in the case of conflicts between simultaneous content updates
 * and requests.
 *
 */
public class ConcurrentChangeException extends ConcurrentModificationException {

  /**
   * All constructors pass straight through to ConcurrentModificationException, so this exception
   * stays unchecked.
   */
  @HideJavaDoc
  public ConcurrentChangeException() {
    super();
  }

  @HideJavaDoc
  public ConcurrentChangeException(final String message) {
    super(message);
  }

  @HideJavaDoc
  public ConcurrentChangeException(final Exception cause) {
    super(cause);
  }

}
