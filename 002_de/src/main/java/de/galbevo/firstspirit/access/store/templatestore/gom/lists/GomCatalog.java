package de.galbevo.firstspirit.access.store.templatestore.gom.lists;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFormElement;

import java.util.Set;

/**
 * A catalog of elements.
 */
public interface GomCatalog extends GomFormElement {

	/**
	 * The height of the component in terms of number of lines.
	 *
	 * @return height in number of lines
	 */
	int height();

	/**
	 * The view mode for displaying catalogued items.
	 *
	 * @return the view mode
	 */
	ViewMode viewMode();

	/**
	 * The templates to choose from.
	 *
	 * @return the templates
	 */
	Set<String> templates();

	/**
	 * The UIDType of the templates to choose from.
	 *
	 * @return the UIDType
	 */
	IDProvider.UidType templatesUidType();

	/**
	 * Returns if this catalog should be prevented against insertion of an element that leads to a polyglot data hierarchy.
	 *
	 * @return {@code true} iff this catalog should reject insertion of a template that leads to a polyglot data hierarchy.
	 */
	boolean forbidsPolyglotDataHierarchy();
}
