package de.galbevo.firstspirit.common.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * A titled border whose title is a component (e.g. a check box): the component is painted
 * at the top left of the border, and clicks on it are passed on to it.
 */
public class FsComponentTitledBorder implements Border
{
  private static final int OFFSET = 5;

  private final Component _component;
  private final JComponent _container;
  private final Border _border;
  /**
   * The bounds of the title as last painted, at OFFSET from the container's top left corner. They
   * are empty until the first paint, so clicks before that are not passed on.
   */
  private final Rectangle _rect = new Rectangle();

  /**
   * @param component the title component
   * @param container the component the border is set on
   * @param border    the border drawn around the container
   */
  public FsComponentTitledBorder(final Component component, final JComponent container, final Border border)
  {
    _component = component;
    _container = container;
    _border = border;
    // The listener is added once here, which ties this border to this one container.
    container.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(final MouseEvent e)
      {
        dispatch(e);
      }

      @Override
      public void mousePressed(final MouseEvent e)
      {
        dispatch(e);
      }

      @Override
      public void mouseReleased(final MouseEvent e)
      {
        dispatch(e);
      }
    });
  }

  private void dispatch(final MouseEvent e)
  {
    if (_rect.contains(e.getPoint()))
    {
      final Point p = SwingUtilities.convertPoint(_container, e.getPoint(), _component);
      // The title component is only painted, so it gets no mouse events directly. The event is
      // rebuilt in the component's coordinates.
      _component.dispatchEvent(new MouseEvent(_component, e.getID(), e.getWhen(), e.getModifiers(),
          p.x, p.y, e.getClickCount(), e.isPopupTrigger(), e.getButton()));
      // Repaint so that a state change of the title, such as a toggled check box, becomes visible.
      _container.repaint();
    }
  }

  @Override
  public boolean isBorderOpaque()
  {
    return true;
  }

  @Override
  public void paintBorder(final Component c, final Graphics g, final int x, final int y, final int width, final int height)
  {
    final Insets borderInsets = _border.getBorderInsets(c);
    final Insets insets = getBorderInsets(c);
    // The line moves down by half the extra top space so it runs through the title's middle.
    // Example: a line inset of 1 and a title height of 21 give (21 - 1) / 2 = 10.
    final int temp = (insets.top - borderInsets.top) / 2;
    _border.paintBorder(c, g, x, y + temp, width, height - temp);
    final Dimension size = _component.getPreferredSize();
    _rect.setBounds(OFFSET, 0, size.width, size.height);
    SwingUtilities.paintComponent(g, _component, (Container) c, _rect);
  }

  @Override
  public Insets getBorderInsets(final Component c)
  {
    final Dimension size = _component.getPreferredSize();
    final Insets insets = _border.getBorderInsets(c);
    // The top inset grows to the title's height so the content does not overlap the title.
    insets.top = Math.max(insets.top, size.height);
    return insets;
  }
}
