/*
 * Places the single tooltip child of a TooltipComponent to the right of its context area and
 * reports one fixed size for the whole component. Every size comes from the parent's context area,
 * offset and stored tooltip size, so the layout needs a TooltipComponent parent and Target
 * constraints.
 */
package de.galbevo.firstspirit.common.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.EnumMap;

public class TooltipLayout
    implements LayoutManager2
{

  public static enum Target
  {
    TOOLTIP
  }

  /**
   * Holds one component per Target; adding again under the same target replaces the earlier one.
   */
  private final EnumMap<Target, Component> _components = new EnumMap<Target, Component>(Target.class);

  @Override
  public void addLayoutComponent(final Component comp, final Object constraints)
  {
    // Container.add passes its constraint here, so adding a child without a Target constraint
    // throws.
    if (!(constraints instanceof Target))
    {
      throw new UnsupportedOperationException();
    }
    _components.put((Target) constraints, comp);
  }

  @Override
  public Dimension maximumLayoutSize(final Container target)
  {
    return preferredLayoutSize(target);
  }

  @Override
  public float getLayoutAlignmentX(final Container target)
  {
    return 0;
  }

  @Override
  public float getLayoutAlignmentY(final Container target)
  {
    return 0;
  }

  @Override
  public void invalidateLayout(final Container target)
  {
    // do nothing
  }

  @Override
  public void addLayoutComponent(final String name, final Component comp)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void removeLayoutComponent(final Component comp)
  {
    // do nothing
  }

  @Override
  @findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
  public Dimension preferredLayoutSize(final Container parent)
  {
    final TooltipComponent tooltipComponent = (TooltipComponent) parent;
    final Rectangle contextArea = tooltipComponent.getContextArea();
    final int offset = tooltipComponent.getOffset();
    final Dimension tooltipSize = tooltipComponent.getTooltipSize() != null
        ? tooltipComponent.getTooltipSize()
        : new Dimension(0, 0);

    // The width puts the context area, the gap and the tooltip side by side, and the height is the
    // taller of the two: 100 + 4 + 95 = 199 wide and max(20, 55) = 55 high.
    return new Dimension(contextArea.width + offset + tooltipSize.width, Math.max(contextArea.height, tooltipSize.height));

  }

  @Override
  public Dimension minimumLayoutSize(final Container parent)
  {
    return preferredLayoutSize(parent);
  }

  @Override
  @findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
  public void layoutContainer(final Container parent)
  {
    final TooltipComponent tooltipComponent = (TooltipComponent) parent;
    final Rectangle contextArea = tooltipComponent.getContextArea();
    final int offset = tooltipComponent.getOffset();
    final Dimension tooltipSize = tooltipComponent.getTooltipSize();

    final Component tooltip = _components.get(Target.TOOLTIP);
    // A registered tooltip means TooltipComponent already stored its size before registering it,
    // so tooltipSize is not null here.
    if (tooltip != null)
      tooltip.setBounds(contextArea.width + offset + 1, 1, tooltipSize.width - TooltipComponentUI.HORIZONTAL_INSET,
          tooltipSize.height - TooltipComponentUI.VERTICAL_INSET);
  }
}
