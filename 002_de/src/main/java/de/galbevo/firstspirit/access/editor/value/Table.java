package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.common.ApiDoc;

import org.w3c.dom.Element;

/**
 * Eine Tabelle aus Zeilen und Spalten von {@link TableCell Zellen}.
 */
public interface Table {

	/**
	 * Returns the number of existing rows in this table.
	 *
	 * @return a number of existing rows
	 */
	@ApiDoc(
			comment = "Returns the number of existing rows in this table.",
			since = "4.0.17"
	)
	public int getRows();

	/**
	 * Returns the numer of existing columns in this table
	 *
	 * @return a number of existing columns
	 */
	@ApiDoc(
			comment = "Returns the numer of existing columns in this table",
			since = "4.0.17"
	)
	public int getColumns();

	/**
	 * Adds a new row at the specified <code>index</code>.
	 *
	 * @param index the index to add size
	 */
	@ApiDoc(
			comment = "Adds a new row at the specified index.",
			since = "4.0.17"
	)
	public void addRow(int index);

	/**
	 * Deletes the row with the specified <code>index</code>
	 *
	 * @param index a row index
	 */
	@ApiDoc(
			comment = "Deletes the row with the specified index",
			since = "4.0.17"
	)
	public void deleteRow(int index);

	/**
	 * Adds a new column at the specified <code>index</code>.
	 *
	 * @param index index to add size
	 */
	@ApiDoc(
			comment = "Adds a new column at the specified index.",
			since = "4.0.17"
	)
	public void addColumn(int index);

	/**
	 * Deletes the column with the specified <code>index</code>
	 *
	 * @param index a column index
	 */
	@ApiDoc(
			comment = "Deletes the column with the specified index",
			since = "4.0.17"
	)
	public void deleteColumn(int index);

	/**
	 * Gets the cell of this table with the given row & col index or
	 * <code>null</code> if no cell exists with these indices
	 *
	 * @param row a row index
	 * @param col a column index
	 * @return a {@link TableCell table cell} or <code>null</code>
	 */
	@ApiDoc(
			comment = "Gets the cell of this table with the given row & col index or " +
					"null if no cell exists with these indices.",
			since = "4.0.17"
	)
	public TableCell getCell(int row, int col);

	/**
	 * Element the table is stored in.
	 */
	@ApiDoc(
			comment = "Returns the element node of this table.",
			since = "4.0.17"
	)
	public Element getDom();

	/**
	 * True when the table has no content.
	 */
	@ApiDoc(
			comment = "Indicates whether this table is empty or not.",
			since = "4.0.17"
	)
	public boolean isEmpty();

	/**
	 * Takes over the content of the given table.
	 */
	@ApiDoc(
			comment = "Replaces this table with the given table.",
			since = "4.0.36"
	)
	public void replace(Table table);

    /**
     * Compute a difference between this element and the given one.
     *
	 * @param other The element to diff with
	 * @return The difference.
     * @since 4.0.59
     */
    @ApiDoc(
			comment = "Compute a difference between this element and the given one.",
			since = "4.0.59"
	)
	public Element diff(final Element other);

}
