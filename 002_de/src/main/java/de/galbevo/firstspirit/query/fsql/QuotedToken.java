package de.galbevo.firstspirit.query.fsql;

import de.galbevo.common.parser.Token;

/**
 * A type of {@link de.galbevo.common.parser.Token token} used to represent virtual tokens which were quoted on input.
 * This is a wrapper for the represented token, so it doesn't precisely distinguish the {@link de.galbevo.common.parser.Token#getText() text}.
 * Therefore there should be no usage of this in general code - only the parser is aware of this token type.
 */
public class QuotedToken implements Token {
    private static final long serialVersionUID = 1L;

    public enum Type {
        TOKEN
    }

    public static final Type TYPE = Type.TOKEN;

    private final Token _delegate;

    public QuotedToken(final Token delegate) {
        _delegate = delegate;
    }

    @Override
    public Enum<?> getType() {
        return TYPE;
    }

    @Override
    public Object getValue() {
        return _delegate.getValue();
    }

    @Override
    public String getText() {
        return _delegate.getText();
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof QuotedToken && eq((QuotedToken) obj);
    }

    private boolean eq(final QuotedToken other) {
        return _delegate.equals(other._delegate);
    }

    @Override
    public int hashCode() {
        return 691 + _delegate.hashCode() * 31;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + '{' + _delegate + '}';
    }
}
