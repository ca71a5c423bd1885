package de.galbevo.firstspirit.ui.views.swing.templatestore;

import de.galbevo.firstspirit.ui.views.swing.contentstore.table.OrderInformation;
import de.galbevo.firstspirit.ui.views.swing.contentstore.table.QueryResultsTableModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.RowSorter;
import javax.swing.SortOrder;

/**
 * Row sorter for query results that does not sort in memory: it only keeps the sort key chosen
 * in the table header (one column, ascending or descending) so the query can be run again with
 * that order. Rows are shown in model order.
 */
class QueryResultsTableSorter extends RowSorter<QueryResultsTableModel> {

	/**
	 * The model runs the query, knows which columns it can order by and turns a column and
	 * direction into an OrderInformation.
	 */
	private final QueryResultsTableModel _model;
	private List<SortKey> _sortKeys = Collections.emptyList();

	QueryResultsTableSorter(final QueryResultsTableModel model) {
		_model = model;
	}

	/**
	 * @return the order for the current sort key, or {@code null} if the results are not sorted
	 */
	OrderInformation getOrderInformation() {
		if (_sortKeys.isEmpty()) {
			return null;
		}
		final SortKey key = _sortKeys.get(0);
		// Any order other than DESCENDING, UNSORTED included, asks the model for ascending order.
		return _model.getOrderInformation(key.getColumn(), key.getSortOrder() != SortOrder.DESCENDING);
	}

	@Override
	public QueryResultsTableModel getModel() {
		return _model;
	}

	@Override
	public void toggleSortOrder(final int column) {
		// A click on a column the model cannot order by keeps the current key and fires no event.
		if (!_model.isSortable(column)) {
			return;
		}
		SortOrder order = SortOrder.ASCENDING;
		// A second click on the ascending column makes it descending; every other click, also one
		// on a descending column, starts ascending again.
		if (!_sortKeys.isEmpty() && _sortKeys.get(0).getColumn() == column && _sortKeys.get(0).getSortOrder() == SortOrder.ASCENDING) {
			order = SortOrder.DESCENDING;
		}
		setSortKeys(Collections.singletonList(new SortKey(column, order)));
	}

	@Override
	public int convertRowIndexToModel(final int index) {
		// Rows are never reordered here, so view and model indices are always the same.
		return index;
	}

	@Override
	public int convertRowIndexToView(final int index) {
		return index;
	}

	@Override
	public void setSortKeys(final List<? extends SortKey> keys) {
		// The keys are copied, so later changes to the caller's list do not change the sort; null
		// clears it.
		_sortKeys = keys != null ? Collections.unmodifiableList(new ArrayList<SortKey>(keys)) : Collections.<SortKey>emptyList();
		fireSortOrderChanged();
	}

	@Override
	public List<? extends SortKey> getSortKeys() {
		return _sortKeys;
	}

	@Override
	public int getViewRowCount() {
		return _model.getRowCount();
	}

	@Override
	public int getModelRowCount() {
		return _model.getRowCount();
	}

	/**
	 * No view-to-model mapping is kept, so model changes need no handling.
	 */
	@Override
	public void modelStructureChanged() {
	}

	@Override
	public void allRowsChanged() {
	}

	@Override
	public void rowsInserted(final int firstRow, final int endRow) {
	}

	@Override
	public void rowsDeleted(final int firstRow, final int endRow) {
	}

	@Override
	public void rowsUpdated(final int firstRow, final int endRow) {
	}

	@Override
	public void rowsUpdated(final int firstRow, final int endRow, final int column) {
	}
}
