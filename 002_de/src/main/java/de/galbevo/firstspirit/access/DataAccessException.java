package de.galbevo.firstspirit.access;

/**
 * Signals that data of the repository could not be read or written.
 */
public class DataAccessException extends AccessRuntimeException {

	public DataAccessException(final String message) {
		super(message);
	}

	public DataAccessException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public DataAccessException(final Throwable cause) {
		super(cause);
	}

	private static final long serialVersionUID = 1L;
}
