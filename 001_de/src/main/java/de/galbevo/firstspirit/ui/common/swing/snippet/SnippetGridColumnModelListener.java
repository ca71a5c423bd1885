package de.galbevo.firstspirit.ui.common.swing.snippet;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;

/**
 * Keeps track of the snippet grid column model.
 */
public class SnippetGridColumnModelListener implements TableColumnModelListener {
  private final SnippetTable<?> _grid;
  private int _columnWidth;

  /**
   * Constructor
   * @param grid
   */
  public SnippetGridColumnModelListener(SnippetTable<?> grid) {
    _grid = grid;
    // -1 means no fixed width. Columns that are added then keep their default sizing.
    _columnWidth = -1;
  }

  /**
   * Get the column width
   * @return the column width, or -1 if none was set
   */
  public int getColumnWidth() {
    return _columnWidth;
  }

  /**
   * Set the column width
   * @param columnWidth the column width to set
   */
  public void setColumnWidth(int columnWidth) {
    _columnWidth = columnWidth;
  }

  @Override
  public void columnAdded(TableColumnModelEvent e) {
    // only fix the width when a column width was set
    if (_columnWidth > 0) {
      TableColumn column = _grid.getColumnModel().getColumn(e.getToIndex());
      // Setting min, max, preferred and width to the same value and disabling resizing locks the
      // column against layout and user drags.
      column.setMinWidth(_columnWidth);
      column.setMaxWidth(_columnWidth);
      column.setPreferredWidth(_columnWidth);
      column.setWidth(_columnWidth);
      column.setResizable(false);
    }
  }

  @Override
  public void columnRemoved(TableColumnModelEvent e) {
  }

  @Override
  public void columnMoved(TableColumnModelEvent e) {
  }

  @Override
  public void columnMarginChanged(ChangeEvent e) {
  }

  @Override
  public void columnSelectionChanged(ListSelectionEvent e) {
  }
}
