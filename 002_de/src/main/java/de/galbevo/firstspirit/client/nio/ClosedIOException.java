package de.galbevo.firstspirit.client.nio;

import de.galbevo.firstspirit.common.IOError;

/**
 * An error denoting that an {@code IOException} has occurred because the IO was closed.
 */
public class ClosedIOException extends IOError {

    /**
     * Fixed so that serialized instances stay compatible as long as the class does.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs a new instance with the provided exception message.
     *
     * @param message The exception's message
     */
    public ClosedIOException(final String message) {
        // Callers can catch this as an IOError to tell an IO that was closed apart from other
        // failures.
        super(message);
    }

    /**
     * Constructs a new instance with the provided exception and message.
     *
     * @param message The exception's message
     * @param cause     The cause of this exception, may be {@code null}
     */
    public ClosedIOException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
