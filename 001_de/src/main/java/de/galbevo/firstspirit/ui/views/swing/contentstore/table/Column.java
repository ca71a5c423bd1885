package de.galbevo.firstspirit.ui.views.swing.contentstore.table;

import de.galbevo.firstspirit.access.store.contentstore.Dataset;

import javax.swing.table.TableColumn;

/**
 * The {@code Column} represents a column within the {@link ContentTable}.
 * 
 * @param <T> the value type of the column.
 */
public interface Column<T> {

	/**
	 * Returns the value type of the column.
	 * 
	 * @return the value type of the column.
	 */
	Class<T> getValueType();
	
	/**
	 * Returns the value used within the specified {@code dataset} mapped onto the column.
	 * 
	 * @param dataset the dataset used to get the value mapped onto the column.
	 * @return the value used within the specified {@code dataset}.
	 */
	T getValue(Dataset dataset);
	
	/**
	 * Returns the display name of the column.
	 * 
	 * @return the display name of the column.
	 */
	String getDisplayName();
	
	/**
	 * Returns {@code true}, if the column is sortable.
	 * 
	 * @return {@code true}, if the column is sortable; {@code false} otherwise.
	 */
	boolean isSortable();
	
	/**
	 * Returns the name of the attribute used within the column.
	 * 
	 * @return the name of the attribute used within the column.
	 */
	String getAttributeName();

	/**
	 * Returns the attribute used to order by this column.
	 * 
	 * @return the order attribute of the column.
	 */
	OrderAttribute getAttribute();
	
	/**
	 * Sets the table column up.
	 * 
	 * @param tableColumn the table column which should be set up.
	 */
	void setUp(TableColumn tableColumn);
}
