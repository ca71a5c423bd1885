package de.galbevo.firstspirit.storage;

import java.io.IOException;

/**
 * Signals an error of a storage database (archive or access control db).
 */
public class StorageException extends IOException {

	public StorageException(final String message) {
		super(message);
	}

	public StorageException(final String message, final Throwable cause) {
		super(message, cause);
	}

	private static final long serialVersionUID = 1L;
}
