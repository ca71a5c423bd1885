package de.galbevo.firstspirit.search.query.property;

/**
 * The match type of data for certain constraints.
 */
public enum MatchType {
	/**
	 * EXACT is the default a new ValuePropertyImpl starts with.
	 */
	EXACT, PREFIX, INFIX, POSTFIX, PATTERN;

}
