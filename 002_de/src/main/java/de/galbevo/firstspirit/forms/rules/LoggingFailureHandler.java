/*
 * Routes rule failures to Logging: warnings go through logWarning, notes and their exception
 * through logDebug, each tagged with the creating class.
 */
package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

import de.galbevo.common.base.Logging;

@GwtCompatible
public class LoggingFailureHandler implements FailureHandler {

	@Override
	public void warn(final String message, final Class<?> creator) {
		Logging.logWarning(message, creator);
	}

	@Override
	public void note(final String message, final Exception exception, final Class<?> creator) {
		Logging.logDebug(message, exception, creator);
	}

}
