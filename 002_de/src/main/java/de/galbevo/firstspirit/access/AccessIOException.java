package de.galbevo.firstspirit.access;

import java.io.IOException;

/**
 * Represents an error on data access operations 
 * in a persistent layer.
 */
public class AccessIOException extends IOException
{

  /**
   * Constructs a {@code AccessIOException} with the specified error 
   * message and the specified cause.
   * 
   * @param message 
   *        Detail message (which is saved for later retrieval 
   *        by the {@link #getMessage()} method)
   * @param cause  
   *        The cause (which is saved for later retrieval by the 
   *        {@link Exception#getCause()} method)
   */
  public AccessIOException(final String message, final Throwable cause)
  {
    // The cause is set with initCause instead of the two-argument super constructor; initCause may
    // be called only once, so calling it again on this instance throws IllegalStateException.
    super(message);
    this.initCause(cause);
  }

  private static final long serialVersionUID = 167791030083616467L;
	
}
