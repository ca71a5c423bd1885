package de.galbevo.firstspirit.ui.gadgets.aspects.subforms;

/**
 * Signals that the data of an {@link AutonomousForm} could not be stored or locked; the cause
 * carries the original failure (e.g. a lock conflict).
 */
public class StorageException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * For failures without an underlying exception.
	 */
	public StorageException(final String message) {
		super(message);
	}

	/**
	 * Keeps the failure that prevented storing or locking as the cause.
	 */
	public StorageException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
