package de.galbevo.firstspirit.registry;

import de.galbevo.common.UncheckedException;

/**
 * Runtime exception thrown when a fatal error occurred in the Registry.
 * 
 */
public class RegistryError extends UncheckedException {

    /**
	 * The version of this class for serialization purposes.
	 */
	private static final long serialVersionUID = 1L;

	/**
     * Creates a new RegistryError with an error message.
     * 
     * @param message An error message describing why this RegistryError is thrown.
     */
    public RegistryError(final String message) {
        // Unchecked, so callers are not forced to declare or catch it.
        super(message);
    }

    /**
     * Creates a new RegistryError with an error message and a cause.
     * 
     * @param message An error message describing why this RegistryError is thrown.
     * @param cause The exception causing this error.
     */
    public RegistryError(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Creates a new RegistryError with a nested RegistryException as cause.
     * 
     * @param cause The {@link RegistryException} causing this error.
     */
    public RegistryError(final RegistryException cause) {
        // Wraps a checked RegistryException for places where a checked exception cannot be thrown.
        super(cause);
    }
}
