package de.galbevo.firstspirit.common.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * A one pixel line border with a small shadow at the right and bottom edge.
 */
public class ShadowLineBorder extends AbstractBorder
{
  private static final long serialVersionUID = 0L;

  private static final int SHADOW = 2;
  private static final Color LINE_COLOR = FsColors.NavigationBorder.DEFAULT_COLOR;
  private static final Color SHADOW_COLOR = new Color(0, 0, 0, 40);

  @Override
  public void paintBorder(final Component c, final Graphics g, final int x, final int y, final int width, final int height)
  {
    // With width 100, height 50 and SHADOW 2: the line box is 98x48, the bottom shadow spans
    // y+48..49 and the right shadow spans x+98..99.
    final int w = width - SHADOW;
    final int h = height - SHADOW;
    g.setColor(SHADOW_COLOR);
    g.fillRect(x + SHADOW, y + h, w, SHADOW);
    // Starts at y+SHADOW with height h-SHADOW, so it ends at y+h-1 and does not overlap the bottom
    // strip.
    g.fillRect(x + w, y + SHADOW, SHADOW, h - SHADOW);
    g.setColor(LINE_COLOR);
    g.drawRect(x, y, w - 1, h - 1);
  }

  @Override
  public Insets getBorderInsets(final Component c)
  {
    // One pixel for the line plus SHADOW pixels at the right and bottom, matching what paintBorder
    // draws.
    return new Insets(1, 1, 1 + SHADOW, 1 + SHADOW);
  }

  @Override
  public Insets getBorderInsets(final Component c, final Insets insets)
  {
    // Fills the caller's Insets instead of allocating new ones.
    insets.set(1, 1, 1 + SHADOW, 1 + SHADOW);
    return insets;
  }
}
