/*
 * Collects content reference entries under the SOURCES tag. It adds to the inherited tag-to-class
 * mappings so that nested CONTENT elements are built as GomContentReferenceEntry.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import java.util.Map;

public class GomContentReferenceList extends AbstractGomList<GomContentReferenceEntry> {
	private static final long serialVersionUID = 0L;

	public final static String SOURCES_TAG = "SOURCES";

	@Override
	protected String getDefaultTag() {
		return SOURCES_TAG;
	}

	@Override
	public Map<String, Class<? extends GomElement>> getGomElementMappings() {
		final Map<String, Class<? extends GomElement>> result = super.getGomElementMappings();
		result.put(GomContentReferenceEntry.TAG, GomContentReferenceEntry.class);
		return result;
	}

}
