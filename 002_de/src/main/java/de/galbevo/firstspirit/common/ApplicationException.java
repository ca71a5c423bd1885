/*
 * Unchecked exception wrapping a cause; given only a cause, the message becomes the cause's
 * toString, or null when there is no cause.
 */
package de.galbevo.firstspirit.common;

@SuppressWarnings({"UnusedDeclaration", "JavaDoc"})
public class ApplicationException extends RuntimeException
{
  public ApplicationException(final Throwable cause)
  {
    this(cause == null ? null : cause.toString(), cause);
  }

  public ApplicationException(final String message, final Throwable cause)
  {
    super(message, cause);
  }

  public Throwable getRootCause()
  {
    return getCause();
  }
}
