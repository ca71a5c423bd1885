/*
 * Mirrors a DOM table as linked lists of rows and cells and lays those cells out on a row/column
 * grid that honours rowspan and colspan. TBody, TRow and TCell wrap elements, and TContainer keeps
 * each level in sync with its DOM children in validate, which then marks the model invalid.
 * TableModel.validate syncs first and then rebuilds the grid in validateModel, which also assigns
 * row and cell coordinates and reports overlapping cells to an optional TableErrorHandler. Call
 * validate after DOM edits and before reading getCell, getRows or getCols.
 */
package jalnevia.table;

import jalnevia.editor.EditorEngine;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TableModel
{
    /**
     * A missing attribute means a span of 1, and the setters remove the attribute rather than
     * write 1.
     */
    static final String COLSPAN_ATTR = "colspan";
    static final String ROWSPAN_ATTR = "rowspan";
    // Upper bounds for spans as given by the HTML table model:
    private static final int MAX_COLSPAN = 1000;
    private static final int MAX_ROWSPAN = 65534;
    /**
     * Cleared by invalidate, which every TContainer.validate calls, and set only at the end of
     * validateModel.
     */
    boolean m_valid; // is the columns/rows cache valid

    /**
     * Holds the wrapped element plus the parent and sibling links, which only
     * TContainer.addElement and removeElement set or clear.
     */
    abstract class TElement implements TableElement
    {
        protected Element m_element;

        protected TContainer m_parent;
        protected TElement   m_next;
        protected TElement   m_prev;

        public TElement(Element e)
        {
            m_element = e;
        }

        public Element getElement()
        {
            return m_element;
        }

        public TableModel getTableModel()
        {
            return TableModel.this;
        }
    }

    /**
     * Keeps the element children as a doubly linked list from m_first to m_last, with m_count
     * equal to its length; createElement decides what each child becomes.
     */
    abstract class TContainer extends TElement
    {
        protected TElement m_first;
        protected TElement m_last;
        protected int m_count;

        /**
         * Starts empty and syncs at once, so a new TBody already holds its rows and each row its
         * cells.
         */
        public TContainer(Element e)
        {
            super(e);
            clear();
            validate();
        }

        protected abstract TElement createElement(Element e);

        /**
         * Reconciles the list with the current DOM children in two passes, reusing existing
         * wrappers where it can.
         */
        public void validate()
        {
            // Phase 1: Validate existing nodes/remove gone ones:
            TElement cte = m_first;
            while( cte != null ) {
                TElement nte = cte.m_next; // in case cte is deleted in the loop
                // Drops wrappers whose element is no longer a child of this element.
                if( cte.m_element.getParentNode() != m_element ) {
                    removeElement(cte);
                }
                cte = nte;
            }
            // Phase 2: Add new elements:
            cte = m_first;
            // cte walks the list in step with the DOM children; only element nodes count, so text
            // between rows or cells is skipped.
            Node n = m_element.getFirstChild();
            while( n != null ) {
                if( n.getNodeType() == Node.ELEMENT_NODE ) {
                    if( cte == null ) {
                        addElement(createElement((Element)n));
                    }
                    else {
                        // Already in place: revalidate its subtree (a row's cells, a cell's spans)
                        // and advance.
                        if( cte.m_element == n ) {
                            cte.validate();
                            cte = cte.m_next;
                        }
                        else {
                            TElement te = cte.m_next;
                            while( te != null && te.m_element != n ) {
                                te = te.m_next;
                            }
                            if( te == null ) {
                                // A new child goes just before cte (after cte.m_prev); cte stays
                                // put, so the next child is compared against it again.
                                addElement(createElement((Element)n), cte.m_prev);
                            }
                            else {
                                // Found further down: unlink it and relink it before cte so that
                                // list order follows DOM order; unlinking first keeps m_count
                                // right.
                                removeElement(te);
                                addElement(te, cte.m_prev);
                                te.validate();
                            }
                        }
                    }
                }
                n = n.getNextSibling();
            }
            // Runs even when nothing changed, so the grid is always marked stale.
            getTableModel().invalidate();
        }

        private void clear()
        {
            m_last = null;
            m_first = null;
            m_count = 0;
        }

        /**
         * Appends at the tail; e's old neighbours are not touched, so e must not be in a list
         * already.
         */
        protected void addElement(TElement e)
        {
            e.m_prev = m_last;
            e.m_next = null;
            e.m_parent = this;
            if( m_first == null ) {
                m_last = e;
                m_first = e;
                e.m_prev = null;
            }
            else {
                m_last.m_next = e;
                m_last = e;
            }
            m_count++;
        }

        /**
         * Inserts after 'after', or at the head when it is null; a null successor makes e the
         * tail. Example: A,B with after = A gives A,e,B.
         */
        protected void addElement(TElement e, TElement after)
        {
            e.m_parent = this;
            if( after == null ) {
                e.m_next = m_first;
                e.m_prev = null;
                m_first = e;
            }
            else {
                e.m_next = after.m_next;
                e.m_prev = after;
                after.m_next = e;
            }
            if( e.m_next != null ) {
                e.m_next.m_prev = e;
            }
            else {
                m_last = e;
            }
            m_count++;
        }

        /**
         * Patches m_first or m_last when e sat at an end, then clears e's links so it can be
         * re-added.
         */
        protected void removeElement(TElement e)
        {
            if( e.m_next != null ) {
                e.m_next.m_prev = e.m_prev;
            }
            else {
                m_last = e.m_prev;
            }
            if( e.m_prev != null ) {
                e.m_prev.m_next = e.m_next;
            }
            else {
                m_first = e.m_next;
            }
            e.m_parent = null;
            e.m_prev = null;
            e.m_next = null;
            m_count--;
        }
    }

    class TBody extends TContainer implements TableBody
    {
        public TBody(Element e)
        {
            super(e);
        }

        protected TElement createElement(Element e)
        {
            return new TRow(e);
        }

        public int getRowCount()
        {
            return m_count;
        }

        public void addRow(TRow r)
        {
            addElement(r);
        }

        public void removeRow(TRow r)
        {
            removeElement(r);
        }

        public TableRow firstRow()
        {
            return (TableRow)m_first;
        }

        public TableRow lastRow()
        {
            return (TableRow)m_last;
        }
    }

    /**
     * m_row is the row's index as last set by validateModel.
     */
    class TRow extends TContainer implements TableRow
    {
        int m_row;

        public TRow(Element e)
        {
            super(e);
        }

        protected TElement createElement(Element e)
        {
            return new TCell(e);
        }

        public int getCellCount()
        {
            return m_count;
        }

        public TableCell firstCell()
        {
            return (TableCell)m_first;
        }

        public TableCell lastCell()
        {
            return (TableCell)m_last;
        }

        public TableRow nextRow()
        {
            return (TableRow)m_next;
        }

        public TableRow prevRow()
        {
            return (TableRow)m_prev;
        }

        public TableBody getTableBody()
        {
            return (TableBody)m_parent;
        }

        public int getRow()
        {
            return m_row;
        }

        public void setRow(int row)
        {
            m_row = row;
        }
    }

    /**
     * Spans are read from attributes by validateCell; m_row and m_col are set only by
     * validateModel and stay 0 until then.
     */
    class TCell extends TElement implements TableCell
    {
        protected int m_row; // row number
        protected int m_col; // col number
        protected int m_rowspan;
        protected int m_colspan;

        public TCell(Element e)
        {
            super(e);
            validateCell(this);
        }

        public void validate()
        {
            validateCell(this);
        }

        public int getRow() { return m_row; }
        public int getColumn() { return m_col; }
        public int getRowSpan() { return m_rowspan; }
        public int getColSpan() { return m_colspan; }

        public void setPosition(int row, int col)
        {
            m_row = row; m_col = col;
        }

        public void setDimension(int rowspan, int colspan)
        {
            m_rowspan = rowspan; m_colspan = colspan;
        }

        public final boolean isAt(int row, int col)
        {
            return row == m_row && col == m_col;
        }

        /**
         * Tests whether (row, col) lies in the covered rectangle. Example: at (1,2) with rowspan 2
         * and colspan 3, overlaps(2,4) is true and overlaps(3,2) is false.
         */
        public final boolean overlaps(int row, int col)
        {
            return
                row >= m_row && m_row + m_rowspan > row &&
                col >= m_col && m_col + m_colspan > col;
        }

        /**
         * True when the whole covered rectangle fits in the given one. Example: a cell at (1,1)
         * with spans 1x2 is inside(0,0,2,3), since 1+1<=2 and 1+2<=3.
         */
        public final boolean inside(int row, int col, int rowspan, int colspan)
        {
            return
                row <= m_row && m_row + m_rowspan <= row + rowspan &&
                col <= m_col && m_col + m_colspan <= col + colspan;
        }

        public TableCell nextCell()
        {
            return (TableCell)m_next;
        }

        public TableCell prevCell()
        {
            return (TableCell)m_prev;
        }

        public TableRow getTableRow()
        {
            return (TableRow)m_parent;
        }
    }

    private final TableBody  m_body;
    private int              m_rows;
    private int              m_cols = 0;
    /**
     * m_cells[r][c] is the cell covering that slot, so a spanning cell fills every slot it covers;
     * rows can be shorter than m_cols.
     */
    private TableCell[][]    m_cells;
    /**
     * When null, reported problems are ignored.
     */
    private TableErrorHandler m_teh;

    /**
     * The grid stays empty and invalid until validate is called.
     */
    public TableModel(TableBody body)
    {
        m_rows = 0;
        m_cells = null;
        m_body = body;
        m_valid = false;
    }

    /**
     * Building the TBody already wraps te's element children as rows and their element children as
     * cells.
     */
    public TableModel(Element te) // te is presumably the <table> element
    {
        m_rows = 0;
        m_cells = null;
        m_body = new TBody(te);
        m_valid = false;
    }

    public void setErrorHandler(TableErrorHandler teh)
    {
        m_teh = teh;
    }

    public final TableBody getTableBody() {
        return m_body;
    }

    public Element getTableElement()
    {
        return m_body.getElement();
    }

    /**
     * Checks the column against that row's own length because rows can be ragged; while m_rows is
     * 0, every call returns null without reading m_cells.
     */
    public final TableCell getCell(int row, int col)
    {
        if( row < 0 || col < 0 || row >= m_rows || col >= m_cells[row].length ) {
            return null;
        }
        return m_cells[row][col];
    }

    /**
     * Walks from the head; an index past the end gives null, and a negative one gives the first
     * row.
     */
    public final TableRow getRow(int row)
    {
        TableRow r = m_body.firstRow();
        while( row-- > 0 && r != null ) {
            r = r.nextRow();
        }
        return r;
    }

    /**
     * Counts only the row's own colspans, not the slots covered from rows above.
     */
    private static int countCols(TableRow row) {
        int cols = 0;
        TableCell c = row.firstCell();
        while( c != null ) {
            cols += c.getColSpan();
            c = c.nextCell();
        }
        return cols;
    }

    /**
     * Forwards to the handler only when one is set; handleMissingCell does the same.
     */
    protected void handleConflict(TableRow r, TableCell c, int row, int col)
    {
        if( m_teh != null ) {
            m_teh.handleConflict(this, r, c, row, col);
        }
    }

    protected void handleMissingCell(TableRow r, int row, int col)
    {
        if( m_teh != null ) {
            m_teh.handleMissingCell(this, r, row, col);
        }
    }

    public void invalidate()
    {
        m_valid = false;
    }

    public boolean isValid()
    {
        return m_valid;
    }

    /**
     * With a TBody the sync always invalidates, so the grid is always rebuilt here.
     */
    public void validate()
    {
        // Phase 1: Validate DOM tree and update cell element references:
        m_body.validate();
        // Phase 2: If changed, update cell array:
        if( ! isValid() ) {
            validateModel();
        }
    }

    /**
     * Example: row 0 holds A (rowspan 2) and B, and row 1 holds C; row 0 becomes [A,B], and row 1
     * counts 1 own cell plus A carried down, so it becomes [A,C] with C at (1,1).
     */
    public void validateModel()
    {
        // A new row count replaces every row array; otherwise row arrays are reused and resized
        // only when their width changes.
        if( m_body.getRowCount() != m_rows ) {
            m_rows = m_body.getRowCount();
            m_cells = new TableCell[m_rows][];
        }

        TableRow row = m_body.firstRow();
        int columns = 0;
        for( int i = 0; i < m_rows; i++ ) {
            // Width is the row's own colspans plus one slot per column where the cell above still
            // reaches into row i, read from the row filled just before.
            int ccount = countCols(row);
            row.setRow(i);
            // count columns covered by cells from previous rows:
            if( i > 0 ) {
                for( int pi = 0; pi < columns; pi++ ) {
                    TableCell c;
                    if( (c = getCell(i-1,pi)) != null && c.overlaps(i,pi) ) {
                        ccount++;
                    }
                }
            }
            if( ccount > columns ) {
                columns = ccount; // accumulate
            }
            // Create array for row:
            if( m_cells[i] == null || ccount != m_cells[i].length ) {
                m_cells[i] = new TableCell[ccount];
            }
            // Copy row into array for row, including duplicates for rows
            // that are covered.
            TableCell c = row.firstCell();
            // Each slot comes from the cell above if its rowspan reaches here, else from the cell
            // to the left if its colspan reaches here, else from the row's next own cell. Example:
            // A (colspan 2) and B give [A,A,B].
            for( int ci = 0; ci < ccount; ci++ ) {
                TableCell oc = null;
                // If covered up/down:
                TableCell sc;
                if( i > 0 && (sc = getCell(i-1,ci)) != null && sc.overlaps(i,ci) ) {
                    m_cells[i][ci] = oc = m_cells[i-1][ci];
                }
                // If covered left/right:
                if( ci > 0 && (sc = getCell(i,ci-1)) != null && sc.overlaps(i,ci) ) {
                    // A slot reached by different cells from above and from the left is reported
                    // as a conflict, and the own-cell cursor resumes after the left cell.
                    if( oc == null ) {
                        m_cells[i][ci] = oc = sc;
                    }
                    else if( sc != oc ) {
                        handleConflict(row, sc, i, ci);
                        c = sc.nextCell(); // adjust iterator
                    }
                }
                // If not covered at all, update to new cell:
                if( oc == null && c != null ) {
                    // Only a cell placed here gets coordinates; slots beyond the row's own cells
                    // get no new entry.
                    m_cells[i][ci] = c;
                    // set offset:
                    c.setPosition(i, ci);
                    // position at next cell:
                    c = c.nextCell();
                }
            }
            // And next row:
            row = row.nextRow();
        }
        if( columns != m_cols ) {
            m_cols = columns;
            // Adjust arrays to column count:
            for( int i = 0; i < m_cells.length; i++ ) {
                if( m_cells[i].length > m_cols ) {
                    TableCell[] ra = new TableCell[m_cols];
                    System.arraycopy(m_cells[i], 0, ra, 0, m_cols);
                    m_cells[i] = ra;
                }
            }
        }
        m_valid = true;
    }

    public final int getRows()
    {
        return m_rows;
    }

    public final int getCols()
    {
        return m_cols;
    }

    /**
     * Called from the TCell constructor and TCell.validate, so spans are reread whenever a row is
     * resynced.
     */
    public void validateCell(TableCell c)
    {
        Element e = c.getElement();
        c.setDimension( getRowSpan(e), getColSpan(e) );
    }

    /**
     * A missing attribute gives 1; Integer.parseInt throws on non-numeric text. Example: '0' gives
     * 1 and '70000' gives 65534.
     */
    public int getRowSpan(Element ce)
    {
        if( ce.hasAttribute(ROWSPAN_ATTR) ) {
            return clampSpan( Integer.parseInt( ce.getAttribute(ROWSPAN_ATTR) ), MAX_ROWSPAN );
        }
        return 1;
    }

    /**
     * Example with max 1000: -3 gives 1, 5 stays 5, and 2000 gives 1000.
     */
    private static int clampSpan(int span, int max)
    {
        if( span < 1 ) {
            return 1;
        }
        return Math.min(span, max);
    }

    /**
     * A span of 1 or less removes the attribute, which reads back as 1; the grid sees the change
     * on the next validate.
     */
    public void setRowSpan(EditorEngine ed, Element ce, int rowspan)
    {
        if( rowspan > 1 ) {
            ed.setAttribute(ce, ROWSPAN_ATTR, Integer.toString(rowspan));
        }
        else {
            ed.removeAttribute(ce, ROWSPAN_ATTR);
        }
    }

    public int getColSpan(Element ce)
    {
        if( ce.hasAttribute(COLSPAN_ATTR) ) {
            return clampSpan( Integer.parseInt( ce.getAttribute(COLSPAN_ATTR) ), MAX_COLSPAN );
        }
        return 1;
    }

    public void setColSpan(EditorEngine ed, Element ce, int colspan)
    {
        if( colspan > 1 ) {
            ed.setAttribute(ce, COLSPAN_ATTR, Integer.toString(colspan));
        }
        else {
            ed.removeAttribute(ce, COLSPAN_ATTR);
        }
    }

    /**
     * Moves in document order, not by grid slot: the next cell in the row, else the first cell of
     * the next non-empty row, else null.
     */
    public TableCell nextVisibleCell(TableCell c)
    {
        TableCell ncell = c.nextCell();
        if( ncell != null ) {
            return ncell;
        }
        TableRow row = c.getTableRow();
        while( (row = row.nextRow()) != null ) {
            if( row.getCellCount() != 0 ) {
                return row.firstCell();
            }
        }
        return null;
    }

    /**
     * Mirror of nextVisibleCell: the previous cell, else the last cell of the nearest earlier
     * non-empty row, else null.
     */
    public TableCell prevVisibleCell(TableCell c)
    {
        TableCell ncell = c.prevCell();
        if( ncell != null ) {
            return ncell;
        }
        TableRow row = c.getTableRow();
        while( (row = row.prevRow()) != null ) {
            if( row.getCellCount() != 0 ) {
                return row.lastCell();
            }
        }
        return null;
    }
}// TableModel
