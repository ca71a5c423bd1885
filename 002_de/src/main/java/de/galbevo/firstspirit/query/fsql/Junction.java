/*
 * Names the two boolean junctions and their keyword text; precedes reports that only Conjunction
 * binds tighter, and only over Disjunction.
 */
package de.galbevo.firstspirit.query.fsql;

public enum Junction {
    Conjunction("and"), Disjunction("or");

    private final String _text;

    private Junction(final String text) {
        _text = text;
    }

    public String text() {
        return _text;
    }

    public boolean precedes(final Junction junction) {
        return this == Conjunction && junction != Conjunction;
    }
}
