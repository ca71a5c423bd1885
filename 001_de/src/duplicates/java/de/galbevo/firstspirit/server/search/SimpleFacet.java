/*
 * A facet that adds no behaviour of its own: its prototype creates new plain instances by name and
 * ignores any search settings.
 */
package de.galbevo.firstspirit.server.search;

import de.galbevo.firstspirit.manager.SearchSettings;

public class SimpleFacet extends Facet {

	private static final long serialVersionUID = -4508669229854723897L;

	static final SimpleFacet PROTOTYPE = new SimpleFacet("");

	public SimpleFacet(String name) {
		super(name);
	}

	@Override
	protected Facet createInstance(String name, SearchSettings settings) {
		return new SimpleFacet(name);
	}

}
