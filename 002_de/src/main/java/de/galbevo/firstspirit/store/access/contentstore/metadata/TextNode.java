/*
 * Mutable string holder whose JSON form is the raw string and whose toString adds double quotes.
 */
package de.galbevo.firstspirit.store.access.contentstore.metadata;

public class TextNode extends AbstractNode implements Text {
    private String _text;

    @Override
    public String get() {
        return _text;
    }

    @Override
    public void set(final String text) {
        this._text = text;
    }

    public static TextNode from(final String text) {
        final TextNode node = new TextNode();
        node.set(text);
        return node;
    }

    @Override
    public String toJson() {
        return _text;
    }

    @Override
    public String toString() {
        // A null text prints as "null" in quotes, because string concatenation turns null into the
        // word null.
        return '"' + _text + '"';
    }
}
