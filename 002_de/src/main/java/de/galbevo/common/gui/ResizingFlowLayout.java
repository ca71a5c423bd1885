package de.galbevo.common.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Flow layout whose preferred size follows the wrapping of the components into rows at the width of
 * the container, so the container grows in height when its components do not fit into one row.
 */
public class ResizingFlowLayout extends FlowLayout {

  private static final long serialVersionUID = 1L;

  public ResizingFlowLayout(final int align) {
    super(align);
  }

  @Override
  public Dimension preferredLayoutSize(final Container target) {
    return layoutSize(target, true);
  }

  @Override
  public Dimension minimumLayoutSize(final Container target) {
    final Dimension minimum = layoutSize(target, false);
    // One gap plus one pixel narrower than the computed width, e.g. widest row 200, no insets, gap
    // 5: 210 - 6 = 204.
    minimum.width -= getHgap() + 1;
    return minimum;
  }

  private Dimension layoutSize(final Container target, final boolean preferred) {
    synchronized (target.getTreeLock()) {
      Container sizer = target;
      // An unlaid-out target reports width 0, so the first ancestor with a width is used; with
      // none the width counts as unbounded and all components form one row.
      while (sizer.getSize().width == 0 && sizer.getParent() != null) {
        sizer = sizer.getParent();
      }
      int targetWidth = sizer.getSize().width;
      if (targetWidth == 0) {
        targetWidth = Integer.MAX_VALUE;
      }
      final Insets insets = target.getInsets();
      // Room for a row after the insets and one gap on each side.
      final int maxWidth = targetWidth - (insets.left + insets.right + getHgap() * 2);
      final Dimension result = new Dimension(0, 0);
      int rowWidth = 0;
      int rowHeight = 0;
      for (int i = 0; i < target.getComponentCount(); i++) {
        final Component m = target.getComponent(i);
        if (!m.isVisible()) {
          continue;
        }
        final Dimension d = preferred ? m.getPreferredSize() : m.getMinimumSize();
        // Starts a new row when the component does not fit after those already in the current row.
        if (rowWidth + d.width > maxWidth) {
          addRow(result, rowWidth, rowHeight);
          rowWidth = 0;
          rowHeight = 0;
        }
        if (rowWidth != 0) {
          rowWidth += getHgap();
        }
        rowWidth += d.width;
        rowHeight = Math.max(rowHeight, d.height);
      }
      addRow(result, rowWidth, rowHeight);
      result.width += insets.left + insets.right + getHgap() * 2;
      result.height += insets.top + insets.bottom + getVgap() * 2;
      final Container scrollPane = SwingUtilities.getAncestorOfClass(JScrollPane.class, target);
      // Inside a scroll pane, once the target is valid, the width is also reduced by one gap plus
      // one pixel.
      if (scrollPane != null && target.isValid()) {
        result.width -= getHgap() + 1;
      }
      return result;
    }
  }

  /**
   * The widest row sets the width; rows are stacked with one vertical gap between them and none
   * before the first.
   */
  private void addRow(final Dimension size, final int rowWidth, final int rowHeight) {
    size.width = Math.max(size.width, rowWidth);
    if (size.height > 0) {
      size.height += getVgap();
    }
    size.height += rowHeight;
  }
}
