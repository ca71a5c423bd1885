/*
 * Lays a flat SnippetGridModel out as a table, filling rows left to right across a configurable
 * column count. The row count is cached as the ceiling of the item count over the column count.
 * Add, remove, move and load events recount the rows and fire a structure change later on the
 * event dispatch thread. A modification only repaints the affected row. Cells past the last item
 * map to index -1 and read as null.
 */
package de.galbevo.firstspirit.ui.common.swing.snippet;

import de.galbevo.common.gui.EventDispatchThreadHelper;

import javax.swing.table.AbstractTableModel;

public class SnippetTableModel<T> extends AbstractTableModel {
	private final SnippetGridModel<T> _model;
	private final SnippetGridModel.Listener.Adapter _modelListener;
	private int _rows;
	private int _columns = 1;

	SnippetTableModel(final SnippetGridModel<T> model) {
		_model = model;
		_modelListener = new SnippetsModelListener();
		_model.addListener(_modelListener);
		// The listener is registered before the first count so later model changes keep the cached
		// row count current.
		updateRowCount();
	}

	private void updateRowCount() {
		int rows = _model.size() / _columns;
		// Ceiling division. For example, 7 items in 3 columns give 2 full rows plus 1 partial row,
		// so 3. An empty model gives 0.
		if ((_model.size() % _columns) > 0) rows += 1;
		_rows = rows;
	}

	@Override
	public int getRowCount() {
		return _rows;
	}

	@Override
	public int getColumnCount() {
		return _columns;
	}

	public void setColumnCount(final int columns) {
		// Values below 1 are clamped to 1, so updateRowCount never divides by zero.
		_columns = Math.max(columns, 1);
		updateRowCount();
		fireTableStructureChanged();
	}

	@Override
	public T getValueAt(final int rowIndex, final int columnIndex) {
		int modelIndex = getModelIndex(rowIndex, columnIndex);
		return getValueAt(modelIndex);
	}

	public T getValueAt(final int modelIndex) {
		if (modelIndex != -1) {
			return _model.get(modelIndex);
		}
		return null;
	}

	public int getModelIndex(final int rowIndex, final int columnIndex) {
		if (rowIndex == -1 || columnIndex == -1) {
			return -1;
		}

		// For example, row 2, column 1 with 3 columns gives index 7. The trailing empty cells of a
		// partial last row fall outside the model size and yield -1.
		int modelIndex = rowIndex * _columns + columnIndex;
		if (modelIndex > -1 && modelIndex < _model.size()) {
			return modelIndex;
		}
		return -1;
	}

	int getModelSize() {
		return _model.size();
	}

	private class SnippetsModelListener extends SnippetGridModel.Listener.Adapter {
		@Override
		public void onLoad() {
			reload();
		}

		@Override
		public void onItemAdded(final int index) {
			reload();
		}

		@Override
		public void onItemRemoved(final int index) {
			reload();
		}

		@Override
		public void onItemMoved(final int oldIndex, final int newIndex) {
			reload();
		}

		@Override
		public void onItemModified(final int index) {
			// The row is computed when the runnable runs, so it uses the column count in effect at
			// that moment rather than at event time.
			EventDispatchThreadHelper.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Maps the model index to its table row for the current column count.
					final int row = index / _columns;
					fireTableRowsUpdated(row, row);
				}
			});
		}

		private void reload() {
			// Both the recount and the structure event are deferred to the event dispatch thread,
			// so the table sees the new row count only there.
			EventDispatchThreadHelper.invokeLater(new Runnable() {
				@Override
				public void run() {
					updateRowCount();
					fireTableStructureChanged();
				}
			});
		}
	}
}
