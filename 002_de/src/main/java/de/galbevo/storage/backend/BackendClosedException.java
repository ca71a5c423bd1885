package de.galbevo.storage.backend;

import java.io.IOException;

/**
 * Exception thrown if the backend is closed by error.
 */
public class BackendClosedException extends IOException {

    /**
     * SerialVersionUID for <code>BackendClosedException</code>.
     */
    private static final long serialVersionUID = 0;

    /**
     * Constructor for storage backend exception.
     *
     * @param message exceptions message
     * @param cause   a {@link Throwable} instance that caused this exception
     */
    public BackendClosedException(final String message, final Throwable cause) {
        // The cause is attached separately from the message. A null cause leaves no cause set.
        super(message);
        initCause(cause);
    }

}
