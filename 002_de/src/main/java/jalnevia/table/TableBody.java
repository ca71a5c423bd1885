/*
 * Read access to a table body's rows: their count and both ends.
 */
package jalnevia.table;

public interface TableBody extends TableElement
{
    int getRowCount();
    TableRow firstRow();
    TableRow lastRow();
}
