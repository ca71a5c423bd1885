package de.galbevo.firstspirit.search;

/**
 * Signals that a search result could not be obtained.
 */
public class SearchException extends Exception {

	public SearchException(final String message) {
		super(message);
	}

	/**
	 * Keeps the failure that prevented the result as the cause.
	 */
	public SearchException(final String message, final Throwable cause) {
		super(message, cause);
	}

	private static final long serialVersionUID = 1L;
}
