package de.galbevo.firstspirit.client.search.facets;

import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Flat tab look for {@link FsTabbedPane}: no tab or content borders, the tab components do the drawing.
 * Tells the pane which tab the mouse is over.
 */
class FsTabbedPaneUI extends BasicTabbedPaneUI {

  private static final Insets NO_INSETS = new Insets(0, 0, 0, 0);

  @Override
  protected void installDefaults() {
    super.installDefaults();
    // Runs after super.installDefaults() so that the look-and-feel insets it loads are replaced;
    // with zero insets the tab components fill their tabs completely.
    tabInsets = NO_INSETS;
    selectedTabPadInsets = NO_INSETS;
    tabAreaInsets = NO_INSETS;
    contentBorderInsets = NO_INSETS;
  }

  @Override
  protected void setRolloverTab(final int index) {
    super.setRolloverTab(index);
    // The UI can sit on any JTabbedPane; only an FsTabbedPane is told of the new rollover index,
    // which is -1 when no tab is under the mouse.
    if (tabPane instanceof FsTabbedPane) {
      ((FsTabbedPane) tabPane).rollOverChanged(index);
    }
  }

  @Override
  protected void paintTabBorder(final Graphics g, final int tabPlacement, final int tabIndex, final int x, final int y, final int w,
                                final int h, final boolean isSelected) {
    // no border
  }

  @Override
  protected void paintContentBorder(final Graphics g, final int tabPlacement, final int selectedIndex) {
    // no border
  }

  @Override
  protected void paintFocusIndicator(final Graphics g, final int tabPlacement, final java.awt.Rectangle[] rects, final int tabIndex,
                                     final java.awt.Rectangle iconRect, final java.awt.Rectangle textRect, final boolean isSelected) {
    // no focus indicator
  }
}
