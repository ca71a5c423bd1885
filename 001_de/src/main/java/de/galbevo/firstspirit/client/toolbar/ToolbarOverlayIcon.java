/*
 * Paints a background and an image over it, takes its size from the background, and places the
 * image at offsets fixed when it is constructed.
 */
package de.galbevo.firstspirit.client.toolbar;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

class ToolbarOverlayIcon implements Icon {
  private static final int MORE_BUTTON_WIDTH = 35;
  private final Icon _background, _overlay;
  private final int _xOffset, _yOffset;

  ToolbarOverlayIcon(final ToolbarButtonType buttonType, final Icon background, final Icon overlay) {
    _background = background;
    _overlay = overlay;
    final int heightDiff = _background.getIconHeight() - _overlay.getIconHeight();
    // Example: background 38 high, overlay 24 gives a difference of 14 and an offset of 7 + 0 - 1
    // = 6; a difference of 15 gives 7 + 1 - 1 = 7; equal heights give 0.
    _yOffset = heightDiff != 0 ? heightDiff / 2 + heightDiff % 2 - 1 : 0;
    // An overlay at least 35 wide and exactly 38 high is placed at x 0, or 6 pixels left for a
    // MORE_BUTTON.
    if (_overlay.getIconWidth() >= MORE_BUTTON_WIDTH && _overlay.getIconHeight() == 38) {
      _xOffset = buttonType == ToolbarButtonType.MORE_BUTTON ? -6 : 0;
    } else {
      final int widthDiff = _background.getIconWidth() - _overlay.getIconWidth();
      // Example: background 40 wide, overlay 24 gives 16, so x is 8 + 0 + 1 = 9; equal widths give
      // 0.
      _xOffset = widthDiff != 0 ? widthDiff / 2 + widthDiff % 2 + 1 : 0;
    }
  }

  @Override
  public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
    _background.paintIcon(c, g, x, y);
    _overlay.paintIcon(c, g, x + _xOffset, y + _yOffset);
  }

  @Override
  public int getIconWidth() {
    return _background.getIconWidth();
  }

  @Override
  public int getIconHeight() {
    return _background.getIconHeight();
  }
}
