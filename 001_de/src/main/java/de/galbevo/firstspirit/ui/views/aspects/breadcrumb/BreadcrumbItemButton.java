package de.galbevo.firstspirit.ui.views.aspects.breadcrumb;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.border.Border;

/**
 * The label part (icon and text) of a breadcrumb item; shows a frame while hovered.
 */
class BreadcrumbItemButton extends JButton {
  /**
   * Same height as the arrow button of the item.
   */
  private static final int FIXED_HEIGHT = 26;

  private final Border _border;
  private final Border _hoverBorder;

  BreadcrumbItemButton(final Border border, final Border hoverBorder) {
    _border = border;
    _hoverBorder = hoverBorder;

    setHorizontalAlignment(LEFT);
    setIconTextGap(2);
    // Reachable by keyboard focus only; setRequestFocusEnabled(false) keeps a mouse click from
    // taking the focus.
    setFocusable(true);
    setFocusPainted(true);
    setBorderPainted(true);
    setContentAreaFilled(false);
    setRequestFocusEnabled(false);
    // Starts with the plain border; hovering only swaps borders.
    setHoverEnabled(false);
  }

  public void setHoverEnabled(final boolean enabled) {
    setBorder(enabled ? _hoverBorder : _border);
  }

  @Override
  public Dimension getPreferredSize() {
    final Dimension size = super.getPreferredSize();
    // Fixed whatever the font or icon size, so items line up with their arrow buttons.
    size.height = FIXED_HEIGHT;
    return size;
  }

  @Override
  public Dimension getMinimumSize() {
    // Only insets and icon count, so the text may be cut off when space is short.
    final Dimension size = new Dimension(getInsets().left + getInsets().right, FIXED_HEIGHT);
    // Example: insets of 3 and 3 with a 16 px icon give a minimum width of 22.
    final Icon icon = getIcon();
    if (icon != null) size.width += icon.getIconWidth();
    return size;
  }

  @Override
  public Dimension getMaximumSize() {
    final Dimension size = super.getMaximumSize();
    size.height = FIXED_HEIGHT;
    return size;
  }
}
