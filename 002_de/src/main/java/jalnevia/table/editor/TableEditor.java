/*
 * Edits tables by changing the DOM only through the shared EditorEngine m_engine, reading a
 * TableModel grid in which getCell(row, col) returns whichever cell covers that slot, so a spanned
 * cell appears in every slot it covers. Inserting and removing rows and columns walks the grid
 * together with the row elements, adding or removing cell elements or changing row and column
 * spans; splitting and merging cells work the same way. The ElementEditor hooks are overridden so
 * that cutting and removal act only inside td elements, tables are never split, and paragraphs are
 * br elements. Methods returning a Position give the caret target, except the add methods, which
 * return null.
 */
package jalnevia.table.editor;

import jalnevia.Log;
import jalnevia.editor.EditorEngine;
import jalnevia.editor.EditorUI;
import jalnevia.editor.ElementEditor;
import jalnevia.editor.ElementEditorUI;
import jalnevia.table.TableCell;
import jalnevia.table.TableElement;
import jalnevia.table.TableErrorHandler;
import jalnevia.table.TableModel;
import jalnevia.table.TableRow;
import jalnevia.view.ElementDesc;
import jalnevia.view.Position;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Table element editor
 */
public class TableEditor extends ElementEditor implements TableErrorHandler
{
  protected Map m_HTMLAttrFilterMap;

  public TableEditor(EditorEngine e) 
  {
      super(e);
  }

  public ElementEditorUI createUI(EditorUI ui) 
  {
      return new TableEditorUI(this, ui);
  }

  protected TableImportHandler createHTMLImportHandler(ElementDesc ed) 
  {
      return new TableImportHandler(m_engine, this, ed);
  }

  protected void inititalizeHTMLImport()
  {
    m_engine.getStyleSheet();
  }

  //
  // TableModel manipulation
  //

  public void normalizeTable(TableModel m)
  {
  }

  // add column before column c is at
  public Position addColumnBefore(TableCell c)
  {
    addColumns(c.getTableModel(), c.getColumn(), 1);
    return null;
  }

  // add column after column c is at
  public Position addColumnAfter(TableCell c)
  {
    addColumns(c.getTableModel(), c.getColumn() + 1, 1);
    return null;
  }

  // add column after column c is at
  public Position addColumn(TableCell c)
  {
    addColumns(c.getTableModel(), c.getColumn() + 1, 1);
    return null;
  }

  // add column before given column
  public void addColumn(TableModel m, int column)
  {
    addColumns(m, column, 1);
  }

  // add given number of columns before given column, if column is 
  // m.getCols() or 0 add at end or at front
  public void addColumns(TableModel m, int column, int count)
  {
    // Every new cell uses the tag of the top-left cell, so a grid starting with a th gets th
    // cells. The row element r advances with nextRow in step with index i, so both must stay
    // aligned over getRows() rows.
    String ctag = m.getCell(0, 0).getElement().getTagName();
    TableRow r = m.getTableBody().firstRow();
    for (int i = 0; i < m.getRows(); i++) {
      Element re = r.getElement();
      // Inserting at column 0, or at or past the last column, needs no span checks: count cells
      // are placed first or appended in every row.
      if (column == 0 || column >= m.getCols()) {
        for (int j = 0; j < count; j++) {
          if (column == 0)
            m_engine.insertBefore(re, m_engine.createElement(ctag), re.getFirstChild());
          else
            m_engine.appendChild(re, m_engine.createElement(ctag));
        }
      } else {
        TableCell c = m.getCell(i, column);
        // Here the covering cell begins at the insertion column. If it also begins in row i, the
        // new cells go directly before it; otherwise it spans down from an earlier row and is not
        // a child of re, so the new cells go after the nearest cell to the left that begins in row
        // i.
        if (c.isAt(c.getRow(), column)) {
          if (c.isAt(i, column)) {
            for (int j = 0; j < count; j++)
              m_engine.insertBefore(re, m_engine.createElement(ctag), c.getElement());
          } else {
            int col = column;
            TableCell cp;
            // Steps left one covering cell at a time, jumping to each cell's first column, until
            // it finds a cell beginning in row i; a null cp means there is none, and the cells
            // then go at the start of the row.
            while (true) {
              cp = m.getCell(i, col - 1);
              if (cp == null)
                break;
              col = cp.getColumn();
              if (cp.isAt(i, col))
                break;
            }
            for (int j = 0; j < count; j++) {
              if (cp != null) {
                m_engine.appendNode(re, cp.getElement(), m_engine.createElement(ctag));
              } else
                m_engine.insertBefore(re, m_engine.createElement(ctag), re.getFirstChild());
            }
          }
        } else if (c.isAt(i, c.getColumn())) {
          // The covering cell straddles the insertion column, so it is widened instead of
          // receiving new cells, and only in its first row: a cell on columns 1 to 2 with count 1
          // inserted at column 2 gets colspan 3.
          m.setColSpan(m_engine, c.getElement(), c.getColSpan() + count);
        }
      }
      r = r.nextRow();
    }
  }

  // remove column of given cell
  public Position removeColumn(TableCell c)
  {
    TableModel m = c.getTableModel();
    int col = c.getColumn();

    TableElement ne = c;
    // The caret target is c itself when it spans several columns and so survives shrunk, else the
    // cell to its right, else the one to its left, else the table body when no neighbour exists.
    if (c.getColSpan() == 1
      && (ne = m.getCell(c.getRow(), col + 1)) == null
      && (ne = m.getCell(c.getRow(), col - 1)) == null) {
      ne = m.getTableBody();
    }

    removeColumn(m, col);

    return new Position(ne.getElement(), 0);
  }

  // remove given column
  private void removeColumn(TableModel m, int col)
  {
    TableRow r = m.getTableBody().firstRow();
    for (int i = 0; i < m.getRows(); i++) {
      TableCell c = m.getCell(i, col);
      // Each cell is handled only in the row where it begins, so a cell spanning rows is shrunk or
      // removed once; a wide cell loses one column of span instead of being removed.
      if (c.isAt(i, c.getColumn())) {
        if (c.getColSpan() > 1) {
          m.setColSpan(m_engine, c.getElement(), c.getColSpan() - 1);
        } else {
          m_engine.removeChild(r.getElement(), c.getElement());
        }
      }
      r = r.nextRow();
    }
    m_engine.normalize(m.getTableBody().getElement());
  }

  // add row before row element of cell
  public Position addRowBefore(TableCell c)
  {
    addRows(c.getTableModel(), c.getTableRow(), c.getRow(), 1);
    return null;
  }

  // add row after row element of cell
  public Position addRowBelow(TableCell c)
  {
    // For the last row, row stays on the cell's own row and rowInt becomes getRow() + 1, which
    // reaches getRows() and makes addRows append; otherwise the next row's own index is used.
    TableRow row = c.getTableRow().nextRow();
    int rowInt = c.getRow() + 1;
    if (row != null) {
      rowInt = row.getRow();
    } else {
      row = c.getTableRow();
    }

    addRows(c.getTableModel(), row, rowInt, 1);
    return null;
  }

  // add row after row element of cell
  public Position addRow(TableCell c)
  {
    // nextRow() is null for the last row; addRows then appends, because the index reaches
    // getRows() and the row object is not used.
    addRows(c.getTableModel(), c.getTableRow().nextRow(), c.getRow() + 1, 1);
    return null;
  }

  // add count new rows before given row
  public void addRows(TableModel m, TableRow r, int row, int count)
  {
    // The new row is a shallow clone of the first row, so it keeps that row's attributes but no
    // cells, and it is filled column by column before it is inserted.
    Element re = (Element) m.getRow(0).getElement().cloneNode(false);
    String ctag = m.getCell(0, 0).getElement().getTagName();

    for (int i = 0; i < m.getCols(); i++) {
      // At the top or the end no cell can span across the new row, so it gets one cell per column.
      if (row == 0 || row >= m.getRows()) {
        re.appendChild(m_engine.createElement(ctag));
      } else {
        TableCell c = m.getCell(row, i);
        // A cell covering this slot without beginning in this row spans across the insertion
        // point; it is lengthened by count only in its first column, and no new cell is made for
        // its slots. Example: a cell on rows 0 to 1 and columns 0 to 1, with one row added at row
        // 1, gets rowspan 3, and the new row gets cells only from column 2 on.
        if (c != null && !c.isAt(row, c.getColumn())) {
          if (c.isAt(c.getRow(), i)) {
            m.setRowSpan(m_engine, c.getElement(), c.getRowSpan() + count);
          }
        } else
          re.appendChild(m_engine.createElement(ctag));
      }
    }

    // The first insertion uses re itself and each later one a deep copy, so each of the count rows
    // has its own cells; r is used only while row is below getRows(), otherwise rows are appended.
    while (count-- > 0) {
      if (row < m.getRows()) {
        m_engine.insertBefore(m.getTableBody().getElement(), re, r.getElement());
      } else {
        m_engine.appendChild(m.getTableBody().getElement(), re);
      }
      if (count > 0)
        re = (Element) re.cloneNode(true);
    }
  }

  // add count rows before row # row
  public void addRows(TableModel m, int row, int count)
  {
    addRows(m, m.getRow(row), row, count);
  }

  // insert a row before given row
  public void addRow(TableModel m, int row)
  {
    addRows(m, m.getRow(row), row, 1);
  }

  // remove row element of cell
  public Position removeRow(TableCell c)
  {
    TableModel m = c.getTableModel();
    TableRow r = c.getTableRow();
    int row = c.getRow();

    TableElement ne = c;
    // The caret target is c itself when it spans several rows, else the cell above it in its
    // column, else the one below, else the table body.
    if (c.getRowSpan() == 1
      && (ne = m.getCell(row - 1, c.getColumn())) == null
      && (ne = m.getCell(row + 1, c.getColumn())) == null) {
        ne = m.getTableBody();
    }

    removeRow(m, r, row);
    
    return new Position(ne.getElement(), 0);
  }

  // remove row element of cell
  public void removeRow(TableModel m, TableRow r, int row)
  {
    Element re = r.getElement();

    // Every slot of the removed row is visited; a cell spanning several rows loses one row of span
    // instead of disappearing with the row element.
    for (int i = 0; i < m.getCols(); i++) {
      TableCell c = m.getCell(row, i);
      if (c != null && c.getRowSpan() > 1) {
        m.setRowSpan(m_engine, c.getElement(), c.getRowSpan() - 1);
        // A cell that begins in the removed row would be removed together with its row element, so
        // its element is moved into the next row, after the nearest cell to its left that is
        // placed there.
        if (c.isAt(row, i)) {
          int col = c.getColumn();
          TableRow rn = r.nextRow();
          TableCell cn = null;
          // Steps left cell by cell in the next row until a cell that starts there, or one already
          // moved there from the removed row, is found; with none the cell is put first.
          while (col > 0 && (cn = m.getCell(row + 1, col - 1)) != null) {
            col = cn.getColumn();
            if (cn.isAt(row + 1, col) || cn.isAt(row, col))
              break;
            cn = null;
          }
          if (cn != null)
            m_engine.appendNode(rn.getElement(), cn.getElement(), c.getElement());
          else
            m_engine.insertBefore(rn.getElement(), c.getElement(), rn.getElement().getFirstChild());
        }
      }
    }
    // The row element is removed only after the surviving cells have been moved out of it.
    m_engine.removeChild(m.getTableBody().getElement(), re);
    m_engine.normalize(m.getTableBody().getElement());

  }

  // remove row element
  public void removeRow(TableModel m, int row)
  {
    TableRow r = m.getRow(row);
    if (r != null)
      removeRow(m, r, row);
  }

  // split a given cell
  public Position splitCell(TableCell c)
  {
    // Resets the element's spans to 1, then creates the missing cells as shallow, empty clones of
    // the cell: getColSpan() - 1 beside it in its own row and getColSpan() in each further row it
    // covered.
    EditorEngine e = m_engine;
    Element ce = c.getElement();
    
    TableRow r = c.getTableRow();
    TableModel m = c.getTableModel();

    m.setRowSpan(e, ce, 1);
    m.setColSpan(e, ce, 1);

    for (int i = 1; i < c.getColSpan(); i++)
      e.appendNode(ce.getParentNode(), ce, ce.cloneNode(false));

    // rowmax is one past the last covered row: a cell at row 3 with getRowSpan() 2 gives rowmax 5,
    // so only row 4 receives clones; col is the column just left of the cell.
    int rowmax = c.getRow() + c.getRowSpan();
    int col = c.getColumn() - 1;
    for (int row = c.getRow() + 1; row < rowmax; row++) {
      r = r.nextRow();

      TableCell lc = m.getCell(row, col);
      // The slot to the left may belong to a cell spanning down from above, so prevCell is
      // followed until a cell whose row is this row is found; clones go after it, or at the start
      // of the row when there is none.
      while (lc != null && lc.getRow() != row)
        lc = lc.prevCell();

      Element le = lc != null? lc.getElement() : null;

      for (int i = 0; i < c.getColSpan(); i++) {
        if (le != null)
          e.appendNode(r.getElement(), le, ce.cloneNode(false));
        else
          e.prependNode(r.getElement(), null, ce.cloneNode(false));
      }
    }

    return new Position(ce, 0);
  }

  // merge given cells and return position of merged cells
  public Position mergeCells(List cells)
  {
    // The first cell in the list is kept, and the list must hold at least one cell because next()
    // is called unchecked. Every other cell's content moves into the first cell and its element is
    // removed. Spans grow to the furthest bottom and right edges, measured from the first cell's
    // row and column, so cells above or left of it do not enlarge them. Example: a first cell at
    // (0, 0) and another at (1, 2), both with spans of 1, give rowspan 2 and colspan 3.
    EditorEngine e = m_engine;
    Iterator i = cells.iterator();
    TableCell mc = (TableCell) i.next();
    int rowspan = mc.getRowSpan();
    int colspan = mc.getColSpan();
    while (i.hasNext()) { 
      TableCell c = (TableCell) i.next();
      if (c.getRow() + c.getRowSpan() > mc.getRow() + rowspan)
        rowspan = c.getRow() + c.getRowSpan() - mc.getRow();
      if (c.getColumn() + c.getColSpan() > mc.getColumn() + colspan)
        colspan = c.getColumn() + c.getColSpan() - mc.getColumn();
      e.moveTail(mc.getElement(), c.getElement().getFirstChild());
      e.removeChild(c.getTableRow().getElement(), c.getElement());
    }

    if (rowspan != mc.getRowSpan())
      mc.getTableModel().setRowSpan(e, mc.getElement(), rowspan);
    if (colspan != mc.getColSpan())
      mc.getTableModel().setColSpan(e, mc.getElement(), colspan);

    m_engine.normalize(mc.getTableModel().getTableBody().getElement());

    return new Position(mc.getElement(), 0);
  }

  protected boolean removeEmptyElement(Element e)
  {
    return false;
  }

  // only cell content may be cut
  protected void cutContent(Element e, Position sp, Position ep, Node store, boolean delete)
  {
    // Only content of td elements is cut; rows, the table and any th cell are left untouched,
    // since only the tag td matches.
    if (e.getTagName().equals("td")) 
      super.cutContent(e, sp, ep, store, delete);
  }

  protected boolean isWholeElement(Element e, Position sp, Position ep)
  {
    return super.isWholeElement(e, sp, ep);
  }

  // a table is not cut when the range starts or ends inside it
  protected boolean cutElement(Element e, Position sp, Position ep, Node store, boolean delete, EditorEngine m_engine)
  {
    // A table is kept whole whenever a start or end position is given, so a range that only partly
    // covers it cannot remove it.
    if (e.getTagName().equals("table") && (sp != null || ep != null))
      return false;
    return super.cutElement(e, sp, ep, store, delete, m_engine);
  }

  public Element splitElement(Element e, Position pos, boolean forward) 
  {
    return null;  // no direct split
  }

  // can take content from another element
  protected boolean canTakeContent(Element source, Element dest)
  {
    return false;
  }

  // can give content to another element
  protected boolean canGiveContent(Element e)
  {
    return false;
  }

  // walk up from e towards top, stopping at the parent of a table element
  protected Element mergeParent(Element top, Element e)
  {
    // Returns the parent of the first table met while walking up from e, or top when no table lies
    // between them.
    while (e != top) {
      String tag = e.getTagName();
      e = (Element) e.getParentNode();
      if (tag.equals("table"))
        break;
    }
    return e;
  }

  public String getParagraphTag(Element e)
  {
    return "br";
  }

  // insert paragraph after given position
  public Position newParagraph(Element e, Position pos) 
  {
    // The returned position has offset 1 in the new br, while insertParagraph returns offset 0.
    Element pe = m_engine.createElement("br");
    m_engine.insertElement(pos, pe);
    return new Position(pe, 1);
  }

  // Create new paragraph and insert it into document at given position.
  // The element to insert may be specified.
  public Position insertParagraph(Position pos, Element parent, Element pe)
  {
    // The given pe is ignored, and a new br is always created and inserted.
    pe = m_engine.createElement("br");
    m_engine.insertElement(pos, pe);
    return new Position(pe, 0);
  }

  //
  // Update
  //

  public void removeElement(Element parent, Element e)
  {
    // Children are removed only from td parents; any other parent, such as a row, keeps its child.
    if (parent.getTagName().equals("td"))
      super.removeElement(parent, e);
  }

  /**
   * Resolves a cell c that overlaps column col: c is cut back to the columns before col, and when
   * it reaches beyond col, a shallow clone inserted after it takes the remaining columns. Example:
   * c at column 1 with colspan 4 and col 2 gives ce 5; the clone gets colspan 2, c gets colspan 1,
   * and column 2 is left free.
   */
  public void handleConflict(TableModel m, TableRow r, TableCell c, int row, int col) {
    Element cel = c.getElement();
    int cs = c.getColumn();
    int ce = cs + c.getColSpan();
    if (ce > col +1) {
      Element cen = (Element) cel.cloneNode(false);
      m.setColSpan(m_engine, cen, ce - (col+1));
      m_engine.insertBefore(cel.getParentNode(), cen, cel.getNextSibling());
    }
    m.setColSpan(m_engine, cel, col - cs);
    // The cell and its row are revalidated after their spans and siblings change.
    c.validate();
    r.validate(); 
  }

  public void handleMissingCell(TableModel m, TableRow r, int row, int col) {
    // Missing cells are only logged, and the grid is left as it is.
    Log.warning("handle missing cell " + Integer.toString(row) + "  "
      + Integer.toString(col));
  }

}
