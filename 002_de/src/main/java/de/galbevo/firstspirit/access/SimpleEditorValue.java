package de.galbevo.firstspirit.access;

/**
 * Creates a text representation of the value, which can be edited in a text field.
 *
 */
public interface SimpleEditorValue
{
	/**
	 * Creates a text representation of the value target, which can be edited in a text field.
	 */
	String getTextValue(Language language);

	/**
	 * Sets the value target from the text representation (see {@link #getTextValue(Language)}).
	 */
	void setValueFromText(Language language, String text);
}
