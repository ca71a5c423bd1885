package de.galbevo.firstspirit.search.query.property;

/**
 * A value property restricts the value of the respective field
 */

public interface ValueProperty extends DataProperty {

    /**
	 * Sets the MatchType for the query.
	 * 
	 * @param type <br>
	 *            The matchtype's direct meaning: <br>
	 *            EXACT - literally <br>
	 *            PREFIX - $value* <br>
	 *            POSTFIX - *$value <br>
	 *            INFIX - *$value* <br>
	 *            PATTERN - a wildcard pattern <br>
	 * 
	 * @return the valueProperty
	 */
	public ValueProperty matching(MatchType type);
    
}
