package de.galbevo.firstspirit.client.ui;

import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JPopupMenu;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * Popup menu that is not taller than the screen: if its items need more room, {@link ScrollablePopupMenuUI}
 * shows it in a viewport with scroll buttons.
 */
public class ScrollablePopupMenu
    extends JPopupMenu
    implements Scrollable
{
  /** Room kept free for the scroll buttons. */
  private static final int SCROLL_TOOLS_HEIGHT = 40;

  public ScrollablePopupMenu()
  {
    super();
  }

  public ScrollablePopupMenu(String label)
  {
    super(label);
  }

  @Override
  public void updateUI()
  {
    // super.updateUI() is not called, so this UI is used whatever the look and feel.
    setUI(new ScrollablePopupMenuUI());
  }

  /**
   * The preferred size, its height limited to the usable height of the screen.
   */
  @Override
  public Dimension getPreferredScrollableViewportSize()
  {
    final Dimension size = getPreferredSize();
    final int maxHeight = getUsableScreenHeight() - SCROLL_TOOLS_HEIGHT;
    // A limit of zero or less, on a very small screen, is ignored. On a 1080-pixel screen with 40
    // pixels of insets, the usable height is 1040, so the items get at most 1000.
    if (maxHeight > 0 && size.height > maxHeight)
    {
      return new Dimension(size.width, maxHeight);
    }
    return size;
  }

  private int getUsableScreenHeight()
  {
    // The invoker's screen is used so that the limit fits the monitor the menu opens on; otherwise
    // the default screen is used.
    GraphicsConfiguration configuration = getInvoker() != null ? getInvoker().getGraphicsConfiguration() : null;
    if (configuration == null)
    {
      if (GraphicsEnvironment.isHeadless())
      {
        // Headless there is no screen, so there is no limit.
        return Integer.MAX_VALUE;
      }
      configuration = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
    }
    final Rectangle bounds = configuration.getBounds();
    final Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
    return bounds.height - insets.top - insets.bottom;
  }

  @Override
  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
  {
    // One step scrolls by the height of the first item, or 20 pixels when the menu is empty.
    return getComponentCount() > 0 ? getComponent(0).getHeight() : 20;
  }

  @Override
  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
  {
    return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
  }

  @Override
  public boolean getScrollableTracksViewportWidth()
  {
    return true;
  }

  @Override
  public boolean getScrollableTracksViewportHeight()
  {
    return false;
  }
}
