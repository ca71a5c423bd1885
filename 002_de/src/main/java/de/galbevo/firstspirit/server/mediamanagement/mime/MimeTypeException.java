package de.galbevo.firstspirit.server.mediamanagement.mime;

/**
 * Runtime Exception which will be thrown by this mime type util implementation.
 */
public class MimeTypeException extends RuntimeException {

	/**
	 * Constructs a {@link MimeTypeException} with the specified detail message.
	 * @param message the detail message
	 */
	public MimeTypeException(final String message) {
		// Unchecked, so callers need not declare it. Constructors here rethrow library parse
		// failures with the message only.
		super(message);
	}
}
