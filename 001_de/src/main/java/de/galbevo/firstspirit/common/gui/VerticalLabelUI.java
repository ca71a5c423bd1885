package de.galbevo.firstspirit.common.gui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * Label UI that paints the text (and icon) rotated by 90 degrees, e.g. for narrow table
 * header cells.
 */
public class VerticalLabelUI extends BasicLabelUI
{
  private final boolean _clockwise;

  /**
   * Reset at the start of every paint, so no state carries over between paints.
   */
  private final Rectangle _paintIconR = new Rectangle();
  private final Rectangle _paintTextR = new Rectangle();
  private final Rectangle _paintViewR = new Rectangle();

  /**
   * @param clockwise {@code true} to read from top to bottom, {@code false} from bottom to top
   */
  public VerticalLabelUI(final boolean clockwise)
  {
    super();
    _clockwise = clockwise;
  }

  @Override
  public Dimension getPreferredSize(final JComponent c)
  {
    final Dimension size = super.getPreferredSize(c);
    // Swapped because the label is laid out horizontally and then rotated.
    return new Dimension(size.height, size.width);
  }

  @Override
  public Dimension getMinimumSize(final JComponent c)
  {
    final Dimension size = super.getMinimumSize(c);
    return new Dimension(size.height, size.width);
  }

  @Override
  public Dimension getMaximumSize(final JComponent c)
  {
    final Dimension size = super.getMaximumSize(c);
    return new Dimension(size.height, size.width);
  }

  @Override
  public void paint(final Graphics g, final JComponent c)
  {
    final JLabel label = (JLabel) c;
    final String text = label.getText();
    final Icon icon = label.isEnabled() ? label.getIcon() : label.getDisabledIcon();
    // An empty string still goes through layout; only null text with no icon paints nothing.
    if (icon == null && text == null)
    {
      return;
    }

    final FontMetrics fm = g.getFontMetrics();
    final Insets insets = c.getInsets();
    // the view is laid out as if the label were horizontal, with width and height swapped
    _paintViewR.x = insets.left;
    _paintViewR.y = insets.top;
    // Example: a label 20 wide and 100 tall without insets gets a 100x20 view.
    _paintViewR.width = c.getHeight() - (insets.top + insets.bottom);
    _paintViewR.height = c.getWidth() - (insets.left + insets.right);
    _paintIconR.setBounds(0, 0, 0, 0);
    _paintTextR.setBounds(0, 0, 0, 0);

    final String clippedText = layoutCL(label, fm, text, icon, _paintViewR, _paintIconR, _paintTextR);

    // This is the caller's graphics, not a copy, so the transform must be restored at the end.
    final Graphics2D g2 = (Graphics2D) g;
    final AffineTransform transform = g2.getTransform();
    if (_clockwise)
    {
      g2.rotate(Math.PI / 2);
      // After both steps a point (x, y) lands at (width - y, x): text runs top to bottom, its top
      // toward the right edge.
      g2.translate(0, -c.getWidth());
    }
    else
    {
      g2.rotate(-Math.PI / 2);
      // After both steps a point (x, y) lands at (y, height - x): text runs bottom to top.
      g2.translate(-c.getHeight(), 0);
    }

    if (icon != null)
    {
      icon.paintIcon(c, g, _paintIconR.x, _paintIconR.y);
    }
    if (text != null)
    {
      final int textX = _paintTextR.x;
      // layoutCL gives the top of the text box; drawing needs the baseline.
      final int textY = _paintTextR.y + fm.getAscent();
      if (label.isEnabled())
      {
        paintEnabledText(label, g, clippedText, textX, textY);
      }
      else
      {
        paintDisabledText(label, g, clippedText, textX, textY);
      }
    }
    // Without this, borders and later painting would be rotated as well.
    g2.setTransform(transform);
  }
}
