package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.firstspirit.access.editor.EditorValue;

/**
 * This exception signals a reference to an element that does not exist.
 */
public class BrokenReferenceException extends InvalidValueException
{
	private static final long serialVersionUID = 1L;

	public static final String BROKEN_REFERENCE_DESCRIPTOR = "fs-resource.fs.access.editor.value.BrokenReferenceException";


	/**
	 * Constructs a new exception with a formatted message as defined in {@link #BROKEN_REFERENCE_DESCRIPTOR}.
	 *
	 * @param editorValue the underlying editor value
	 * @param reference   the broken reference
	 */
	public BrokenReferenceException(final EditorValue<?> editorValue, final String reference)
	{
		// The reference parameter fills ${reference} in the message; the descriptor selects the
		// localised text.
		super(editorValue, BROKEN_REFERENCE_DESCRIPTOR);
		addParameter("reference", reference);
	}


	@Override
	public String getMessage()
	{
		// This is the fallback text; ${editorname} and ${type} come from the superclass
		// parameters.
		return toFormattedString("The referenced element '${reference}' " +
				"does not exist! Editor: ${editorname}, Type: ${type}.");
	}

}
