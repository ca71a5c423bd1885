package de.galbevo.firstspirit.query.fsql;

import de.galbevo.common.parser.NumberToken;
import de.galbevo.common.parser.TextToken;
import de.galbevo.common.parser.Token;

import java.util.regex.Pattern;

/**
 * A word (aka string - not part of the FSQL grammar but used to keep data).
 */
public class FsqlWord {
    /**
     * A designator starts with a letter or underscore, then letters, digits or underscores; "_a1"
     * matches, "1a" does not.
     */
    private static final String DESIGNATOR_PATTERN = "[a-zA-Z_][a-zA-Z0-9_]*";
    private static final Pattern _Pattern = Pattern.compile(DESIGNATOR_PATTERN);

    private final String _word;
    private final boolean _quoted;

    /**
     * Creates a new word.
     *
     * @param word   the word
     * @param quoted a quoted word is a constant string regardless of its content
     */
    public FsqlWord(final String word, final boolean quoted) {
        _word = word;
        _quoted = quoted;
    }

    /**
     * Converts the given token to a word. If the token is a quoted phrase, the result is a quoted word, if it's a number token,
     * its stringified form is used and if it's some other non-text token type, {@code null} is returned.
     *
     * @param token the token to convert
     * @return the word or {@code null}
     */
    public static FsqlWord from(final Token token) {
        if (QuotedToken.TYPE.equals(token.getType())) {
            return new FsqlWord(token.getText(), true);
        } else if (TextToken.TYPE.equals(token.getType())) {
            return new FsqlWord(token.getText(), false);
        } else if (NumberToken.TYPE.equals(token.getType())) {
            return new FsqlWord(token.getText(), false);
        } else {
            return null;
        }
    }

    /**
     * Gets the word contained in this instance.
     *
     * @return the word
     */
    public String getWord() {
        return _word;
    }

    /**
     * Returns whether the word is to be interpreted as a constant regardless of its content,
     * aka whether the word was quoted.
     *
     * @return {@code true} if this word is to be interpreted as a constant, {@code false} otherwise.
     */
    public boolean isQuoted() {
        return _quoted;
    }

    /**
     * Returns whether the contained word is a valid designator.
     * This is a direct regular expression check.
     *
     * @return {@code true} if this word is a valid designator
     */
    public boolean isIdentifier() {
        return _Pattern.matcher(_word).matches();
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        if (_quoted) {
            builder.append('"');
        }
        builder.append(_word);
        if (_quoted) {
            builder.append('"');
        }
        return builder.toString();
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof FsqlWord && eq((FsqlWord) obj);
    }

    private boolean eq(final FsqlWord other) {
        return _quoted == other._quoted && _word.equals(other._word);
    }

    @Override
    public int hashCode() {
        return 31 * _word.hashCode() + (_quoted ? 379 : 859);
    }
}
