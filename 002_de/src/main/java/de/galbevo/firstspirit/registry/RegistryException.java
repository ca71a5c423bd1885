package de.galbevo.firstspirit.registry;

/**
 * Checked exception thrown when a registry operation fails.
 */
public class RegistryException extends Exception {

	private static final long serialVersionUID = 1L;

	public RegistryException(final String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause.
	 */
	public RegistryException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
