/*
 * A tree table whose cells can span several rows or columns, with the spans given per node and
 * column by a SpanTreeTableModel. Span data is computed lazily into a cache keyed by row and
 * column the first time a cell is checked, and the cells a span covers are marked hidden.
 * getCellRect widens an anchor cell over its span; the hit tests and the custom UI use those
 * rectangles, and painting skips hidden cells. Any expansion, collapse or model event clears the
 * cache, because row indices and spans may then differ.
 */
package de.galbevo.firstspirit.client.gui.tree.store.globalstore.url;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.GenericClassFactory;
import de.galbevo.common.gui.EventDispatchThreadHelper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.ToolTipManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.plaf.basic.BasicTableUI;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.TreeTableModel;

@SuppressWarnings( {
    "unchecked", "rawtypes"
} )
public class SpanTreeTable
    extends JXTreeTable
    implements TreeExpansionListener, TreeModelListener
{

  // Span and visibility per row and column. It is emptied on every tree change, so no entry
  // outlives the row layout it was computed for.
  private final Map<Key, TableCell> _cells = new HashMap<Key, TableCell>();

  SpanTreeTable(final SpanTreeTableModel tableModel)
  {
    super(tableModel);
    // The table listens to its own expansion events so that the span cache is rebuilt when rows
    // shift.
    addTreeExpansionListener(this);
    // Unregistering takes the table out of Swing tooltip handling, so no cell tooltips are shown.
    ToolTipManager.sharedInstance().unregisterComponent(this);
  }

  @Override
  public void setTreeTableModel(final TreeTableModel treeModel)
  {
    // Moves the model listener from the old model to the new one, so that only events from the
    // current model reach onTreeChanged.
    final SpanTreeTableModel oldModel = getTreeTableModel();
    if (oldModel != null) {
      oldModel.removeTreeModelListener(this);
    }
    super.setTreeTableModel(treeModel);
    if (treeModel != null) {
      treeModel.addTreeModelListener(this);
    }
  }

  @Override
  protected void createDefaultEditors()
  {
    super.createDefaultEditors();
    defaultEditorsByColumnClass.put("ClassLoader", FactoryRegistry.getFactory(GenericClassFactory.class).getClassLoader(getClass().getClassLoader()));
  }

  @Override
  public void updateUI()
  {
    // Always installs SpanTableUI, whatever the look and feel, since it is the UI that paints
    // spans and skips hidden cells.
    setUI(new SpanTableUI());
  }

  @Override
  public SpanTreeTableModel getTreeTableModel()
  {
    return (SpanTreeTableModel) super.getTreeTableModel();
  }

  @Override
  public void valueChanged(final ListSelectionEvent e)
  {
    super.valueChanged(e);
    // A spanning cell may reach beyond the rows whose selection changed. The repaint area
    // therefore starts at the first cell and covers the table's full width and height.
    if (getRowCount() > 0 && getColumnCount() > 0) {
      Rectangle firstRowRect = getCellRect(0, 0, false);
      firstRowRect.width = getWidth();
      firstRowRect.height = getHeight();

      repaint(firstRowRect);
    }
  }

  @Override
  public int rowAtPoint(final Point point)
  {
    return cellAtPoint(point)[0];
  }

  @Override
  public int columnAtPoint(final Point point)
  {
    return cellAtPoint(point)[1];
  }

  // Scans row by row, column by column, and returns the first cell whose rectangle contains the
  // point. An anchor cell comes before the cells it covers and its rectangle includes theirs, so a
  // click on a covered cell resolves to the anchor. Returns {-1, -1} when no cell contains the
  // point.
  private int[] cellAtPoint(final Point point)
  {
    for (int row = 0; row < getRowCount(); row++) {
      for (int column = 0; column < getColumnCount(); column++) {
        Rectangle cellRect = getCellRect(row, column, true);
        if (cellRect.contains(point)) {
          return new int[] {
              row, column
          };
        }
      }
    }
    return new int[] {
        -1, -1
    };
  }

  @Override
  public Rectangle getCellRect(final int row, final int column, final boolean includeSpacing)
  {
    Rectangle cellRect = super.getCellRect(row, column, includeSpacing);
    // Hidden cells keep their default rectangle. The visibility check also fills the span cache
    // for this cell.
    if (!isVisible(row, column)) {
      return cellRect;
    }

    TableCell cell = getCell(row, column);
    int rowSpan = cell.getRowSpan();
    int colSpan = cell.getColSpan();
    // Example: a row span of 2 with row heights 20 and 25 and a column span of 3 with widths 50,
    // 60 and 70 give a 180 by 45 rectangle at the anchor's origin.
    if (rowSpan > 1 || colSpan > 1) {
      int cellHeight = 0;
      int cellWidth = 0;

      for (int i = 0; i < rowSpan; i++) {
        cellHeight += getRowHeight(row + i);
      }

      TableColumnModel columnModel = getColumnModel();
      for (int i = 0; i < colSpan; i++) {
        cellWidth += columnModel.getColumn(column + i).getWidth();
      }

      cellRect.width = cellWidth;
      cellRect.height = cellHeight;
    }
    return cellRect;
  }

  private boolean isVisible(final int row, final int column)
  {
    Key key = new Key(row, column);
    TableCell tableCell = _cells.get(key);
    // Uses containsKey rather than a null check because a cell already hidden through getCell
    // exists in the map; it must stay hidden and not be recomputed as an anchor.
    if (!_cells.containsKey(key)) {
      tableCell = new TableCell();
      tableCell.setVisible(true);
      _cells.put(key, tableCell);

      final TreePath treePath = getPathForRow(row);
      final Object node = treePath != null ? treePath.getLastPathComponent() : null;
      // Rows without a tree path keep the default one-by-one span.
      if (node != null) {
        int rowSpan = getTreeTableModel().getRowSpan(node, column);
        tableCell.setRowSpan(rowSpan);
        if (rowSpan > 1) {
          // Marks the covered cells hidden. This relies on painting and hit testing reaching the
          // anchor before any cell it covers.
          for (int i = 1; i < rowSpan; i++) {
            TableCell cell = getCell(row + i, column);
            cell.setVisible(false);
          }
        }

        int colSpan = getTreeTableModel().getColSpan(node, column);
        tableCell.setColSpan(colSpan);
        if (colSpan > 1) {
          for (int i = 1; i < colSpan; i++) {
            TableCell cell = getCell(row, column + i);
            cell.setVisible(false);
          }
        }
      }
    }
    return tableCell.isVisible();
  }

  private TableCell getCell(final int row, final int column)
  {
    // Creates a default cell without asking the model. It serves both to fetch anchors and to hide
    // covered cells.
    Key key = new Key(row, column);
    TableCell tableCell = _cells.get(key);
    if (tableCell == null) {
      tableCell = new TableCell();
      _cells.put(key, tableCell);
    }
    return tableCell;
  }

  // -------------------------------------------------------------------------------------------------------------------
  // tree events
  // -------------------------------------------------------------------------------------------------------------------

  @Override
  public void treeExpanded(final TreeExpansionEvent event)
  {
    onTreeChanged();
  }

  @Override
  public void treeCollapsed(final TreeExpansionEvent event)
  {
    onTreeChanged();
  }

  private void onTreeChanged()
  {
    // After an expansion or collapse the same row index can belong to another node, so spans and
    // hidden marks are dropped. The cache refills during the queued repaint.
    _cells.clear();
    EventDispatchThreadHelper.invokeLater(new Runnable()
    {
      @Override
      public void run()
      {
        repaint();
      }
    });
  }

  @Override
  public void treeNodesChanged(final TreeModelEvent e)
  {
    onTreeChanged();
  }

  @Override
  public void treeNodesInserted(final TreeModelEvent e)
  {
    onTreeChanged();
  }

  @Override
  public void treeNodesRemoved(final TreeModelEvent e)
  {
    onTreeChanged();
  }

  @Override
  public void treeStructureChanged(final TreeModelEvent e)
  {
    onTreeChanged();
  }

  // -------------------------------------------------------------------------------------------------------------------

  private static class TableCell
  {
    private int _rowSpan;
    private int _colSpan;
    private boolean _visible = true;

    TableCell()
    {
      _rowSpan = 1;
      _colSpan = 1;
    }

    public int getRowSpan()
    {
      return _rowSpan;
    }

    public void setRowSpan(final int rowSpan)
    {
      _rowSpan = rowSpan;
    }

    public int getColSpan()
    {
      return _colSpan;
    }

    public void setColSpan(final int colSpan)
    {
      _colSpan = colSpan;
    }

    public boolean isVisible()
    {
      return _visible;
    }

    public void setVisible(final boolean visible)
    {
      _visible = visible;
    }

  }

  // -------------------------------------------------------------------------------------------------------------------

  private class SpanTableUI
      extends BasicTableUI
  {

    @Override
    public void installUI(final JComponent c)
    {
      super.installUI(c);
    }

    @Override
    public void paint(final Graphics g, final JComponent c)
    {
      // Paints every visible cell itself instead of using the default table painting, and restores
      // the graphics colour afterwards.
      Color oldColor = g.getColor();
      for (int row = 0; row < table.getRowCount(); row++) {
        paintRow(g, row);
      }
      g.setColor(oldColor);
    }

    private void paintRow(final Graphics g, final int row)
    {
      for (int column = 0; column < table.getColumnCount(); column++) {
        Rectangle cellRect = table.getCellRect(row, column, true);
        if (isVisible(row, column)) {
          paintCell(g, row, column, cellRect);
        }
      }
    }

    private void paintCell(final Graphics g, final int row, final int column, final Rectangle cellRect)
    {
      g.setColor(table.getGridColor());
      if (table.getShowHorizontalLines()) {
        // The horizontal line runs along the bottom of the whole cell rectangle, so a row-spanning
        // cell shows no line between the rows it covers.
        int y = cellRect.y - 1 + cellRect.height;
        g.drawLine(cellRect.x - 1, y, (int) (cellRect.getMaxX() - 1), y);
      }
      if (table.getShowVerticalLines() && row > 0 || column == 0) {
        g.drawLine(cellRect.x - 1, cellRect.y - 1, cellRect.x - 1, (int) (cellRect.getMaxY() - 1));
      }

      TableCellRenderer renderer = table.getCellRenderer(row, column);
      Component component = table.prepareRenderer(renderer, row, column);

      // Width and height shrink by one so the renderer leaves the grid lines uncovered.
      rendererPane.paintComponent(g, component, table, cellRect.x, cellRect.y, cellRect.width - 1, cellRect.height - 1, true);
    }

  }

  // -------------------------------------------------------------------------------------------------------------------

  private static final class Key
  {
    /**
     * x holds the row and y the column, in the order the table passes them.
     */
    final int x;
    final int y;

    Key(int x, int y)
    {
      this.x = x;
      this.y = y;
    }

    @Override
    public int hashCode()
    {
      return x ^ y >>> 16;
    }

    @Override
    public boolean equals(Object obj)
    {
      return obj instanceof Key && ((Key) obj).x == x && ((Key) obj).y == y;
    }
  }

}
