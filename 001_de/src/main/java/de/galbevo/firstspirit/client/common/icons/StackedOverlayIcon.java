package de.galbevo.firstspirit.client.common.icons;

import de.galbevo.firstspirit.common.gui.DropShadowBorder;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

import javax.swing.Icon;

/**
 * Is able to combine several icons into one; is used to overlay the icons to one icon.<br>
 * The first icon will at the bottom and the others will then overlay each other.
 * A drop shadow is painted under each icon.
 */
public class StackedOverlayIcon extends OverlayIcon {

  private int _overlapX = 15;
  private int _overlapY = 3;
  private double _rotate = 0.0;
  private final DropShadowBorder _dropShadowBorder;

  private static final Color TRANSPARENT_COLOR = new Color(255, 255, 255, 0);

  public StackedOverlayIcon(int overlapX, int overlapY, double rotate, Icon... icons) {
    super(icons);
    _rotate = rotate;
    _overlapY = overlapY;
    _overlapX = overlapX;
    // Widens the bounds by one overlap per extra icon; three icons with overlapX 15 add 30 pixels.
    _maxWidth += (icons.length - 1) * _overlapX;
    _maxHeight += (icons.length - 1) * _overlapY;

    // Same shadow settings as the other constructor.
    _dropShadowBorder = new DropShadowBorder(new Color(230, 230, 230), 1, 3, .3f, 3, false, false, true, true); // no full shadow
  }

  public StackedOverlayIcon(Icon... icons) {
    super(icons);
    // Only the width grows here, since the default vertical overlap is not added to the height.
    _maxWidth += (icons.length - 1) * _overlapX;

    _dropShadowBorder = new DropShadowBorder(new Color(230, 230, 230), 1, 3, .3f, 3, false, false, true, true); // no full shadow
  }

  /**
   * Paints the combined icons.
   */
  @Override
  @findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
  public void paintIcon(Component c, Graphics g, int x, int y) {
    final Graphics2D g2;
    g2 = (Graphics2D) g;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

    Composite composite = g2.getComposite(); // store old composite
    final AffineTransform transform = g2.getTransform(); // store old transform
    // Fills the icon area fully transparent with the original composite restored after, so later
    // drawing is unaffected.
    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0));
    g2.setColor(TRANSPARENT_COLOR);
    g2.fillRect(x, y, getIconWidth(), getIconHeight());
    g2.setComposite(composite);

    for (int i = 0, iconsLength = _icons.length; i < iconsLength; i++) {
      final Icon icon = _icons[i];

      int x1 = x + _overlapX * i;
      int y1 = y + _overlapY * i;

      // A random angle per icon and paint, so a rotated stack looks different on each repaint.
      final double theta = _rotate * Math.random();

      if ((i % 2) == 0) {
        // Rotations accumulate on g2 during the loop and are undone after it; even and odd icons tilt
        // in opposite directions.
        g2.rotate(theta, x1, y1);
      } else {
        g2.rotate(-theta, x1, y1);
      }

      if (_dropShadowBorder != null) {
        // The shadow box is 3 pixels larger than the icon so the shadow shows beyond its right and
        // bottom edges.
        _dropShadowBorder.paintBorder(c, g2, x1, y1, icon.getIconWidth() + 3, icon.getIconHeight() + 3);
      }

      icon.paintIcon(c, g2, x1, y1);

      // With rotation the overlap becomes half the current icon's size, which changes the offsets
      // of the following icons and of later paints.
      if (_rotate > 0) {
        _overlapX = icon.getIconWidth() / 2;
        _overlapY = icon.getIconHeight() / 2;
      }
    }
    g2.setTransform(transform);
  }

}
