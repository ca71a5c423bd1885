/*
 * Keeps track of which table cells the caret or a selection covers, and offers the table editing
 * commands that act on those cells. handleCaret and handleSelection fill the shared cell list and
 * current model. invalidate clears the valid flag, so the next validate call rebuilds the list
 * from the pending caret position; getCurrentCell, getCurrentModel, getSelectedCells and doUpdate
 * all make that call. The actions registered in initializeUI read this state to decide whether
 * they are enabled and which cells they pass to TableEditor. handleKey adds Tab, Shift+Tab and
 * Ctrl+Enter movement between cells and out of the table.
 */
package jalnevia.table.editor;

import jalnevia.editor.Caret;
import jalnevia.editor.EditorUI;
import jalnevia.editor.ElementEditorUI;
import jalnevia.table.TableCell;
import jalnevia.table.TableCellSelection;
import jalnevia.table.TableModel;
import jalnevia.table.TableRow;
import jalnevia.view.Position;
import jalnevia.view.Selection;
import jalnevia.view.UpdateManager;
import jalnevia.view.Util;
import jalnevia.view.View;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Table UI editor
 */

public class TableEditorUI extends ElementEditorUI {
	public static final String ADD_ROW_ACTION = "table.addRow";
	public static final String ADD_ROW_BEFORE_ACTION = "table.addRowBefore";
	public static final String ADD_ROW_BELOW_ACTION = "table.addRowBelow";
	public static final String REMOVE_ROW_ACTION = "table.removeRow";
	public static final String ADD_COLUMN_ACTION = "table.addColumn";
	public static final String ADD_COLUMN_BEFORE_ACTION = "table.addColumnBefore";
	public static final String ADD_COLUMN_AFTER_ACTION = "table.addColumnAfter";
	public static final String REMOVE_COLUMN_ACTION = "table.removeColumn";
	public static final String MERGE_CELLS_ACTION = "table.mergeCells";
	public static final String SPLIT_CELL_ACTION = "table.splitCell";
	public static final String REMOVE_TABLE_ACTION = "table.remove";


	private TableModel m_currentModel;
	/**
	 * Holds either the one cell holding the caret or every cell found in a selected block; code
	 * below treats a size of exactly 1 as a caret in one cell.
	 */
	private List m_cellsSelected=new ArrayList();

	private boolean m_cellsSelectedRect;		 /* True if selected cells form rect */
	private boolean m_fullTableSelected;		/* True if full table is selected */
	private boolean m_valid;					/* False if the selection must be recomputed on validate */

	protected boolean isCellsSelectedRect() { return m_cellsSelectedRect; }

	public TableEditorUI(TableEditor ted,EditorUI ui) {
		super(ted,ui);
	}

	public final TableEditor getTableEditor() {
		return (TableEditor)m_ed;
	}

	public void initializeUI(EditorUI ui) {
		registerAction(ui,MERGE_CELLS_ACTION,new ElementAction("merge cells") {
			public Position doAction() {
				return getTableEditor().mergeCells(m_cellsSelected);
			}
			public boolean checkEnabled() {
				// Merging needs at least two cells that fill their bounding rectangle exactly.
				return super.checkEnabled() && m_cellsSelected.size()>1 && m_cellsSelectedRect;
			}
		});
		registerAction(ui,SPLIT_CELL_ACTION,new ElementAction("split cells") {
			public Position doAction() {
				// checkEnabled requires getCurrentCell to be non-null, which means the list holds
				// exactly one cell, so index 0 is that cell.
				return getTableEditor().splitCell((TableCell)m_cellsSelected.get(0));
			}
			public boolean checkEnabled() {
				TableCell c=getCurrentCell();
				return super.checkEnabled() && c!=null &&
					(c.getTableModel().getRowSpan(c.getElement())>1 ||
					 c.getTableModel().getColSpan(c.getElement())>1);
			}
		});
		registerAction(ui,ADD_ROW_ACTION,new ElementAction("add row") {
			public Position doAction() {
				return getTableEditor().addRow(getCurrentCell());
			}
			public boolean checkEnabled() {
				return super.checkEnabled() && getCurrentCell()!=null;
			}
		});
		registerAction(ui,ADD_ROW_BEFORE_ACTION,new ElementAction("add row before") {
			public Position doAction() {
				return getTableEditor().addRowBefore(getCurrentCell());
			}
			public boolean checkEnabled() {
				return super.checkEnabled() && getCurrentCell()!=null;
			}
		});
		registerAction(ui,REMOVE_ROW_ACTION,new ElementAction("remove row") {
			public Position doAction() {
				return getTableEditor().removeRow(getCurrentCell());
			}
			public boolean checkEnabled() {
				TableCell c=getCurrentCell();
				// Removing a row is disabled when the table has only one row, and the same guard
				// applies to columns below.
				return super.checkEnabled() && c!=null && c.getTableModel().getRows()>1;
			}
		});
		registerAction(ui,ADD_COLUMN_ACTION,new ElementAction("add column") {
			public Position doAction() {
				return getTableEditor().addColumn(getCurrentCell());
			}
			public boolean checkEnabled() {
				return super.checkEnabled() && getCurrentCell()!=null;
			}
		});
		registerAction(ui,ADD_COLUMN_BEFORE_ACTION,new ElementAction("add column before") {
			public Position doAction() {
				return getTableEditor().addColumnBefore(getCurrentCell());
			}
			public boolean checkEnabled() {
				return super.checkEnabled() && getCurrentCell()!=null;
			}
		});
		registerAction(ui,REMOVE_COLUMN_ACTION,new ElementAction("remove column") {
			public Position doAction() {
				return getTableEditor().removeColumn(getCurrentCell());
			}
			public boolean checkEnabled() {
				TableCell c=getCurrentCell();
				return super.checkEnabled() && c!=null && c.getTableModel().getCols()>1;
			}
		});
		registerAction(ui,REMOVE_TABLE_ACTION,new ElementAction("remove table") {
			public Position doAction() {
				TableModel m=getCurrentModel();
				if (m!=null) {
					Element e=m.getTableElement();
					// Removes the whole table element from its parent and returns null, so no
					// caret position is given.
					m_editor.getEngine().removeChild(e.getParentNode(),e);
				}
				return null;
			}
			public boolean checkEnabled() {
				TableModel m=getCurrentModel();
				// A table that is itself the editor's root node cannot be removed.
				return super.checkEnabled() && m!=null && m.getTableElement()!=getEditor().getRootNode();
			}
		});

	}

	public boolean handleSelection(Selection selection, Element element, Position sp, Position ep) {
		TableCell c1,c2;
		// A range becomes a cell selection only when both ends resolve to two different cells; any
		// other range clears the cell list and is handled as ordinary selection.
		if (sp!=ep && (c1=getTableCell(sp))!=null && (c2=getTableCell(ep))!=null && c1!=c2) {
			validateSelection(c1,c2,selection);
			// The parent's result is ignored and true is returned, so the selection always counts
			// as handled.
			super.handleSelection(selection,element,sp,ep);
			return true;
		} else {
			m_valid=false;
			m_cellsSelected.clear();
			return super.handleSelection(selection,element,sp,ep);
		}
	}
	public void deleteSelection() {
		// With zero or one cell this is ordinary deletion; with several, each cell's content is
		// cut and the cells themselves stay.
		if (m_cellsSelected.size()<=1) {
			super.deleteSelection();
		} else {
			for (int i=0;i<m_cellsSelected.size();i++) {
				TableCell c=(TableCell)m_cellsSelected.get(i);
				m_editor.getEngine().cutContent(c.getElement(),null,null,null,true);
			}
		}
	}

	private void validateSelection(TableCell c1,TableCell c2,Selection selection) {
		TableCell c;
		m_currentModel=c1.getTableModel();
		int rmin=Math.min(c1.getRow(),c2.getRow());
		int cmin=Math.min(c1.getColumn(),c2.getColumn());
		// The bounds are exclusive. For example, c1 at (0,0) spanning 1x1 and c2 at (1,2) with
		// rowspan 2 give rows 0 to 3 and columns 0 to 3.
		int rmax=Math.max(c1.getRow()+c1.getRowSpan(),c2.getRow()+c2.getRowSpan());
		int cmax=Math.max(c1.getColumn()+c1.getColSpan(),c2.getColumn()+c2.getColSpan());
		int ccount=0;
		m_cellsSelected.clear();
		for (int row=rmin;row<rmax;row++) {
			for (int col=cmin;col<cmax;col++) {
				c=m_currentModel.getCell(row,col);
				// A slot is taken only when the cell returned for it reports isAt for that row and
				// column.
				if (c!=null && c.isAt(row,col)) {
					selection.addHighlight(new TableCellSelection(c));
					ccount+=c.getRowSpan()*c.getColSpan();
					m_cellsSelected.add(c);
				}
			}
		}
		// The selection is a rectangle when the summed cell areas equal the box area, for example
		// 2x3=6. A spanning cell that sticks out of the box, or starts outside it, makes the sum
		// differ.
		m_cellsSelectedRect=(rmax-rmin)*(cmax-cmin)==ccount;
		// The whole table is selected when the rectangle also covers rows*cols slots.
		m_fullTableSelected=m_cellsSelectedRect && (ccount==m_currentModel.getRows()*m_currentModel.getCols());
		m_valid=true;
	}

	public boolean handleCaret(Caret caret,Element element,Position to) {
		if (!super.handleCaret(caret,element,to)) return false;
		TableCell c;
		// Any caret move resets the state; outside a table the model stays null and the list
		// empty, which disables the cell actions.
		m_currentModel=null;
		m_cellsSelected.clear();
		if (to!=null && (c=getTableCell(to))!=null) {
			m_currentModel=c.getTableModel();
			m_cellsSelected.add(c);
			m_valid=true;
		}
		return true;
	}

	public Position handleKey(Position pos,Element element,int keyCode,int modifiers) {
		TableCell cell,ncell, pcell;
		TableRow row;
		TableModel m = getCurrentModel();
		// Tab goes to the start of the next visible cell. After the last cell it appends a row as
		// one operation and moves to the first child of the row's next element sibling.
		if (keyCode==KeyEvent.VK_TAB && modifiers==0) {
			cell = getTableCell(pos);
			ncell = m.nextVisibleCell(cell);
			if (ncell!=null) {
				return new Position(ncell.getElement(),0);
			} else {
				m_editor.startOperation("insert row",false);
				getTableEditor().addRow(cell);
				m_editor.endOperation();
				Node n = cell.getTableRow().getElement();
				// Skips non-element siblings such as text between rows.
				while ((n=n.getNextSibling())!=null && n.getNodeType()!=Node.ELEMENT_NODE){}
				if (n!=null && (n=n.getFirstChild())!=null)	return new Position(n,0);
				return null;
			}
	 	} else if (keyCode==KeyEvent.VK_TAB && modifiers==KeyEvent.SHIFT_MASK) {
			cell = getTableCell(pos);
			// Shift+Tab goes to the previous cell in the row, otherwise to the last cell of the
			// nearest earlier row that has cells, otherwise it returns null.
			pcell = cell.prevCell();
			if (pcell!=null) {
				return new Position(pcell.getElement(),0);
			} else {
				row=cell.getTableRow();
				while ((row=row.prevRow())!=null) {
					if (row.getCellCount()!=0) {
						return new Position(row.lastCell().getElement(),0);
					}
				}
				return null;
			}
		} else if (keyCode==KeyEvent.VK_ENTER && modifiers==KeyEvent.CTRL_MASK && m!=null) {
			Element te=m.getTableElement();
			if (te!=getEditor().getRootNode()) {
				Element paragraph=m_ed.getEngine().getParagraph(te);
				m_editor.startOperation("append paragraph",false);
				if (!Util.parentEmptyAfter(te)) {
					pos=new Position(te.getNextSibling(),0);
				} else {
					pos=getTableEditor().addParagraph(paragraph,te,1);
				}
				m_editor.endOperation();
				return pos;
			}
		}
		return super.handleKey(pos,element,keyCode,modifiers);
	}

	public void validate() {
		// Selection mode is skipped so a cell block built by handleSelection is not replaced by
		// the caret's single cell.
		if (m_valid || isSelectionMode()) return;
		m_cellsSelected.clear();
		m_currentModel=null;
		Caret c=m_editor.getCaret();
		Position to=c.getPendingCaretPosition();
		TableCell tc=getTableCell(to);
		if (tc!=null) {
			m_cellsSelected.add(tc);
			m_currentModel=tc.getTableModel();
			// Lets the parent class process the caret again, now placed in the found cell.
			super.handleCaret(c,tc.getElement(),to);
		}
		// The state is marked valid even when no cell is found, so later calls do no work until
		// the next invalidate.
		m_valid=true;
	}

	public void invalidate(Node n,int state) {
		m_valid=false;
		super.invalidate(n,state);
	}

	public UpdateManager.Client.ClientEvent doUpdate(UpdateManager.Client.ClientEvent event) {
		validate();
		// The table model is validated before the parent class processes the update.
		if (m_currentModel!=null) m_currentModel.validate();
		return super.doUpdate(event);
	}

	protected TableCell getCurrentCell() {
		validate();
		// Returns null when the caret is outside a table or several cells are selected.
		return (m_cellsSelected.size()==1) ? (TableCell)m_cellsSelected.get(0) : null;
	}

	protected TableModel getCurrentModel() {
		validate();
		return m_currentModel;
	}

	protected List getSelectedCells() {
		validate();
		return Collections.unmodifiableList(m_cellsSelected);
	}

	private TableCell getTableCell(Position pos) {
		if (pos==null) return null;
		// Unaligned positions are first aligned to a visible one; then the view parents are walked
		// to find the innermost TableCell.
		if (!pos.isAligned(m_editor)) pos=m_editor.alignVisiblePosition(pos);
		for (View v=pos.getView();v!=null;v=v.getParent()) {
			if (v instanceof TableCell) return (TableCell)v;
		}
		return null;
	}

}
