package de.galbevo.common.io;

import de.galbevo.common.UncheckedException;

/**
 * Unchecked version of {@link java.io.IOException} for use in unpredictable IO operations.
 */
public class IoError extends UncheckedException {

  /**
   * Constructs a new IoError with the specified detail message.
   *
   * @param message The details for the exception that is thrown
   */
  public IoError(final String message) {
    super(message);
  }

  /**
   * Constructs a new IoError with the specified detail message and nested exception.
   *
   * @param message The details for the exception that is thrown
   * @param cause The nested exception
   */
  public IoError(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * Wraps the specified Exception into an IoError.
   *
   * @param cause The given exception to wrap.
   */
  public IoError(final Throwable cause) {
    super(cause);
  }
}
