package de.galbevo.firstspirit.common;

import de.galbevo.common.UncheckedException;

/**
 * Unchecked error for a failed input/output operation; wraps an {@code IOException} where the
 * signature does not allow a checked one.
 */
public class IOError extends UncheckedException
{
  private static final long serialVersionUID = 0L;

  public IOError(final String message)
  {
    super(message);
    // Every constructor sets the same error code, so handlers can recognise this failure by its
    // code whatever the message.
    setErrorCode("fs.exception.IOError");
  }

  public IOError(final String message, final Throwable cause)
  {
    super(message, cause);
    setErrorCode("fs.exception.IOError");
  }

  public IOError(final Throwable cause)
  {
    super(cause);
    setErrorCode("fs.exception.IOError");
  }
}
