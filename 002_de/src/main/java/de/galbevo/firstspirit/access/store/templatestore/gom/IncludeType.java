package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;

/**
 * Supported source-types.
 *
 */
@GomDoc(description = "Supported include types.", since = "4.2")
public enum IncludeType {
	/**
	 * List of template sets.
	 */
	@GomDoc(description = "List of template sets.", since = "4.2")
	TEMPLATESET,

	/**
	 * List of languages.
	 */
	@GomDoc(description = "List of languages.", since = "4.2")
	LANGUAGE,

	/**
	 * Database provided list.
	 */
	@GomDoc(description = "Database provided list.", since = "4.2")
	DATABASE,

	/**
	 * Hot-spot provided list.
	 */
	@GomDoc(description = "Hot-spot provided list.", since = "4.2")
	PUBLIC
}
