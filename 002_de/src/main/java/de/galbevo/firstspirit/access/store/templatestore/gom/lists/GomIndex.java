package de.galbevo.firstspirit.access.store.templatestore.gom.lists;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;

/**
 * An index of external elements.
 */
public interface GomIndex extends GomFormElement {

	/**
	 * The height of the component in terms of number of lines.
	 *
	 * @return the height in number of lines
	 */
	int height();

	/**
	 * The view mode for displaying index entries.
	 *
	 * @return the view mode
	 */
	ViewMode viewMode();

	/**
	 * The source definition for the index entries.
	 *
	 * @return the source definition
	 */
	GomIndexSource source();
}
