package de.galbevo.firstspirit.client.gui.util.specialsign;

import de.galbevo.firstspirit.client.gui.util.GuiUtil;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

/**
 * Visual Representation of a number of special signs.
 */
class SpecialSignTable extends JTable {
  /**
   * Pixel width of a cell in the table.
   */
  public static final int CELL_WIDTH = 30;

  /**
   * Pixel height of a cell in the table.
   */
  public static final int CELL_HEIGHT = 22;

  /**
   * The zoom factor for the zoom window.
   */
  public static final float ZOOM_FACTOR = 2.5f;

  /**
   * The zoom window.
   */
  private final SpecialSignZoomWindow _zoomWindow;

  /**
   * The renderer used for representing special signs.
   */
  private final SpecialSignRenderer _signRenderer;

  /**
   * All listeners for selection changes.
   */
  private Set<SelectionListener> _selectionListeners = new HashSet<SelectionListener>();

  /**
   * Creates a new instance of a special sign table.
   */
  SpecialSignTable() {
    super(new SpecialSignTableModel());

    // a table without headers
    setTableHeader(null);

    // do not allow whole-row-selections but cell-selections
    setRowSelectionAllowed(false);
    setCellSelectionEnabled(true);

    // set height of one cell to a default value
    setRowHeight(CELL_HEIGHT);
    // allow only single-cell selection
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    // define renderer for representing cell values
    _signRenderer = new SpecialSignRenderer();

    // select a default font
    _signRenderer.setFont(getFont());

    setDefaultRenderer(Object.class, _signRenderer);

    // create zoom window
    _zoomWindow = new SpecialSignZoomWindow(JOptionPane.getFrameForComponent(this), this, ZOOM_FACTOR);
    _zoomWindow.setBackground(getSelectionBackground());
    // With 30x22 cells this comes to 75x55 pixels, roughly two cells plus a margin.
    _zoomWindow.setSize(new Dimension(2 * CELL_WIDTH + 15, 2 * CELL_HEIGHT + 11));
    _zoomWindow.setFont(getFont());

    // set empty cursor
    final Toolkit tk = Toolkit.getDefaultToolkit();
    // The zoom window gets an invisible cursor built from a one-byte image, so the pointer does
    // not hide the magnified glyph.
    _zoomWindow.setCursor(tk.createCustomCursor(tk.createImage(new byte[]{0}), new Point(0, 0), ""));

    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(final ComponentEvent e) {
        // remember selected row and column
        final Character selection = getSelection();
        // The selection is stored as a position in the glyph list, because row and column change
        // when the grid is rebuilt.
        final int index = getModel().indexOf(selection);

        // calculate new grid
        getModel().recalculateGrid(e.getComponent().getSize());

        // redefine cell sizes
        for (int i = 0; i < getColumnCount(); i++) {
          final TableColumn column = getColumnModel().getColumn(i);
          // Columns are pinned to CELL_WIDTH so the column count the model computed from the width
          // actually fits.
          column.setMinWidth(CELL_WIDTH);
          column.setMaxWidth(CELL_WIDTH);
        }

        // reselect row and column
        if (index > -1 && getModel().getColumnCount() > 0) {
          // The list index is turned back into a cell for the new column count. For example, index
          // 25 with 10 columns gives row 2, column 5.
          final int row = index / getModel().getColumnCount();
          final int col = index % getModel().getColumnCount();
          selectCell(row, col);
        }
      }
    });

    addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(final MouseEvent e) {
        if (GuiUtil.isRightMouseButton(e)) {
          final int selectedRow = rowAtPoint(e.getPoint());
          final int selectedColumn = columnAtPoint(e.getPoint());

          // zoom only if cell contains a special sign
          final Character selection = getSelection(selectedRow, selectedColumn);
          if (selection != null) {
            final Rectangle cellRect = getCellRect(selectedRow, selectedColumn, true);
            final Rectangle visibleRect = getVisibleRect();

            // The window is centred on the cell and clamped into the table bounds. It is then kept
            // inside the visible part, so when the table is scrolled the visible area takes
            // precedence.
            int x = Math.min(Math.max(0, cellRect.x + (cellRect.width / 2) - (_zoomWindow.getWidth() / 2)), getWidth()
                    - _zoomWindow.getWidth());
            // ensure zoom window inside of currently visible rectangle
            if (x < visibleRect.x) {
              x = visibleRect.x;
            } else if (x + _zoomWindow.getWidth() > visibleRect.getMaxX()) {
              x = (int) (visibleRect.getMaxX() - _zoomWindow.getWidth());
            }

            int y = Math.min(Math.max(0, cellRect.y + (cellRect.height / 2) - (_zoomWindow.getHeight() / 2)), getHeight()
                    - _zoomWindow.getHeight());
            // ensure zoom window inside of currently visible rectangle
            if (y < visibleRect.y) {
              y = visibleRect.y;
            } else if (y + _zoomWindow.getHeight() > visibleRect.getMaxY()) {
              y = (int) (visibleRect.getMaxY() - _zoomWindow.getHeight());
            }

            // and show the zoom window
            _zoomWindow.setLocation(getLocationOnScreen().x + x,
                    getLocationOnScreen().y + y);
            // The offset lets the window paint the matching part of the table behind it.
            _zoomWindow.configure(selection, x, y);
            _zoomWindow.setVisible(true);
          }
        }
      }

      @Override
      public void mouseReleased(final MouseEvent e) {
        // hide zoom window
        if (_zoomWindow.isVisible()) {
          // Only a right press shows the window, but any mouse release hides it.
          _zoomWindow.setVisible(false);
        }
      }
    });

    // register navigation keys
    addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(final KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_LEFT
                && getSelectedColumn() == 0
                && getSelectedRow() > 0) {
          // Pressing left in the first column wraps to the last cell of the previous row.
          selectCell(getSelectedRow() - 1, getModel().getColumnCount() - 1);
          e.consume();
        } else if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
          if (getSelectedColumn() == getModel().getColumnCount() - 1
                  && getSelectedRow() < getModel().getRowCount() - 1) {
            // Pressing right in the last column wraps to the first cell of the next row.
            selectCell(getSelectedRow() + 1, 0);
            e.consume();
          } else if (getSelectedColumn() < getModel().getColumnCount() - 1
                  && getValueAt(getSelectedRow(), getSelectedColumn() + 1) == null) {
            // The key is swallowed so the selection cannot move onto the empty cells after the
            // last glyph.
            e.consume();
          }
        } else if (e.getKeyCode() == KeyEvent.VK_DOWN
                && getSelectedRow() < getModel().getRowCount() - 1
                && getValueAt(getSelectedRow() + 1, getSelectedColumn()) == null) {
          // Down is blocked when the cell below is empty, which happens in the partly filled last
          // row.
          e.consume();
        }
      }
    });

    // register listener for changing selection
    getColumnModel().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      // Both the column and the row selection models notify, so one cell change can fire listeners
      // twice, sometimes with an intermediate value.
      public void valueChanged(final ListSelectionEvent e) {
        fireSelectionChanged(getSelection());
      }
    });
    getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(final ListSelectionEvent e) {
        fireSelectionChanged(getSelection());
      }
    });
  }

  /**
   * Select a cell of a table. May result in scrolling the table if needed.
   *
   * @param row    row of the cell
   * @param col    column of the cell
   */
  private void selectCell(final int row, final int col) {
    // The row is set before the column, so listeners can briefly see the new row combined with the
    // old column.
    getSelectionModel().setSelectionInterval(row, row);
    getColumnModel().getSelectionModel().setSelectionInterval(col, col);
    scrollRectToVisible(getCellRect(row, col, true));
  }

  /**
   * Fire that selection has been changed.
   *
   * @param selection selected character
   */
  private void fireSelectionChanged(final Character selection) {
    for (final SelectionListener listener : _selectionListeners) {
      listener.selectionChanged(selection);
    }
  }

  /**
   * Register a listener.
   *
   * @param listener the listener
   */
  public void registerSelectionListener(final SelectionListener listener) {
    _selectionListeners.add(listener);
  }

  /**
   * Get the character selected by the user in this component.
   *
   * @return the character value or <code>null</code> if no cell is selected or it doesn't contain a character
   */
  public Character getSelection() {
    return getSelection(getSelectedRow(), getSelectedColumn());
  }

  /**
   * Get the character within a cell.
   *
   * @param selectedRow row of the cell
   * @param selectedColumn column of the cell
   * @return character
   */
  public Character getSelection(final int selectedRow, final int selectedColumn) {
    final Object selection = getModel().getValueAt(selectedRow, selectedColumn);
    // Cells past the end of the glyph list, or positions outside the grid, give null.
    return (selection instanceof Character) ? (Character) selection : null;
  }

  @Override
  public SpecialSignTableModel getModel() {
    return (SpecialSignTableModel) super.getModel();
  }

  /**
   * See {@inheritDoc}.
   */
  @Override
  public void setFont(final Font f) {
    super.setFont(f);

    // The null checks are needed because the JTable constructor calls setFont before these fields
    // are assigned.
    if (_signRenderer != null) {
      _signRenderer.setFont(f);
    }
    if (_zoomWindow != null) {
      _zoomWindow.setFont(f);
    }

    // inject a special sign dummy into model
    final List<Integer> dummy = new ArrayList<Integer>();
    // Only the Basic Multilingual Plane is scanned, from 0 to 0xFFFF. Each font change re-tests
    // all 65536 code points.
    for (int i = 0; i < 65536; i++) {
      if (f.canDisplay(i)) {
        dummy.add(i);
      }
    }
    // The glyph list is rebuilt for every new font, so the grid only offers characters that font
    // can display.
    getModel().setGlyphs(dummy);

    // notify that structure of model has been changed
    getModel().fireTableStructureChanged();
  }
}
