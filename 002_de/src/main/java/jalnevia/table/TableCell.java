/*
 * A cell with grid coordinates and spans, hit tests against a grid point or rectangle, and links
 * to neighbouring cells and its row.
 */
package jalnevia.table;

public interface TableCell extends TableElement
{
    int getRow();
    int getColumn();
    int getRowSpan();
    int getColSpan();

    void setPosition(int row, int col);
    void setDimension(int rowspan, int colspan);

    boolean isAt(int row, int col);
    boolean overlaps(int row, int col);
    boolean inside(int row, int col, int rowspan, int colspan);

    TableCell nextCell();
    TableCell prevCell();

    TableRow getTableRow();
}
