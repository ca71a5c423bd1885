/*
 * An IOException subtype for backend errors, built with an explicit message or with a message
 * derived from the backend's class name.
 */
package de.galbevo.storage.backend;

import java.io.IOException;

/**
 * wrapper to mask IOExceptions in backend layer
 */
public class BackendException extends java.io.IOException
{

    private static final long serialVersionUID = 1L;

    public BackendException(String msg, Throwable cause)
    {
        super(msg);
        // A null cause is not set, so getCause stays null.
        if ( cause != null )
        {
            this.initCause(cause);
        }
    }

    public BackendException(StorageBackend backend, final Throwable cause)
    {
        // The message is the backend's simple class name followed by the cause's message; cause
        // must be non-null.
        super(backend.getClass().getSimpleName() + " error: " + cause.getMessage());
        this.initCause(cause);
    }
}
