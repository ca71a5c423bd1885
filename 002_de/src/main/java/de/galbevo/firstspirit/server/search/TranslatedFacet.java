package de.galbevo.firstspirit.server.search;

import de.galbevo.firstspirit.manager.SearchSettings;

public class TranslatedFacet extends Facet {
	private static final long serialVersionUID = 4007798120217048489L;
	/**
	 * Single instance of this facet type that is used to determine the type of the facet, if e.g. the name
	 * is not known or can vary.
	 *
	 * @see SearchResult#getFacet(String)
	 */
	static final TranslatedFacet PROTOTYPE = new TranslatedFacet("");

	/**
	 * Initializes a new facet instance with the specified name. The name must be unique.
	 *
	 * @param name the name for this facet.
	 */
	TranslatedFacet(final String name) {
		super(name);
	}

	/**
	 * Creates a TranslatedFacet with a given name and the symbolic name and the projectId of the project the facet related to.
	 *
	 * @param name           the name for this facet.
	 * @param projectId      The project id.
	 * @param projectSymName The symbolic name.
	 */
	TranslatedFacet(final String name, final long projectId, final String projectSymName) {
		super(name, projectId, projectSymName);
	}

	@Override
	Facet createInstance(String name, SearchSettings settings) {
		// Without settings the project id stays -1 and the symbolic name null.
		return settings != null ? new TranslatedFacet(name, settings.getProjectId(), settings.getProjectSymName())
				                : new TranslatedFacet(name);
	}
}
