package jalnevia.table;

/**
 * Table row dom and model element interface
 * 
 */
public interface TableRow extends TableElement 
{
  public int getCellCount();

  public TableCell firstCell();
  public TableCell lastCell();
  public TableRow nextRow();
  public TableRow prevRow();

  public int getRow();
  public void setRow(int row);

  public TableBody getTableBody();

}
