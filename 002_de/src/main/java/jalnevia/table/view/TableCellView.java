package jalnevia.table.view;

import jalnevia.table.TableCell;
import jalnevia.table.TableModel;
import jalnevia.table.TableRow;
import jalnevia.view.ContainerView;
import jalnevia.view.FlowView;
import jalnevia.view.Style;

import org.w3c.dom.Element;

public class TableCellView extends FlowView implements TableCell
{
  // table cell attributes
  public int m_rowspan = 1;
  public int m_colspan = 1;
  
  // position in table
  public int m_row;
  public int m_col;
   
	/**
	 * cached min width
	 */
	protected int m_minWidth = -1;
	
	/**
	 * cached min height
	 */
	protected int m_minHeight = -1;
  
	/** 
	 * constructor
	 */
  public TableCellView(ContainerView parent, Element e, Style s)
  {
    super (parent, e, s);
    // The table model places this cell in its grid as soon as it is created.
    getTableModel().validateCell(this);
  }
  
  
	/**
	 * mark for layout, reset min width and min height cache
	 */	
	public void invalidateLayout(int axis) {
		// Bit 1 of axis is the width axis and bit 2 the height axis, so 3 clears both caches.
		if ((axis & LAYOUT_X) != 0) {
			m_minWidth = -1;
		}
		if ((axis & LAYOUT_Y) != 0) {
			m_minHeight = -1;
		}
    super.invalidateLayout(axis);
	}

  
  /**
   * this cell grid is determined by TableModel,
   * since here layout structure for this cell isn't known
   */
  public void validate ()
  {
    super.validate();
    // Grid position and spans are set by the table model, because the cell itself cannot see the
    // layout of neighbouring rows.
    getTableModel().validateCell(this);
  }
  
  
	/**
	 * distribute difference of minimum and preferred span
	 */
	private void distributeSpace (int[] dest,int pos,int count,int preferred) {
		// A single-column or single-row cell only needs its own slot raised to preferred, never
		// lowered.
		if (count == 1) {
			if (dest[pos] < preferred) dest[pos] = preferred;
		} else {
			int a = 0;
			for (int i = 0;i < count;i++) {
				a += dest[pos+i];
			}
			
			int space,sp,spmod;
			
			// Cells are only widened, never shrunk; when the sum already reaches preferred nothing
			// changes.
			if ((space = preferred-a) > 0) {
				// Integer division gives each cell the same base share, for example space 7 over
				// count 3 gives sp 2 and spmod 1.
				sp = (space/count);
				spmod = space-count*sp;
				for (int i = 0;i < count;i++) {
					// The first spmod cells get one extra unit so the total added equals space
					// exactly; with 7 over 3 the cells grow by 3, 2 and 2.
					dest[pos+i] += sp+((spmod-- > 0) ? 1 : 0);
				}
			}
		}
	}
  
  	
	/**
	 * widen columns to apply min width
	 */
	public int applyMinWidth (int[] colums,int level) {
		// Only cells whose colspan equals the current level are applied in this pass; the own
		// colspan is returned so the caller can pick the next smallest level above it.
		if (m_colspan != level) {
			return m_colspan;
		}
  
		// A negative value marks the cache as empty; invalidateLayout resets it to -1.
		if (m_minWidth < 0) {
			m_minWidth = minimumSpan(AXIS_X);
		}
		distributeSpace(colums,m_col,m_colspan,m_minWidth);
		return level;
	}
  
  
	/**
	 * width of this cell, determined by columns
	 */
	public int currentWidth (int[] cols) {
		if (m_colspan == 1) {
			return cols[m_col];
		}
			
		int width = 0;
		for (int i = 0;i < m_colspan;i++) {
			width += cols[m_col+i];
		}
			
		return width;
	}


	/**
	 * height of this cell, determined by rows  
	 */
	public int currentHeight (int[] rows) {
		if (m_rowspan == 1) {
			return rows[m_row];
		}
			
		int height = 0;
		for (int i = 0;i < m_rowspan;i++) {
			height += rows[m_row+i];
		}
			
		return height;
	}
  

	/**
	 * heightening row to apply preferred height (determined by column sizes)
	 */
	public int applyCurrentHeight (int[] rows,int level) {
		// Only cells with rowspan equal to level spread their preferred height over their rows;
		// single-row cells run first so spanning cells see the heights already set.
		if (m_rowspan == level) {
			distributeSpace(rows,m_row,m_rowspan,getSpan(AXIS_Y,SPAN_CURRENT));
		}
			
		return m_rowspan;
	}
  
  
	/**
	 * get row where cell starts
	 */
	public final int getRow () {
		return m_row;
	}

		
	/**
	 * get column where cell starts
	 */
	public final int getColumn () {
		return m_col;
	}
    	
		
	/**
	 * get number of cells spanning as part of merged cell
	 */
	public final int getRowSpan () {
		return m_rowspan;
	}
	
		
	/**
	 * get number of cells spanning as part of merged cell
	 */
	public final int getColSpan () {
		return m_colspan;
	}
    	
	
	/**
	 * set position of cell in table
	 */
	public final void setPosition (int row,int col) {
		m_row = row;
		m_col = col;
	}
    
	
	/**
	 * set dimension of merged cell
	 */
	public final void setDimension (int rowspan,int colspan) {
		// A rowspan change always invalidates the model, while a colspan change does so only when
		// the state is not 0.
		if ((m_rowspan != rowspan) || ((m_colspan != colspan) && (getState() != STATE_CREATED))) {
			getTableModel().invalidate();
		}

		m_rowspan = rowspan;
		m_colspan = colspan;
	}
		
		
	/**
	 * check if cell starts at table position
	 */
	public final boolean isAt (int row,int col) {
		return ((row == m_row) && (col == m_col));
	}


	/**
	 * check if cell is inside position over its colspan
	 */
	public final boolean overlaps (int row,int col) {
		// Spans are half-open: a cell at row 2 with rowspan 2 covers rows 2 and 3, not 4.
		return ((row >= m_row) && (m_row+m_rowspan > row) && (col >= m_col) && (m_col+m_colspan > col));
	}

		
	/**
	 * check if this cell fits into a area starting at row,col
	 * with rowspan*colspan.
	 */
	public final boolean inside (int row,int col,int rowspan,int colspan) {
		// True when the whole spanned block of this cell lies within the given area, again using
		// half-open ranges.
		return ((row <= m_row) && (m_row+m_rowspan <= row+rowspan) && (col <= m_col) && (m_col+m_colspan <= col+colspan));
	}


	/**
	 * get next table cell
	 */
	public final TableCell nextCell () {
		return (TableCell)getNext();
	}


	/**
	 * get prev table cell
	 */
	public final TableCell prevCell () {
		return (TableCell)getPrev();
	}
	
	
	/**
	 * get table row containing this cell
	 */
	public final TableRow getTableRow () {
		// The parent is assumed to be a TableRow; the cast fails otherwise.
		return (TableRow)getParent();
	}
	
	
	/**
	 * get table model this cell belongs to
	 */
	public final TableModel getTableModel () {
		return getTableRow().getTableModel();
	}

}
