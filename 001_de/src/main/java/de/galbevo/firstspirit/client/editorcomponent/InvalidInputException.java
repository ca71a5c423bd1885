package de.galbevo.firstspirit.client.editorcomponent;

import java.awt.Component;

/**
 * Exception which is thrown when a details editor has validated invalid
 * input before saving.
 */
public class InvalidInputException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * WARNING and ERROR are the values stored in level; the four-argument constructor always uses
     * WARNING.
     */
    public static final int WARNING = 0;
    public static int ERROR = 1;

    private Component _component = null;
    private String _lang;
    private String _label = null;

    /**
     * Constructs a new warning.
     *
     * @param component the component associated with this problem.
     * @param language The abbreviation of the language whose input is invalid.
     *                 Use null if the entire details editor is invalid.
     * @param message  The error message.
     * @param label    The label that should be flashed to display the error.
     */
    public InvalidInputException(Component component, String language, String message, String label) {
        // Delegates with WARNING, so only the five-argument constructor can create another
        // severity.
        this(WARNING, component, language, message, label);
    }

    /**
     * Constructs a new exception.
     *
     * @param component The component associated with this problem.
     * @param language  The abbreviation of the language whose input is invalid.
     *                  Use null if the entire details editor is invalid.
     * @param message   The error message.
     * @param label     The label that should be flashed to display the error.
     */
    public InvalidInputException(int level, Component component, String language, String message, String label) {
        // The message becomes the exception's getMessage() text.
        super(message);
        // level is final and assigned only here, so the severity is fixed once the exception
        // exists.
        this.level = level;
        _component = component;
        _lang = language;
        _label = label;
    }

    /**
     * Returns the component that is to be focused after the exception has been
     * discarded.
     *
     * @return the component.
     */
    public Component getComponent() {
        // Returns whatever the constructor received, which may be null.
        return _component;
    }

    /**
     * Returns the label that is to be flashed to indicate an error.
     *
     * @return The label.
     */
    public String getLabel() {
        return _label;
    }

    /**
     * Returns the abbreviation of the language whose input is invalid.
     *
     * @return The abbreviation of the language whose input is invalid.
     */
    public String getLang() {
        return _lang;
    }

    /**
     * Defines the severity of this exception.
     */
    public final int level;
}
