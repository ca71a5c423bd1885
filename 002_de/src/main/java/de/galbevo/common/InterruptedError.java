package de.galbevo.common;

/**
 * <p>
 * Wrapper for java.lang.InterruptedException. Use this when catching
 * {@link InterruptedException} as Runtime Exception.
 * </p>
 */
public class InterruptedError extends UncheckedException {

  /** Serial Version UID. */
  private static final long serialVersionUID = 0L;

  /** Default error code of this error. */
  private static final String ERROR_CODE = "fs.exception.InterruptedError";

  /** Constructor Error code will be set to {@link #ERROR_CODE}. */
  public InterruptedError() {
    super();
    // The code is set after construction because the no-argument super constructor takes none.
    // Every constructor of this class ends up with ERROR_CODE, so callers cannot pick another
    // code.
    setErrorCode(ERROR_CODE);
  }

  /**
   * @param cause
   */
  public InterruptedError(final Throwable cause) {
    super(cause, ERROR_CODE);
  }

  /**
   * @param message
   * @param cause
   */
  public InterruptedError(final String message, final Throwable cause) {
    super(message, cause, ERROR_CODE);
  }

  /**
   * @param message
   */
  public InterruptedError(final String message) {
    super(message, ERROR_CODE);
  }
}
