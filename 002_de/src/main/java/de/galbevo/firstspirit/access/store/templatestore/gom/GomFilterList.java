package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.firstspirit.access.store.templatestore.gom.GomFilterEntry.EntryType;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomFilterEntry.FilterType;

import java.util.Map;

/**
 * Defines a filter list with entries <i>ALLOW</i> and <i>HIDE</i>.
 */
public class GomFilterList extends AbstractGomList<GomFilterEntry> {

	private static final long serialVersionUID = 0L;

	/**
	 * The default GOM tag for element representation of instances of this class.
	 */
	public static final String TAG = "FILTER";

	/**
	 * The default GOM tag for element representation of the <i>ALLOW</i> filter
	 * entry type.
	 */
	public static final String ENTRY_TAG_ALLOW = "ALLOW";

	/**
	 * The default GOM tag for element representation of the <i>HIDE</i> filter
	 * entry type.
	 */
	public static final String ENTRY_TAG_HIDE = "HIDE";

	@Override
	protected String getDefaultTag() {
		return TAG;
	}

	@Override
	public GomFilterEntry get(final int index) {
		// The override only narrows the return type; behaviour is unchanged.
		return super.get(index);
	}

	@Override
	public Map<String, Class<? extends GomElement>> getGomElementMappings() {
		// The parent mappings are extended so that ALLOW and HIDE child tags are parsed into the
		// matching entry classes.
		final Map<String, Class<? extends GomElement>> mappings = super.getGomElementMappings();
		mappings.put(ENTRY_TAG_ALLOW, GomFilterAllowEntry.class);
		mappings.put(ENTRY_TAG_HIDE, GomFilterHideEntry.class);
		return mappings;
	}

	/**
	 * Adds an allow entry to the list.
	 *
	 * @param filterType the element filter type.
	 *
	 * @return the filter list.
	 */
	public GomFilterList allow(final FilterType filterType) {
		final GomFilterAllowEntry entry = new GomFilterAllowEntry();
		entry.setType(filterType);
		this.add(entry);
		return this;
	}

	/**
	 * Adds an hide entry to the list.
	 *
	 * @param filterType the element filter type.
	 *
	 * @return the filter list.
	 */
	public GomFilterList hide(final FilterType filterType) {
		final GomFilterHideEntry entry = new GomFilterHideEntry();
		entry.setType(filterType);
		this.add(entry);
		return this;
	}

	/**
	 * Checks if a filter type is allowed.
	 *
	 * @param filterType the filter type to check.
	 *
	 * @return <code>true</code> if selection is allowed.
	 */
	public boolean allows(final FilterType filterType) {
		// An empty list allows every type, but once any entry exists, only types with an explicit
		// ALLOW entry are allowed.
		if (this.isEmpty()) {
			return true;
		}

		for (final GomFilterEntry filterEntry : this) {
			// The comparison is exact identity, so ALLOW MEDIA does not allow PICTURE here;
			// wildcard expansion is not applied. HIDE entries are ignored by this method.
			if (filterEntry.getEntryType() == EntryType.ALLOW && filterType == filterEntry.getType()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if a filter type is hidden/denied.
	 *
	 * @param filterType the filter type to check.
	 *
	 * @return <code>true</code> if hidden/denied.
	 */
	public boolean hides(final FilterType filterType) {
		// An empty list hides nothing. The result is independent of allows(), so a type can be
		// both allowed and hidden.
		for (final GomFilterEntry filterEntry : this) {
			if (filterEntry.getEntryType() == EntryType.HIDE && filterType == filterEntry.getType()) {
				return true;
			}
		}
		return false;
	}
}
