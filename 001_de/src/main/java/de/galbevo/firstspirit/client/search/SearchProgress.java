package de.galbevo.firstspirit.client.search;

import de.galbevo.firstspirit.access.search.ResultEntry;
import de.galbevo.firstspirit.server.search.Facets;

/**
 * Representation of a search-progress.
 *
 */
public interface SearchProgress {

	/**
	 * Returns the current facets instance.
	 *
	 * @return the facets, or null if none exist
	 */
	Facets getFacets();

	/**
	 * Returns the current element that is searched.
	 *
	 * @return the current result entry, or null if none exist
	 */
	ResultEntry getCurrentSearchedElement();

	/**
	 * Returns the current search handle.
	 *
	 * @return the handle
	 */
	NSearchStoreElementsOperation.SearchHandle getSearchHandle();
}
