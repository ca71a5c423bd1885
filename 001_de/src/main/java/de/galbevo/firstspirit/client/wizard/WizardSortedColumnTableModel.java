package de.galbevo.firstspirit.client.wizard;

import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * This WizardSortedColumnTableModel defines a simple way to sort columns with opaque sorting;
 * It is an abstract class which can be extended when a table model is required.
 *
 */
public abstract class WizardSortedColumnTableModel implements TableModel {
	/**
	 * Used when a column has been opaquely sorted.
	 */
	protected Boolean[] colOpaqueSorted;
	
	/**
	 * Comparator used for column sorting.
	 */
	protected Comparator colComparator;
	
	/**
	 * Objects to be sorted.
	 */
	protected Object[] objects;
	
	/**
	 * Sets the opaque comparator for column sorting.
	 * 
	 * @param c the comparator.
	 */
	public void setComparator(final Comparator c) {
		colComparator = c;
	}
	
	/**
	 * Gets the comparator that is used for column sorting.
	 * 
	 * @return the comparator.
	 */
	public Comparator getComparator() {
		return colComparator;
	}
	
	/**
	 * Sets the objects that are used for column sorting.
	 * 
	 * @param objects the objects.
	 */
	public void setObjects(final Object[] objects) {
		this.objects = objects;
	}
	
	/**
	 * Gets the objects that are used for column sorting.
	 * 
	 * @return the objects.
	 */
	public Object[] getObjects() {
		return objects;
	}
	
	/**
	 * Gets the sorted states of all columns.
	 * 
	 * @return an array of Boolean values (equal to value result from isOpaqueSorted( col )).
	 */
	public Boolean[] getSortedData() {
		if (colOpaqueSorted == null) {
			// Created lazily with one entry per column, all false; a later change in the column
			// count does not resize the array.
			colOpaqueSorted = new Boolean[this.getColumnCount()];
			for (int i = 0; i < colOpaqueSorted.length; i++) {
				colOpaqueSorted[i] = new Boolean(false);
			}
		}
		return colOpaqueSorted;
	}
	
	/**
	 * Sets the opaque sorting state for a column.
	 * 
	 * @param colIdx the column index.
	 * @param opaque the new sorting value.
	 */
	public void setOpaqueSorted(final int colIdx, final boolean opaque) {
		final Boolean[] opaques = getSortedData();
		// colIdx must be a valid column index, otherwise ArrayIndexOutOfBoundsException is thrown.
		if (opaques[colIdx].booleanValue() != opaque) {
			opaques[colIdx] = new Boolean(opaque);
		}
	}
	
	/**
	 * Returns the opaque sorting state of a column.
	 *
	 * @param colIdx the column index.
	 *
	 * @return true, if is opaque sorted.
	 */
	public boolean isOpaqueSorted(final int colIdx) {
		return getSortedData()[colIdx].booleanValue();
	}
	
	/**
	 * Sorts a specific column.
	 * 
	 * @param col the given column.
	 */
	public void sortColumn(final int col) {
		// The column index only flips the stored flag; the sort itself always uses the same
		// comparator on the whole objects array, whatever the column.
		final boolean sortD = isOpaqueSorted(col);
		final Comparator comparator = getComparator();
		final Object[] objects = getObjects();
		// Without objects or a comparator nothing is sorted and the column's flag is left
		// unchanged.
		if (objects == null || comparator == null) {
			return;
		}
		// Sorts the array in place, so a caller holding the array from getObjects sees the new
		// order.
		Arrays.sort(objects, comparator);
		this.setOpaqueSorted(col, !sortD);
	}
	
	/**
	 * Listeners are dropped, so tables using this model are not notified of sorting or data
	 * changes.
	 */
	@Override
	public void addTableModelListener(final TableModelListener l) {
		// not supported
	}
	
	@Override
	public void removeTableModelListener(final TableModelListener l) {
		// not supported
	}
}
