package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomLangInfo;
import de.galbevo.firstspirit.client.common.locale.LocalizableException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Thrown during {@link EditorValue#validate()} if a value did not fulfill requirements.
 * If validity is always necessary, use {@link InvalidValueRuntimeException} when validating
 * to allow unexpected exceptions.
 */
public class InvalidValueException extends LocalizableException {

	/**
	 * Descriptor of this exception for localization via a {@link ResourceBundle}.
	 */
	public static final String INVALID_VALUE_DESCRIPTOR = "fs-resource.fs.access.editor.value.InvalidValueException";

	/**
	 * The ${...} placeholders are filled from the parameters added in the constructors.
	 */
	public static final String DEFAULT_FALLBACK_FORMAT = "Invalid value for '${editorname}' (${type}).";

	private static final long serialVersionUID = 2L;

	/**
	 * Editor this exception belongs to.
	 */
	private final transient EditorValue<?> _editorValue;

	private final String _fallbackFormat;

    /**
     * The GUI form of this exception.
     */
    private final transient GomFormElement _guiForm;

    /**
	 * Constructs an InvalidValueException with the specified parent and descriptor for localization.
	 * If <tt>fallbackMessage</tt> is <tt>null</tt>, {@link #DEFAULT_FALLBACK_FORMAT} is used.
	 *
	 * @param editorValue EditorValue that is not valid
	 * @param descriptor String for localization to find correct textual representation
	 * @param fallbackMessage Optional message that is returned if no localization can be found
	 */
	public InvalidValueException(final EditorValue<?> editorValue, final String descriptor, final String fallbackMessage) {
        super(descriptor);
		this._editorValue = editorValue;
		// editorValue must not be null, or this throws before any parameter is added.
		this._guiForm = editorValue.getForm();
        this._fallbackFormat = fallbackMessage != null ? fallbackMessage : DEFAULT_FALLBACK_FORMAT;

        addParameter("editorname", getEditorName());
        addParameter("editorlabel", getEditorLabel());
        // The type parameter is the runtime class of the editor value, not of its form.
        addParameter("type", getEditorValue().getClass().getName());
	}

	/**
	 * Constructs an InvalidValueException with the specified parent and descriptor for localization.
	 *
	 * @param editorValue EditorValue that is not valid
	 * @param descriptor String for localization to find correct textual representation
	 */
	public InvalidValueException(final EditorValue<?> editorValue, final String descriptor) {
        this(editorValue, descriptor, null);
	}



    /**
     * Constructs an InvalidValueException with the specified parent and descriptor for localization.
     *
     * @param guiForm GomFormElement that is not valid
     * @param descriptor String for localization to find correct textual representation
     */
	@HideJavaDoc
	public InvalidValueException(final GomFormElement guiForm, final String descriptor) {
		super(descriptor);
        this._editorValue = null;
		this._guiForm = guiForm;
		this._fallbackFormat = DEFAULT_FALLBACK_FORMAT;

        addParameter("editorname", getEditorName());
        addParameter("editorlabel", getEditorLabel());
        // guiForm must not be null here, since its class name is read.
        addParameter("type", getForm().getClass().getName());
    }

    /**
	 * Constructs an InvalidValueException with the specified parent. The exception will have the descriptor
	 * {@link #INVALID_VALUE_DESCRIPTOR}.
	 *
	 * @param editorValue EditorValue that is not valid
	 */
	public InvalidValueException(final EditorValue<?> editorValue) {
		this(editorValue, INVALID_VALUE_DESCRIPTOR);
	}

    /**
     * Gets the detail message for this Exception.
     *
     * @return error message (English)
     */
    @Override
    public String getMessage() {
        return toFormattedString(_fallbackFormat);
    }

    /**
	 * Returns the detail message for this Exception using the specified ResourceBundle.
	 *
	 * @param bundle Localized message if available, otherwise English
	 * @return Message based on descriptor
	 */
	public String getMessage(final ResourceBundle bundle) {
		String message = null;
		try {
			final String format = bundle.getString(getDescriptor());
            // make sure that we do not return an unlocalized fallback value from the resource bundle
			if (!format.endsWith(getDescriptor())) {
				message = toFormattedString(format);
			}
		} catch (MissingResourceException mre) { // NOPMD
			// no localized message available
		}

		// Falls back to the English fallback format when there is no usable localization.
		return message == null ? getMessage() : message;
	}

	/**
	 * Get editor that is not valid.
	 *
	 * @return EditorValue that is not valid
	 */
	public EditorValue<?> getEditorValue() {
		return _editorValue;
	}

	/**
	 * Get form that is not valid.
	 *
	 * @return GomFormElement that is not valid
	 */
	@HideJavaDoc
	public GomFormElement getForm() {
        return _guiForm;
	}

    /**
     * Get label of editor that is not valid
     *
     * @return Label for the editor that is not valid
     */
    public String getEditorLabel() {
        if (_guiForm == null) {
            return "";
        } else {
            // Only the "*" language entry is consulted for the label; a missing entry gives an
            // empty string.
            final GomLangInfo gomLangInfo = _guiForm.getLangInfos().get("*");
            if (gomLangInfo == null) {
                return "";
            }
            return gomLangInfo.getLabel();
        }
    }

    /**
     * Get name of editor that is not valid
     *
     * @return Name of the editor that is not valid
     */
    public String getEditorName() {
        return _guiForm == null ? "(unknown)" : _guiForm.name();
    }

    /**
     * Returns a mapping from editor names to InvalidValueException instances.
     *
     * @param it Iterator with exceptions
     *
     * @return Map containing editor names and exceptions
     */
    public static Map<String, InvalidValueException> mappedExceptions(final Iterator<Throwable> it) {
        // Entries are keyed by editor name, so a later exception for the same name replaces an
        // earlier one. Exceptions without a form all share the key "(unknown)".
        final Map<String, InvalidValueException> exceptions = new HashMap<String, InvalidValueException>();
        while (it.hasNext()) {
            final Throwable throwable = it.next();
            if (throwable instanceof InvalidValueException) {
                final InvalidValueException ive = (InvalidValueException) throwable;
                exceptions.put(ive.getEditorName(), ive);
            }
        }

        return exceptions;
    }
}
