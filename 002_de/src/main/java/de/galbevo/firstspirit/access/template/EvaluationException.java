package de.galbevo.firstspirit.access.template;

/**
 * Signals an error while evaluating a template; its message says what went wrong.
 */
public class EvaluationException extends RuntimeException {

	/**
	 * Unchecked, so evaluating code need not declare it.
	 */
	public EvaluationException(final String message) {
		super(message);
	}

	public EvaluationException(final String message, final Throwable cause) {
		super(message, cause);
	}

	private static final long serialVersionUID = 1L;
}
