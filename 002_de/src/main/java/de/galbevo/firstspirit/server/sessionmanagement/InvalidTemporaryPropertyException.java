package de.galbevo.firstspirit.server.sessionmanagement;

import de.galbevo.firstspirit.common.CMSException;

/**
 * This exception is thrown when an invalid temporary property value is
 * set.
 */
public class InvalidTemporaryPropertyException extends CMSException
{
  /**
   * Pinned so serialized instances stay readable across builds of this class.
   */
  private static final long serialVersionUID = -2025938190303843495L;

  public InvalidTemporaryPropertyException()
  {
    super();
  }

  public InvalidTemporaryPropertyException(String message)
  {
    super(message);
  }

  public InvalidTemporaryPropertyException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
