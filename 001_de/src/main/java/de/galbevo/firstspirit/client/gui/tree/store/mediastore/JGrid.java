/*
 * Shows the elements of a list model as a grid of fixed-size cells on a JTable. Element index i
 * sits at row i / columns and column i % columns, and the column count follows the component's
 * width. The list model is wrapped in a TableModelAdapter that is installed later on the event
 * thread and rebuilt whenever cell size or model changes. Selection is kept in a separate list
 * selection model: the table's changeSelection only records a SelectionEvent, which the mouse
 * handler applies on press or release before notifying the selection handlers. Double-click
 * handlers receive the clicked element.
 */
package de.galbevo.firstspirit.client.gui.tree.store.mediastore;

import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.client.ui.FsBasicTableUI;
import de.galbevo.firstspirit.common.gui.SafeTableColumnModel;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * A grid of cells built on a JTable, laying out the elements of a list model row by row.
 */
@findbugs.SuppressWarnings("SE_BAD_FIELD")
public class JGrid extends JTable {
	/**
	 * Selection of list model indices, kept separately from the table's selection.
	 */
	private final ListSelectionModel _selections;

	/**
	 * Cell width in pixels with the spacing already added; it fixes each column's width and turns
	 * x coordinates into columns.
	 */
	private int _cellWidth;

	/**
	 * Cell height in pixels with the spacing already added; it is the row height and turns y
	 * coordinates into rows.
	 */
	private int _cellHeight;

	/**
	 * The list model as last passed to setModel; the table model built from it may be installed
	 * later.
	 */
	private ListModel _model;

	private TableCellRenderer _renderer;

	private int _spacing;

	private List<UnaryProcedure<Object>> _doubleClickHandlers;

	private List<UnaryProcedure<List<Object>>> _selectionChangeHandlers;

	// last selection request from the table, applied by the mouse handler
	private SelectionEvent _selectionEvent;

	/**
	 * The grid's own selection mode, read by the mouse handler and setSelection; it is separate
	 * from the table's SINGLE_SELECTION mode set in the constructor.
	 */
	private boolean _singleSelectionMode;

	private final MyMouseAdapter _mouseHandler;

	/**
	 * While true, fireSelectionChanged does nothing, so clearing and restoring the selection
	 * during a resize does not reach the handlers.
	 */
	private final AtomicBoolean _valueIsAdjusting = new AtomicBoolean(false);

	public JGrid(final List<?> l) {
		this(createModel(l));
	}

	/**
	 * Spacing is set before the cell sizes because both sizes include it: with 22 pixels of
	 * spacing, a cell is 100 + 22 = 122 pixels square.
	 */
	public JGrid(final ListModel model) {
		_spacing = 22;
		_cellWidth = 100 + _spacing;
		_cellHeight = 100 + _spacing;
		_selections = new DefaultListSelectionModel();
		_selections.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		setUI(new FsBasicTableUI());
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The model must be set after _selections exists, because setModel clears it.
		setModel(model);

		setShowGrid(false);
		setOpaque(false);

		_mouseHandler = new MyMouseAdapter();
		addMouseListener(_mouseHandler);
		// no table header
		setTableHeader(null);
	}

	/**
	 * Returns the currently set cell spacing which is applied to both rows and columns of the grid
	 *
	 * @return the current cell spacing
	 *
	 * @see #setCellSpacing(int)
	 */
	public int getCellSpacing() {
		return _spacing;
	}

	/**
	 * Sets the margin to the specified cell spacing in pixels. The same value will be used for both the grid's rows and columns.
	 *
	 * @param spacing the intercell width, in pixels
	 *
	 * @see #getCellSpacing()
	 * @see #setIntercellSpacing
	 */
	public void setCellSpacing(final int spacing) {
		// A change recomputes the cell size from the renderer and rebuilds the table model, since
		// the adapter reads the cell size only when it is created.
		if (spacing != _spacing) {
			_spacing = spacing;
			recalculateCellSize();
		}
	}

	/**
	 * The stored width is the given width plus the current spacing, so 100 becomes 122 with the
	 * default spacing; the model is rebuilt so columns pick up the new width.
	 */
	public void setCellWidth(final int width) {
		if (_cellWidth != width) {
			_cellWidth = width + _spacing;
			setIntercellSpacing(new Dimension(_spacing, _spacing));
			setModel(this._model);
		}
	}

	/**
	 * The stored height is the given height plus the current spacing; rebuilding the model makes
	 * the new adapter set the row height to it.
	 */
	public void setCellHeight(final int height) {
		if (_cellHeight != height) {
			_cellHeight = height + _spacing;
			setIntercellSpacing(new Dimension(_spacing, _spacing));
			setModel(_model);
		}
	}

	public int getCellWidth() {
		return _cellWidth;
	}

	public int getCellHeight() {
		return _cellHeight;
	}

	/**
	 * With a renderer the cell size is its preferred size for an empty, selected, focused cell
	 * plus the spacing; without one it falls back to 100 plus the spacing.
	 */
	private void recalculateCellSize() {
		if (_renderer != null) {
			final Dimension d = _renderer.getTableCellRendererComponent(this, null, true, true, 0, 0).getPreferredSize();
			_cellHeight = d.height + _spacing;
			_cellWidth = d.width + _spacing;
		} else {
			_cellWidth = 100 + _spacing;
			_cellHeight = 100 + _spacing;
		}

		setIntercellSpacing(new Dimension(_spacing, _spacing));
		setModel(_model);
	}

	public MouseListener getMouseHandler() {
		return this._mouseHandler;
	}

	@Override
	public void clearSelection() {
		// While the JTable constructor runs, this class's fields are still null, so the check
		// skips the work if this is called during construction.
		if (_selections != null) {
			_selections.clearSelection();
			super.clearSelection();
			fireSelectionChanged();
		}
	}

	/**
	 * Elements are matched with List.contains, so equals decides what is selected and elements
	 * absent from the model are ignored. Handlers are notified once by clearSelection and once
	 * more for each matched element.
	 */
	public void setSelection(final List<Object> list) {
		if (_model != null) {
			// This checks the grid's own selection mode, so more than one element is rejected
			// only in single selection mode.
			if (isSingleSelectionMode() && list.size() > 1) {
				throw new IllegalArgumentException("Multiple selection not allowed!");
			}

			clearSelection();
			for (int i = 0; i < _model.getSize(); ++i) {
				final Object model = _model.getElementAt(i);
				if (list.contains(model)) {
					_selections.addSelectionInterval(i, i);
					fireSelectionChanged();
				}
			}
		}
	}

	/**
	 * Throws in single selection mode even when start equals end.
	 */
	public void setSelection(final int start, final int end) {
		if (_model != null) {
			if (isSingleSelectionMode()) {
				throw new IllegalArgumentException("Multiple selection not allowed!");
			}

			clearSelection();
			_selections.addSelectionInterval(start, end);
			fireSelectionChanged();
		}
	}

	@Override
	protected TableColumnModel createDefaultColumnModel() {
		return new SafeTableColumnModel();
	}

	/**
	 * Handlers get the selected elements in model order; nothing is built when no handler is
	 * registered.
	 */
	private void fireSelectionChanged() {
		if (_valueIsAdjusting.get()) {
			return;
		}

		if (_selectionChangeHandlers != null) {
			final List<Object> selectedData = getSelectedData();
			for (final UnaryProcedure<List<Object>> handler : _selectionChangeHandlers) {
				handler.invoke(selectedData);
			}
		}
	}

	/**
	 * Adds a handler that is called with the selected data when the selection changes
	 *
	 * @param l the handler to be added
	 */
	public void addSelectionListener(final UnaryProcedure<List<Object>> l) {
		if (l == null) {
			return;
		}

		if (_selectionChangeHandlers == null) {
			_selectionChangeHandlers = new LinkedList<>();
		}

		_selectionChangeHandlers.add(l);
	}

	/**
	 * Removes a selection change handler
	 *
	 * @param l the handler to be removed
	 */
	public void removeSelectionListener(final UnaryProcedure<List<Object>> l) {
		if (l == null) {
			return;
		}

		if (_selectionChangeHandlers != null) {
			// The list is dropped once it is empty, so later notifications skip building the
			// selected data.
			if (_selectionChangeHandlers.remove(l) && _selectionChangeHandlers.size() == 0) {
				_selectionChangeHandlers = null;
			}
		}
	}

	/**
	 * Adds a handler that is called with the double-clicked element
	 *
	 * @param l the handler to be added
	 */
	public void addDoubleClickHandler(final UnaryProcedure<Object> l) {
		if (l == null) {
			return;
		}

		if (_doubleClickHandlers == null) {
			_doubleClickHandlers = new LinkedList<>();
		}

		_doubleClickHandlers.add(l);
	}

	/**
	 * Removes a double click handler
	 *
	 * @param l the handler to be removed
	 */
	public void removeDoubleClickHandler(final UnaryProcedure<Object> l) {
		if (l == null) {
			return;
		}

		if (_doubleClickHandlers != null) {
			if (_doubleClickHandlers.remove(l) && _doubleClickHandlers.size() == 0) {
				_doubleClickHandlers = null;
			}
		}
	}

	@Override
	public void changeSelection(final int rowIndex, final int columnIndex, final boolean toggle, final boolean extend) {
		// Does not touch the table selection; the recorded request is applied and cleared by the
		// mouse handler on the next left button press or release.
		_selectionEvent = new SelectionEvent(rowIndex, columnIndex, toggle, extend);
	}

	/**
	 * Walks from the lowest to the highest selected index and keeps only indices that are selected
	 * and inside the model, because selectAll and the resize logic can mark empty trailing cells.
	 * For selected indices 1, 3 and 9 with 5 elements, the result holds elements 1 and 3.
	 */
	public List<Object> getSelectedData() {
		final int start = _selections.getMinSelectionIndex();
		if (start == -1) {
			return Collections.emptyList();
		}

		final List<Object> result = new LinkedList<>();
		final int end = _selections.getMaxSelectionIndex();
		for (int i = start; i <= end; ++i) {
			// skip selected indices beyond the end of the model
			if (_selections.isSelectedIndex(i) && i < _model.getSize()) {
				result.add(_model.getElementAt(i));
			}
		}

		return result;
	}

	// Get the data stored at a specific cell.
	public Object getDataAt(final int rowIndex, final int columnIndex) {
		return getModel().getValueAt(rowIndex, columnIndex);
	}

	// Computes the row for a point from the cell height; out of range yields the row count.
	public int getRowForLocation(final Point2D location) {
		// The fraction is truncated, so y = 250 with 122-pixel rows gives row 2; y = -10 gives 0,
		// since truncation rounds toward zero.
		final double currentRow = (location.getY() / _cellHeight);
		int newRow = (int) currentRow;
		if (newRow > getRowCount() || newRow < 0) {
			newRow = getRowCount();
		}

		return newRow;
	}

	// Computes the column for a point from the cell width; out of range yields the column count.
	public int getColumnForLocation(final Point2D location) {
		// With 122-pixel columns, x = 370 gives column 3; any column past the column count becomes
		// the column count, which callers compare against.
		final double currentCol = (location.getX() / _cellWidth);
		int newCol = (int) currentCol;
		if (newCol > getColumnCount() || newCol < 0) {
			newCol = getColumnCount();
		}

		return newCol;
	}

	@Override
	public void selectAll() {
		// Every cell of every row is selected, including empty cells after the last element; those
		// indices are filtered out by getSelectedData.
		final int rowCount    = this.getRowCount();
		final int columnCount = this.getColumnCount();

		for (int x = 0; x < rowCount; ++x) {
			for (int y = 0; y < columnCount; ++y) {
				final int index = this.getIndex(x, y);
				_selections.addSelectionInterval(index, index);
			}
		}

		this.fireSelectionChanged();
		this.repaint();
	}

	/**
	 * Answers from the grid's own selection, so the UI paints cells by list index rather than by
	 * the table's selection.
	 */
	public boolean isCellSelected(final int rowIndex, final int columnIndex) {
		return _selections.isSelectedIndex(getIndex(rowIndex, columnIndex));
	}

	public void setModelData(final List<?> l) {
		setModel(createModel(l));
	}

	/**
	 * The model reads the given list on each call, so changes to that list show up but fire no
	 * list events.
	 */
	private static ListModel createModel(final List<?> data) {
		return new AbstractListModel() {
			private static final long serialVersionUID = 0L;

			public Object getElementAt(final int index) {
				return data.get(index);
			}

			public int getSize() {
				return data.size();
			}
		};
	}

	/**
	 * The list model is stored and the selection cleared at once, while the table model swap runs
	 * later on the event thread. The old adapter is detached first so it stops listening to
	 * resizes and data changes of the grid and the previous model.
	 */
	public void setModel(final ListModel model) {
		_model = model;
		EventDispatchThreadHelper.invokeLater(new Runnable() {
			@Override
			public void run() {
				final TableModel old = JGrid.this.getModel();
				if (old instanceof TableModelAdapter) {
					((TableModelAdapter) old).detach();
				}
				JGrid.this.setModel(new TableModelAdapter(JGrid.this, model, _cellWidth, _cellHeight));
			}
		});
		_selections.clearSelection();
	}

	@Override
	public void createDefaultColumnsFromModel() {
		final TableModel m = getModel();
		if (m != null) {
			// Remove any current columns
			final TableColumnModel cm = getColumnModel();
			// Columns are rebuilt from scratch so their count matches the adapter's column count
			// after a structure change.
			while (cm.getColumnCount() > 0) {
				cm.removeColumn(cm.getColumn(0));
			}

			// Create new columns from the data model info
			for (int i = 0; i < m.getColumnCount(); ++i) {
				final TableColumn newColumn = new TableColumn(i);
				// Equal minimum and maximum width keeps every column exactly one cell wide
				// whatever the table width.
				newColumn.setMinWidth(_cellWidth);
				newColumn.setMaxWidth(_cellWidth);
				addColumn(newColumn);
			}
		}
	}

	public Object getValueAt(final int rowIndex, final int columnIndex) {
		final int index = getIndex(rowIndex, columnIndex);
		// Cells after the last element map to indices at or past the model size and read as null.
		if (index < _model.getSize()) {
			return _model.getElementAt(index);
		}

		return null;
	}

	public int getIndex(final int rowIndex, final int columnIndex) {
		// Row-major order: with 4 columns, row 2 and column 1 give index 4 * 2 + 1 = 9.
		return getColumnCount() * rowIndex + columnIndex;
	}

	/**
	 * Set the renderer that will be used to render each cell.
	 */
	public void setCellRenderer(final TableCellRenderer e) {
		_renderer = e;
		// the cell size follows the renderer's preferred size
		recalculateCellSize();
	}

	// Empty cells after the last element get a transparent default renderer.
	@Override
	public TableCellRenderer getCellRenderer(final int rowIndex, final int columnIndex) {
		// Only cells in the last row whose index lies beyond the model are empty; they get the
		// String renderer with its component set non-opaque so nothing is painted there.
		if (rowIndex >= getRowCount() - 1 && getIndex(rowIndex, columnIndex) >= _model.getSize()) {
			final TableCellRenderer result = this.getDefaultRenderer(String.class);
			final JComponent c = (JComponent) result.getTableCellRendererComponent(this, null, false, false, 0, 0);
			c.setOpaque(false);
			return result;
		}

		assert _renderer != null : "cell renderer not set";
		return _renderer;
	}

	/**
	 * Have the Grid take up the slack if its in a JViewport.
	 */
	@Override
	public boolean getScrollableTracksViewportHeight() {
		final Container parent = getParent();
		// The grid is stretched to the viewport's height only while its preferred height is
		// smaller than the viewport.
		return (parent instanceof JViewport) && getPreferredSize().height < parent.getHeight();
	}

	public boolean isSingleSelectionMode() {
		return _singleSelectionMode;
	}

	public void setSingleSelectionMode(final boolean singleSelectionMode) {
		_singleSelectionMode = singleSelectionMode;
	}


	/**
	 * Exposes a list model as a table whose column count depends on the table's width. Cell width
	 * and height are fixed when the adapter is created.
	 */
	private final class TableModelAdapter extends AbstractTableModel {
		private static final long serialVersionUID = 0L;

		private int _colCount;

		private final ListModel _listModel;

		private final JTable _table;

		private final ComponentAdapter _componentAdapter;

		private final ListDataListener _dataListener;

		public TableModelAdapter(final JTable table, final ListModel listModel, final int cellWidth, final int cellHeight) {
			_listModel = listModel;
			_table = table;
			// Before the table has been laid out its width may be 0, which gives 0 columns;
			// getRowCount then reports one row.
			_colCount = table.getWidth() / cellWidth;

			_componentAdapter = new ComponentAdapter() {
				@Override
				public void componentResized(final ComponentEvent e) {
					// The selected elements are copied and the selection cleared before the
					// structure change, then selected again by equality, because their row and
					// column positions move when the column count changes.
					_valueIsAdjusting.set(true);
					final List<Object> selectedData = new ArrayList<>(getSelectedData());
					if (!selectedData.isEmpty()) {
						clearSelection();
					}

					// At least one column is kept, so a grid narrower than one cell still shows
					// its elements in a single column.
					_colCount = Math.max(1, e.getComponent().getWidth() / cellWidth);
					// The structure change recreates the columns, so their fixed width is set
					// again right after it.
					fireTableStructureChanged();
					for (int i = 0; i < table.getColumnModel().getColumnCount(); ++i) {
						final TableColumn column = table.getColumnModel().getColumn(i);
						column.setMinWidth(cellWidth);
						column.setMaxWidth(cellWidth);
					}

					// restore the selection after the layout changed
					if (!selectedData.isEmpty()) {
						for (int i = 0; i < listModel.getSize(); ++i) {
							final Object element = listModel.getElementAt(i);
							if (selectedData.contains(element)) {
								_selections.addSelectionInterval(i, i);
							}
						}
					}
					_valueIsAdjusting.set(false);
				}
			};
			table.addComponentListener(_componentAdapter);
			// Any change in the list model may alter the row count, so each kind of list event
			// triggers a full structure change.
			_dataListener = new ListDataListener() {
				public void contentsChanged(final ListDataEvent e) {
					fireTableStructureChanged();
				}

				public void intervalAdded(final ListDataEvent e) {
					fireTableStructureChanged();
				}

				public void intervalRemoved(final ListDataEvent e) {
					fireTableStructureChanged();
				}
			};
			_listModel.addListDataListener(_dataListener);

			// Deferred to a later event-thread turn so the row height is set after the table has
			// installed this adapter.
			EventDispatchThreadHelper.invokeLater(new Runnable() {
				@Override
				public void run() {
					table.setRowHeight(cellHeight);
				}
			});
		}

		private void detach() {
			_table.removeComponentListener(_componentAdapter);
			_listModel.removeListDataListener(_dataListener);
		}

		@Override
		public int getColumnCount() {
			return _colCount;
		}


		@Override
		public int getRowCount() {
			if (_colCount == 0) {
				return 1;
			}
			// Rounds up: 7 elements in 3 columns give (7 + 3 - 1) / 3 = 3 rows, the last holding
			// one element.
			return (_listModel.getSize() + _colCount - 1) / _colCount;
		}

		@Override
		public Object getValueAt(final int rowIndex, final int columnIndex) {
			// defensive programming (robustness)
			final int index = getColumnCount() * rowIndex + columnIndex;
			if (index > -1 && index < _listModel.getSize()) {
				return _listModel.getElementAt(index);
			}
			return null;
		}
	}


	/**
	 * Holds the arguments of one changeSelection call until the mouse handler applies them.
	 */
	private static class SelectionEvent {
		public final int rowIndex;

		public final int columnIndex;

		public final boolean toggle;

		public final boolean extend;

		public SelectionEvent(final int rowIndex, final int columnIndex, final boolean toggle, final boolean extend) {
			this.rowIndex = rowIndex;
			this.columnIndex = columnIndex;
			this.toggle = toggle;
			this.extend = extend;
		}
	}


	private class MyMouseAdapter extends MouseAdapter {
		@Override
		public void mouseClicked(final MouseEvent e) {
			// Only a left button double click is handled, and only when a double-click handler is
			// registered.
			if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2 && _doubleClickHandlers != null) {
				final Point location = e.getPoint();
				final int row    = (location.y / _cellHeight);
				final int col    = (location.x / _cellWidth);
				// The column model's count is used, so a click beyond the last column, such as x =
				// 500 with three 122-pixel columns, is ignored.
				final int colCount = getColumnModel().getColumnCount();

				if (col >= colCount || row >= getRowCount()) {
					// click outside the grid's cells
					return;
				}

				final int index = row * colCount + col;
				// An empty cell in the last row maps past the model size and notifies no handler.
				if (index < _model.getSize()) {
					final Object value = _model.getElementAt(index);
					for (final UnaryProcedure<Object> l : _doubleClickHandlers) {
						l.invoke(value);
					}
				}
			}
		}

		@Override
		public void mousePressed(final MouseEvent e) {
			// Selection is applied on press as well as on release; the pending SelectionEvent is
			// cleared after the first, so the release that follows applies nothing.
			mouseReleased(e);
		}

		@Override
		public void mouseReleased(final MouseEvent e) {
			if (SwingUtilities.isLeftMouseButton(e) && _selectionEvent != null) {
				final int index = getIndex(_selectionEvent.rowIndex, _selectionEvent.columnIndex);
				// In single selection mode, a toggle click on the selected cell clears the
				// selection; any other click selects just that cell.
				if (_singleSelectionMode) {
					if (_selectionEvent.toggle && _selections.isSelectedIndex(index)) {
						_selections.clearSelection();
					} else {
						_selections.setSelectionInterval(index, index);
					}
				} else {
					// In multiple selection mode, a toggle click adds or removes the cell, a
					// toggle that also extends always adds it, extend alone selects the range from
					// the anchor to the cell, and a plain click replaces the selection with the
					// cell.
					if (_selectionEvent.toggle) {
						if (_selections.isSelectedIndex(index) && !_selectionEvent.extend) {
							_selections.removeSelectionInterval(index, index);
						} else {
							_selections.addSelectionInterval(index, index);
						}
					} else if (_selectionEvent.extend) {
						_selections.setSelectionInterval(_selections.getAnchorSelectionIndex(), index);
					} else {
						_selections.clearSelection();
						_selections.addSelectionInterval(index, index);
					}
				}

				fireSelectionChanged();
				_selectionEvent = null;
				repaint();
			} else if (e.isPopupTrigger()) {
				// select the cell under the pointer for the popup
				final int row = getRowForLocation(e.getPoint());
				final int col = getColumnForLocation(e.getPoint());
				// A popup over an already selected cell keeps the selection; otherwise the
				// selection is cleared and the cell under the pointer selected if it holds an
				// element.
				if (col >= getColumnCount() || !isCellSelected(row, col)) {
					_selections.clearSelection();
					if (col < getColumnCount() && getDataAt(row, col) != null) {
						final int index = getIndex(row, col);
						_selections.setSelectionInterval(index, index);
					}

					fireSelectionChanged();
					repaint();
				}
			}
		}
	}
}
