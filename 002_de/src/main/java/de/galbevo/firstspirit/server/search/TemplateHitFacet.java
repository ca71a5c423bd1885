package de.galbevo.firstspirit.server.search;

import de.galbevo.firstspirit.manager.SearchSettings;

/**
 * Counts template hits; comma-separated values are counted individually.
 */
public class TemplateHitFacet extends Facet {
	private static final long serialVersionUID = -7243670658804785536L;

	public static final String NAME = "TemplateHit";

	/**
	 * Single instance of this facet type that is used to determine the type of the facet, if e.g. the name
	 * is not known or can vary.
	 *
	 * @see SearchResult#getFacet(String)
	 */
	static final TemplateHitFacet PROTOTYPE = new TemplateHitFacet("", -1L, null);

	/**
	 * Initializes a new facet instance with the specified name. The name must be unique.
	 *
	 * @param name the name for this facet.
	 */
	public TemplateHitFacet(final String name) {
		super(name);
	}

	/**
	 * Creates a TemplateHitFacets for a given name and the symbolic name and the projectId of the project the facet related to.
	 *
	 * @param name           the name for this facet.
	 * @param projectId      The project id.
	 * @param projectSymName The symbolic name.
	 */
	public TemplateHitFacet(final String name, final long projectId, final String projectSymName) {
		super(name, projectId, projectSymName);
	}

	@Override
	String add(final String value, final int count) {
		// Each comma-separated part is counted on its own with the full count; an empty input
		// still counts "" once.
		final String[] values = value.split(",");
		for (final String v : values) {
			super.add(v, count);
		}
		return value;
	}

	@Override
	Facet createInstance(String name, SearchSettings settings) {
		return settings != null ? new TemplateHitFacet(name, settings.getProjectId(), settings.getProjectSymName())
				                : new TemplateHitFacet(name);
	}
}
