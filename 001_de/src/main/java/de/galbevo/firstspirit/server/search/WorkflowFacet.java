/*
 * A simple facet that counts workflow values only by their part before the first slash.
 */
package de.galbevo.firstspirit.server.search;

import de.galbevo.firstspirit.manager.SearchSettings;

public class WorkflowFacet extends SimpleFacet {

	private static final long serialVersionUID = 3940868671032015447L;
	static final WorkflowFacet PROTOTYPE = new WorkflowFacet("");

	public WorkflowFacet(String name) {
		super(name);
	}

	@Override
	protected String add(String value, int frequency) {
		// Example: "release/step2" is counted as "release". A value without '/' is counted whole.
		int splitIndex = value.indexOf('/');
		if (splitIndex != -1) {
			return super.add(value.substring(0, splitIndex), frequency);
		} else {
			return super.add(value, frequency);
		}
	}

	@Override
	protected Facet createInstance(String name, SearchSettings settings) {
		return new WorkflowFacet(name);
	}

}
