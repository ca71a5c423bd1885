package de.galbevo.firstspirit.client.search.facets;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.TreePath;

/**
 * Tree look of the facet trees: no lines between the nodes.
 */
class FacetTreeUI extends BasicTreeUI {

  /**
   * The horizontal leg is left unpainted; expand handles and nodes are still painted by
   * BasicTreeUI.
   */
  @Override
  protected void paintHorizontalPartOfLeg(final Graphics g, final Rectangle clipBounds, final Insets insets, final Rectangle bounds,
                                          final TreePath path, final int row, final boolean isExpanded, final boolean hasBeenExpanded,
                                          final boolean isLeaf) {
    // no lines
  }

  /**
   * Same for the vertical line joining siblings.
   */
  @Override
  protected void paintVerticalPartOfLeg(final Graphics g, final Rectangle clipBounds, final Insets insets, final TreePath path) {
    // no lines
  }
}
