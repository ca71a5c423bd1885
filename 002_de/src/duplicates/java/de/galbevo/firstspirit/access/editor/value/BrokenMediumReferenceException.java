package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.firstspirit.access.editor.EditorValue;

/**
 * This exception signals a reference to a medium that does not exist.
 */
public class BrokenMediumReferenceException extends InvalidValueException
{

	private static final long serialVersionUID = 1L;

	public static final String BROKEN_MEDIUM_REFERENCE_DESCRIPTOR = "fs-resource.fs.access.editor.value.BrokenMediumReferenceException";


	/**
	 * Constructs a new exception with a formatted message as defined in {@link #BROKEN_MEDIUM_REFERENCE_DESCRIPTOR}.
	 *
	 * @param editorValue the underlying editor value
	 * @param reference   the broken reference
	 */
	public BrokenMediumReferenceException(final EditorValue<?> editorValue, final String reference)
	{
		// The descriptor names the resource used for the localised message; the reference becomes
		// the ${reference} placeholder.
		super(editorValue, BROKEN_MEDIUM_REFERENCE_DESCRIPTOR);
		addParameter("reference", reference);
	}

	@Override
	public String getMessage()
	{
		// Placeholders are filled in by toFormattedString with the added parameters.
		return toFormattedString("The referenced medium '${reference}' " +
				"does not exist! Editor: ${editorname}, Type: ${type}.");
	}

}
