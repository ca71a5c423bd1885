package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.client.common.locale.LocalizableRuntimeException;

/**
 * Unchecked exception for invalid {@link EditorValue} snapshots.
 */
public class InvalidValueRuntimeException extends LocalizableRuntimeException {

    private static final long serialVersionUID = -8663939809134783619L;

    public InvalidValueRuntimeException(final InvalidValueException invalidValueException) {
        super(invalidValueException);
    }

    /**
     * Returns the editor value which caused this exception.
     * @return The invalid editor.
     * @see InvalidValueException#getEditorValue()
     */
    public EditorValue getEditorValue() {
        // Assumes the wrapped exception is an InvalidValueException, which the only constructor
        // guarantees.
        return ((InvalidValueException) getException()).getEditorValue();
    }

    /**
     * Returns the editor label which caused this exception.
     * @return The editor label of the invalid editor.
     * @see InvalidValueException#getEditorLabel()
     */
    public String getEditorLabel() {
        return ((InvalidValueException) getException()).getEditorLabel();
    }

    /**
     * Returns the editor name which caused this exception.
     * @return The editor name of the invalid editor.
     * @see InvalidValueException#getEditorName()
     */
    public String getEditorName() {
        return ((InvalidValueException) getException()).getEditorName();
    }
}
