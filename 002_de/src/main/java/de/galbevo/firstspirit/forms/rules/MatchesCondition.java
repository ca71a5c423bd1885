package de.galbevo.firstspirit.forms.rules;

import com.google.common.annotations.GwtCompatible;

/**
 * This condition expects a regular expression and a value. If the value matches the expression, the condition evaluates
 * to true. This is the condition equivalent of the function "{@code matches(a, b)}".
 */
@GwtCompatible
public class MatchesCondition extends AbstractFactBasedCondition {

	private static final long serialVersionUID = 0L;

	private String _regex;

	/**
	 * No-argument constructor that leaves the regex null.
	 */
	private MatchesCondition() {
	}

	protected MatchesCondition(final String regex) {
		_regex = convert(regex);
	}

	/** Converts pseudo regex to java regex. */
	private static String convert(String regex) {
		if (regex != null) {
			// Rewrites a leading \A to ^ and a trailing \z to $; matches() anchors the whole
			// string anyway.
			regex = regex.replaceAll("^\\\\A", "^");
			regex = regex.replaceAll("\\\\z$", "\\$");
		}
		return regex;
	}

	public String getRegex() {
		return _regex;
	}

	@Override
	public void verify(final FailureHandler failureHandler) throws IllegalStateException {
		// Only warns; holdsOn still treats zero providers as true.
		if (getFactProviders().size() < 1) {
			failureHandler.warn("Matches condition must have at least one argument!", getClass());
		}
	}

	@Override
	public boolean holdsOn(final FactBase factBase, final FailureHandler failureHandler) {
		if (getFactProviders().isEmpty()) {
			return true;
		}
		for (final FactProvider factProvider : getFactProviders()) {
			// Facts must be strings; a null fact is matched as the empty string, so a pattern such
			// as ".*" accepts missing values.
			String value = (String) factProvider.provide(factBase, failureHandler);
			if (value == null) {
				value = "";
			}
			if (!value.matches(_regex)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return "MatchesCondition{regex=" + _regex + ',' + super.toString() + '}';
	}

}
