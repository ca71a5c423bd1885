/*
 * Unchecked exception for corrupt data that passes a message and cause, or only a cause, to
 * AccessRuntimeException.
 */
package de.galbevo.firstspirit.access;

public class DataCorruptException extends AccessRuntimeException {
	
	public DataCorruptException(final String message, final Throwable cause) {
		super(message, cause);
	}
	
	public DataCorruptException(final Throwable cause) {
		super(cause);
	}
}
