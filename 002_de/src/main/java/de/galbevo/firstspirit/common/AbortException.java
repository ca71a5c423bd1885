package de.galbevo.firstspirit.common;

import de.galbevo.common.UncheckedException;

/**
 * Unchecked exception that aborts the running action (user cancel, veto, fatal start failure).
 */
public class AbortException extends UncheckedException
{
  /**
   * A fixed version id keeps serialized instances readable.
   */
  private static final long serialVersionUID = 0L;

  public AbortException()
  {
    super();
  }

  public AbortException(final String message)
  {
    super(message);
  }

  public AbortException(final String message, final Throwable cause)
  {
    super(message, cause);
  }

  public AbortException(final Throwable cause)
  {
    super(cause);
  }
}
