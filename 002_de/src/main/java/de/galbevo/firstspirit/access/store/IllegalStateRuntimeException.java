package de.galbevo.firstspirit.access.store;

import de.galbevo.common.UncheckedException;

/**
 * This exceptions indicates that a method has been invoked at an illegal or inappropriate time.
 */
public class IllegalStateRuntimeException extends UncheckedException {
  private static final long serialVersionUID = 1L;

  public IllegalStateRuntimeException(final String message) {
    // Passes a null cause, which the chained constructor permits, so the default error code
    // applies here too.
    this(message, null);
  }

  /**
   * Constructs a new IllegalStateRuntimeException with the specified detail message and cause.
   * <p/>
   * Note that the detail message associated with cause is not automatically incorporated into this exception's detail message.
   *
   * @param message the detail message (which is saved for later retrieval by the Throwable.getMessage() method).
   * @param cause   the cause (which is saved for later retrieval by the Throwable.getCause() method). (A null value is permitted, and
   *                indicates that the cause is nonexistent or unknown.)
   */
  public IllegalStateRuntimeException(final String message,
                                      final Throwable cause) {
    // Both shorter constructors end up here, so "fs.exception_defaultErrorCode" applies unless the
    // three-argument constructor is used.
    this(message, cause, "fs.exception_defaultErrorCode");
  }

  /**
   * Constructs a new IllegalStateRuntimeException with the specified detail message, cause and error code.
   * <p/>
   * Note that the detail message associated with cause is not automatically incorporated into this exception's detail message.
   *
   * @param message   the detail message (which is saved for later retrieval by the Throwable.getMessage() method).
   * @param cause     the cause (which is saved for later retrieval by the Throwable.getCause() method). (A null value is permitted, and
   *                  indicates that the cause is nonexistent or unknown.)
   * @param errorCode the errorCode corresponding to that exception
   */
  public IllegalStateRuntimeException(final String message,
                                      final Throwable cause,
                                      final String errorCode) {
    // Message, cause and error code go straight to UncheckedException. The cause's own message is
    // not merged into this one.
    super(message, cause, errorCode);
  }
}
