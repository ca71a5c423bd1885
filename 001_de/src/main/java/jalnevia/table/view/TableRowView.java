package jalnevia.table.view;

import jalnevia.table.TableBody;
import jalnevia.table.TableCell;
import jalnevia.table.TableModel;
import jalnevia.table.TableRow;
import jalnevia.view.ContainerView;
import jalnevia.view.ElementView;
import jalnevia.view.Position;
import jalnevia.view.Style;
import jalnevia.view.View;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Table Row
 *
 */
public class TableRowView extends ElementView implements TableRow
{
	public int m_row;
	/** Creates a new instance of TableRow */
	public TableRowView(ContainerView parent, Element elem, Style style)
	{
		super(parent, elem, style);
	}
	/**
	 * From state 3 up, any child change also invalidates the whole table model.
	 */
	public void invalidate(Node child, int what)
	{
		super.invalidate(child, what);
		if (this.getState() >= STATE_CHANGED) {
			this.getTableModel().invalidate();
		}
	}
	public boolean isInline()
	{
		return false;
	}
	/**
	 * Children that are not TableCellView are dropped silently, so getCellCount and firstCell only
	 * see cells.
	 */
	public void addView(View child)
	{
		if (child instanceof TableCellView) {// only TableCell
			super.addView(child);
		}
	}
	/**
	 * Layout goes to the parent, since row sizes depend on the whole table.
	 */
	public void invalidateLayout(int axis)
	{
		this.getParent().invalidateLayout(axis);
	}

	/** row align visible */
	public Position alignVisiblePosition(Position pos, int direction)
	{
		// A position on the row itself, or none, moves to the start of the table's first cell (0,
		// 0), not this row's cell.
		if (pos == null || pos.getNode() == this.getNode()) {
			return new Position(this.getTableModel().getCell(0, 0).getElement(), 0);
		}
		return super.alignVisiblePosition(pos, direction);
	}
	/** Returns cell count 	 */
	public int getCellCount()
	{
		return getViewCount();
	}
	/** Returns next table row	 */
	public TableRow nextRow()
	{
		return (TableRow) getNext();
	}
	/** Return previous table row	 */
	public TableRow prevRow()
	{
		return (TableRow) getPrev();
	}
	/** Returns first table cell	 */
	public TableCell firstCell()
	{
		return (TableCellView) firstChild();
	}
	/** Return last table cell	 */
	public TableCell lastCell()
	{
		return (TableCellView) lastChild();
	}
	/** Return table body */
	public TableBody getTableBody()
	{
		return (TableBody) getParent();
	}
	public int getRow()
	{
		return m_row;
	}
	public void setRow(int row)
	{
		m_row = row;
	}
	public TableModel getTableModel()
	{
		return getTableBody().getTableModel();
	}
	/**
	 * Appends the separator placed between cells of a row
	 * @param aim
	 * @param bro
	 * @param text
	 */
	public void getTextSeparator(View aim, View bro, StringBuffer text)
	{
		text.append("\t");
	}
}
