/*
 * Receives the layout problems a TableModel reports at a row and column.
 */
package jalnevia.table;

public interface TableErrorHandler
{
    void handleConflict(TableModel tm, TableRow r, TableCell c, int row, int col);
    void handleMissingCell(TableModel tm, TableRow r, int row, int col);
}
