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

/**
 * Style object to create table views
 */
public class TableStyle extends Style
{
  /**
   * Initialize this table style.
   */
  public TableStyle (Style parent,ViewKit viewKit,StyleDesc sdesc)
  {
    super(parent,viewKit,sdesc);
  }


  /**
   * Registered view name are: table, table_row, table_cell
   */
  public View createView(ContainerView pv,Element e)
  {
    // The view kind comes from the registered view name; any other name yields null.
    if (m_vname.equals("table"))
      return new TableView(pv,e,this);
    if (m_vname.equals("table_cell"))
      return new TableCellView(pv,e,this);
    if (m_vname.equals("table_row"))
      return new TableRowView(pv,e,this);
    return null;
  }


  /**
   * Override this to draw special table backgrounds
   */
  protected Color getBackgroundColor (TableCell cell)
  {
    return getBackgroundColor();
  }
  
  
  /**
   * Overriding draw cells background to allow table customization
   */
  public boolean drawBackground (LayeredPainter p,Shape a,View v)
  {
    // Views that are not table cells get the normal background; cells are filled with a color that
    // subclasses can choose per cell.
    if (!(v instanceof TableCell))
      return super.drawBackground(p,a,v);

    Graphics g = p.m_g;
    Rectangle r = a.getBounds();
    g.setColor(getBackgroundColor((TableCell)v));
    // The whole cell bounds are filled, including margins, and true reports that the background is
    // drawn.
    g.fillRect(r.x,r.y,r.width,r.height);
    return true;
  }

}
