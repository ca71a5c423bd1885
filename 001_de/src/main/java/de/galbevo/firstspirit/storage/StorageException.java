package de.galbevo.firstspirit.storage;

/**
 * Signals an error of a storage database (archive or access control db). Unchecked: the access
 * control filter and the schedulers call the db without catching it.
 */
public class StorageException extends RuntimeException {

	public StorageException(final String message) {
		super(message);
	}

	/**
	 * Keeps the underlying database error as the cause.
	 */
	public StorageException(final String message, final Throwable cause) {
		super(message, cause);
	}

	private static final long serialVersionUID = 1L;
}
