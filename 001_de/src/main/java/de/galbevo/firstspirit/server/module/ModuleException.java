package de.galbevo.firstspirit.server.module;

/**
 * Thrown if a module could not be installed, loaded or used.
 */
public class ModuleException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public ModuleException(final String message) {
    super(message);
  }

  /**
   * Keeps the underlying cause, such as the IOException of a failed archive copy. It is unchecked,
   * so it passes through the handler interface undeclared.
   */
  public ModuleException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
