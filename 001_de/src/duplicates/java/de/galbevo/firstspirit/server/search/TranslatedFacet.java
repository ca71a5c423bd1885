/*
 * A facet whose prototype creates instances that copy the project id and symbolic name from the
 * search settings, or that get only a name when the settings are null.
 */
package de.galbevo.firstspirit.server.search;

import de.galbevo.firstspirit.manager.SearchSettings;

public class TranslatedFacet extends Facet {

	private static final long serialVersionUID = 4007798120217048489L;

	static final TranslatedFacet PROTOTYPE = new TranslatedFacet("");

	TranslatedFacet(String name) {
		super(name);
	}

	TranslatedFacet(String name, long projectId, String projectSymName) {
		super(name, projectId, projectSymName);
	}

	@Override
	protected Facet createInstance(String name, SearchSettings settings) {
		return settings != null ? new TranslatedFacet(name, settings.getProjectId(), settings.getProjectSymName()) : new TranslatedFacet(name);
	}

}
