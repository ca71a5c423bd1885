/*
 * A facet whose values may hold several comma-separated keys, each of which is counted on its own.
 * Instances created from the prototype carry the project id and symbolic name when search settings
 * are given.
 */
package de.galbevo.firstspirit.server.search;

import de.galbevo.firstspirit.manager.SearchSettings;

public class TemplateHitFacet extends Facet {

	public static final String NAME = "TemplateHit";

	static final TemplateHitFacet PROTOTYPE = new TemplateHitFacet("", -1, null);

	private static final long serialVersionUID = -7243670658804785536L;

	public TemplateHitFacet(String name) {
		super(name);
	}

	public TemplateHitFacet(String name, long projectId, String projectSymName) {
		super(name, projectId, projectSymName);
	}

	@Override
	protected String add(String value, int frequency) {
		//TemplateHit may find multiple keys - so split them and add a counter for each individual key
		String[] values = value.split(",");

		// Example: "a,b" with frequency 3 passes "a" and "b" to the superclass, each with
		// frequency 3. The unsplit value is returned, not what the superclass reports.
		for (String subValue : values) {
			super.add(subValue, frequency);
		}
		return value;
	}

	@Override
	protected Facet createInstance(String name, SearchSettings settings) {
		return settings != null ? new TemplateHitFacet(name, settings.getProjectId(), settings.getProjectSymName()) : new TemplateHitFacet(name);
	}

}
