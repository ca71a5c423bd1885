package de.galbevo.firstspirit.ui.common.swing.text;

/**
 * Interface for text components which should support replace (as Java Text Components only provide
 * insert and delete).
 */
public interface ReplaceSupporting {

	/**
	 * Replace a part of text with another text.
	 *
	 * @param start starting index of text fragment to be replaced
	 * @param length length of the replaced fragment
	 * @param string replacement text
	 */
	public void replace(int start, int length, String string);
}
