/*
 * Paints the tooltip frame: an optional faint overlay on the context area, a filled flap joining
 * that area to the tooltip body, a one-pixel outline and a drop shadow. installUI binds the
 * painter to one TooltipComponent and gives it a TooltipLayout. paint reads that component's area,
 * offsets and tooltip size, and draws nothing until a tooltip child has set the size.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.util.NullSafe;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

public class TooltipComponentUI
    extends ComponentUI
{

  private static final Color BORDER_COLOR = new Color(138, 138, 140);
  private static final Color DEFAULT_BACKGROUND_COLOR = new Color(0xfbfbfb);

  private TooltipComponent _component;

  private DropShadowBorder _shadowBorder;

  @Override
  @findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
  public void installUI(final JComponent component)
  {
    _component = (TooltipComponent) component;
    _component.setLayout(new TooltipLayout());
    _shadowBorder = new DropShadowBorder(Color.BLACK, 0, SHADOW_BLUR_RADIUS, 0.40f, 12, false, false, true, true);
  }

  @Override
  public void uninstallUI(final JComponent component)
  {
    // This drops the component reference, so paint must not run again until installUI binds a
    // component.
    _component.setLayout(null);
    _component = null;
  }

  @Override
  @findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
  public void paint(final Graphics g, final JComponent c)
  {
    final Rectangle contextArea = _component.getContextArea();
    final Dimension tooltipSize = _component.getTooltipSize();
    final Graphics2D g2 = (Graphics2D) g;

    if ((contextArea != null) && (tooltipSize != null))
    {
      Color oldColor = g2.getColor();

      final int offset = _component.getOffset();
      final int contextAreaY = _component.getContextAreaOffset();

      if (_component.getPaintContextAreaOverlay())
      {
        g2.setColor(BORDER_COLOR);

        Composite composite = g2.getComposite();
        Color overlayColor = NullSafe.nvl(_component.getBackground(), Color.GRAY);
        g2.setColor(overlayColor);
        // SRC with an extra alpha of 0.1 replaces the pixels under the context area with a faint
        // tint instead of blending on top of them.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 0.1f));
        g2.fillRect(1, contextAreaY, contextArea.width - 2, contextArea.height - 1);

        g2.setComposite(composite);
      }

      Color tooltipBackground = _component.getBackground();
      g2.setColor(tooltipBackground != null ? tooltipBackground : DEFAULT_BACKGROUND_COLOR);

      final int flapW = offset + 1;
      // The flap spans offset+1 pixels from the context area's right edge to the tooltip body, at
      // the context area's vertical position.
      g2.fillRect(contextArea.width, contextAreaY, flapW, contextArea.height - 1);
      // The body rectangle matches the bounds TooltipLayout gives the tooltip child: context width
      // 100, offset 4 and tooltip size 95x55 give x 105, y 1 and 89x49.
      g2.fillRect(contextArea.width + offset + 1, 1, tooltipSize.width - HORIZONTAL_INSET, tooltipSize.height - VERTICAL_INSET);

      final Composite composite = g2.getComposite();
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 0.5f));
      final Polygon frame = new Polygon();

      // The outline starts at the context area's top-left, runs right to the flap, climbs to the
      // tooltip top and cuts the far corners with one-pixel diagonal steps. Closing the polygon
      // back at the start draws the context area's left edge.
      frame.addPoint(0, contextAreaY);
      frame.addPoint(contextArea.width + offset, contextAreaY);
      frame.addPoint(contextArea.width + offset, contextAreaY > 0 ? 1 : 0);
      frame.addPoint(contextArea.width + offset, 0);
      frame.addPoint(contextArea.width + offset + tooltipSize.width - HORIZONTAL_INSET, 0);
      frame.addPoint(contextArea.width + offset + tooltipSize.width - HORIZONTAL_INSET + 1, 1);
      frame.addPoint(contextArea.width + offset + tooltipSize.width - HORIZONTAL_INSET + 1,
          tooltipSize.height - VERTICAL_INSET);
      frame.addPoint(contextArea.width + offset + tooltipSize.width - HORIZONTAL_INSET, tooltipSize.height
          - VERTICAL_INSET + 1);
      frame.addPoint(contextArea.width + offset, tooltipSize.height - VERTICAL_INSET + 1);
      frame.addPoint(contextArea.width + offset, tooltipSize.height - VERTICAL_INSET);
      frame.addPoint(contextArea.width + offset, contextAreaY + contextArea.height - 1);
      frame.addPoint(0, contextAreaY + contextArea.height - 1);

      g2.setColor(BORDER_COLOR);
      g2.drawPolygon(frame);

      g2.setColor(oldColor);
      g2.setComposite(composite);

      // With the numbers above, the shadow covers x 103 to 199 (width 97) and height 56, so it
      // surrounds the tooltip but not the context area.
      _shadowBorder.paintBorder(c, g, contextArea.width + 3, 0, tooltipSize.width + offset - 2,
          tooltipSize.height + 1);
    }
  }

  /**
   * Both insets shrink the painted body and the child's bounds against the stored tooltip size.
   */
  final static int HORIZONTAL_INSET = 6;
  final static int VERTICAL_INSET = 6;

  final static int SHADOW_BLUR_RADIUS = 6;
}
