package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

/**
 * Receives problems from rules: warnings meant for the editor user and notes meant for logging.
 */
@GwtCompatible
public interface FailureHandler {

	/**
	 * Request by a class to notice some freetext to the customer.
	 * A warning will be displayed in the editors.
	 *
	 * @param message The freetext message.
	 * @param creator The class creating the message.
	 */
	void warn(final String message, final Class<?> creator);

	/**
	 * Request by a class to report some freetext for logging purpose.
	 * The message should only describe the expected behavior to the user.
	 *
	 * @param message   The freetext message.
	 * @param exception A exception to support information about the thrown exception.
	 * @param creator   The class creating the message.
	 */
	void note(final String message, final Exception exception, final Class<?> creator);

	/**
	 * No-op base to extend when only one of the two callbacks is of interest, or to ignore all
	 * failures.
	 */
	@GwtCompatible
	public static class Adapter implements FailureHandler {

		@Override
		public void warn(final String message, final Class<?> creator) {
			// do nothing by default
		}

		@Override
		public void note(final String message, final Exception exception, final Class<?> creator) {
			// do nothing by default
		}

	}
}
