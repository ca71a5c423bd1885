/*
 * Unchecked exception for a failed precondition; its no-argument constructor is package-private,
 * so outside code must give a message.
 */
package de.galbevo.firstspirit.forms;

import com.google.common.annotations.GwtCompatible;

@GwtCompatible
public class PreconditionFailedException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  PreconditionFailedException() { super(); }
  public PreconditionFailedException(String message) { super(message); }
}
