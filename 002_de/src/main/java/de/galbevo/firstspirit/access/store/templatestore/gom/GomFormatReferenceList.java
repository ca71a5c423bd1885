package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;

import java.util.Map;

/**
 * Defines a list of applicable format templates.
 *
 * @since FirstSpirit 4.0
 */
@GomDoc(
		description = "List of format templates referenced by their names.",
		since = "4.0")
public class GomFormatReferenceList extends AbstractGomList<GomNamedEntry> implements GomUidTypeProviding {

	/**
	 * The GOM tag which is used for all node elements of this list by default.
	 */
	public static final String TAG = "FORMATS";

	/**
	 * The default GOM tag of entries for this list.
	 */
	public static final String ENTRY_TAG = "TEMPLATE";

	private static final long serialVersionUID = 1L;

	@Override
	protected String getDefaultTag() {
		return TAG;
	}

	@Override
	public GomNamedEntry get(final int index) {
		return super.get(index);
	}

	@Override
	public Map<String, Class<? extends GomElement>> getGomElementMappings() {
		final Map<String, Class<? extends GomElement>> mappings = super.getGomElementMappings();
		// Each TEMPLATE child is parsed as a plain named entry; the names are resolved as format
		// templates through getUidType().
		mappings.put(ENTRY_TAG, GomNamedEntry.class);

		return mappings;
	}

	@Override
	public IDProvider.UidType getUidType() {
		// The referenced names are resolved in the format template UID namespace.
		return FormatTemplate.UID_TYPE;
	}
}
