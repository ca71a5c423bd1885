package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.firstspirit.access.editor.EditorValue;

/**
 * Thrown during {@link EditorValue#validate()} if a non-optional value was empty.
 *
 */
public class EmptyNotAllowedException extends InvalidValueException {
    private static final long serialVersionUID = -8028218826807250988L;

    /**
     * Descriptor of this exception for localization via a {@link java.util.ResourceBundle}.
     */
    public static final String EMPTY_NOT_ALLOWED_DESCRIPTOR = "fs-resource.fs.access.editor.value.EmptyNotAllowedException";

    /**
     * Constructs an EmptyNotAllowedException with the specified parent.
     *
     * @param editor parent
     */
    public EmptyNotAllowedException(final EditorValue<?> editor) {
        // The English text in getMessage is used when no localized text is found.
        super(editor, EMPTY_NOT_ALLOWED_DESCRIPTOR);
    }

    /**
     * Gets the detail message for this Exception.
     *
     * @return error message (English)
     */
    @Override
    public String getMessage() {
        return toFormattedString("Must not be empty! Editor: ${editorname}, Type: ${type}.");
    }
}
