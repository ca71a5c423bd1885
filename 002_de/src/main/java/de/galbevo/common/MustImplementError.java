package de.galbevo.common;

/**
 * USE THIS IF PROGRAM LOGIC REQUIRES SUBCLASS IMPLEMENTATION BECAUSE OF
 * FRAMEWORK REASONS (NO USER LEVEL BEHAVIOUR).
 * 
 * 
 */
public class MustImplementError extends Error
{
  /**
   * Serial version UID.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Thrown as an Error, so callers need not declare or catch it and it escapes ordinary Exception
   * handlers.
   */
  public MustImplementError(String message, Throwable cause)
  {
    super(message, cause);
  }

  public MustImplementError(String s)
  {
    super(s);
  }
}
