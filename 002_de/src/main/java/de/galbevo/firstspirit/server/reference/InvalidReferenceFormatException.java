package de.galbevo.firstspirit.server.reference;

import java.io.IOException;

/**
 * Thrown as an IOException so it travels with the stream read errors of reference parsing.
 */
public class InvalidReferenceFormatException extends IOException {

	/**
	 * UID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new instance of this exception.
	 */
	public InvalidReferenceFormatException() {
		
	}
	
	/**
	 * Creates a new instance of this exception.
	 * @param message the message of this exception.
	 */
	public InvalidReferenceFormatException(final String message) {
		super(message);		
	}
	
}
