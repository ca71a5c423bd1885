package jalnevia.table.view;

import jalnevia.table.TableCell;
import jalnevia.table.TableModel;
import jalnevia.table.TableRow;
import jalnevia.view.ContainerView;
import jalnevia.view.FlowView;
import jalnevia.view.Style;

import org.w3c.dom.Element;

/**
 * Table cell View Object
 *
 * */
public class TableCellView extends FlowView implements TableCell
{
	/** row and column span of the cell */
	public int m_rowspan = 1;
	/**
	 * Span defaults to one row and one column until setDimension changes it.
	 */
	public int m_colspan = 1;

	/** cell row */
	public int m_row;
	/** cell column */
	public int m_col;

	/** estimated min width */
	protected int m_minWidth = -1;
	/**
	 * -1 means not yet measured; invalidateLayout resets it and applyMinWidth refills the width.
	 */
	protected int m_minHeight = -1;
	public TableCellView(ContainerView parent, Element elem, Style style)
	{
		super(parent, elem, style);
		// The cell registers with the table model at creation, so its parent must already be a row
		// with a model.
		getTableModel().validateCell(this);
	}
	/* ***********************************************************
	 *
	 * cell right update section
	 *
	 * ************************************************************/
	public void validate()
	{
		super.validate();
		getTableModel().validateCell(this);
	}
	/**
	 * Bit 1 clears the cached width, bit 2 the cached height; both bits clear both.
	 */
	public void invalidateLayout(int axis)
	{
		if ((axis & 1) != 0) {
			m_minWidth = -1;
		}
		if ((axis & 2) != 0) {
			m_minHeight = -1;
		}
		super.invalidateLayout(axis); // also invalidate layout
	}
	/**
	 * Grows sizes so the span of entries from start sums at least to pref; entries never shrink.
	 */
	private void distributeSpace(int sizes[], int start, int span, int pref)
	{
		if (span == 1) {
			if (sizes[start] < pref) {
				sizes[start] = pref;
			}
		} else {
			int all = 0;
			for (int i = 0; i < span; i++) {
				all += sizes[start + i];
			}
			int space = 0;
			// The shortfall is split evenly and the remainder goes one each to the first entries.
			// Example: a shortfall of 7 over 3 adds 3, 2, 2.
			if ((space = pref - all) > 0) { // not enough space to full fill pref space of children
				int sp = space / span;
				int spmod = space - sp * span;
				for (int k = 0; k < span; k++) {
					sizes[start + k] += sp + (spmod-- > 0 ? 1 : 0);
				}
			}
		}
	}
	/**
	 * Set minimum width for cell; and dispach space. 
	 * @param colWidth Array of sizes
	 * @param span Span  of cells
	 * @return span if the space was distributed, otherwise the column span of the cell
	 * */
	public int applyMinWidth(int colWidth[], int span)
	{
		// Cells are handled in passes by span, so only cells whose column span equals the pass
		// span give their width.
		if (m_colspan != span) { // no
			return m_colspan; // skip
		} else {
			if (m_minWidth < 0) {
				m_minWidth = minimumSpan(0); // store minimum width
			}
			distributeSpace(colWidth, m_col, m_colspan, m_minWidth); // apply minimum width
			return span; // distributed
		}
	}
	/** Get span on x axis 	 */
	public int currentWidth(int colWidths[])
	{
		if (m_colspan == 1) {
			return colWidths[m_col];
		} else {
			int w = 0;
			for (int i = 0; i < m_colspan; i++) {
				w += colWidths[m_col + i];
			}
			return w;
		}
	}
	/** Get span on y axis */
	public int currentHeight(int rowHeights[])
	{
		if (m_rowspan == 1) {
			return rowHeights[m_row];
		} else {
			int h = 0;
			for (int i = 0; i < m_rowspan; i++) {
				h += rowHeights[m_row + i];
			}
			return h;
		}
	}
	/**
	 * Set current height  for cell; and dispach space.
	 * @param rowHeights Array of sizes
	 * @return Row span of the cell
	 * */
	public int applyCurrentHeight(int rowHeights[], int span)
	{
		// As with width, only cells whose row span matches the pass give their preferred height to
		// the rows.
		if (m_rowspan == span) { // span heights
			distributeSpace(rowHeights, m_row, m_rowspan, getSpan(1, -1));
		}
		return m_rowspan;
	}
	/** @See TableCell#getRow() */
	public final int getRow()
	{
		return m_row;
	}
	/** @See TableCell#getColumn() */
	public final int getColumn()
	{
		return m_col;
	}
	/** Returns the row span of the cell */
	public final int getRowSpan()
	{
		return m_rowspan;
	}
	/** Returns the column span of the cell */
	public final int getColSpan()
	{
		return m_colspan;
	}
	/** Set position of cell in table model */
	public final void setPosition(int row, int col)
	{
		m_row = row;
		m_col = col;
	}
	/** Set span for table cell */
	public final void setDimension(int height, int width)
	{
		// Any row span change invalidates the model; a column span change does so only once the
		// state is non-zero.
		if (m_rowspan != height || (m_colspan != width && getState() != 0)) {
			// dimension change - invalidate table!
			getTableModel().invalidate();
		}
		m_rowspan = height;
		m_colspan = width;
	}
	public final boolean isAt(int row, int col)
	{
		return row == m_row && col == m_col;
	}
	public final boolean overlaps(int row, int col)
	{
		// True when (row, col) falls in the cell's area; the end row and column are exclusive.
		return row >= m_row && m_row + m_rowspan > row && col >= m_col && m_col + m_colspan > col;
	}
	/**
	 * True when the cell fits wholly in the given block.
	 */
	public final boolean inside(int row, int col, int height, int width)
	{
		return row <= m_row && m_row + m_rowspan <= row + height
				&& col <= m_col && m_col + m_colspan <= col + width;
	}
	/** Returns next table cell	 */
	public final TableCell nextCell()
	{
		return (TableCell) getNext();
	}
	/** Return previous table cell */
	public final TableCell prevCell()
	{
		return (TableCell) getPrev();
	}
	/** Return table row */
	public final TableRow getTableRow()
	{
		return (TableRow) getParent();
	}
	public final TableModel getTableModel()
	{
		return getTableRow().getTableModel();
	}
}
