package de.galbevo.firstspirit.client.common.icons;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Combines several icons into one; the first icon lies at the bottom, each further icon is painted over it,
 * all centered within the bounds of the largest one.
 */
public class OverlayIcon implements Icon {

  protected final Icon[] _icons;
  protected int _maxWidth;
  protected int _maxHeight;

  /**
   * The size is the largest width and the largest height, which may come from different icons;
   * with no icons it is 0 by 0.
   */
  public OverlayIcon(final Icon... icons) {
    _icons = icons;
    for (final Icon icon : icons) {
      _maxWidth = Math.max(_maxWidth, icon.getIconWidth());
      _maxHeight = Math.max(_maxHeight, icon.getIconHeight());
    }
  }

  @Override
  public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
    for (final Icon icon : _icons) {
      // Integer division centers each icon: an icon 11 wide in a 16 wide overlay is offset by 2,
      // leaving the extra pixel on the right.
      icon.paintIcon(c, g, x + (_maxWidth - icon.getIconWidth()) / 2, y + (_maxHeight - icon.getIconHeight()) / 2);
    }
  }

  @Override
  public int getIconWidth() {
    return _maxWidth;
  }

  @Override
  public int getIconHeight() {
    return _maxHeight;
  }
}
