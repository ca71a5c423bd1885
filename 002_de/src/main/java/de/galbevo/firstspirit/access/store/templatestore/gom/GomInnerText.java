/*
 * Holds a single text value for the enclosing element under the tag TEXT. with builds one in a
 * single step, and both verify and validate reject it while the text is null.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;

/**
 * Container for inner text of the enclosing element.
 */
public class GomInnerText extends AbstractGomElement implements GomCheckable {

    private static final long serialVersionUID = 1L;

    private String _text;

    /** Builds inner text for given string! */
    public static GomInnerText with(final String text) {
        final GomInnerText innerText = new GomInnerText();
        innerText.setText(text);
        return innerText;
    }

    @Override
    protected String getDefaultTag() {
        return "TEXT";
    }

    /**
     * The inner text.
     */
    @GomDoc(
            description = "The inner text.",
            since       = "4.2"
    )
    @Mandatory
    public String getText() {
        return _text;
    }

    public void setText(final String text) {
        this._text = text;
    }

    @Override
    public void verify() throws IllegalStateException {
        if (getText() == null) {
            throw new IllegalStateException("The value must be set.");
        }
    }

    @Override
    public void validate(final Context context) throws GomValidationError {
        // Validation adds no context-dependent check; it only repeats the null check from verify.
        verify();
    }
}
