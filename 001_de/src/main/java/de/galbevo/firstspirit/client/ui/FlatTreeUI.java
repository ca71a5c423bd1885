package de.galbevo.firstspirit.client.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreePath;

/**
 * Tree look without lines: the selected row and the row under the mouse are filled over the whole width of the tree.
 */
public class FlatTreeUI extends BasicTreeUI {

  public static final Color SELECTION_BACKGROUND = new Color(204, 224, 244);
  public static final Color SUB_SELECTION_BACKGROUND = new Color(228, 238, 248);
  public static final Color HOVER_BACKGROUND = new Color(236, 242, 248);

  private int _hoverRow = -1;
  private int _dragRow = -1;
  private int _dropRow = -1;

  private final MouseAdapter _hoverHandler = new MouseAdapter() {
    @Override
    public void mouseMoved(final MouseEvent e) {
      // -1 when the mouse is not over a row.
      setHoverRow(tree.getRowForLocation(e.getX(), e.getY()));
    }

    @Override
    public void mouseExited(final MouseEvent e) {
      setHoverRow(-1);
    }
  };

  @Override
  protected void installListeners() {
    super.installListeners();
    tree.addMouseListener(_hoverHandler);
    tree.addMouseMotionListener(_hoverHandler);
  }

  @Override
  protected void uninstallListeners() {
    tree.removeMouseListener(_hoverHandler);
    tree.removeMouseMotionListener(_hoverHandler);
    super.uninstallListeners();
  }

  private void setHoverRow(final int row) {
    // Only the rows that lost and gained the hover are repainted, and only when the row changes.
    if (row != _hoverRow) {
      final int old = _hoverRow;
      _hoverRow = row;
      repaintRow(old);
      repaintRow(row);
    }
  }

  private void repaintRow(final int row) {
    final Rectangle bounds = row >= 0 ? tree.getRowBounds(row) : null;
    if (bounds != null) {
      // The whole tree width is repainted, because the hover fill spans it, not only the node
      // bounds.
      tree.repaint(0, bounds.y, tree.getWidth(), bounds.height);
    }
  }

  /**
   * Shows where a row dragged from {@code dragRow} (-1 if from outside) would be dropped: above {@code targetRow}
   * when moving up, below it otherwise.
   */
  public void onDragOver(final int dragRow, final int targetRow) {
    // Drag-over events come repeatedly, so the tree is repainted only when the rows change.
    if (dragRow != _dragRow || targetRow != _dropRow) {
      _dragRow = dragRow;
      _dropRow = targetRow;
      tree.repaint();
    }
  }

  public void onDragOut() {
    // If no drop row is shown, there is nothing to clear or repaint.
    if (_dropRow != -1) {
      _dragRow = -1;
      _dropRow = -1;
      tree.repaint();
    }
  }

  @Override
  public void paint(final Graphics g, final JComponent c) {
    // The drop line is painted after the rows so that it lies on top of them.
    super.paint(g, c);
    final Rectangle bounds = _dropRow >= 0 ? tree.getRowBounds(_dropRow) : null;
    if (bounds != null) {
      // When moving up the line is at the top of the target, otherwise at its bottom. Dragging row
      // 5 to row 2 marks the top of 2; dragging it to 7 marks the bottom of 7. With dragRow -1
      // (from outside) it is always the bottom.
      final int y = _dropRow < _dragRow ? bounds.y : bounds.y + bounds.height - 2;
      final Color old = g.getColor();
      g.setColor(SELECTION_BACKGROUND.darker());
      g.fillRect(0, y, tree.getWidth(), 2);
      g.setColor(old);
    }
  }

  @Override
  protected void paintRow(final Graphics g, final Rectangle clipBounds, final Insets insets, final Rectangle bounds, final TreePath path,
                          final int row, final boolean isExpanded, final boolean hasBeenExpanded, final boolean isLeaf) {
    // Selection takes precedence over hover.
    final Color background = tree.isRowSelected(row) ? SELECTION_BACKGROUND : row == _hoverRow ? HOVER_BACKGROUND : null;
    if (background != null) {
      final Color old = g.getColor();
      g.setColor(background);
      // The fill comes before super.paintRow, so the node is drawn over it.
      g.fillRect(0, bounds.y, tree.getWidth(), bounds.height);
      g.setColor(old);
    }
    super.paintRow(g, clipBounds, insets, bounds, path, row, isExpanded, hasBeenExpanded, isLeaf);
  }

  @Override
  protected void paintHorizontalPartOfLeg(final Graphics g, final Rectangle clipBounds, final Insets insets, final Rectangle bounds,
                                          final TreePath path, final int row, final boolean isExpanded, final boolean hasBeenExpanded,
                                          final boolean isLeaf) {
    // no lines
  }

  @Override
  protected void paintVerticalPartOfLeg(final Graphics g, final Rectangle clipBounds, final Insets insets, final TreePath path) {
    // no lines
  }
}
