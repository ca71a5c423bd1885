/*
 * Highlights a single table cell: start and end sit at offsets 0 and 1 of the cell's element, and
 * when the cell object is itself a View, alignPositions binds both positions to that view.
 */
package jalnevia.table;

import jalnevia.view.Highlight;
import jalnevia.view.Position;
import jalnevia.view.View;
import jalnevia.view.ViewKit;

public class TableCellSelection extends Highlight
{
    private final TableCell m_cell;

    public TableCellSelection(TableCell c)
    {
        super( new Position(c.getElement(),0), new Position(c.getElement(),1) );
        m_cell = c;
    }

    protected void alignPositions(ViewKit vk)
    {
        if( m_cell instanceof View ) {
            getStartPos().setView( (View)m_cell );
            getEndPos().setView( (View)m_cell );
        }
    }

    public TableCell getCell()
    {
        return m_cell;
    }
}
