package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.common.GomDoc;
import de.galbevo.common.Mandatory;

/**
 * A hide filter entry for hiding(denying) the selection of a specified type.
 */
public class GomFilterHideEntry extends AbstractGomFilterEntry {

	private static final long serialVersionUID = 0L;

	/**
	 * The default GOM tag for element representation of instances of this class.
	 */
	public static final String TAG = "HIDE";

	private FilterType _filterType;

	/**
	 * Creates an instance of this class.
	 */
	public GomFilterHideEntry() {
		super();
	}

	/**
	 * Creates an instance of this class with a specific filter entry type
	 *
	 * @param filterType the filter entry type. See {@link FilterType}
	 */
	public GomFilterHideEntry(final FilterType filterType) {
		super();
		// The filter type may stay null when the no-argument constructor is used and setType is
		// never called.
		this._filterType = filterType;
	}

	@Override
	protected String getDefaultTag() {
		return TAG;
	}

	@GomDoc(
			description = "The store element filter type.",
			since = "4.2")
	@Mandatory
	@Override
	public FilterType getType() {
		return this._filterType;
	}

	/**
	 * Sets the {@link FilterType}
	 *
	 * @param filterType the filter entry type
	 */
	public void setType(final FilterType filterType) {
		this._filterType = filterType;
	}

	@Override
	public EntryType getEntryType() {
		// This is fixed to HIDE regardless of the filter type, which is how GomFilterList tells
		// hide entries from allow entries.
		return EntryType.HIDE;
	}

	@Override
	public String getStringRepresentation() {
		// This throws NullPointerException if no filter type has been set.
		return this.getType().getStringRepresentation();
	}
}
