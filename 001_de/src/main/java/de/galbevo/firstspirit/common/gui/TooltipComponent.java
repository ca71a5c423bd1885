/*
 * Holds the geometry that a tooltip popup is drawn from: a highlighted context area, a horizontal
 * gap before the tooltip, a vertical offset for the context area, and the tooltip size.
 * TooltipComponentUI paints from these values and TooltipLayout positions the child from them, so
 * a setter only shows after the next layout or repaint.
 */
package de.galbevo.firstspirit.common.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JComponent;

/**
 * Component that shows a tooltip next to a highlighted context area.
 */
public final class TooltipComponent
    extends JComponent
{
  private Dimension _tooltipSize;
  private int _xOffset;
  private Rectangle _contextArea;
  private boolean _paintContextAreaOverlay = true;
  private int _contextAreaOffset;

  public TooltipComponent()
  {
    super();

    setLayout(null);
    updateUI();

    enableInputMethods(true);
    setDoubleBuffered(true);
    setOpaque(false);
  }

  @Override
  public void updateUI()
  {
    // Installing this UI also installs a TooltipLayout, which replaces the null layout that the
    // constructor sets just before.
    setUI(new TooltipComponentUI());
  }

  @Override
  protected void addImpl(Component comp, Object constraints, int index)
  {
    // The size is stored before super.addImpl registers the child, so the layout can rely on it; a
    // preferred size of 80x40 becomes 95x55.
    if (TooltipLayout.Target.TOOLTIP == constraints)
    {
      Dimension preferredSize = comp.getPreferredSize();
      _tooltipSize = new Dimension(
          preferredSize.width + 15,
          preferredSize.height + 15);
    }
    super.addImpl(comp, constraints, index);
  }

  public Dimension getTooltipSize()
  {
    return _tooltipSize;
  }

  public int getOffset()
  {
    return _xOffset;
  }

  public void setOffset(int xOffset)
  {
    _xOffset = xOffset;
  }

  public Rectangle getContextArea()
  {
    // This never returns null, so an unset area reads as zero width and height.
    return _contextArea == null ? new Rectangle(0, 0, 0, 0) : _contextArea;
  }

  public void setContextArea(Rectangle contextArea)
  {
    _contextArea = contextArea;
  }

  public int getContextAreaOffset()
  {
    return _contextAreaOffset;
  }

  public void setContextAreaOffset(int contextAreaOffset)
  {
    this._contextAreaOffset = contextAreaOffset;
  }

  public boolean getPaintContextAreaOverlay()
  {
    return _paintContextAreaOverlay;
  }

  public void setPaintContextAreaOverlay(boolean paintContextAreaOverlay)
  {
    _paintContextAreaOverlay = paintContextAreaOverlay;
  }
}
