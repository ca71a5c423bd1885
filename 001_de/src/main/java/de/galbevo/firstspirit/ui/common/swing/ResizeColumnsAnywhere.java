/*
 * Lets the user resize table columns by dragging a cell border within the rows, reusing the table
 * header's resizing-column state. mouseMoved swaps in a resize cursor while the pointer is within
 * 3 px of a cell edge of a resizable column and restores the earlier cursor otherwise.
 * mousePressed picks that column and stores an offset, mouseDragged derives the new width from the
 * pointer and that offset, and mouseReleased clears the header state. on registers one instance as
 * both mouse and motion listener, since presses and drags arrive through different listener
 * interfaces.
 */
package de.galbevo.firstspirit.ui.common.swing;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

/**
 * A mouse listener, assigned to a JTable to support inline resizing of the columns.
 */
public class ResizeColumnsAnywhere extends MouseAdapter {
  /**
   * Compared by identity in mouseMoved to tell whether the resize cursor is the one currently
   * showing.
   */
  private static final Cursor RESIZE_CURSOR = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
  private final JTable _table;
  /**
   * Pointer x minus the column width at press time (plus it in right-to-left), so the width
   * follows as x minus offset. Example: a 100 px column pressed at x = 250 gives 150; dragging to
   * 270 gives a width of 120.
   */
  private int _offset;
  /**
   * The cursor the table had before the resize cursor was set, restored when the pointer leaves an
   * edge.
   */
  private Cursor _cursor;

  /**
   * Enables the resizability of the columns of a JTable directly on its rows.
   *
   * @param table        the affected table
   * @param hideTheHeads if {@code true} then the table heads will be hidden.
   */
  public static void on(JTable table, boolean hideTheHeads) {
    ResizeColumnsAnywhere column = new ResizeColumnsAnywhere(table);
    table.addMouseListener(column);
    table.addMouseMotionListener(column);
    if (hideTheHeads) {
      // Zero preferred, minimum and maximum sizes keep layouts from reserving room for the hidden
      // header.
      Dimension noDimension = new Dimension(0, 0);
      JTableHeader header = table.getTableHeader();
      header.setPreferredSize(noDimension);
      header.setMinimumSize(noDimension);
      header.setMaximumSize(noDimension);
      header.setVisible(false);
    }
  }

  private ResizeColumnsAnywhere(final JTable table) {
    this._table = table;
  }

  @Override
  public void mousePressed(final MouseEvent e) {
    // Clears any dragged or resizing column left in the header, so a press away from an edge
    // starts no resize.
    getTableHeader().setDraggedColumn(null);
    getTableHeader().setDraggedDistance(0);
    getTableHeader().setResizingColumn(null);

    final Point p = e.getPoint();
    final TableColumn resizingColumn = getResizingColumn(p);
    if (isResizable(resizingColumn)) {
      getTableHeader().setResizingColumn(resizingColumn);
      _offset = isLeftToRight() ? p.x - resizingColumn.getWidth() : p.x + resizingColumn.getWidth();
    }
  }

  @Override
  public void mouseReleased(final MouseEvent e) {
    getTableHeader().setDraggedColumn(null);
    getTableHeader().setResizingColumn(null);
  }

  @Override
  public void mouseMoved(final MouseEvent e) {
    final boolean isResizeCursor = _table.getCursor() == RESIZE_CURSOR;
    final TableColumn col = getResizingColumn(e.getPoint());
    if (!isResizable(col)) {
      if (isResizeCursor) {
        _table.setCursor(_cursor);
      }
    } else {
      if (!isResizeCursor) {
        _cursor = _table.getCursor();
        _table.setCursor(RESIZE_CURSOR);
      }
    }
  }

  @Override
  public void mouseDragged(final MouseEvent e) {
    final TableColumn resizingColumn = getTableHeader().getResizingColumn();
    if (resizingColumn == null) {
      return;
    }

    final int mouseX = e.getX();
    final int headerWidth = resizingColumn.getWidth();
    final int newHeaderWidth = isLeftToRight() ? mouseX - _offset : _offset - mouseX;
    resizingColumn.setWidth(newHeaderWidth);

    // In right-to-left scroll panes the table grows by the width change and, with auto-resize off
    // and a table at least as wide as the viewport, the view shifts by the same amount, clamped to
    // 0..tableWidth-viewWidth; the offset moves with it so the next drag still measures from the
    // same edge.
    if (!isLeftToRight() && (getTableHeader().getParent() != null)) {
      final Container container = getTableHeader().getParent().getParent();
      if (container instanceof JScrollPane) {
        if (!container.getComponentOrientation().isLeftToRight()) {
          final JViewport viewport = ((JScrollPane) container).getViewport();
          final int oldViewWidth = viewport.getWidth();
          final int diff = newHeaderWidth - headerWidth;
          final Dimension tableSize = _table.getSize();
          tableSize.width += diff;
          _table.setSize(tableSize);

          // Adjust the viewport's view position to keep the visible area
          // approximately the same as before.
          if ((tableSize.width >= oldViewWidth) && (_table.getAutoResizeMode() == JTable.AUTO_RESIZE_OFF)) {
            final Point p = viewport.getViewPosition();
            p.x = Math.max(0, Math.min(tableSize.width - oldViewWidth, p.x + diff));
            viewport.setViewPosition(p);
            _offset += diff;
          }
        }
      }
    }
  }

  private TableColumn getResizingColumn(final Point p) {
    final int column = _table.columnAtPoint(p);
    if (column == -1) {
      return null;
    }

    final int row = _table.rowAtPoint(p);
    if (row == -1) {
      return null;
    }

    final Rectangle r = _table.getCellRect(row, column, true);
    // Shrinking by 3 px on each side leaves a border zone; a point still inside the shrunk
    // rectangle is not near an edge and picks no column.
    r.grow(-3, 0);
    if (r.contains(p)) {
      return null;
    }

    // In left-to-right tables a point left of the midpoint resizes the previous column and one
    // right of it resizes this column; right-to-left swaps the two.
    final int midPoint = r.x + r.width / 2;
    final int columnIndex;
    if (isLeftToRight()) {
      columnIndex = (p.x < midPoint) ? column - 1 : column;
    } else {
      columnIndex = (p.x < midPoint) ? column : column - 1;
    }

    // The outer edge of column 0 maps to index -1, which has no column to resize.
    if (columnIndex == -1) {
      return null;
    }

    return getTableHeader().getColumnModel().getColumn(columnIndex);
  }

  private boolean isResizable(final TableColumn column) {
    return ((column != null) && column.getResizable() && getTableHeader().getResizingAllowed());
  }

  private JTableHeader getTableHeader() {
    return _table.getTableHeader();
  }

  /**
   * Every direction check uses the header's orientation, not the table's.
   */
  private boolean isLeftToRight() {
    return getTableHeader().getComponentOrientation().isLeftToRight();
  }
}
