/*
 * A CMSException subclass with no state of its own; its three constructors pass nothing, a
 * message, or a message and a cause straight to the matching superclass constructor.
 */
package de.galbevo.firstspirit.server.sessionmanagement;

import de.galbevo.firstspirit.common.CMSException;

/**
 * Thrown when a ticket is invalid.
 */
public class InvalidTicketException extends CMSException
{
  private static final long serialVersionUID = -8401246481277759533L;

  public InvalidTicketException()
  {
    super();
  }

  public InvalidTicketException(String message)
  {
    super(message);
  }

  public InvalidTicketException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
