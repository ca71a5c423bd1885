package jalnevia.table.view;

import jalnevia.Log;
import jalnevia.table.TableBody;
import jalnevia.table.TableCell;
import jalnevia.table.TableModel;
import jalnevia.table.TableRow;
import jalnevia.view.ContainerView;
import jalnevia.view.ElementView;
import jalnevia.view.LayeredPainter;
import jalnevia.view.Position;
import jalnevia.view.Style;
import jalnevia.view.View;

import java.awt.Rectangle;
import java.awt.Shape;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TableView extends ElementView implements TableBody
{
  // sizes after layout validation
  private int m_innerWidth;
  private int m_innerHeight;
  
  private int m_minInnerWidth = -1;
  private int m_minInnerHeight = -1;
  
  // table structure model
  private TableModel m_model = new TableModel(this);
  
  // rows and column in table model
  private int m_rows;
  private int m_cols;
  
  // current row heights and column widths
  private int[] m_rowsizes;
  private int[] m_colsizes;
  
  // minimum size of each column
  private int[] m_colmin;
  
  // row and column calculating flags
  private int[] m_rowflags;
  private int[] m_colflags;
  
  
  /**
   * Initialize empty TableView.
   */
  public TableView (ContainerView parent,Element e,Style s)
  {
    super(parent,e,s);
  }


  /**
   * override invaladite to invalidate the table model
   */
  public void invalidate (Node n,int s_state)
  {
    super.invalidate(n,s_state);
    if (getState() >= STATE_CHANGED) {
      getTableModel().invalidate();
    }
    // Every change, structural or not, clears the cached sizes on both axes.
    invalidateLayout(LAYOUT_MASK);
  }


  /**
   * Find first or last cell of the table, depending on the offset
   * of the position.
   */
  public Position alignVisiblePosition (Position pos,int dir)
  {
    // The model and size arrays must be current before cells are looked up by grid position.
    if (getState() != STATE_VALID) {
      validate();
    }

    if (pos == null || pos.getNode() == getNode()) {
      int off = (pos == null) ? 0 : pos.getOffset();
      
      // A position with flag 1 is returned unchanged when the table has a parent.
      if (getParent() != null && pos != null && pos.isSet(1)) {
        return pos;
      }
      
      // align to table borders
      TableCell c;
      // Offset 0 means the start of the table, aligned into the top-left cell; any other offset
      // aligns into the bottom-right cell.
      if (off == 0) {
        c = m_model.getCell(0,0);
      } else {
        c = m_model.getCell(m_rows-1,m_cols-1);
      }
      
      if (c != null && c instanceof View) {
        return ((View)c).alignVisiblePosition(new Position(c.getElement(),off),dir);
      }
    }
    return super.alignVisiblePosition(pos,dir);
  }



  /**
   * Prepare the table model to calculate the layout
   */
  public void validate ()
  {
    super.validate();
    
    // The size arrays are rebuilt only when the model reports a change.
    if (m_model.isValid()) {
      return;
    }
    
    // validate the model
    m_model.validateModel();

    // resize array's if colums/rows changed
    if (m_rows != m_model.getRows()) {
      m_rows = m_model.getRows();
      m_rowsizes = new int[m_rows];
      m_rowflags = new int[m_rows];
    }
    if (m_cols != m_model.getCols()) {
      m_cols = m_model.getCols();
      m_colsizes = new int[m_cols];
      m_colmin = new int[m_cols];
      m_colflags = new int[m_cols];
    }
    
    // init with null to start layout
    for (int i=0; i<m_rows; i++)
      m_rowsizes[i] = 0;

    for (int i=0; i<m_cols; i++)
      m_colsizes[i] = 0;

    m_innerHeight = 0;
    m_innerWidth = 0;
  }


  /**
   * A table is never visible because only rows between cells are (foreground) visible
   */
  public boolean isVisible ()
  {
    return false;
  }


  /**
   * A table is never inline,
   * even if element style is declared as inline.
   */
  public boolean isInline ()
  {
    return false;
  }


	/**
	 * extend the minimumSpan method to add border and margin sizes
	 */
	public int minimumSpan (int axis)
  {
		return getStyle().addMargin(internalMinimumSpan(axis),axis);
	}


	/**
	 * mark for layout, reset min width and min height cache
	 */	
	public void invalidateLayout (int axis)
  {
		if ((axis & LAYOUT_X) != 0) {
			m_minInnerWidth = -1;
		}
		
		if ((axis & LAYOUT_Y) != 0) {
			m_minInnerHeight = -1;
      // A height change also clears the laid-out height, so getSpan with -1 must not be trusted
      // until layout runs again.
      m_innerHeight = 0;
		}
    
    super.invalidateLayout(axis);
	}


  public Position viewToModel (int x,int y)
  {
    TableRow row = firstRow();
    
    // shortcut for the really unlikely case of
    // preceding margins and padding of table element
    y -= m_style.m_marginTop;
    x -= m_style.m_marginLeft;
    
		// crop to bounds of this table
    if (getParent() != null) {
      // With a parent, points left or right of the table map to the table start or end with flag
      // 3.
      if (x < 0) {
        return new Position(this,0,3);
      }
      if (x > m_innerWidth) {
        return new Position(this,1,3);
      }
    }

		// determine in what row position lies
    int ri;
    // The last row takes every y below the earlier rows, so ri never goes beyond m_rows-1 in this
    // loop.
    for (ri=0; ri<m_rows-1 && y > m_rowsizes[ri]; ri++) {
      y -= m_rowsizes[ri];
      if (row != null) {
        row = row.nextRow();
      }
    }
        
    // row is null if begin/end tag declaration
    if (row == null) {
      return new Position(getNode(),0);
    }
    // ri can by m_rows if beginn/end tag count is raised
    if (ri >= m_rows) {
      return new Position(getNode(),1);
    }
    
    // determine table cell and column where last non overlapped column lies
    int ci = 0;
    // ci can reach m_cols when x is right of every column.
    for (; ci<m_cols && x > m_colsizes[ci]; x-=m_colsizes[ci],ci++);

    // return empty table position if empty cell is displayed left to x
    TableCellView v = getCell(ri,ci);
    if (v == null) {
      return new Position(row.getElement(),1);
    }
    
    // refine x/y coordinate
    for (int i = v.m_col; i != ci; i++) {
      x += m_colsizes[i];
    }
    for (int i = v.m_row; i != ri; i++) {
      y += m_rowsizes[i];
    }
    
    // get result position in view.
    return v.viewToModel(x,y);
  }
  
  
  public Rectangle modelToView (Position pos)
  {
    int y = 0;
    int x = 0;

		// return aligns right to the equivalen cell position
    if ((pos.getNode() == getNode()) && (isEmpty() || pos.isSet(1))) {
      int th = getStyle().getTextHeight();
			
			Rectangle r;
      if (pos.getOffset() == 0) {
				r = new Rectangle(0,0,0,th);
      } else {
				r =  new Rectangle(m_width,m_height-th,0,th);
      }
			
			return r;
    }
    
    // get view for position 
    Node cn = pos.getChild(getNode());
    if (cn == null) {
      return new Rectangle(0,0,m_width,m_height);
    }
    
		// calculate position go row extension of position in table
    TableRow row = firstRow();
    int ri = 0;
    while (row != null && row.getElement() != cn) {
      y += m_rowsizes[ri];
      row = row.nextRow();
      ri+=1;
    }

    // return rectangle to start of row element
    if (row == null) {
			Log.warning("TableView: missing row?");
      return new Rectangle(0,0,m_width,m_height);
    }

    // position can by end tag, so we align to empty column space
    cn = pos.getChild(row.getElement());
    if (cn == null) {
      // Offset 0 gives the full row width from x 0; offset 1 gives a zero-width rectangle at the
      // right edge.
      Rectangle r = new Rectangle(m_width*pos.getOffset(),y,m_width*(1-pos.getOffset()),m_rowsizes[ri]);
      getStyle().removeMargin(r);
      return r;
    }

    // calculate position in cell of row, calculating width and row in table
    TableCell c = row.firstCell();
    while (c != null && c.getElement() != cn) {
      c = c.nextCell();
    }

    // this can happen if row has no cell child's loaded
    if (c == null) {
			Rectangle r = new Rectangle(m_width,y,0,m_rowsizes[ri]);
      getStyle().removeMargin(r);
     	return r;
    }

		// Cell x is the sum of widths of all columns left of the cell start.
		int ci = 0;
    for (; ci < c.getColumn(); ci++) {
      x += m_colsizes[ci];
    }
    
		Rectangle r = ((TableCellView)c).modelToView(pos);
		r.translate(x,y);
    m_style.translateMargin(r);
    
		return r;
  } 


	/**
	 * widen columns until min width is satisfied
	 */
	private int calcMinColumWidths (int[] dest)
  {
    int level;
    // Passes run for growing span levels: first single columns, then the smallest larger colspan
    // found, until no cell reports a larger level.
    int nl = 1;
    
    // null column width to start min layout calculation
    for (int i=0; i<m_cols; i++) {
			dest[i] = 0;
    }
    
    // generate column widths until min widths of cells are satisfied
    do
    {
      level = nl;
      for (int ri=0; ri<m_rows; ri++)
      {
        for (int ci=0; ci<m_cols; ci++)
        {
          TableCellView c;
          
          if ((c = getCell(ri,ci)) != null && c.isAt(ri,ci))
          {
            int cl = c.applyMinWidth(dest,level);
            // nl keeps the smallest colspan above the current level, so each span width is spread
            // only after all narrower cells are in place.
            if (cl > level && (nl == level || cl < nl))
            {
              nl = cl;
            }
          }
        }
      }
    } while(nl > level);
		
		// get min width from colum widths
		int width = 0;
		for (int i=0; i<m_cols; i++) {
			width += dest[i];
		}
		
		m_minInnerWidth = width;
		return width;
  }


	/**
	 * applay layout using given space
	 */
	private int calcColumWidths (int preferred)
  {
    int level;
    int nl = 1;

		// distribute the extra space over the columns
		int space = preferred-m_minInnerWidth;
		int csp = (space/m_cols);
		int cspmod = space-csp*m_cols;

		// we can use old column widthes because minimumSpan() was called
		// and widths are not modified.
		boolean fits = false;
		
		// When the width asked for is unchanged and every column still meets its minimum, the
		// earlier column widths are kept.
		if (preferred == m_innerWidth) {
			fits = true;
			for (int i=0; i<m_cols; i++) {
				fits &= m_colsizes[i] >= m_colmin[i];
			}
		}
		
		// if not fit into last colum configuration
		if (!fits) {
			for (int i=0; i<m_cols; i++) {
				m_colsizes[i] = m_colmin[i]+csp+((cspmod-- > 0) ? 1 : 0);
			}
		}
    
		for (int i=0; i<m_rows; i++) {
			// Each row starts at one text line plus vertical margin and can only grow from there.
			m_rowsizes[i] = getStyle().addMargin(getStyle().getTextHeight(),1);
		}
    
    do
    {
      level = nl;
      for (int ri=0; ri<m_rows; ri++)
      {
        for (int ci=0; ci<m_cols; ci++)
        {
          TableCellView c;
          if ((c = getCell(ri,ci)) != null && c.isAt(ri,ci))
          {
						// layout cell
						c.getSpan(AXIS_X,c.currentWidth(m_colsizes));
            int cl = c.applyCurrentHeight(m_rowsizes,level);
            if (cl > level && (nl == level || cl < nl))
            {
              nl = cl;
            }
          }
        }
      }
    } while(nl > level);
		
		// count inner width	
		m_innerWidth = 0;
		for (int i=0; i<m_cols; i++) {
			m_innerWidth += m_colsizes[i];
		}
    
		// count inner height, using row heights
		m_innerHeight = 0;
		for (int i=0; i<m_rows; i++) {
			m_innerHeight += m_rowsizes[i];
		}
    
		setLayoutFlags(LAYOUT_X | LAYOUT_Y);
		
    return m_innerWidth;
  }


	/**
	 * Return min. space for the table elements.
	 */	
	protected int internalMinimumSpan (int axis)
  {
    View v = firstChild();
    // Without rows, or with only itself as child, the plain element size is used.
    if (v == null || v == this) {
      return super.minimumSpan(axis);
    }
    
		switch (axis) {
			case AXIS_X:
				return calcMinColumWidths(m_colmin);

			case AXIS_Y:
      case AXIS_ASCENT:
				// The minimum height is a fixed 50 per row, not computed from the cells.
				return 50*m_rows;
        
      default:
        return 0;
		}
	}


	/** 
	 * Layout the table. Column's width is distributed.
	 */
  public int getSpan (int axis,int preferred)
  {
		// return calculated size from flowing
		if ((preferred == SPAN_CURRENT) && getLayoutAxis(axis)) {
			switch (axis) {
				case AXIS_X:
					return m_style.addMargin(m_innerWidth,AXIS_X);
          
        case AXIS_Y:
        case AXIS_ASCENT:
					return m_style.addMargin(m_innerHeight,AXIS_Y);
          
        default:
          return 0;
			}
		}
		
		// modifide preferred with table border, margin
		preferred =
			Math.max(internalMinimumSpan(axis),
			getStyle().removeMargin(preferred,axis));

		switch (axis)
		{
			case AXIS_X:
  			if (m_cols > 0) {
  				preferred = calcColumWidths(preferred);
  			}
			  
        // first set height and then apply to container,
        // this is vice versa if width is calculated
  			m_height = getStyle().addMargin(m_innerHeight,AXIS_Y);
				m_width = getStyle().addMargin(preferred,axis);
  			
        setLayoutFlags(LAYOUT_X | LAYOUT_Y);
  			
  			return m_width;
  			
        case AXIS_Y:
        case AXIS_ASCENT:
          m_innerHeight = preferred;
  			  return getStyle().addMargin(preferred,axis);
          
        default:
          return 0;
		}
  }


  /**
   * Paint table with calculated table structure by calculate_xx methods
   */
  public void paint (LayeredPainter p, Shape a)
  {
	  Rectangle r = a.getBounds();
		p.enter(this,a);
		
		m_style.removeMargin(r);
		
    for (int ri = 0; ri < m_rows; ri++)
    {
      int rx = r.x;
      for (int ci = 0; ci < m_cols; ci++)
      {
        TableCellView child = getCell(ri,ci);
        if (child != null)
        {
          // A spanning cell is painted once, at its top-left grid slot; other covered slots only
          // advance x.
          if (child.isAt(ri,ci))
          {
            r.width = child.currentWidth(m_colsizes);
            r.height = child.currentHeight(m_rowsizes);
						
						if (!p.isClipped(r)) {
		  				child.paint(p,r);
						}
          }
        }
        else
        {
          // Empty grid slots get only the table border drawn.
          r.width = m_colsizes[ci];
          r.height = m_rowsizes[ri];
          
          getStyle().drawBorder(p,r,this);
        }
        r.x += m_colsizes[ci];
      }
      r.x = rx;
      r.y += m_rowsizes[ri];
    }
	
		p.leave(this,a);
  }


  private TableCellView getCell (int row, int col)
  {
    return (TableCellView)m_model.getCell(row,col);
  }
  
  
  /**
   * get cell child at position in table
   */
  private TableCellView getCell (Position pos)
  {
    View v;
    if ((v = getChildView(pos)) == null || v == this) {
      return null;
    }
    
    // Position resolves first to a row and then to the cell within it; a null or self result means
    // no cell.
    TableCellView cv = (TableCellView)((ContainerView)v).getChildView(pos);
    if (cv == null || cv == v)
      return null;
    return cv;
  }


  public Position nextVisiblePosition (Position pos,int dir)
  {
    int cdir = translateDirection(dir);
    if (isEmpty()) {
      return super.nextVisiblePosition(pos,dir);
    }
    
    // start leftward to last non empty cell and rightward to first cell
    if (getParent() != null && pos == null) {
      switch (cdir) {
        case DIR_BACKWARD:
          if (nextInline() == null) {
            return new Position(this,1,3);
          } else {
            return lastRowWithContent().nextVisiblePosition(null,dir);
          }
          
        case DIR_FORWARD:
          if (prevInline() == null) {
            return new Position(this,0,3);
          } else {
            return firstChild().nextVisiblePosition(null,dir);
          }
          
        default:
          return null;
      }
    }

    // check for table boundary
    if (pos.getNode() == getNode()) {
      TableRowView row = null;
      if (cdir == DIR_FORWARD && pos.getOffset() == 0) {
        row = (TableRowView)firstChild();
      } else if (cdir == DIR_BACKWARD && pos.getOffset() == 1) {
        row = lastRowWithContent();
      }
      
      if (row != null) {
        return row.nextVisiblePosition(null,dir);
      }
    }
    
    TableCellView cv;
    if ((cv = getCell(pos)) == null) {
      return null;
    }
    
    // check if cell is changed, or we leave table
    Position p = cv.nextVisiblePosition(pos,dir);
    if (p != null) {
      return p;
    }
    
    TableCellView nv;
    switch (cdir)
    {
      case DIR_DOWN:
        if (cv.m_row + cv.m_rowspan < m_rows)
        {
          Rectangle r = cv.modelToView(pos);
          
          r.y = 0;
          int row = cv.m_row + cv.m_rowspan;
          int col = cv.m_col;
          
          // The caret x is moved into the column under it so the move up or down keeps its
          // horizontal place.
          while (r.x > m_colsizes[col]) {
            r.x -= m_colsizes[col++];
          }
          
          if ((nv = getCell(row,col)) != null) {
            while (col > nv.m_col) {
              r.x += m_colsizes[col--];
            }
            return nv.viewToModel(r.x,r.y);
          }
        }
        break;
        
      case DIR_UP:
        if (cv.m_row > 0)
        {
          Rectangle r = cv.modelToView(pos);
          
          r.y = 0;
          int row = cv.m_row - 1;
          int col = cv.m_col;
          
          while (r.x > m_colsizes[col]) {
            r.x -= m_colsizes[col++];
          }
          
          if ((nv = getCell(row,col)) != null)
          {
            while (col > nv.m_col) {
              r.x += m_colsizes[col--];
            }
            // The y is moved into the target cell, which can start above the row just stepped into
            // when it spans rows.
            while (row >= nv.m_row) {
              r.y += m_rowsizes[row--];
            }
            return nv.viewToModel(r.x,r.y);
          }
        }
        break;

      case DIR_BACKWARD:
        if ((nv = (TableCellView)m_model.prevVisibleCell(cv)) != null) {
          return nv.nextVisiblePosition(null,dir);
        }
        // scroll out of table
        if (getParent() != null) {
          if (prevInline() == null)
            return new Position(this,0,3);
        }
        break;

      case DIR_FORWARD:
        if ((nv = (TableCellView)m_model.nextVisibleCell(cv)) != null)
          return nv.nextVisiblePosition(null,dir);
        // scroll out of table
        if (getParent() != null) {
          if (nextInline() == null)
            return new Position(this,1,3);
        }
        break;
    }
    
    return null;
  }
  
  
  /**
   * return last nonempty row
   */
  protected TableRowView lastRowWithContent ()
  {
    TableRowView row = (TableRowView)lastChild();
    // Trailing rows without cells are skipped; null is returned when no row has cells.
    while (row != null && row.getCellCount()==0) {
      row = (TableRowView)row.prevRow();
    }
    
    return row;
  }
  
  
  /**
   * seperate rows with a newline
   */
  public void getTextSeparator (View v,View nv,StringBuffer buf)
  {
    // Rows are separated by a newline in the extracted text.
    buf.append("\n");
  }

  
	/**
	 * get number of rows in this table
	 */
	public int getRowCount ()
  {
		return getViewCount();
	}
  
  
	/**
	 * get first row
	 */
	public TableRow firstRow ()
  {
		return (TableRow)firstChild();
	}
  
  
	/**
	 * get last row
	 */
	public TableRow lastRow ()
  {
		return (TableRow)lastChild();
	}
	
	
	/**
	 * get parents table model
	 */	
	public TableModel getTableModel ()
  {
		return m_model;
	}
}
