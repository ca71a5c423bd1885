package de.galbevo.firstspirit.ui.views.aspects.breadcrumb;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays the breadcrumb components out from left to right in their preferred widths. When the
 * space is short, the components are shrunk towards their minimum widths, the leftmost
 * (outermost) first, so the rightmost (current) element stays readable.
 */
class BreadcrumbLayout implements LayoutManager {

  /**
   * Constraints are ignored; the layout reads the components from the parent each time.
   */
  @Override
  public void addLayoutComponent(final String name, final Component comp) {
  }

  @Override
  public void removeLayoutComponent(final Component comp) {
  }

  @Override
  public Dimension preferredLayoutSize(final Container parent) {
    final Dimension size = new Dimension();
    for (final Component component : parent.getComponents()) {
      if (component.isVisible()) {
        final Dimension preferred = component.getPreferredSize();
        size.width += preferred.width;
        size.height = Math.max(size.height, preferred.height);
      }
    }
    return addInsets(parent, size);
  }

  @Override
  public Dimension minimumLayoutSize(final Container parent) {
    final Dimension size = new Dimension();
    for (final Component component : parent.getComponents()) {
      if (component.isVisible()) {
        final Dimension minimum = component.getMinimumSize();
        size.width += minimum.width;
        // Preferred height, so shrinking only takes width away, never height.
        size.height = Math.max(size.height, component.getPreferredSize().height);
      }
    }
    return addInsets(parent, size);
  }

  @Override
  public void layoutContainer(final Container parent) {
    final Insets insets = parent.getInsets();
    final Component[] components = parent.getComponents();
    // Hidden components keep width 0 and take no space.
    final int[] widths = new int[components.length];
    int total = 0;
    for (int i = 0; i < components.length; i++) {
      if (components[i].isVisible()) {
        widths[i] = components[i].getPreferredSize().width;
        total += widths[i];
      }
    }

    // shrink from the left until the components fit
    int excess = total - (parent.getWidth() - insets.left - insets.right);
    // Example: preferred widths 100, 80 and 60 in 200 px leave an excess of 40. With a minimum of
    // 30, the first shrinks to 60 and the rest stay. If all reach their minimum, the remainder
    // runs past the right edge.
    for (int i = 0; i < components.length && excess > 0; i++) {
      if (components[i].isVisible()) {
        final int reducible = Math.max(0, widths[i] - components[i].getMinimumSize().width);
        final int reduction = Math.min(reducible, excess);
        widths[i] -= reduction;
        excess -= reduction;
      }
    }

    final int height = parent.getHeight() - insets.top - insets.bottom;
    int x = insets.left;
    for (int i = 0; i < components.length; i++) {
      if (components[i].isVisible()) {
        // Never taller than the parent's inner height.
        final int componentHeight = Math.min(height, components[i].getPreferredSize().height);
        // vertically centered
        components[i].setBounds(x, insets.top + (height - componentHeight) / 2, widths[i], componentHeight);
        x += widths[i];
      }
    }
  }

  /**
   * Adds the parent's insets to the given size, changing and returning that same object.
   */
  private static Dimension addInsets(final Container parent, final Dimension size) {
    final Insets insets = parent.getInsets();
    size.width += insets.left + insets.right;
    size.height += insets.top + insets.bottom;
    return size;
  }
}
