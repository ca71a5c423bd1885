/*
 * Sizes FS_LIST table columns to their content, measuring only the rows currently in view. Packing
 * requests are deferred to the event dispatch thread. A vertical scroll listener repacks once the
 * view has moved a full page below the last measured top row. Column widths from the gadget's form
 * configuration act as upper limits. A mouse press on the table header sets a lock, after which
 * packing requests return early; nothing here clears that lock.
 */
package de.galbevo.firstspirit.ui.gadgets.swing.fslist;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.access.store.templatestore.gom.GomColumnList;
import de.galbevo.firstspirit.access.store.templatestore.gom.fslist.CommonConfiguration;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;

import java.awt.Adjustable;
import java.awt.Component;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.table.ColumnFactory;
import org.jdesktop.swingx.table.TableColumnExt;
import org.jdesktop.swingx.table.TableColumnModelExt;

public class FsListColumnFactory extends ColumnFactory {

  private JScrollPane _scrollPane;
  private JScrollBar _scrollBar;
  private final FsListGadgetUI _gadgetUI;
  /**
   * Top row used by the most recent packColumn call; the scroll listener compares new positions
   * against it.
   */
  private int _nearestRowAtTop;
  /**
   * Set by the header listener. Once true, packColumn and packColumns return without packing.
   */
  private final AtomicBoolean _packColumnsLock = new AtomicBoolean(false);
  private MouseAdapter _headerListener;

  public FsListColumnFactory(FsListGadgetUI gadgetUI) {
    _gadgetUI = gadgetUI;
  }

  /**
   * Packs every visible column with no width cap. The loop runs later on the event dispatch
   * thread, and packColumn defers each column again.
   */
  public void packTable(final JXTable table, final int margin) {
    installHeaderListenerIfAbsent(table);
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        for (int c = 0; c < table.getColumnCount(); c++) {
          packColumn(table, c, margin, -1);
        }
      }
    });
  }

  public void packColumn(final JXTable table, final int column, final int margin, final int max) {
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        packColumn(table, table.getColumnExt(column), margin, max);
      }
    });
  }

  public void packColumn(final JXTable table, final TableColumnExt columnExt, final int margin, final int max) {
    installHeaderListenerIfAbsent(table);
    // The lock is checked after the header listener is installed, so the listener exists even when
    // packing is skipped.
    if (_packColumnsLock.get()) return;
    // Throws for a hidden column. The callers here either walk visible columns or check isVisible
    // first.
    if (!columnExt.isVisible()) {
      throw new IllegalStateException("column must be visible to pack");
    }
    installScrollPaneAdjustmentListenerIfAbsent(table);
    // The top row goes into the shared field. The deferred task reads that field when it runs, not
    // a copy taken at this point.
    _nearestRowAtTop = getNearestRowAtTop(_scrollBar, table);
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        _packColumn(margin, _nearestRowAtTop, table, columnExt, max);
      }
    });
  }

  private void installHeaderListenerIfAbsent(final JXTable table) {
    if (_headerListener == null && table != null) {
      _headerListener = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
          Object source = e.getSource();
          if (source instanceof JTableHeader) {
            _packColumnsLock.set(true);
          }
        }
      };
      JTableHeader tableHeader = table.getTableHeader();
      if (tableHeader != null) {
        tableHeader.addMouseListener(_headerListener);
      }
    }
  }

  /**
   * Looks for an enclosing WheelingScrollPane only while none has been found. Without one,
   * _scrollBar stays null and the top row counts as 0.
   */
  private void installScrollPaneAdjustmentListenerIfAbsent(final JXTable table) {
    if (_scrollPane == null) {
      _scrollPane = (JScrollPane) SwingUtilities.getAncestorOfClass(WheelingScrollPane.class, table);
      if (_scrollPane != null) {
        _scrollBar = _scrollPane.getVerticalScrollBar();
        _scrollBar.addAdjustmentListener(new AdjustmentListener() {
          @Override
          public void adjustmentValueChanged(AdjustmentEvent e) {
            if (!e.getValueIsAdjusting()) {
              int nearestRowAtTop = getNearestRowAtTop(_scrollBar, table);
              // Repacks only after scrolling down at least one visible page past the last measured
              // top row. With 10 visible rows and a last top row of 0, top row 7 returns early and
              // top row 12 repacks. Scrolling up never repacks.
              if (nearestRowAtTop < _nearestRowAtTop + table.getVisibleRowCount()) {
                return;
              }
              packColumns(table);
            }
          }
        });
      }
    }
  }

  private void _packColumn(final int margin, final int nearestRowAtTop, final JXTable table, final TableColumnExt columnExt, final int max) {
    final int rowCount = getRowCount(table);
    final int visibleRowsAtATime = table.getVisibleRowCount();
    final int endRow = nearestRowAtTop + visibleRowsAtATime;
    // Measures from the top row up to one page further, clamped to the row count. With top row 20,
    // 15 visible rows and 30 rows, rows 20 to 29 are measured.
    final int maxRowsToCalculate = endRow > rowCount ? rowCount : endRow;
    int marginTmp = margin;
    // Converts the column to its view index, which the renderers and getValueAt expect.
    int column = table.convertColumnIndexToView(columnExt.getModelIndex());
    int width = 0;
    TableCellRenderer headerRenderer = getHeaderRenderer(table, columnExt);
    if (headerRenderer != null) {
      Component comp = headerRenderer.getTableCellRendererComponent(table,
          columnExt.getHeaderValue(), false, false, 0, column);
      width = comp.getPreferredSize().width;
    }

    TableCellRenderer renderer = getCellRenderer(table, columnExt);
    Component comp;
    for (int row = nearestRowAtTop; row < maxRowsToCalculate; row++) {
      comp = renderer.getTableCellRendererComponent(table,
          table.getValueAt(row, column), false, false, row, column);
      width = Math.max(width, comp.getPreferredSize().width);
    }
    // A negative margin uses the factory default, and the margin is added on both sides.
    if (marginTmp < 0) {
      marginTmp = getDefaultPackMargin();
    }
    width += 2 * marginTmp;
    // A max of -1 means no cap. Widest content 80 with margin 5 gives 90, which becomes 60 when
    // max is 60.
    if (max != -1 && width > max) {
      width = max;
    }
    columnExt.setPreferredWidth(width);
  }

  public void packColumns(JXTable treeTable) {
    installHeaderListenerIfAbsent(treeTable);
    CommonConfiguration<?> configuration = _gadgetUI.getForm().getConfiguration();
    if (_packColumnsLock.get()) return;
    final SpecialistsBroker broker = _gadgetUI.getSpecialistsBroker();
    final GomColumnList configuredColumns = configuration.getColumns();
    int margin = 5;
    // With configured columns, each model column, hidden ones included, is matched to the
    // configured entry at the same position.
    if (configuredColumns != null && !configuredColumns.isEmpty()) {
      TableColumnModelExt columnModel = (TableColumnModelExt) treeTable.getColumnModel();
      final List<TableColumn> tableColumns = columnModel.getColumns(true);
      final int tableColumnsSize = tableColumns.size();
      EventDispatchThreadHelper.invokeLater(new Runnable() {
        @Override
        public void run() {
          for (int i = 0; i < tableColumnsSize; i++) {
            TableColumnExt columnExt = (TableColumnExt) tableColumns.get(i);
            final GomColumnList.GomColumnEntry columnEntry = configuredColumns.get(i);
            final Map<Integer, String> columnMapping = configuration.getColumnMapping(broker);
            // The configured width is used as the cap only when the entry maps back to this
            // position, is shown, and the column is visible. Other visible columns are packed
            // uncapped, and hidden columns are skipped.
            if (columnEntry != null && columnEntry.index(broker, columnMapping) == i && columnEntry.show() && columnExt.isVisible()) {
              packColumn(treeTable, columnExt, margin, columnEntry.width());
            } else if (columnExt.isVisible()) {
              packColumn(treeTable, columnExt, margin, -1);
            }
          }
        }
      });
    } else {
      packTable(treeTable, margin);
    }
  }

  /**
   * Rounds the scroll offset to the nearest row: row height 20 and offset 50 give (50 + 10) / 20 =
   * 3. With no scrollbar the result is 0.
   */
  private static int getNearestRowAtTop(Adjustable adjustable, JTable table) {
    int rowHeight = table.getRowHeight();
    int value = adjustable == null ? 0 : adjustable.getValue() + rowHeight / 2;
    return value / rowHeight;
  }

}
