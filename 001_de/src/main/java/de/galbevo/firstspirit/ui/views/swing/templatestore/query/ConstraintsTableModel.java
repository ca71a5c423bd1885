/*
 * Adapts a QueryBuilder2 to a Swing table whose columns are the builder's attribute keys and whose
 * rows each hold at most one value per column. An observer registered in the constructor routes
 * every builder change to a handler that rebuilds, reshapes or fills the column and row lists,
 * while setValueAt sends user edits back to the builder. Row value arrays are kept as long as the
 * column list: handlers change the columns first and then resize every row. Rows exist only in
 * this model; the builder stores values per attribute key, and this model decides which row shows
 * each one.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.query;

import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.Operator;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.OperatorValueWrapper;
import de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.QueryBuilder2;
import de.galbevo.or.schema.Attribute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Observable;
import java.util.Observer;

import javax.swing.table.AbstractTableModel;

/**
 * Implementation des Table-Models für die Spalten bzw. Zeilen der Tabelle in der Query.
 *
 */
public class ConstraintsTableModel extends AbstractTableModel {

  // Fields =====================================================================================================================

  private static final long serialVersionUID = 1L;

  private final QueryBuilder2 _model;
  /**
   * Column order defines the column indices used by the rows, by the table and by getColumnType.
   */
  private final ArrayList<Column> _columns = new ArrayList<Column>();
  private final ArrayList<Row> _rows = new ArrayList<Row>();
  private final LocalizationAgent _localizationAgent;

  // Constructors ===============================================================================================================

  /**
   * Erzeugt ein neues ConstraintsTableModel mit dem gegebenen Constraints-Model.
   *
   * @param model      un+veränderlicher Parameter.
   * @param specialistsBroker un+veränderlicher Parameter.
   */
  public ConstraintsTableModel(QueryBuilder2 model, SpecialistsBroker specialistsBroker) {
    _localizationAgent = specialistsBroker.requireSpecialist(LocalizationAgent.TYPE);
    (_model = model).addObserver(new Observer() {
      @Override
      public void update(Observable o, Object arg) {
        onModelChanged((QueryBuilder2.Change) arg);
      }
    });
    // Starts with columns for all current attribute keys and no rows.
    onEverythingChanged();
  }

  // Inner Classes ==============================================================================================================

  private class Column {
    private final Object _key;
    private String _name;

    public Column(Object key) {
      _key = key;
    }

    public Object getKey() {
      return _key;
    }

    /**
     * The display name is computed on first use and then cached for the column's lifetime.
     */
    public String getName() {
      if (_name == null) {
        _name = createName(_model.getAttribute(_key));
      }
      return _name;
    }

    /**
     * Joins the non-null attribute path parts with dots and appends the simple type name; for
     * example {"Person", null, "name"} typed java.lang.String gives "Person.name [String]".
     */
    private String createName(final String[] attributes) {
      final StringBuilder builder = new StringBuilder();
      for (final String attribute : attributes) {
        if (attribute != null) {
          if (builder.length() > 0) {
            builder.append('.');
          }
          builder.append(attribute);
        }
      }

      String type;
      try {
        type = getAttributeType(attributes).getName();
        // Keeps the text after the last dot; a name without a dot stays whole, because lastIndexOf
        // returns -1 and substring starts at 0.
        type = type.substring(type.lastIndexOf('.') + 1);
      } catch (final NullPointerException e) {
        throw e;
      } catch (final Exception e) {
        e.printStackTrace();
        type = _localizationAgent.getMessage("de.galbevo.firstspirit.client.gui.tree.store.templatestore.querywizard.unknown_xmltype");
      }
      return builder.append(" [").append(type).append(']').toString();
    }

    public Class<?> getAttributeType() {
      return getAttributeType(_model.getAttribute(_key));
    }

    public Class<?> getAttributeType(String[] attributes) {
      final Attribute attribute = _model.getAttributeColumn(attributes);
      // Without a matching attribute column the type falls back to Object.class, so the column is
      // named with "[Object]" and the visualizer asks for an editor of Object.
      return attribute == null ? Object.class : attribute.getType();
    }
  }

  private class Row {
    private volatile Object[] _values;

    private Row() {
      // Sized to the current column count, so a new row has one null slot per column.
      _values = new Object[getColumnCount()];
    }

    private void update() {
      // Pads with nulls or truncates to the current column count, keeping the values at existing
      // indices.
      _values = Arrays.copyOf(_values, getColumnCount());
    }

    public Object getValueAt(int columnIndex) {
      return _values[columnIndex];
    }

    public void setValueAt(int columnIndex, Object value) {
      _values[columnIndex] = value;
    }
  }

  // Methods ====================================================================================================================

  private void onModelChanged(final QueryBuilder2.Change change) {
    // Change types not listed here are ignored.
    switch (change.getType()) {
      case QueryBuilder2.Change.EVERYTHING_CHANGED:
        onEverythingChanged();
        break;

      case QueryBuilder2.Change.VALUE_ADDED:
        onValueAdded(change.getKey(), change.getValue());
        break;

      case QueryBuilder2.Change.VALUE_REMOVED:
        onValueRemoved(change.getKey(), change.getValue());
        break;

      case QueryBuilder2.Change.MODE_CHANGED:
        // The mode changes no stored data, so only a structure change is fired, which makes the
        // table refresh every cell.
        fireTableStructureChanged();
        break;

      case QueryBuilder2.Change.ATTRIBUTE_ADDED:
        onAttributeAdded(change.getKey());
        break;

      case QueryBuilder2.Change.ATTRIBUTE_REMOVED:
        onAttributeRemoved(change.getKey());
        break;
    }
  }

  private void onAttributeAdded(Object key) {
    _columns.add(new Column(key));
    // The first attribute also creates one empty row, so the table has a row to edit.
    if (_rows.isEmpty()) {
      addRow();
    }
    updateRows();
    fireTableStructureChanged();
  }

  private void onAttributeRemoved(final Object key) {
    final Column column = getColumn(key);
    final int columnIndex = _columns.indexOf(column);
    _columns.remove(column);
    // Removing the last column drops all rows as well.
    if (_columns.isEmpty()) {
      _rows.clear();
    } else {
      // An unknown key gives index -1, and the values are left unshifted.
      if (columnIndex >= 0) {
        for (final Row row : _rows) {
          // Shifts the values right of the removed column one slot left; updateRows then cuts off
          // the duplicated last slot. For example, [a, b, c] without column 1 becomes [a, c, c]
          // and then [a, c].
          System.arraycopy(row._values, columnIndex + 1, row._values, columnIndex, row._values.length - columnIndex - 1);
        }
      }
      updateRows();
    }
    fireTableStructureChanged();
  }

  private void updateRows() {
    for (final Row row : _rows) {
      row.update();
    }
  }

  private void onValueAdded(Object key, Object value) {
    final Column column = getColumn(key);
    final int columnIndex = _columns.indexOf(column);
    // Places the value in the row that already holds an equal value, else in the first row with a
    // null slot in that column, else in a new row.
    Row row = findRow(columnIndex, value, true);
    if (row == null) {
      row = _addRow();
    }
    row.setValueAt(columnIndex, value);
  }

  private void onValueRemoved(Object key, Object value) {
    final Column column = getColumn(key);
    final int columnIndex = _columns.indexOf(column);
    // Only a row holding an equal value is cleared; nothing happens when no row matches.
    final Row row = findRow(columnIndex, value, false);
    if (row != null) {
      row.setValueAt(columnIndex, null);
    }
  }

  private Column getColumn(Object key) {
    for (final Column column : _columns) {
      if (column.getKey().equals(key)) {
        return column;
      }
    }
    return null;
  }

  /**
   * Calls value.equals, so value must not be null. Example: for column slots [null, x, y], value y
   * returns the third row; value z returns the first row when findEmpty is true and null
   * otherwise.
   */
  private Row findRow(int columnIndex, Object value, boolean findEmpty) {
    Row emptyRow = null;
    for (final Row row : _rows) {
      final Object rowValue = row.getValueAt(columnIndex);
      if (value.equals(rowValue)) {
        return row;
      }
      if (rowValue == null && emptyRow == null) {
        emptyRow = row;
      }
    }
    return findEmpty ? emptyRow : null;
  }

  private void onEverythingChanged() {
    _columns.clear();
    // Rebuilds the columns from scratch, so cached names are recomputed, and drops all rows.
    final Collection<Object> keys = _model.attributeKeys();
    for (final Object key : keys) {
      _columns.add(new Column(key));
    }
    _rows.clear();
    fireTableStructureChanged();
  }

  @Override
  public int getRowCount() {
    return _rows.size();
  }

  @Override
  public int getColumnCount() {
    return _columns.size();
  }

  @Override
  public String getColumnName(int column) {
    return _columns.get(column).getName();
  }

  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return true;
  }

  @Override
  public Object getValueAt(int rowIndex, int columnIndex) {
    final Row row = _rows.get(rowIndex);
    return row.getValueAt(columnIndex);
  }

  @Override
  public void setValueAt(Object value, int rowIndex, int columnIndex) {
    // The old wrapper is withdrawn from the builder before the new one is added, so the builder
    // does not keep both for this cell.
    final Column column = _columns.get(columnIndex);
    final Row row = _rows.get(rowIndex);
    Object oldValue = row.getValueAt(columnIndex);
    if (oldValue instanceof OperatorValueWrapper) {
      _model.removeValue(column.getKey(), (OperatorValueWrapper) oldValue);
    }
    // Only an OperatorValueWrapper is stored in the row and added to the builder.
    if (value instanceof OperatorValueWrapper) {
      final OperatorValueWrapper wrapper = (OperatorValueWrapper) value;
      // A wrapper without an operator is given EQUALS before it reaches the builder.
      if (wrapper.getOperator() == Operator.NO_OPERATOR) {
        wrapper.setOperator(Operator.EQUALS);
      }

      row.setValueAt(columnIndex, value);
      _model.addValue(column.getKey(), wrapper);
    }
  }

  /**
   * Fügt eine neue, leere Reihe hinzu.
   */
  public void addRow() {
    _addRow();
  }

  /**
   * Appends one row, announces it as inserted at the last index, and returns it so callers can
   * fill it.
   */
  private Row _addRow() {
    final Row row = new Row();
    _rows.add(row);
    final int index = _rows.size() - 1;
    fireTableRowsInserted(index, index);
    return row;
  }

  /**
   * Entfernt die Zeilen mit den gegebenen Index-Werten.
   *
   * @param rows un+veränderlicher Parameter.
   */
  public void removeRows(int[] rows) {
    // Sorts the caller's array in place and removes from the highest index down, so earlier
    // removals do not shift indices still to be removed; for example, {3, 1} removes row 3 and
    // then row 1.
    Arrays.sort(rows);
    for (int i = rows.length - 1; i >= 0; i--) {
      final int row = rows[i];
      _rows.remove(row);
      fireTableRowsDeleted(row, row);
    }
  }

  /**
   * Entfernt alle Zeilen im Model.
   */
  public void removeAllRows() {
    _rows.clear();
    // Fires a structure change rather than a row deletion event.
    fireTableStructureChanged();
  }

  /**
   * @param rows un+veränderlicher Parameter.
   */
  public void retainRows(final int[] rows) {
    // Keeps only the listed rows. The array is sorted in place because binarySearch needs sorted
    // input, and rows are walked from the end so that removals do not shift the indices still to
    // be checked.
    Arrays.sort(rows);
    for (int row = _rows.size() - 1; row >= 0; row--) {
      if (Arrays.binarySearch(rows, row) < 0) {
        _rows.remove(row);
        fireTableRowsDeleted(row, row);
      }
    }
  }

  /**
   * Liefert den Typen für die Spalte an der gegebenen Index-Position.
   *
   * @see javax.swing.table.TableModel#getColumnClass(int)
   */
  public Class getColumnType(int columnIndex) {
    // The visualizer uses this to choose the editor and renderer for a column; it is Object.class
    // when the builder has no attribute column for the key.
    return _columns.get(columnIndex).getAttributeType();
  }

  /**
   * Liefert den Schlüssel für die Spalte an der gegebenen Index-Position.
   *
   * @param columnIndex un+veränderlicher Parameter.
   *
   * @return der Schlüssel.
   */
  public Object getColumnKey(int columnIndex) {
    return _columns.get(columnIndex).getKey();
  }
}
