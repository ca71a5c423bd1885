/*
 * Wraps a popup menu in a viewport placed between a scroll-up and a scroll-down button, so a menu
 * taller than the visible area can be scrolled. Mouse wheel turns, button clicks or hovering, and
 * the up and down arrow keys all move the viewport's view position. scroll() keeps that position
 * in range, closes open submenus and then calls updateTools(), which enables each button only
 * while there is room to scroll in its direction. The constructor attaches the wheel, key and
 * popup listeners to the menu, and the menu's first hide detaches all three.
 */
package de.galbevo.firstspirit.client.ui;

import de.galbevo.common.gui.GuiUtil;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.MenuElement;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.MenuKeyEvent;
import javax.swing.event.MenuKeyListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupMenuScrollPanel
    extends JPanel
{
  private static final Color BACKGROUND = Color.white;
  private static final Color BORDER_COLOR = UIManager.getColor("inactiveCaptionBorder");

  private final JPopupMenu _popupMenu;
  private final JButton _scrollUpButton;
  private final JViewport _viewport;
  private final JButton _scrollDownButton;

  PopupMenuScrollPanel(JPopupMenu popupMenu)
  {
    super(new BorderLayout(0, 0));
    _popupMenu = popupMenu;

    _scrollUpButton = new ScrollButton(SwingConstants.NORTH);
    add(_scrollUpButton, BorderLayout.NORTH);

    _viewport = new JViewport();
    _viewport.setView(popupMenu);
    add(_viewport, BorderLayout.CENTER);

    _scrollDownButton = new ScrollButton(SwingConstants.SOUTH);
    add(_scrollDownButton, BorderLayout.SOUTH);

    final MouseAdapter wheelListener = new MouseAdapter()
    {
      @Override
      public void mouseWheelMoved(MouseWheelEvent e)
      {
        // Distance in pixels; negative rotation scrolls up. For example, rotation 1 with a scroll
        // amount of 3 gives 45 pixels down.
        scroll(e.getWheelRotation() * e.getScrollAmount() * 15);
        // Consumed so the wheel event is not handled any further once the menu has scrolled.
        e.consume();
      }
    };
    final ScrollHandler scrollHandler = new ScrollHandler();
    popupMenu.addMouseWheelListener(wheelListener);
    popupMenu.addMenuKeyListener(scrollHandler);
    // A new panel is made for every show, so its listeners leave the menu when the menu is hidden.
    popupMenu.addPopupMenuListener(new PopupMenuListener()
    {
      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e)
      {
      }

      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
      {
        _popupMenu.removeMouseWheelListener(wheelListener);
        _popupMenu.removeMenuKeyListener(scrollHandler);
        _popupMenu.removePopupMenuListener(this);
      }

      @Override
      public void popupMenuCanceled(PopupMenuEvent e)
      {
      }
    });
    // Sets the buttons' starting enabled state from the viewport's current position.
    updateTools();
  }

  final JButton getScrollUpButton()
  {
    return _scrollUpButton;
  }

  final JButton getScrollDownButton()
  {
    return _scrollDownButton;
  }

  /**
   * Moves the view by amount pixels, negative meaning up, clamped to the range from 0 to view
   * height minus visible height. With a view 500 high, 300 visible and position 190, a step of 20
   * stops at 200.
   */
  private void scroll(int amount)
  {
    final Point position = _viewport.getViewPosition();
    final int oldY = position.y;
    if (amount < 0)
    {
      position.y = Math.max(position.y + amount, 0);
    }
    else
    {
      position.y = Math.min(position.y + amount, _viewport.getViewSize().height - _viewport.getViewRect().height);
    }

    // A clamped move that changes nothing returns here, skipping the submenu closing and the
    // button refresh.
    if (oldY == position.y)
    {
      return;
    }

    _viewport.setViewPosition(position); // scroll view
    // A submenu popup stays where it was placed beside its item before the move, so any open one
    // is closed.
    for (MenuElement menuElement : _popupMenu.getSubElements())
    {
      // hide all submenus that were opened
      if (menuElement instanceof JMenu && ((JMenu)menuElement).isPopupMenuVisible())
      {
        ((JMenu)menuElement).setPopupMenuVisible(false);
      }
    }

    updateTools();
  }

  /**
   * Up is enabled above position 0, and down is enabled below the largest offset (view height
   * minus visible height). With 500 and 300, position 200 leaves only up enabled.
   */
  private void updateTools()
  {
    final Point position = _viewport.getViewPosition();

    getScrollUpButton().setEnabled(position.y > 0);
    getScrollDownButton().setEnabled(position.y < _viewport.getViewSize().height - _viewport.getViewRect().height);
  }

  /**
   * A click scrolls 20 pixels in the button's direction. Hovering repeats that action every 50 ms
   * after a 200 ms delay, until the mouse leaves.
   */
  private class ScrollButton extends JButton
  {
    private static final int SCROLL_AMOUNT = 20;

    private javax.swing.Timer _timer;

    ScrollButton(int direction)
    {
      final boolean up = direction == SwingConstants.NORTH;
      setIcon(up ? IconLibrary.scrollUp : IconLibrary.scrollDown);

      setContentAreaFilled(false);
      setBackground(BACKGROUND);
      // The one-pixel line sits on the side facing the viewport: at the bottom of the up button
      // and at the top of the down button.
      setBorder(BorderFactory.createMatteBorder(up ? 0 : 1, 0, up ? 1 : 0, 0, BORDER_COLOR));
      setMinimumSize(getPreferredSize());
      setOpaque(true);
      setEnabled(false); // updated by updateTools
      GuiUtil.doNotCancelPopupOnClick(this);

      final ActionListener actionListener = new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
        {
          scroll(up ? -SCROLL_AMOUNT : SCROLL_AMOUNT);
        }
      };
      addActionListener(actionListener);

      addMouseListener(new MouseAdapter()
      {
        @Override
        public void mouseEntered(MouseEvent e)
        {
          startTimer(actionListener);
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
          stopTimer();
        }
      });
    }

    private void startTimer(ActionListener actionListener)
    {
      // Any running timer is stopped first, so repeated enter events never leave two timers
      // scrolling at once.
      stopTimer();
      _timer = new javax.swing.Timer(50, actionListener);
      _timer.setInitialDelay(200);
      _timer.start();
    }

    private void stopTimer()
    {
      if (_timer != null)
      {
        _timer.stop();
      }
      _timer = null;
    }
  }

  /**
   * On up or down arrow, the rectangle one item-height beyond the selected item is scrolled into
   * view, wrapping at either end. For example, an item at y 100 with height 20 gives y 120 going
   * down; if 140 exceeds the view height, y becomes 0.
   */
  private class ScrollHandler
      implements MenuKeyListener
  {
    @Override
    public void menuKeyPressed(MenuKeyEvent e)
    {
      if (e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_UP)
      {
        final MenuElement[] selectedPath = e.getMenuSelectionManager().getSelectedPath();
        // An empty selection path gives null, and the key then causes no scrolling.
        final MenuElement element = (selectedPath.length > 0 ? selectedPath[selectedPath.length - 1] : null);

        if (element != null)
        {
          final Rectangle bounds = element.getComponent().getBounds();
          if (e.getKeyCode() == KeyEvent.VK_DOWN)
          {
            bounds.translate(0, bounds.height);
            // Bottom reached, scroll to top
            if (bounds.getMaxY() > _viewport.getViewSize().height)
            {
              bounds.y = 0;
            }
          }
          else
          {
            bounds.translate(0, -bounds.height);
            // Top reached, scroll to bottom
            if (bounds.y < 0)
            {
              bounds.y = _viewport.getViewSize().height - bounds.height;
            }
          }

          // The menu passes this request up to its parent viewport, which moves the view.
          _popupMenu.scrollRectToVisible(bounds);
          updateTools();
        }
      }
    }

    @Override
    public void menuKeyTyped(MenuKeyEvent e)
    {
    }

    @Override
    public void menuKeyReleased(MenuKeyEvent e)
    {
    }
  }
}
