package de.galbevo.firstspirit.server.module;

/**
 * Thrown if module dependencies form a cycle.
 */
public class CircularDependencyException extends ModuleException {

  private static final long serialVersionUID = 1L;

  /**
   * This is unchecked and a ModuleException, so handlers of module failures also catch cycles.
   */
  public CircularDependencyException(final String message) {
    super(message);
  }
}
