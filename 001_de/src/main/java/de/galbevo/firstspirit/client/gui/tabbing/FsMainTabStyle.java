/*
 * Supplies fixed geometry and images for the main tab bar. The bar is 39 pixels high and placed at
 * the south. Most vertical offsets are computed from a top margin of 7 for a selected tab and 14
 * for an unselected one. Dividers are panels whose names follow the style name of the tab they sit
 * next to.
 */
package de.galbevo.firstspirit.client.gui.tabbing;

import de.galbevo.firstspirit.client.common.icons.IconLibrary;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Tab Style for Main (Store-) tabs.
 */
public class FsMainTabStyle implements TabStyle {
  /**
   * {@inheritDoc}
   */
  @Override
  public String getName() {
    return "tabPanel";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int adjustWidth(final int width, final TabContext context) {
    // Selected or last tabs lose 3 pixels, the tab just before the selected one keeps its width,
    // and all other tabs lose 1. A width of 100 gives 97, 100 and 99.
    if (context.isSelected() || context.isLast()) {
      return width - 3;
    } else if (context.isBeforeSelected()) {
      return width;
    } else {
      return width - 1;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ImageIcon getImagePart(final ImagePart imagePart) {
    // Any image part not listed here falls through to null.
    switch (imagePart) {
      case ACTIVE:
        return IconLibrary.mainTabButton_active;
      case ACTIVE_RIGHT_END:
        return IconLibrary.mainTabButton_activeRightEnd;
      case INACTIVE:
        return IconLibrary.mainTabButton_inactive;
      case INACTIVE_LEFT_END:
        return IconLibrary.mainTabButton_inactiveLeftEnd;
      case INACTIVE_RIGHT_END:
        return IconLibrary.mainTabButton_inactiveRightEnd;
    }
    return null;
  }

  @Override
  public int getTabsBarHeight() {
    return 39;
  }

  @Override
  public Object getTabsBarLayoutConstraint() {
    return BorderLayout.SOUTH;
  }

  @Override
  public TabDividerView createDividerView() {
    return new Divider();
  }

  @Override
  public boolean isMultiThreading() {
    return true;
  }

  @Override
  public int getTopMargin(final boolean selected) {
    return selected ? 7 : 14;
  }

  @Override
  public int getRealImageHeight(final boolean selected) {
    // inaktive Bilder enden früher!
    // Huge Hack ;-(
    return getImagePart(ImagePart.ACTIVE).getIconHeight() - (selected ? 0 : 7);
  }

  @Override
  public int getListButtonYCoordinate(final boolean selected) {
    return 12;
  }

  @Override
  public int getScrollButtonYCoordinate(final boolean selected) {
    return 16;
  }

  @Override
  public int getPluginHorizontalShift(final boolean selected) {
    return selected ? 4 : 3;
  }

  @Override
  public int getPluginVerticalShift(final boolean selected) {
    // Selected gives 7 - 6 = 1, unselected gives 14 - 7 = 7.
    return getTopMargin(selected) + (selected ? -6 : -7);
  }

  @Override
  public int getPluginHorizontalSpacing(final boolean selected) {
    return 5;
  }

  @Override
  public int getTextBaselineYCoordinate(final boolean selected) {
    // Selected gives 7 + 20 = 27, unselected gives 14 + 17 = 31.
    return getTopMargin(selected) + (selected ? 20 : 17);
  }

  @Override
  public int getIconBaselineYCoordinate(final boolean selected) {
    // Selected gives 7 + 6 = 13, unselected gives 14 + 3 = 17.
    return getTopMargin(selected) + (selected ? 6 : 3);
  }

  @Override
  public Color getFontColor(final boolean selected) {
    return null;
  }  // default color

  @Override
  public Integer getFontStyle(final boolean selected) {
    return null;
  } // default font

  @Override
  public boolean invertMenuIcon(final boolean selected) {
    return false;
  } // default icon

  private static class Divider implements TabDividerView {
    private JPanel _divider;

    @Override
    public void adjustStyle(final TabConfiguration configuration) {
      // The panel name selects the divider's look: "storeLinePanel" alone, or with "-" and the
      // style name, e.g. "storeLinePanel-<style>" for an ElementTabConfiguration. A null
      // configuration or style name keeps the base name.
      String name = "storeLinePanel";
      if (configuration instanceof StyleAware) {
        final String styleName = ((StyleAware) configuration).getStyleName();
        if (styleName != null) {
          name += "-" + styleName;
        }
      }
      // _divider is only set in getComponent, so adjustStyle must not be called before it.
      _divider.setName(name);
      _divider.repaint();
    }

    @Override
    public JComponent getComponent() {
      // style component
      _divider = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      adjustStyle(null);
      return _divider;
    }
  }
}
