/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package de.galbevo.firstspirit.server.export;

public class ExportAbortedException extends RuntimeException {

	private static final long serialVersionUID = 1L;


	public ExportAbortedException(String message) {
		super(message);
	}

}
