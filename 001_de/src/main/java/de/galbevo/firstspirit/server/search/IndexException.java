package de.galbevo.firstspirit.server.search;

/**
 * Thrown if an element could not be indexed.
 */
public class IndexException extends Exception {

  private static final long serialVersionUID = 1L;

  public IndexException() {
    super();
  }

  public IndexException(final String message) {
    super(message);
  }

  /**
   * This exception is checked, so every caller that indexes must handle the failure or declare it.
   */
  public IndexException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
