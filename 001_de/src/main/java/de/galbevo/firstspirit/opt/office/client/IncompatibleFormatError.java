package de.galbevo.firstspirit.opt.office.client;

import de.galbevo.firstspirit.client.common.locale.LocalizableRuntimeException;

/**
 * Thrown when the data offered for an import holds no format the import can read.
 */
public class IncompatibleFormatError extends LocalizableRuntimeException
{
  private static final long serialVersionUID = 1L;

  private final String _message;

  /**
   * @param message the technical message
   * @param descriptor the resource key of the message shown to the user
   */
  public IncompatibleFormatError(final String message, final String descriptor)
  {
    super(descriptor);
    _message = message;
  }

  @Override
  public String getMessage()
  {
    // Returns the technical message, not the text behind the descriptor key passed to the
    // superclass.
    return _message;
  }
}
