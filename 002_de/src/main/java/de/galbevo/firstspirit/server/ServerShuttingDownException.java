package de.galbevo.firstspirit.server;

/**
 * Signals, that an operation could not be completed because the server is shutting down.
 */
public class ServerShuttingDownException extends IllegalStateException {

  private static final long serialVersionUID = 2875777029915798145L;

  /**
   * Package-private, so only code in this package can raise it.
   */
  ServerShuttingDownException(final String s) {
    super(s);
  }

}
