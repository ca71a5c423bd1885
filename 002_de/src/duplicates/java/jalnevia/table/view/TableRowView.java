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
 * A table row containg table cells
 */
public class TableRowView extends ElementView implements TableRow
{
  /**
   * Row position in body
   */
  public int m_row;
  
  /**
   * Create a new row with given style
   */
  public TableRowView (ContainerView parent,Element e,Style s)
  {
    super(parent,e,s);
  }
  
  
  /**
   * invalidate row start a table invalidate
   */
  public void invalidate (Node n,int s_state)
  {
    super.invalidate(n, s_state);
    // From state 3 upward, a change in the row also makes the whole table model rebuild its grid.
    if (getState() >= 3) {
      getTableModel().invalidate();
    }
  }
  
  /**
   * a row is never inline
   */
  public boolean isInline ()
  {
    return false;
  }
  
  /**
   * Adding table cell to this row
   */
  public void addView (View v)
  {
    // Child views that are not table cells are silently dropped, so a row only ever holds cells.
    if (v instanceof TableCellView)
      super.addView(v);
  }


  /**
   * This is handled from body only, trows cannot be layout
   */
  public void invalidateLayout (int axis)
  {
    // Layout of a row is never computed on its own; the request is passed to the table body.
    getParent().invalidateLayout(axis);
  }


  /**
   * First cell of the table is first editable position from outside this row.
   */
  public Position alignVisiblePosition (Position pos,int dir)
  {
    if (pos != null && pos.getNode() != getNode())
      return super.alignVisiblePosition(pos,dir);
      
    // A position on the row itself is moved to offset 0 of the cell at grid 0,0.
    return new Position(getTableModel().getCell(0,0).getElement(),0);
  }


  /**
   * Number of cells in this row
   */
  public int getCellCount ()
  {
    return getViewCount();
  }
  
  
  /**
   * get next row in table body
   */
  public TableRow nextRow ()
  {
    return (TableRow)getNext();
  }
  
  
  /**
   * get prev row in table body
   */
  public TableRow prevRow ()
  {
    return (TableRow)getPrev();
  }
  
  
  /**
   * first cell in row
   */
  public TableCell firstCell ()
  {
    return (TableCellView)firstChild();
  }
  
  
  /**
   * last cell if row
   */
  public TableCell lastCell ()
  {
    return (TableCellView)lastChild();
  }
  
  
  /**
   * get table, this row belongs to
   */
  public TableBody getTableBody ()
  {
    return (TableBody)getParent();
  }
  
  
  /**
	 * get row of this TableRow
	 */
	public int getRow ()
  {
		return m_row;
	}
	
	
	/**
	 * set row number when body recalculate rows
	 */	
	public void setRow (int row)
  {
		m_row = row;
	}
  
  
  /**
   * get parents table model
   */
  public TableModel getTableModel ()
  {
    return getTableBody().getTableModel();
  }

  
  /**
   * seperate cells with a tabulator
   */
  public void getTextSeparator(View v,View nv,StringBuffer buf)
  {
    // Cells in one row are separated by a tab in the extracted text.
    buf.append("\t");
  }
}
