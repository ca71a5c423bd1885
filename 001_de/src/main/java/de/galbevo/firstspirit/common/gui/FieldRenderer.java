package de.galbevo.firstspirit.common.gui;

import javax.swing.Icon;

/**
 * A {@code FieldRenderer} should be used to visualize the field value.
 *
 */
public interface FieldRenderer<T> {

	/**
	 * Return visualization for the field value as text. Should be called from EDT.
	 * @param object value that should be rendered
	 * @return visualization for value as text
	 */
	String getText(T object);

	/**
	 * Return tooltip for the field value. Should be called from EDT.
	 * @param object value that should be rendered
	 * @return tooltip for the field value
	 */
	String getTooltip(T object);

	/**
	 * Return visualization for the field value as icon. Should be called from EDT.
	 * @param object value that should be rendered
	 * @return visualization for value as icon
	 */
	Icon getIcon(T object);

	/**
	 * Resolve registered icon. Should be called from EDT.
	 * @param key icon key to resolve icon for
	 * @return icon for key
	 */
	Icon resolveIcon(String key);

}
