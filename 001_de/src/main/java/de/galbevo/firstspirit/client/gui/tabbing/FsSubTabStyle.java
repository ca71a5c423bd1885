package de.galbevo.firstspirit.client.gui.tabbing;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.UIManager;

/**
 * Tab Style for Sub-tabs.
 */
public class FsSubTabStyle implements TabStyle {
  private final Store.Type _storeType;
  private final boolean _invertSelectedIcons;

  /**
   * Creates a style for general sub-tabs.
   */
  public FsSubTabStyle() {
    // A null store type makes the active images type-neutral.
    this(null, false);
  }

  /**
   * Creates a style for sub-tabs presenting elements of the given store type. The active tab images are chosen
   * for the given store type.
   *
   * @param storeType the store type of the element
   * @param invertSelectedIcons if icons of selected tabs should be inverted
   */
  public FsSubTabStyle(final Store.Type storeType, final boolean invertSelectedIcons) {
    _storeType = storeType;
    _invertSelectedIcons = invertSelectedIcons;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName() {
    return "subTabPanel";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ImageIcon getImagePart(final ImagePart imagePart) {
    switch (imagePart) {
      case ACTIVE:
        // Only the active images vary by store type; inactive ones are shared.
        return IconLibrary.subTabButton_active.forType(_storeType);
      case ACTIVE_RIGHT_END:
        return IconLibrary.subTabButton_activeRightEnd.forType(_storeType);
      case INACTIVE:
        return IconLibrary.subTabButton_inactive;
      case INACTIVE_LEFT_END:
        return IconLibrary.subTabButton_inactiveLeftEnd;
      case INACTIVE_RIGHT_END:
        return IconLibrary.subTabButton_inactiveRightEnd;
    }
    // Reached only for enum values not listed above.
    return null;
  }

  @Override
  public int getTabsBarHeight() {
    return 30;
  }

  @Override
  public Object getTabsBarLayoutConstraint() {
    return BorderLayout.NORTH;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TabDividerView createDividerView() {
    // no dividers between sub tabs
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isMultiThreading() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getTopMargin(final boolean selected) {
    return 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getRealImageHeight(final boolean selected) {
    // inaktive Bilder enden früher!
    // Huge Hack ;-(
    return getImagePart(ImagePart.ACTIVE).getIconHeight() - (selected ? 2 : 6);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getListButtonYCoordinate(final boolean selected) {
    return 10;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getScrollButtonYCoordinate(final boolean selected) {
    return 7;
  }

  @Override
  public int adjustWidth(final int width, final TabContext context) {
    // Always 0, ignoring the given width.
    return 0;
  }

  @Override
  public int getPluginHorizontalShift(final boolean selected) {
    return 0;
  }

  @Override
  public int getPluginVerticalShift(final boolean selected) {
    return selected ? -3 : -6;
  }

  @Override
  public int getPluginHorizontalSpacing(final boolean selected) {
    return 5;
  }

  @Override
  public int getTextBaselineYCoordinate(final boolean selected) {
    return selected ? 17 : 14;
  }

  @Override
  public int getIconBaselineYCoordinate(final boolean selected) {
    return selected ? 3 : 1;
  }

  @Override
  public Color getFontColor(final boolean selected) {
    // foreground
    return selected ? Color.WHITE : UIManager.getColor("textInactiveText");
  }

  @Override
  public Integer getFontStyle(final boolean selected) {
    return Font.PLAIN;
  } // PLAIN

  @Override
  public boolean invertMenuIcon(final boolean selected) {
    // Inversion applies only to selected tabs, and only when enabled in the constructor.
    return selected && _invertSelectedIcons;
  }
}
