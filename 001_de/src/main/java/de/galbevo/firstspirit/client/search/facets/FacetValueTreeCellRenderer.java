package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.firstspirit.common.gui.FsColors;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.tree.TreeCellRenderer;

/**
 * Renders a facet value node with its icon, its text and its hit count, the selected one highlighted.
 */
class FacetValueTreeCellRenderer extends JLabel implements TreeCellRenderer {

  private static final String SELECTION_FOREGROUND = FsColors.toHexString(FsColors.Generic.BLACKBERRY);
  private static final String FOREGROUND = FsColors.toHexString(FsColors.Font.GREY);
  private static final String INACTIVE_FOREGROUND = FsColors.toHexString(FsColors.Font.LIGHTGREY);

  FacetValueTreeCellRenderer() {
    // Transparent, so the tree background shows through.
    setOpaque(false);
    setHorizontalTextPosition(SwingConstants.RIGHT);
  }

  @Override
  public Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean selected, final boolean expanded,
                                                final boolean leaf, final int row, final boolean hasFocus) {
    // One label renders every cell, so font, text, tooltip and icon are set anew on each call,
    // else the previous cell's values would show.
    setFont(tree.getFont().deriveFont(Font.PLAIN, 11.0f));
    if (value instanceof FacetTreeNode) {
      final FacetTreeNode node = (FacetTreeNode) value;
      String color = selected ? SELECTION_FOREGROUND : FOREGROUND;
      String countHtml = "";
      if (value instanceof FacetValueTreeNode && ((FacetValueTreeNode) value).getFacetValue() != null) {
        final int count = ((FacetValueTreeNode) value).getFacetValue().getCount();
        // A zero count greys out the text even when selected, and no count is shown.
        if (count == 0) {
          color = INACTIVE_FOREGROUND;
        } else {
          countHtml = "&nbsp;<font color='#A3A3A3'>(" + count + ")</font>";
        }
      }
      // nowrap keeps text and count on one line.
      setText("<html><body style='white-space: nowrap;'><font color='" + color + "'>" + node.getText() + "</font>" + countHtml + "</body></html>");
      setToolTipText(node.getAlternateText());
      setIcon(node.getIcon());
    } else {
      // Other nodes are shown as plain text without icon; null as an empty cell.
      setText(value != null ? value.toString() : "");
      setToolTipText(null);
      setIcon(null);
    }
    return this;
  }
}
