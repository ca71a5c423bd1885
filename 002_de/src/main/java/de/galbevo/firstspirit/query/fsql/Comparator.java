package de.galbevo.firstspirit.query.fsql;

import de.galbevo.common.parser.SimpleToken;
import de.galbevo.common.parser.Token;

/**
 * The comparators of an fsql clause ({@code identifier comparator word}). The tokenizer reads
 * "/=", "<>" and "!=" alike as {@link #NOT_EQUAL}.
 */
public enum Comparator {
    /**
     * Each constant builds its token once, in its constructor, so token() returns the same
     * instance on every call.
     */
    EQUAL("="), IDENTITY("=="), NOT_EQUAL("!="),
    LESS("<"), LESS_OR_EQUAL("<="),
    GREATER(">"), GREATER_OR_EQUAL(">=");

    private final String _text;
    private final Token _token;

    private Comparator(final String text) {
        _text = text;
        // The token is built from this constant and its text.
        _token = new SimpleToken(this, text);
    }

    public String text() {
        return _text;
    }

    /**
     * @return the one token standing for this comparator; its text is {@link #text()}
     */
    public Token token() {
        return _token;
    }
}
