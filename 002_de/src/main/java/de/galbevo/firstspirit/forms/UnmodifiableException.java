/*
 * Unsupported-operation error that read-only form fields throw when asked to change values.
 */
package de.galbevo.firstspirit.forms;

public class UnmodifiableException extends UnsupportedOperationException
{
  private static final long serialVersionUID = 1L;

  public UnmodifiableException( final String message )
  {
    super( message );
  }
}
