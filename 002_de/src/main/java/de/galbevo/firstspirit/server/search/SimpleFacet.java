package de.galbevo.firstspirit.server.search;

import de.galbevo.firstspirit.manager.SearchSettings;

/**
 * Simple implementation of a facet that does not require any special handling
 * of the facet than simple string representation of the facet value.
 */
public class SimpleFacet extends Facet {
	private static final long serialVersionUID = -4508669229854723897L;

	/**
	 * Single instance of this facet type that is used to determine the type of the facet, if e.g. the name
	 * is not known or can vary.
	 *
	 * @see SearchResult#getFacet(String)
	 */
	static final SimpleFacet PROTOTYPE = new SimpleFacet("");

	/**
	 * Initializes a new facet instance with the specified name. The name must be unique.
	 *
	 * @param name the name for this facet.
	 */
	public SimpleFacet(final String name) {
		super(name);
	}

	/**
	 * The new facet never keeps the project id or symbolic name from the settings.
	 */
	@Override
	Facet createInstance(String name, SearchSettings settings) {
		return new SimpleFacet(name);
	}
}
