package de.galbevo.firstspirit.service.ppool.gui;

import de.galbevo.common.base.Logging;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.swing.table.AbstractTableModel;

/**
 * Datenmodell für Tabellen mit einer Checkbox zum markieren von Reihen.
 */
public class ExtPropertiesTableModel extends AbstractTableModel {
	/**
	 * Fixed serial version, so serialized forms of this model stay compatible only while the
	 * fields keep their shape.
	 */
	private static final long serialVersionUID = 0L;

	private static final Class<?> LOGGER = ExtPropertiesTableModel.class;

	private String[] _columnNames;
	/**
	 * Each row array holds one leading column that the table never shows; table column c reads
	 * data column c + 1.
	 */
	private Object[][] _data;
	/* Numbers of the checked rows; the values are only placeholders */
	private final ConcurrentMap<Integer, Object> _checkedRows;

	private static final String[] EMPTY_COLUMN_NAMES = new String[] {};
	private static final Object[][] EMPTY_DATA = new Object[][] {};

	/**
	 * Konstruktor.
	 */
	public ExtPropertiesTableModel() {
		// Starts with no columns and no rows.
		this(EMPTY_COLUMN_NAMES);
	}

	/**
	 * Konstruktor.
	 *
	 * @param data        Daten
	 * @param columnNames Spalten Namen
	 */
	public ExtPropertiesTableModel(Object[][] data, String[] columnNames) {
		// clone copies only the outer array, so the row arrays stay shared with the caller.
		_data = data.clone();
		_columnNames = columnNames.clone();
		_checkedRows = new ConcurrentHashMap<Integer, Object>();
	}

	/**
	 * Konstruktor.
	 *
	 * @param columnNames Spalten Namen
	 */
	public ExtPropertiesTableModel(String[] columnNames) {
		this(EMPTY_DATA, columnNames);
	}


	/**
	 * {@inheritDoc}
	 */
	public int getColumnCount() {
		return _columnNames.length;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getRowCount() {
		return _data.length;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getColumnName(int col) {
		return _columnNames[col];
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getValueAt(int row, int col) {
		//The data columns are shifted by one against the table columns
		return _data[row][col + 1];
	}

	/**
	 * {@inheritDoc}
	 */
	public Class getColumnClass(int c) {
		// Takes the type from row 0, so at least one row must exist; on empty data the lookup
		// throws ArrayIndexOutOfBoundsException.
		return getValueAt(0, c).getClass();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isCellEditable(int row, int col) {
		// Only table column 3, which is data column 4, can be edited.
		return col == 3;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setValueAt(Object value, int row, int col) {
		//row, col, expects column 1 really to be 2.
		if(value instanceof Boolean && (Boolean) value) {
			// The checked-row set is keyed by the table row index. A non-Boolean value leaves the
			// set unchanged.
			addCheckedRow(row);
		} else if(value instanceof Boolean && !((Boolean) value)) {
			removeCheckedRow(row);
		}

		if(Logging.isDebugEnabled(LOGGER)) {
			Logging.logDebug("Setting value at " + row + ',' + (col + 1) + " to " + value + " (an instance of "
				+ value.getClass() + ')', LOGGER);
		}
		// Stores into the shifted data column, as getValueAt reads it.
		_data[row][col+1] = value;
		fireTableCellUpdated(row, col+1);
	}

	/**
	 * removes a row at the given index.
	 *
	 * @param row the row to delete
	 */
	public void removeRow(int row) {
		// Builds a copy one shorter that skips the given index and keeps the other row arrays as
		// they are.
		Object[][] newData = new Object[getRowCount() - 1][];// subtract one
		int index = 0;
		for (int i = 0; i < _data.length; i++) {
			if (row != i) {
				newData[index] = _data[i];
				index++;
			}
		}
		_data = newData;
		_checkedRows.remove(row);
		for (int i = row + 1; i <= newData.length; i++) {
			Object mark = _checkedRows.remove(i);
			if (mark != null) {
				_checkedRows.put(i - 1, mark);
			}
		}
		fireTableRowsDeleted(row, row);
		fireTableDataChanged();
	}

	public void addRow(Object[] newData) {
		// Copies into an array one longer and appends the new row last.
		Object[][] data = new Object[getRowCount() + 1][]; // add one
		int size = 0;
		for (Object[] row : _data) {
			data[size] = row;
			size++;
		}
		data[size] = newData;
		_data = data;
		fireTableRowsInserted(getRowCount(), getRowCount());
		fireTableDataChanged();
	}


	/**
	 * Liefert die Namen der Spalten.
	 *
	 * @return Spaltennamen
	 */
	public String[] getColumnNames() {
		return _columnNames.clone();
	}

	/**
	 * Setzt die Namen der Spalten.
	 *
	 * @param columnNames Spaltennamen
	 */
	public void setColumnNames(String[] columnNames) {
		_columnNames = columnNames.clone();
	}

	/**
	 * Liefert die aktuellen Daten.
	 *
	 * @return Daten
	 */
	public Object[][] getData() {
		// Shallow copy, so the rows stay shared with the model.
		return _data.clone();
	}

	/**
	 * Setzt die aktuellen Daten.
	 *
	 * @param data Daten
	 */
	public void setData(Object[][] data) {
		// A null argument keeps the current data. New data fires a data changed event.
		if (data != null) {
			_data = data.clone();
			fireTableDataChanged();
		}
	}

	private void printDebugData() {
		int numRows = getRowCount();
		int numCols = getColumnCount();

		for (int i = 0; i < numRows; i++) {
			Logging.logDebug("row# " + i + ":", LOGGER);
			for (int j = 0; j < numCols; j++) {
				Logging.logDebug("  " + _data[i][j], LOGGER);
			}
			Logging.logDebug("\n", LOGGER);
		}
		Logging.logDebug("--------------------------", LOGGER);
	}

	/**
	 * Returns the live map, not a copy. Keys are checked row indices; the values carry no meaning.
	 */
	public ConcurrentMap<Integer, Object> getCheckedRows() {
		return _checkedRows;
	}

	private void removeCheckedRow(int row) {
		getCheckedRows().remove(row);
	}

	private void addCheckedRow(int row) {
		getCheckedRows().put(row, "");
	}

	private static HashMap<Integer, Object> convertToMap(Object[] anArray) {
		if (anArray == null) {
			return null;
		}
		final HashMap<Integer, Object> m = new HashMap<Integer, Object>(anArray.length);
		for (int i = 0; i < anArray.length; i++) {
			m.put(i, anArray[i]);
		}
		return m;
	}

	/**
	 * Turns an array into maps keyed by index, for example {{a,b}} becomes {0:{0:a,1:b}}. A null
	 * row becomes a null inner map.
	 */
	public static HashMap<Integer, HashMap<Integer, Object>> convertToMap(Object[][] anArray) {
		if (anArray == null) {
			return null;
		}
		final HashMap<Integer, HashMap<Integer, Object>> m = new HashMap<Integer, HashMap<Integer, Object>>(anArray.length);
		for (int i = 0; i < anArray.length; i++) {
			m.put(i, convertToMap(anArray[i]));
		}
		return m;
	}


	private static Object[] convertMapToArray(Map<Integer, Object> aMap) {
		if (aMap == null) {
			return null;
		}
		Object[] values = new Object[aMap.values().size()];
		// Element order follows the map's value iteration, not the numeric keys.
		return aMap.values().toArray(values);
	}

	public static Object[][] convertToArray(Map<Integer, Map<Integer, Object>> aMap) {
		if (aMap == null) {
			return null;
		}

		// Keys are used directly as array indices, so they must be exactly 0 to size-1. For 3
		// entries the keys must be 0, 1 and 2.
		final Object[][] a = new Object[aMap.size()][];

		for (Map.Entry<Integer, Map<Integer, Object>> entry : aMap.entrySet()) {
			a[entry.getKey()] = convertMapToArray(entry.getValue());
		}
		return a;
	}
}
