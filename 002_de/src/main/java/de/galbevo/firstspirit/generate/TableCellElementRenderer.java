/*
 * Renders one table cell and exposes its position to templates. The renderer registers itself as
 * "#cell", takes the table format from its parent row, and resolves a cell-specific style template
 * from that format using row, column and the last-row and last-cell flags. Row and column indexes
 * are zero-based with one-based "Number" variants, and remaining counts read the table renderer
 * stored under "#table".
 */
package de.galbevo.firstspirit.generate;

import de.galbevo.firstspirit.access.store.templatestore.StyleTemplate;
import de.galbevo.firstspirit.access.store.templatestore.StyleTemplateLink;
import de.galbevo.firstspirit.access.store.templatestore.TableFormatTemplate;

import jalnevia.table.TableCell;

public class TableCellElementRenderer extends ElementRendererWithStyle
{
  private static final String CONTEXT_VARIABLE = "#cell";

  private final TableCell _cell;
  private StyleTemplate _styleTemplate;
  private final TableFormatTemplate _style;

  protected TableCellElementRenderer(AbstractGenerationContext gc,
                                     TableRowElementRenderer parent,
                                     TableCell cell)
  {
    super(gc, cell.getElement(), parent.getElementTemplateProvider());
    this._cell = cell;
    // Makes this renderer reachable from templates under #cell.
    _setVariableValue(CONTEXT_VARIABLE, this);
    _style = parent.getStyle();
  }

  @SuppressWarnings("ConstantConditions")
  public TableFormatTemplate getStyle()
  {
    return _style;
  }

  @Override
  public StyleTemplate getStyleTemplate()
  {
    // Looked up lazily; a found template is cached, but a missing format or null link leaves the
    // field null and the lookup repeats on each call.
    if (_styleTemplate == null && getStyle() != null)
    {
      StyleTemplateLink link = getStyle().getStyleTemplate(getRow(), lastRow(), getCol(), lastCell());
      if (link != null)
      {
        _styleTemplate = link.getTargetTemplate();
      }

    }
    return _styleTemplate;

  }

  public int getRow()
  {
    return _cell.getRow();
  }

  public int getRowNumber()
  {
    return getRow() + 1;
  }

  public int getCol()
  {
    return _cell.getColumn();
  }

  public int getColNumber()
  {
    return getCol() + 1;
  }

  public int getRemainingCols()
  {
    // Requires a TableElementRenderer under "#table"; the count includes the current column, e.g.
    // 5 columns at column 2 give 3.
    TableElementRenderer table = (TableElementRenderer) getGenerationContext().getVariableValue("#table");
    return table.getCols() - getCol();
  }

  public int getRemainingRows()
  {
    TableElementRenderer table = (TableElementRenderer) getGenerationContext().getVariableValue("#table");
    return table.getRows() - getRow();
  }

  public int getColspan()
  {
    return _cell.getColSpan();
  }

  public int getRowspan()
  {
    return _cell.getRowSpan();
  }

  public boolean firstCell()
  {
    // True only when the element has no preceding sibling node of any kind, not only cells.
    return _element.getPreviousSibling() == null;
  }

  public boolean lastCell()
  {
    // Needs both no following cell and a one-based column at or past the row's cell count, e.g. in
    // a 4-cell row only getColNumber() 4 qualifies.
    return _cell.nextCell() == null && getColNumber() >= _cell.getTableRow().getCellCount();
  }

  public boolean firstRow()
  {
    return getRow() == 0;
  }

  public boolean lastRow()
  {
    // Compares the one-based row number with the row count of the enclosing table body.
    return getRowNumber() == _cell.getTableRow().getTableBody().getRowCount();
  }

  public boolean firstRowAndCell()
  {
    return firstRow() && firstCell();
  }

  public boolean lastRowAndCell()
  {
    return lastCell() && lastRow();
  }


  public String getBgcolor()
  {
    return attr("bgcolor");
  }

  public String getAlign()
  {
    return attr("align");
  }

  public String getColor()
  {
    return attr("color");
  }
}
