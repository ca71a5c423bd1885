package de.galbevo.firstspirit.client.gui;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Table model sorting the rows of another model by the columns the user clicks in the table header
 * (ascending, descending, unsorted in turn; with control held further columns sort within the first).
 * The row indices of the view map to those of the model by {@link #modelIndex(int)} and {@link #viewIndex(int)}.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class TableSorter extends AbstractTableModel {
  private static final long serialVersionUID = 1L;

  public static final int DESCENDING = -1;
  public static final int NOT_SORTED = 0;
  public static final int ASCENDING = 1;

  // getComparator picks this only for column classes that implement Comparable.
  public static final Comparator COMPARABLE_COMAPRATOR = new Comparator() {
    @Override
    public int compare(final Object o1, final Object o2) {
      return ((Comparable) o1).compareTo(o2);
    }
  };

  public static final Comparator LEXICAL_COMPARATOR = new Comparator() {
    @Override
    public int compare(final Object o1, final Object o2) {
      // Compares the string forms, so numbers sort as text: "10" comes before "9".
      return o1.toString().compareTo(o2.toString());
    }
  };

  /**
   * A comparator told the column whose values it compares.
   */
  public interface TableColumnComparator<T> extends Comparator<T> {
    int compare(int column, T a, T b);
  }

  private TableModel _tableModel;
  private JTableHeader _tableHeader;
  private int[] _viewToModel;
  private int[] _modelToView;
  // The list order is the sort priority, with the first entry as the main key. Each column appears
  // at most once.
  private final List<int[]> _sortingColumns = new ArrayList<int[]>(); // {column, status}
  private final Map<Class<?>, Comparator> _columnComparators = new HashMap<Class<?>, Comparator>();
  private final Map<Integer, Comparator> _columnIndexComparators = new HashMap<Integer, Comparator>();
  private final MouseAdapter _mouseListener = new MouseHandler();
  private final TableModelListener _tableModelListener = new TableModelListener() {
    @Override
    public void tableChanged(final TableModelEvent e) {
      clearSortingState();
      // Any model change drops the cached mapping. Header-row events are passed on unchanged;
      // every other change becomes a full data change, because rows may have moved.
      fireTableChanged(e.getFirstRow() == TableModelEvent.HEADER_ROW ? e : new TableModelEvent(TableSorter.this));
    }
  };

  public TableSorter() {
  }

  public TableSorter(final TableModel tableModel) {
    setTableModel(tableModel);
  }

  public TableSorter(final TableModel tableModel, final JTableHeader tableHeader) {
    setTableHeader(tableHeader);
    setTableModel(tableModel);
  }

  /**
   * Puts a sorter between the table and its model.
   */
  public static TableSorter makeSortable(final JTable table) {
    final TableSorter sorter = new TableSorter(table.getModel(), table.getTableHeader());
    // From now on the table's row indices are view indices. Use modelIndex to reach the model row.
    table.setModel(sorter);
    return sorter;
  }

  public TableModel getTableModel() {
    return _tableModel;
  }

  public void setTableModel(final TableModel tableModel) {
    if (_tableModel != null) {
      _tableModel.removeTableModelListener(_tableModelListener);
    }
    _tableModel = tableModel;
    if (_tableModel != null) {
      _tableModel.addTableModelListener(_tableModelListener);
    }
    clearSortingState();
    fireTableStructureChanged();
  }

  public JTableHeader getTableHeader() {
    return _tableHeader;
  }

  public void setTableHeader(final JTableHeader tableHeader) {
    if (_tableHeader != null) {
      _tableHeader.removeMouseListener(_mouseListener);
      final TableCellRenderer renderer = _tableHeader.getDefaultRenderer();
      // Restores the old header's original renderer, so renderers never get wrapped inside each
      // other.
      if (renderer instanceof SortableHeaderRenderer) {
        _tableHeader.setDefaultRenderer(((SortableHeaderRenderer) renderer)._renderer);
      }
    }
    _tableHeader = tableHeader;
    if (_tableHeader != null) {
      _tableHeader.addMouseListener(_mouseListener);
      _tableHeader.setDefaultRenderer(new SortableHeaderRenderer(_tableHeader.getDefaultRenderer()));
    }
  }

  public boolean isSorting() {
    return !_sortingColumns.isEmpty();
  }

  public int getSortingStatus(final int column) {
    for (final int[] sortingColumn : _sortingColumns) {
      if (sortingColumn[0] == column) {
        return sortingColumn[1];
      }
    }
    return NOT_SORTED;
  }

  public void setSortingStatus(final int column, final int status) {
    // Setting a column again removes it first and adds it at the end, so it becomes the
    // lowest-priority key.
    for (int i = 0; i < _sortingColumns.size(); i++) {
      if (_sortingColumns.get(i)[0] == column) {
        _sortingColumns.remove(i);
        break;
      }
    }
    if (status != NOT_SORTED) {
      _sortingColumns.add(new int[]{column, status});
    }
    sortingStatusChanged();
  }

  public void cancelSorting() {
    _sortingColumns.clear();
    sortingStatusChanged();
  }

  private void sortingStatusChanged() {
    clearSortingState();
    fireTableDataChanged();
    if (_tableHeader != null) {
      _tableHeader.repaint();
    }
  }

  public void setColumnComparator(final Class<?> type, final Comparator comparator) {
    if (comparator == null) {
      _columnComparators.remove(type);
    } else {
      _columnComparators.put(type, comparator);
    }
  }

  public void setColumnComparator(final int column, final Comparator comparator) {
    if (comparator == null) {
      _columnIndexComparators.remove(column);
    } else {
      _columnIndexComparators.put(column, comparator);
    }
  }

  protected Comparator getComparator(final int column) {
    // Precedence is: a per-column comparator, then a per-class comparator, then Comparable, then
    // text.
    if (_columnIndexComparators.containsKey(column)) {
      return _columnIndexComparators.get(column);
    }
    final Class<?> columnType = _tableModel.getColumnClass(column);
    final Comparator comparator = _columnComparators.get(columnType);
    if (comparator != null) {
      return comparator;
    }
    if (Comparable.class.isAssignableFrom(columnType)) {
      return COMPARABLE_COMAPRATOR;
    }
    return LEXICAL_COMPARATOR;
  }

  private void clearSortingState() {
    _viewToModel = null;
    _modelToView = null;
  }

  private int[] getViewToModel() {
    if (_viewToModel == null) {
      // Built lazily and cached until clearSortingState runs. With no model it is empty.
      final int rowCount = _tableModel != null ? _tableModel.getRowCount() : 0;
      final Integer[] rows = new Integer[rowCount];
      for (int row = 0; row < rowCount; row++) {
        rows[row] = row;
      }
      if (isSorting()) {
        Arrays.sort(rows, new Comparator<Integer>() {
          @Override
          public int compare(final Integer row1, final Integer row2) {
            return compareRows(row1, row2);
          }
        });
      }
      _viewToModel = new int[rowCount];
      for (int i = 0; i < rowCount; i++) {
        _viewToModel[i] = rows[i];
      }
    }
    return _viewToModel;
  }

  private int compareRows(final int row1, final int row2) {
    for (final int[] sortingColumn : _sortingColumns) {
      final int column = sortingColumn[0];
      final Object o1 = _tableModel.getValueAt(row1, column);
      final Object o2 = _tableModel.getValueAt(row2, column);
      final int comparison;
      // Null comes before any value. Because of the negation below, nulls come last in descending
      // order.
      if (o1 == null && o2 == null) {
        comparison = 0;
      } else if (o1 == null) {
        comparison = -1;
      } else if (o2 == null) {
        comparison = 1;
      } else {
        final Comparator comparator = getComparator(column);
        comparison = comparator instanceof TableColumnComparator
            ? ((TableColumnComparator) comparator).compare(column, o1, o2)
            : comparator.compare(o1, o2);
      }
      if (comparison != 0) {
        return sortingColumn[1] == DESCENDING ? -comparison : comparison;
      }
    }
    // Equal rows keep their model order. The subtraction cannot overflow, since both indices are
    // non-negative.
    return row1 - row2;
  }

  // The argument is a view row, from 0 up to but not including the row count.
  public int modelIndex(final int viewIndex) {
    return getViewToModel()[viewIndex];
  }

  public int viewIndex(final int modelIndex) {
    if (_modelToView == null) {
      final int[] viewToModel = getViewToModel();
      _modelToView = new int[viewToModel.length];
      for (int i = 0; i < viewToModel.length; i++) {
        // Inverts the permutation. For example, viewToModel {2,0,1} gives modelToView {1,2,0}.
        _modelToView[viewToModel[i]] = i;
      }
    }
    return _modelToView[modelIndex];
  }

  // TableModel

  @Override
  public int getRowCount() {
    return _tableModel == null ? 0 : _tableModel.getRowCount();
  }

  @Override
  public int getColumnCount() {
    return _tableModel == null ? 0 : _tableModel.getColumnCount();
  }

  @Override
  public String getColumnName(final int column) {
    return _tableModel.getColumnName(column);
  }

  @Override
  public Class<?> getColumnClass(final int column) {
    return _tableModel.getColumnClass(column);
  }

  @Override
  public boolean isCellEditable(final int row, final int column) {
    // The row is a view index and is mapped to the model row. Columns pass through unchanged.
    return _tableModel.isCellEditable(modelIndex(row), column);
  }

  @Override
  public Object getValueAt(final int row, final int column) {
    return _tableModel.getValueAt(modelIndex(row), column);
  }

  @Override
  public void setValueAt(final Object value, final int row, final int column) {
    _tableModel.setValueAt(value, modelIndex(row), column);
  }

  private class MouseHandler extends MouseAdapter {
    @Override
    public void mouseClicked(final MouseEvent e) {
      final JTableHeader header = (JTableHeader) e.getSource();
      final TableColumnModel columnModel = header.getColumnModel();
      final int viewColumn = columnModel.getColumnIndexAtX(e.getX());
      if (viewColumn < 0) {
        return;
      }
      final int column = columnModel.getColumn(viewColumn).getModelIndex();
      if (column != -1) {
        int status = getSortingStatus(column);
        // The status is read before clearing, so the clicked column keeps cycling. A click without
        // control makes it the only sort column.
        if (!e.isControlDown()) {
          _sortingColumns.clear();
        }
        // ascending, descending, unsorted; with shift the other way round
        status = status + (e.isShiftDown() ? -1 : 1);
        // The +4 keeps the left side of % non-negative, which matters because Java's % of a
        // negative number is negative. Clicking gives ascending: 0+1 → (5%3)-1 = 1, then
        // descending: 2 → (6%3)-1 = -1, then unsorted: 0 → (4%3)-1 = 0. Shift-clicking runs the
        // other way.
        status = (status + 4) % 3 - 1;
        setSortingStatus(column, status);
      }
    }
  }

  private class SortableHeaderRenderer implements TableCellRenderer {
    private final TableCellRenderer _renderer;

    SortableHeaderRenderer(final TableCellRenderer renderer) {
      _renderer = renderer;
    }

    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
                                                   final boolean hasFocus, final int row, final int column) {
      final Component component = _renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      // Sort icons are shown only when the wrapped renderer gives a JLabel.
      if (component instanceof JLabel) {
        final JLabel label = (JLabel) component;
        label.setHorizontalTextPosition(JLabel.LEFT);
        // The renderer gets a view column, but the sorting state is kept by model column.
        final int status = getSortingStatus(table.convertColumnIndexToModel(column));
        label.setIcon(status == ASCENDING ? UIManager.getIcon("Table.ascendingSortIcon")
                          : status == DESCENDING ? UIManager.getIcon("Table.descendingSortIcon") : null);
      }
      return component;
    }
  }
}
