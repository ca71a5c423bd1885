package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;

import java.util.List;

/**
 * Provides the format templates applicable to an element.
 */
public interface GomFormatProvider {

	/**
	 * Returns the list of applicable format templates, referenced by their names.
	 *
	 * @return The list of applicable format templates.
	 */
	@GomDoc(
			description = "List of applicable format templates.",
			since = "4.0")
	GomFormatReferenceList getFormats();

	/**
	 * @return the names of the applicable format templates.
	 */
	List<String> formats();
}
