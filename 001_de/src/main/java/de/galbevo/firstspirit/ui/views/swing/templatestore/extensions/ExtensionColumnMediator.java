package de.galbevo.firstspirit.ui.views.swing.templatestore.extensions;

import de.galbevo.firstspirit.access.store.templatestore.TemplateExtension;

/**
 * Models the data exchange for a column of the page properties table view
 *
 */
public interface ExtensionColumnMediator {

	/**
	 * The class of the value of this column
	 */
	Class<?> getType();

	/**
	 * The column name to be displayed
	 */
	String getColumnName();

	/**
	 * Get the value for the template extension
	 */
	Object getValue(TemplateExtension templateExtension);

	/**
	 * Set the value to the template extension
	 */
	void setValue(TemplateExtension templateExtension, Object value);

}
