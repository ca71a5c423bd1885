/*
 * Holds a fixed value string and a match type. The match type starts as EXACT and can be changed
 * later through matching, which returns this for chaining.
 */
package de.galbevo.firstspirit.search.query.property;

import java.io.Serializable;

/**
 * A property that restricts the value of a field.
 */
public class ValuePropertyImpl implements DataProperty, ValueProperty, Serializable {
    private static final long serialVersionUID = 1L;

    private final String _value;
    private MatchType _type;
    
    public ValuePropertyImpl(String value) {
        _value = value;
        _type = MatchType.EXACT;
    }

    @Override
	public ValuePropertyImpl matching(MatchType type) {
        // Changes this instance in place rather than returning a modified copy.
        this._type = type;
        return this;
    }

    public String getValue() {
        return _value;
    }

    public MatchType getType() {
        return _type;
    }

}
