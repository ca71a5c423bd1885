package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.common.util.Filter;

/**
 * Implementing classes provide a {@link Filter}.
 */
public interface FilterProvider<T> {

	/**
	 * Provides a filter. May also provide a new filter for each call. There's
	 * no contract that a internal cached filter must be returned.
	 *
	 * @return the filter.
	 */
	Filter<T> getFilter();
}
