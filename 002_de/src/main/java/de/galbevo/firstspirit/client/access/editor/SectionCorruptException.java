/*
 * Unchecked exception that only wraps a cause and adds no message of its own.
 */
package de.galbevo.firstspirit.client.access.editor;

public class SectionCorruptException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public SectionCorruptException(Throwable e) {
		super(e);
	}
}
