package de.galbevo.firstspirit.common;

/**
 * Exception signalling that exit was called.
 */
public class ExitCalledException extends Exception
{
  /**
   * Fixed serial version, kept constant so that serialized instances stay compatible.
   */
  private static final long serialVersionUID = 0L;
  public ExitCalledException()
  {
    super("Exit called");
  }
}
