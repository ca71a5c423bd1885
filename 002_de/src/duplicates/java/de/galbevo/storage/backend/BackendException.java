package de.galbevo.storage.backend;

import java.io.IOException;

/**
 * Logical storage exception to be thrown in an exception case.
 */
public class BackendException extends IOException {

    /**
     * serialVersionUID for Storages exception.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor of the storage backend exception.
     *
     * @param message exceptions message
     * @param cause   a {@link Throwable} instance that caused this exception
     */
    public BackendException(final String message, final Throwable cause) {
        super(message);
        // Without a cause, initCause is not called and the cause remains unset.
        if (cause != null) {
            initCause(cause);
        }
    }

    /**
     * Constructor of the storage backend exception.
     *
     * @param backend storage backend
     * @param cause   a {@link Throwable} instance that caused this exception
     */
    public BackendException(final StorageBackend backend, final Throwable cause) {
        // The message is "<backend class simple name> error: <cause message>". The cause must not
        // be null here.
        super(backend.getClass().getSimpleName() + " error: " + cause.getMessage());
        initCause(cause);
    }

}
