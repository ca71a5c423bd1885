/*
 * Toggle button showing a plus icon, and a minus icon while selected; hover is shown by swapping
 * between two borders, not by a rollover icon, and the height is pinned to 26.
 */
package de.galbevo.firstspirit.ui.views.aspects.breadcrumb;

import de.galbevo.firstspirit.client.common.icons.IconLibrary;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.border.Border;

class BreadcrumbItemArrowButton extends JToggleButton {
  private static final int FIXED_HEIGHT = 26;

  private final Border _border;
  private final Border _hoverBorder;

  BreadcrumbItemArrowButton(final Border border, final Border hoverBorder) {
    super(IconLibrary.breadcrumbPlus);
    _border = border;
    _hoverBorder = hoverBorder;

    setSelectedIcon(IconLibrary.breadcrumbMinus);
    // Rollover reuses the normal icon, so only the border signals hover.
    setRolloverIcon(getIcon());
    setFocusable(true);
    setFocusPainted(true);
    setBorderPainted(true);
    setContentAreaFilled(false);
    setRequestFocusEnabled(false);
    setHoverEnabled(false);
  }

  public void setHoverEnabled(final boolean enabled) {
    setBorder(enabled ? _hoverBorder : _border);
  }

  @Override
  public Dimension getPreferredSize() {
    final Dimension size = super.getPreferredSize();
    size.height = FIXED_HEIGHT;
    return size;
  }

  @Override
  public Dimension getMinimumSize() {
    // Minimum size is just insets plus icon width at the fixed height; 26 plus the item's 1 pixel
    // top and bottom border gives the bar's 28.
    final Dimension size = new Dimension(getInsets().left + getInsets().right, FIXED_HEIGHT);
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
