package de.galbevo.firstspirit.launcher.ui.borders;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.LineBorder;
import javax.swing.plaf.basic.BasicGraphicsUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>Draw borders around a component</p>
 */
public class CustomLineBorder extends LineBorder {

  private static final long serialVersionUID = 1L;

  /**
   * Every side is visible by default, and each side color defaults to null, which falls back to
   * the line color.
   */
  private boolean _showTop      = true;
  private boolean _showLeft     = true;
  private boolean _showBottom   = true;
  private boolean _showRight    = true;
  private Color   _topColor     = null;
  private Color   _leftColor    = null;
  private Color   _bottomColor  = null;
  private Color   _rightColor   = null;
  private boolean _dashed       = false;

  /**
   * Create a new CustomLineBorder
   * @param color The color of the border lines
   */
  public CustomLineBorder(@NotNull final Color color) {
    this(color, 1);
  }

  /**
   * Create a new CustomLineBorder
   * @param color The color of the border lines
   * @param thickness The thickness of the lines
   */
  public CustomLineBorder(@NotNull final Color color, final int thickness) {
    this(color, thickness, false);
  }

  /**
   * Creates a new CustomLineBorder
   * @param color The color of the border lines
   * @param thickness The thickness of the lines
   */
  public CustomLineBorder(@NotNull final Color color, final int thickness, final boolean dashed) {
    // Rounded corners are always off, since the sides are painted as straight rectangles below.
    super(color, thickness, false);
    setDashed(dashed);
  }

  /**
   * Set whether the border lines should be dashed.
   * @param dashed True if you want dashed borders, false for continuous
   */
  public void setDashed(final boolean dashed) {
    _dashed = dashed;
  }

  /**
   * Enable or disable all border lines that should be visible
   * @param top Show top border line
   * @param left Show left border
   * @param bottom Show bottom border
   * @param right Show right border
   */
  public void setShowBorders(final boolean top, final boolean left, final boolean bottom, final boolean right) {
    setTopVisible(top);
    setLeftVisible(left);
    setBottomVisible(bottom);
    setRightVisible(right);
  }

  public void setTopVisible(final boolean topVisible) {
    _showTop = topVisible;
  }

  public void setLeftVisible(final boolean leftVisible) {
    _showLeft = leftVisible;
  }

  public void setBottomVisible(final boolean bottomVisible) {
    _showBottom = bottomVisible;
  }

  public void setRightVisible(final boolean rightVisible) {
    _showRight = rightVisible;
  }

  public void setTopColor(@Nullable final Color topColor) {
    _topColor = topColor;
  }

  public void setLeftColor(@Nullable final Color leftColor) {
    _leftColor = leftColor;
  }

  public void setBottomColor(@Nullable final Color bottomColor) {
    _bottomColor = bottomColor;
  }

  public void setRightColor(@Nullable final Color rightColor) {
    _rightColor = rightColor;
  }

  @Override
  public void paintBorder(@NotNull final Component c, @NotNull final Graphics g, final int x, final int y, final int width, final int height) {
    // With zero or negative thickness nothing is drawn and the graphics color stays untouched.
    if (getThickness() > 0) {
      final Color previousColor = g.getColor();
      // Edges are drawn from the component size, not from the x, y, width and height arguments, so
      // the border always sits at the component's own origin.
      if (_showTop) {
        setColor(g, _topColor);
        if (_dashed) {
          // The dashed mode draws an outline of the edge strip rather than filling it.
          BasicGraphicsUtils.drawDashedRect(g, 0, 0, c.getWidth(), getThickness());
        } else {
          g.fillRect(0, 0, c.getWidth(), getThickness());
        }
      }

      // Sides are painted top, bottom, left, right, and each overlaps the corners, so a later
      // side's color wins in the corner squares.
      if (_showBottom) {
        setColor(g, _bottomColor);
        if (_dashed) {
          // The thickness is subtracted so the strip ends at the last pixel row; e.g. height 20
          // and thickness 2 start the strip at y 18.
          BasicGraphicsUtils.drawDashedRect(g, 0, c.getHeight() - getThickness(), c.getWidth(), getThickness());
        } else {
          g.fillRect(0, c.getHeight() - getThickness(), c.getWidth(), getThickness());
        }
      }

      if (_showLeft) {
        setColor(g, _leftColor);
        if (_dashed) {
          BasicGraphicsUtils.drawDashedRect(g, 0, 0, getThickness(), c.getHeight());
        } else {
          g.fillRect(0, 0, getThickness(), c.getHeight());
        }
      }

      if (_showRight) {
        setColor(g, _rightColor);
        if (_dashed) {
          BasicGraphicsUtils.drawDashedRect(g, c.getWidth() - getThickness(), 0, getThickness(), c.getHeight());
        } else {
          g.fillRect(c.getWidth() - getThickness(), 0, getThickness(), c.getHeight());
        }
      }

      // The caller's color is restored so later painting on the same Graphics is unaffected.
      setColor(g, previousColor);
    }
  }

  private void setColor(@NotNull final Graphics g, @Nullable final Color color) {
    // A null side color means the base line color.
    g.setColor(color != null ? color : getLineColor());
  }

}
