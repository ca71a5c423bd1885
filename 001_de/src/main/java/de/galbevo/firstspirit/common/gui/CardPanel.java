package de.galbevo.firstspirit.common.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel that shows one of its children (cards) at a time, filling the whole panel.
 * Cards are found by their component name; a newly added card stays hidden unless it is
 * the only one.
 */
public class CardPanel extends JPanel
{
  private static final long serialVersionUID = 0L;

  public CardPanel()
  {
    super(new CardPanelLayout());
  }

  @Override
  protected void addImpl(final Component comp, final Object constraints, final int index)
  {
    // Only the first card added starts visible. Later cards stay hidden until showCard selects
    // them.
    comp.setVisible(getComponentCount() == 0);
    super.addImpl(comp, constraints, index);
  }

  @Override
  public void remove(final int index)
  {
    // Visibility must be read before the card is removed.
    final boolean wasVisible = getComponent(index).isVisible();
    super.remove(index);
    // keep a card visible
    if (wasVisible && getComponentCount() > 0)
    {
      // If the visible card was removed, the first remaining card is shown, so the panel is never
      // blank while it has cards.
      getComponent(0).setVisible(true);
    }
  }

  /**
   * Shows the card with the given name; nothing happens if there is none.
   *
   * @param name the name of the card
   */
  public void showCard(final String name)
  {
    final Component card = getCardByName(name);
    if (card != null)
    {
      showCard(card);
    }
  }

  /**
   * Shows the given card and hides all others.
   *
   * @param card a child of this panel
   */
  public void showCard(final Component card)
  {
    for (final Component component : getComponents())
    {
      // Passing a component that is not a child hides every card.
      component.setVisible(component == card);
    }
    revalidate();
    repaint();
  }

  /**
   * @param name the name of the card
   * @return the first card with the given name, or {@code null}
   */
  public Component getCardByName(final String name)
  {
    for (final Component component : getComponents())
    {
      // A null name never matches, not even cards without a name. With duplicate names the first
      // card wins.
      if (name != null && name.equals(component.getName()))
      {
        return component;
      }
    }
    return null;
  }

  /**
   * @return the index of the visible card among the children, or -1 if none is visible
   */
  public int getVisibleChildIndex()
  {
    final Component[] components = getComponents();
    for (int i = 0; i < components.length; i++)
    {
      if (components[i].isVisible())
      {
        return i;
      }
    }
    return -1;
  }

  /**
   * Gives the visible card the whole panel; sizes follow the largest card.
   */
  private static class CardPanelLayout implements LayoutManager
  {
    @Override
    public void addLayoutComponent(final String name, final Component comp)
    {
    }

    @Override
    public void removeLayoutComponent(final Component comp)
    {
    }

    @Override
    public Dimension preferredLayoutSize(final Container parent)
    {
      // All cards count, hidden ones too, so switching cards does not change the preferred size.
      final Dimension size = new Dimension();
      for (final Component component : parent.getComponents())
      {
        final Dimension preferred = component.getPreferredSize();
        size.width = Math.max(size.width, preferred.width);
        size.height = Math.max(size.height, preferred.height);
      }
      final Insets insets = parent.getInsets();
      size.width += insets.left + insets.right;
      size.height += insets.top + insets.bottom;
      return size;
    }

    @Override
    public Dimension minimumLayoutSize(final Container parent)
    {
      final Insets insets = parent.getInsets();
      // The minimum is only the insets, so cards may be squeezed to nothing.
      return new Dimension(insets.left + insets.right, insets.top + insets.bottom);
    }

    @Override
    public void layoutContainer(final Container parent)
    {
      final Insets insets = parent.getInsets();
      for (final Component component : parent.getComponents())
      {
        // Only visible cards are sized, and hidden cards keep their old bounds. Several visible
        // cards would overlap.
        if (component.isVisible())
        {
          component.setBounds(insets.left, insets.top, parent.getWidth() - insets.left - insets.right,
              parent.getHeight() - insets.top - insets.bottom);
        }
      }
    }
  }
}
