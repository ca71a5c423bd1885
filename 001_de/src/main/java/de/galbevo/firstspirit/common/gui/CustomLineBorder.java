package de.galbevo.firstspirit.common.gui;

import java.awt.Color;

import javax.swing.border.MatteBorder;

/**
 * A line border whose sides each have their own thickness (0 hides a side), e.g. a single
 * separator line at the bottom of a panel.
 */
public class CustomLineBorder extends MatteBorder
{
  private static final long serialVersionUID = 0L;

  /**
   * Creates a border in the default border color.
   *
   * @param top thickness of the top line
   * @param left thickness of the left line
   * @param bottom thickness of the bottom line
   * @param right thickness of the right line
   */
  public CustomLineBorder(final int top, final int left, final int bottom, final int right)
  {
    // Example: new CustomLineBorder(0, 0, 1, 0) draws a single 1-pixel line along the bottom.
    this(FsColors.NavigationBorder.DEFAULT_COLOR, top, left, bottom, right);
  }

  /**
   * Creates a border in the given color.
   *
   * @param color the color of the lines
   * @param top thickness of the top line
   * @param left thickness of the left line
   * @param bottom thickness of the bottom line
   * @param right thickness of the right line
   */
  public CustomLineBorder(final Color color, final int top, final int left, final int bottom, final int right)
  {
    // MatteBorder takes the thicknesses in the same top, left, bottom, right order, with the color
    // passed last.
    super(top, left, bottom, right, color);
  }
}
