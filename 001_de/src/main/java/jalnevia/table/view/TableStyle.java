/*
 * Creates the views for table, row and cell view names, and returns null for any other name. Table
 * cells get their background filled over their whole bounds, while other views use the base
 * style's drawing.
 */
package jalnevia.table.view;

import jalnevia.table.TableCell;
import jalnevia.view.ContainerView;
import jalnevia.view.LayeredPainter;
import jalnevia.view.Style;
import jalnevia.view.StyleDesc;
import jalnevia.view.View;
import jalnevia.view.ViewKit;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import org.w3c.dom.Element;

public class TableStyle extends Style
{
	public TableStyle(Style parent, ViewKit viewKit, StyleDesc sdesc)
	{
		super(parent, viewKit, sdesc);
	}
	public View createView(ContainerView parent, Element elem)
	{
		String name = m_vname;
		if (name.equals("table")) {
			return new TableView(parent, elem, this);
		} else if (name.equals("table_cell")) {
			return new TableCellView(parent, elem, this);
		} else if (name.equals("table_row")) {
			return new TableRowView(parent, elem, this);
		}
		return null;
	}
	/*  ************************************
	 *
	 * Table Style section
	 *
	 * ****************************************/
	protected Color getBackgroundColor(TableCell cell)
	{
		// Gives the same colour for every cell. A subclass can override this to colour cells one
		// by one.
		return this.getBackgroundColor();
	}
	public boolean drawBackground(LayeredPainter painter, Shape alloc, View view)
	{
		if (!(view instanceof TableCell)) {
			return super.drawBackground(painter, alloc, view);
		} else {
			Graphics g = painter.m_g;
			Rectangle r = alloc.getBounds();
			g.setColor(getBackgroundColor((TableCell) view));
			g.fillRect(r.x, r.y, r.width, r.height);
			// Returns true once the cell's bounds are filled.
			return true;
		}
	}
}
