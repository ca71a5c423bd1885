package de.galbevo.common.gui;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

/**
 * Collects functionality related to JTables.
 */
public enum JTables {
  ; // utility class

  /**
   * Installs key actions on the table to move selection and editing focus across a given list of columns.
   *
   * @param table the table
   * @param focusableColumns a list of column indices to be focusable via Tab and Shift-Tab keys
   */
  public static void installFocusableColumns(final JTable table, final int[] focusableColumns) {
    // Rejected because both actions index the first or last element of the column list.
    if (focusableColumns.length <= 0) {
      throw new IllegalArgumentException("empty list of columns");
    }
    // Sorted copy: binary search needs ascending order, and later changes to the caller's array
    // have no effect.
    final int[] columns = Arrays.copyOf(focusableColumns, focusableColumns.length);
    Arrays.sort(columns);
    final InputMap inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    final ActionMap actionMap = table.getActionMap();
    final KeyStroke tabKey = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0);
    // Replaces the action already bound to Tab in the table's ancestor input map, so the key keeps
    // its binding name but moves only across the listed columns.
    actionMap.put(inputMap.get(tabKey), new SelectNextCell(table, columns));
    final KeyStroke shiftTab = KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK);
    actionMap.put(inputMap.get(shiftTab), new SelectPreviousCell(table, columns));
  }

  private static class SelectNextCell extends AbstractAction {

    private static final long serialVersionUID = 8238922518457213532L;
    private final JTable _table;
    private final int[] _columns;

    SelectNextCell(final JTable table, final int[] columns) {
      _table = table;
      _columns = columns;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      int row = _table.getSelectedRow();
      int col = _table.getSelectedColumn();
      // A negative result means the selected column is not in the list; -(insertion point) - 1 is
      // returned.
      int index = Arrays.binarySearch(_columns, col);
      if (index >= 0) {
        ++index;
        if (index < _columns.length) {
          col = _columns[index];
        } else {
          col = _columns[0];
          row = getNextRow(row);
        }
      } else {
        // The insertion point is the index of the next listed column; e.g. columns {1,4,6} and
        // column 2 gives index 1, column 4.
        index = -index - 1;
        if (index < _columns.length) {
          col = _columns[index];
        } else {
          col = _columns[0];
          row = getNextRow(row);
        }
      }
      // Past the last row, editing is cancelled and focus leaves the table instead of wrapping.
      if (row == -1) {
        _table.editCellAt(-1, -1); // cancel editing
        _table.transferFocus();
      } else {
        _table.changeSelection(row, col, false, false);
      }
    }

    private int getNextRow(int current) {
      int noOfRows = _table.getRowCount();
      int nextRow = current + 1;
      return (nextRow < noOfRows) ? nextRow : -1;
    }
  }

  private static class SelectPreviousCell extends AbstractAction {

    private static final long serialVersionUID = 2010789413895028655L;
    private final JTable _table;
    private final int[] _columns;

    SelectPreviousCell(final JTable table, final int[] columns) {
      _table = table;
      _columns = columns;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      int row = _table.getSelectedRow();
      int col = _table.getSelectedColumn();
      int index = Arrays.binarySearch(_columns, col);
      if (index >= 0) {
        --index;
        if (index >= 0) {
          col = _columns[index];
        } else {
          col = _columns[_columns.length - 1];
          row = getPreviousRow(row);
        }
      } else {
        // With columns {1,4,6} and selected column 2, index becomes 0 and the preceding column 1
        // is chosen.
        index = -index - 2;
        if (index >= 0) {
          col = _columns[index];
        } else {
          col = _columns[_columns.length - 1];
          row = getPreviousRow(row);
        }
      }
      if (row == -1) {
        _table.editCellAt(-1, -1); // cancel editing
        _table.transferFocusBackward();
      } else {
        _table.changeSelection(row, col, false, false);
      }
    }

    /**
     * Returns -1 before the first row, which makes the caller move focus backward out of the
     * table.
     */
    private int getPreviousRow(int current) {
      int nextRow = current - 1;
      return (nextRow >= 0) ? nextRow : -1;
    }
  }
}
