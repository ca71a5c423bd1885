package de.galbevo.firstspirit.access.search;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.server.search.SearchResultDTO;

import java.io.Serializable;
import java.util.Map;

/**
 *
 * The DefaultResultEntry class can be used in result lists to identify
 * search results in project elements.
 *
 */
public class DefaultResultEntry implements ResultEntry, Comparable<DefaultResultEntry> {

	private static final long serialVersionUID = 0L;
	/**
	 * The id and store type are package-private so that ContentResultEntry.toString can read them.
	 */
	final long               _id;
	final Store.Type               _storeType;
	private final float _score;
	private final Map<String, Serializable> _data;

	/**
	 * Constructs a new default result entry for the given id in the given store type.
	 *
	 * @param storeType  the store type of the result entry
	 * @param id         the id of the result entry
	 * @param score      the score of the result entry
	 * @param data       additional data
	 */
	public DefaultResultEntry(Store.Type storeType, final long id, final float score, final Map<String, Serializable> data) {
		this._storeType = storeType;
		this._id = id;
		this._score = score;
		this._data = data;
	}

	@Override
	public long getId() {
		return this._id;
	}

	@Override
	public Store.Type getStoreType() {
		return this._storeType;
	}

	@Override
	public float getScore() {
		return this._score;
	}

	/**
	 * Returns the project element from the storage specified by
	 * {@link #getStoreType()} with an id of {@link #getId()}.
	 * It is used to transform the references in the result to
	 * existing project elements.
	 *
	 * @param agent  The currently used
	 *               {@link de.galbevo.firstspirit.agency.SpecialistsBroker}.
	 * @return The referenced store element.
	 */
	@Override
	public IDProvider toStoreElement(final SpecialistsBroker agent) {
		final StoreAgent storeAgent = agent.requireSpecialist(StoreAgent.TYPE);
		final Store store = storeAgent.getStore(this._storeType);
		return store.getStoreElement(this._id);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// The hash uses only id and store type, matching equals. Score and data are left out.
		return HashCodeBuilder.hash(HashCodeBuilder.hash(-878509287,
		                                                 this._id),
		                            this._storeType);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object o) {
		// Any ResultEntry with the same id and store type counts as equal, whatever its class,
		// score or data.
		return (o == this) || (o instanceof ResultEntry && equals((ResultEntry) o));
	}

	private boolean equals(final ResultEntry entry) {
		return this._id == entry.getId() && this._storeType == entry.getStoreType();
	}

	@Override
	public String toString() {
		return super.toString() + '{' + this._id + ',' + this._storeType + '}';
	}

	@Override
	public Object getData(final String key) {
		// Data is optional. A null map yields null for every key, the same as a missing key.
		if (this._data != null) {
			return this._data.get(key);
		}
		else {
			return null;
		}
	}

	@Override
	public int compareTo(final DefaultResultEntry o) {
		// The order uses only the sort index, so compareTo can return 0 for entries that equals
		// treats as different.
		final int mySortIndex = getSortIndex();
		final int otherSortIndex = o.getSortIndex();
		// Integer.compare avoids the overflow a subtraction would cause. For example, MAX_VALUE
		// minus -1 would wrap to a negative number.
		return Integer.compare(mySortIndex, otherSortIndex);
	}

	private int getSortIndex() {
		// The value under SORT_INDEX_KEY must be an Integer. Any other type throws a
		// ClassCastException.
		final Integer sortIndex = (Integer) getData(SearchResultDTO.SORT_INDEX_KEY);
		if (sortIndex != null) {
			return sortIndex.intValue();
		}
		else {
			// Entries without a sort index sort after every indexed entry.
			return Integer.MAX_VALUE;
		}
	}
}
