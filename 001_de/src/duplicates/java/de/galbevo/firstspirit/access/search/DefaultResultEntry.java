/*
 * Models one search hit, identified by a store type and an element id, with a score and an
 * optional map of extra values. toStoreElement resolves the hit through the StoreAgent specialist.
 * Equality looks only at id and store type, so hits that differ in score or data are equal.
 * Sorting uses an integer index read from the data map.
 */
package de.galbevo.firstspirit.access.search;

import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.StoreAgent;
import de.galbevo.firstspirit.server.search.SearchResultDTO;

import java.io.Serializable;
import java.util.Map;

@SuppressWarnings("UnusedDeclaration")
public class DefaultResultEntry implements ResultEntry, Comparable<DefaultResultEntry> {
    private static final long serialVersionUID = 0;
    private final float _score;
    final long _id;
    final Store.Type _storeType;
    private final Map<String,Serializable> _data;

    public DefaultResultEntry(final Store.Type storeType, final long id, final float score, final Map<String, Serializable> data) {
        _storeType = storeType;
        _id = id;
        _score = score;
        _data = data;
    }

    @Override
    public long getId() {
        return _id;
    }

    @Override
    public Store.Type getStoreType() {
        return _storeType;
    }

    @Override
    public float getScore() {
        return _score;
    }

    @Override
    public IDProvider toStoreElement(final SpecialistsBroker specialistsBroker) {
        // requireSpecialist, then the store for this type, then the element with this id.
        return specialistsBroker.requireSpecialist(StoreAgent.TYPE).getStore(_storeType).getStoreElement(_id);
    }

    @Override
    public int hashCode() {
        // The hash folds the id and then the store type over a fixed seed; score and data are left
        // out, matching equals.
        return HashCodeBuilder.hash(HashCodeBuilder.hash(-878509287, _id), _storeType);
    }

    @Override
    public boolean equals(final Object o) {
        // Any ResultEntry implementation can be equal to this one, not only a DefaultResultEntry.
        return o == this || o instanceof ResultEntry && equals((ResultEntry) o);
    }

    private boolean equals(final ResultEntry entry) {
        return _id == entry.getId() && _storeType == entry.getStoreType();
    }

    @Override
    public String toString() {
        return super.toString() + '{'+ _id + ',' + _storeType + '}';
    }

    @Override
    public Object getData(final String key) {
        // With no data map, every key yields null.
        if(_data != null) {
            return _data.get(key);
        }
        return null;
    }

    @Override
    public int compareTo(final DefaultResultEntry o) {
        // Example: an entry with index 3 compared with one that has no index gives 3 versus
        // Integer.MAX_VALUE, so the indexed entry sorts first.
        final int mySortIndex = getSortIndex();
        final int otherSortIndex = o.getSortIndex();

        return Integer.compare(mySortIndex, otherSortIndex);
    }

    private int getSortIndex() {
        // The stored value must be an Integer, or the cast throws ClassCastException.
        final Integer sortIndex = (Integer) getData(SearchResultDTO.SORT_INDEX_KEY);
        if (sortIndex != null) {
            return sortIndex;
        }
        // if no index present, use the highest possible field to avoid them falling to the beginning.
        return Integer.MAX_VALUE;
    }

}
