package de.galbevo.firstspirit.ui.gadgets.swing;

/**
 * Exception type to indicate that a gadget is either not supported for search or currently not in a state that is searchable.
 *
 */
public class NotSearchableException extends RuntimeException
{
  /**
   * Fixed serial version, so serialized forms stay compatible.
   */
  private static final long serialVersionUID = 1;

  /**
   * Constructs the exception. {@code message} should indicate a reason, so that messages emitted by the search UI can be enriched properly.
   * 
   * @param message The reason, why the gadget is currently not searchable.
   */
  public NotSearchableException(final String message)
  {
    // The message becomes getMessage() for the search UI.
    super(message);
  }
}
