package de.galbevo.firstspirit.client.gui.navigation.ppool;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public abstract class HoverRenderer extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {
  /**
   * -1 means no row is hovered or highlighted.
   */
  private int _hoverRow = -1;
  private int _highligtRow = -1;

  public void setHighlight(int highligtRow) {
    _highligtRow = highligtRow;
  }

  public void setHoverRow(int hoverRow) {
    _hoverRow = hoverRow;
  }

  public int getHoverRow() {
    return _hoverRow;
  }

  public int getHighligtRow() {
    return _highligtRow;
  }

  public static class HoverMouseAdapter extends MouseAdapter {
    private int _lastTableMouseRow = -1;
    private int _lastTableMouseCol = -1;

    /**
     * JTable to be used with this HoverMouseAdapter
     */
    private final JTable _table;

    /**
     * Constructor for the HoverMouseAdapter
     *
     * @param table JTable to be used with the HoverMouseAdapter
     */
    public HoverMouseAdapter(final JTable table) {
      _table = table;
    }

    /**
     * Invoked when the mouse enters the component.
     *
     * @param e the mouse event
     */
    @Override
    public void mouseEntered(MouseEvent e) {
      handleMouseOver(e);
    }

    /**
     * Invoked when the mouse exits the component.
     *
     * @param e the mouse event
     */
    @Override
    public void mouseExited(MouseEvent e) {
      handleMouseOver(e);
      // Resetting makes the next entry count as a cell change, so hover is set again.
      _lastTableMouseCol = -1;
      _lastTableMouseRow = -1;
    }

    /**
     * Invoked when the mouse has been moved on a component.
     *
     * @param e the mouse event
     */
    @Override
    public void mouseMoved(MouseEvent e) {
      handleMouseOver(e);
    }

    /**
     * Only a change of cell triggers updates, limiting repaints to the old and the new cell.
     */
    private void handleMouseOver(final MouseEvent e) {
      // determine tiers (row and col) the current event occurred in
      Point point = e.getPoint();
      int col = _table.columnAtPoint(point);
      // rowAtPoint and columnAtPoint return -1 outside the table, which skips the highlight step.
      int row = _table.rowAtPoint(point);

      // check if cell has changed
      final boolean cellChanged = (row != _lastTableMouseRow) || (col != _lastTableMouseCol);

      if (cellChanged) {
        // disable highlighting on last renderer
        if ((_lastTableMouseRow > -1) && (_lastTableMouseCol > -1)) {
          // The renderer is looked up for the previous cell; in an editing table the hovered
          // editor there is not reset in this step.
          TableCellRenderer last = _table.getCellRenderer(_lastTableMouseRow, _lastTableMouseCol);
          if (last != null && last instanceof HoverRenderer) {
            ((HoverRenderer)last).setHoverRow(-1);
            _table.repaint(_table.getCellRect(_lastTableMouseRow, _lastTableMouseCol, false));
          }
        }

        // enable highlighting on mouseover cell
        if (row > -1 && col > -1) {
          // HoverRenderer to use to highlight cell, null == no cell of interest
          HoverRenderer rend = null;
          // While editing, the editor object receives the hover row since it paints the edited
          // cell.
          if (_table.isEditing()) {
            TableCellEditor editor = _table.getCellEditor(row, col);
            if (editor != null && editor instanceof HoverRenderer) {
              rend = (HoverRenderer)editor;
            }
          } else {
            TableCellRenderer renderer = _table.getCellRenderer(row, col);
            if (renderer != null && renderer instanceof HoverRenderer) {
              rend = (HoverRenderer)renderer;
            }
          }

          // set a hightlight on the cell of interest (if applicable)
          if (rend != null) {
            rend.setHoverRow(row);
            _table.repaint(_table.getCellRect(row, col, false));
          }
        }
      }

      _lastTableMouseRow = row;
      _lastTableMouseCol = col;
    }

  }
}
