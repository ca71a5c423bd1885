/*
 * GOM list of named entries under the VARIABLES tag. It registers VARIABLE as the child tag for
 * GomNamedEntry and can flatten its entries into their names.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GomVariableList extends AbstractGomList<GomNamedEntry> {
	public static final String TAG = "VARIABLES";
	public static final String ENTRY_TAG = "VARIABLE";
	private static final long serialVersionUID = 1L;

	@Override
	protected String getDefaultTag() {
		return TAG;
	}

	@Override
	public GomNamedEntry get(int index) {
		return super.get(index);
	}

	@Override
	public Map<String, Class<? extends GomElement>> getGomElementMappings() {
		Map<String, Class<? extends GomElement>> mappings = super.getGomElementMappings();
		// Adds the entry tag to the map the parent returns, so that map must accept put.
		mappings.put(ENTRY_TAG, GomNamedEntry.class);
		return mappings;
	}

	public List<String> asList() {
		// Collects names in iteration order, keeping any duplicates.
		List<String> variables = new ArrayList<String>();
		for (GomNamedEntry entry : this) {
			variables.add(entry.getName());
		}
		return variables;
	}
}
