package de.galbevo.firstspirit.server.search;

import de.galbevo.firstspirit.manager.SearchSettings;

public class WorkflowFacet extends SimpleFacet {
	private static final long serialVersionUID = 3940868671032015447L;

	/**
	 * Single instance of this facet type that is used to determine the type of the facet, if e.g. the name
	 * is not known or can vary.
	 *
	 * @see SearchResult#getFacet(String)
	 */
	static final WorkflowFacet PROTOTYPE = new WorkflowFacet("");

	/**
	 * Initializes a new facet instance with the specified name. The name must be unique.
	 *
	 * @param name the name for this facet.
	 */
	public WorkflowFacet(final String name) {
		super(name);
	}

	@Override
	String add(final String value, final int count) {
		// Only the part before the first slash is counted, e.g. "approve/step" counts "approve".
		final int i = value.indexOf('/');
		if (i != -1) {
			return super.add(value.substring(0, i), count);
		}
		return super.add(value, count);
	}

	@Override
	Facet createInstance(String name, SearchSettings settings) {
		return new WorkflowFacet(name);
	}
}
