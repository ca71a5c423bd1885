package de.galbevo.firstspirit.query.fsql;

import java.util.List;

/**
 * A statement containing only words.
 */
public class FsqlWords extends FsqlStatement {
    private final List<FsqlWord> _words;

    /**
     * Creates a new word statement.
     *
     * @param words the words of this statement
     */
    public FsqlWords(final List<FsqlWord> words) {
        _words = words;
    }

    /**
     * Gets the contained words.
     *
     * @return the words
     */
    public List<FsqlWord> getWords() {
        return _words;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        for (final FsqlWord word : _words) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            if (word.isQuoted()) {
                builder.append('"');
            }
            builder.append(word.getWord());
            if (word.isQuoted()) {
                builder.append('"');
            }
        }
        return builder.toString();
    }

    @Override
    public void accept(final StatementVisitor visitor) {
        visitor.visit(this);
    }
}
