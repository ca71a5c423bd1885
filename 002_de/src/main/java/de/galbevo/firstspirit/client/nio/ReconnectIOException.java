/*
 * Unchecked exception with message-only and message-plus-cause constructors, so callers need not
 * declare it.
 */
package de.galbevo.firstspirit.client.nio;

public class ReconnectIOException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ReconnectIOException(final String msg) {
      super(msg);
    }

    public ReconnectIOException(final String msg, final Throwable cause) {
      super(msg, cause);
    }
}
