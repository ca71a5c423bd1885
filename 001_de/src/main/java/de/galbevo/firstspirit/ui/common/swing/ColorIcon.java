/*
 * An icon of fixed size that fills with a settable colour and outlines it in black; a null colour
 * is shown as white crossed by a red diagonal.
 */
package de.galbevo.firstspirit.ui.common.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Kapselt ein Icon,mit dem eine Farbe dargestellt wird.
 *
 */

public class ColorIcon
    implements Icon
{
  /**
   * The default size, used by the no-argument constructor.
   */
  public static final int WIDTH = 19;
  public static final int HEIGHT = 19;

  private final int _width;
  private final int _height;

  private Color _color;

  public ColorIcon()
  {
    this(WIDTH, HEIGHT);
  }

  public ColorIcon(int width, int height)
  {
    _width = width;
    _height = height;
  }

  public Color getColor()
  {
    return _color;
  }

  public void setColor(Color color)
  {
    _color = color;
  }

  public void paintIcon(Component c, Graphics g, int x, int y)
  {
    if (_color == null)
    {
      g.setColor(Color.white);
    }
    else
    {
      g.setColor(_color);
    }
    g.fillRect(x, y, _width, _height);

    g.setColor(Color.black);
    // drawRect covers width+1 by height+1 pixels, so the outline extends one pixel to the right of
    // and below the filled area.
    g.drawRect(x, y, _width, _height);

    if (_color == null)
    {
      g.setColor(Color.red);
      int x2 = x + _width - 1;
      int y2 = y + _height - 1;
      // Three adjacent lines give the diagonal a stroke about three pixels wide.
      g.drawLine(x, y, x2, y2);
      g.drawLine(x, y + 1, x2 - 1, y2);
      g.drawLine(x + 1, y, x2, y2 - 1);
    }
  }

  public int getIconWidth()
  {
    return _width;
  }

  public int getIconHeight()
  {
    return _height;
  }
}
