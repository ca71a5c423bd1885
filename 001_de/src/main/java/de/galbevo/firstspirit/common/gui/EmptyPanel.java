package de.galbevo.firstspirit.common.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * Just a Swing component to push things around.
 */
public class EmptyPanel
    extends JComponent
{
  /**
   * Null leaves the component transparent.
   */
  private Color fill;
  private int preferredHeight;
  private int preferredWidth;

  public EmptyPanel(final Color fill, final int preferredHeight, final int preferredWidth)
  {
    // Runs first, so setOpaque(true) below overrides the false set there.
    this(preferredHeight, preferredWidth);

    if (fill != null)
    {
      this.fill = fill;
      setOpaque(true);
    }
  }

  public EmptyPanel(final int preferredHeight, final int preferredWidth)
  {
    this.preferredHeight = preferredHeight;
    this.preferredWidth = preferredWidth;

    setOpaque(false);
  }

  /**
   * Default preferred width is 10.
   */
  public EmptyPanel(final int preferredHeight)
  {
    this(preferredHeight, 10);
  }

  public EmptyPanel(final Color fill, final int preferredHeight)
  {
    this(fill, preferredHeight, 10);
  }

  // JComponent

  @Override
  public Dimension getPreferredSize()
  {
    // Preferred, minimum and maximum sizes are equal, so layouts that honour them keep the panel
    // at a fixed size.
    return new Dimension(preferredWidth, preferredHeight);
  }

  @Override
  public Dimension getMinimumSize()
  {
    return new Dimension(preferredWidth, preferredHeight);
  }

  @Override
  public Dimension getMaximumSize()
  {
    return new Dimension(preferredWidth, preferredHeight);
  }

  @Override
  public void paint(final Graphics g)
  {
    // Fills the bounds with the fill colour before the normal paint; with a null fill nothing is
    // filled and the colour stays as passed in.
    if (fill != null)
    {
      g.setColor(fill);
      g.fillRect(0, 0, getWidth(), getHeight());
    }
    super.paint(g);
  }
}
