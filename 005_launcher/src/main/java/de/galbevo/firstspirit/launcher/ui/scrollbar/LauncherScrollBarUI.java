/*
 * Styles Swing scrollbars so that only a translucent coloured thumb is drawn, with zero-sized
 * arrow buttons and a 14 pixel thickness. On install it registers a hover handler with the shared
 * event manager, and each hover change triggers a repaint. On that repaint, paint reads the
 * handler's state to choose the opacity. Subclasses can change the colour through getColor and add
 * listeners by overriding createEventHandlers.
 */
package de.galbevo.firstspirit.launcher.ui.scrollbar;

import de.galbevo.firstspirit.launcher.event.EventManager;
import de.galbevo.firstspirit.launcher.event.hover.HoverEvent;
import de.galbevo.firstspirit.launcher.event.hover.HoverEventHandler;
import de.galbevo.firstspirit.launcher.utils.Colors;
import de.galbevo.firstspirit.launcher.utils.UIUtils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.plaf.basic.BasicScrollBarUI;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * Default scrollbar UI that is customized to be small and blue.
 * <br/><br/>
 * If the user hovers the scrollbar's neighbour (usually a textpane or list), then the scrollbar's
 * opacity is raised to 40% to gain more attention.
 * </p>
 *
 */
public class LauncherScrollBarUI extends BasicScrollBarUI {
  private final EventManager _eventManager;
  private HoverEventHandler _hoverEventHandler;

  public LauncherScrollBarUI(@NotNull final EventManager eventManager) {
    _eventManager = eventManager;
  }

  @Override
  public void installUI(final JComponent c) {
    // The base installUI assigns the inherited scrollbar field, which createEventHandlers and
    // paint need, so it must run first.
    super.installUI(c);
    createEventHandlers(c);
  }

  protected void createEventHandlers(final JComponent component) {
    if (scrollbar.getOrientation() == JScrollBar.VERTICAL) {
      // Only the thickness is fixed; a zero length leaves sizing along the scroll axis to the
      // layout.
      scrollbar.setPreferredSize(new Dimension(14, 0));
    }
    else if (scrollbar.getOrientation() == JScrollBar.HORIZONTAL) {
      scrollbar.setPreferredSize(new Dimension(0, 14));
    }

    UIUtils.createHoverListener(_eventManager, component);

    // The handler only triggers repaints; the opacity change comes from getAlpha reading isHovered
    // during the next paint.
    _hoverEventHandler = new HoverEventHandler(scrollbar) {
      @Override
      public void onHoverBegin() {
        UIUtils.revalidateAndRepaint(LauncherScrollBarUI.this.scrollbar);
      }

      @Override
      public void onHoverEnd() {
        UIUtils.revalidateAndRepaint(LauncherScrollBarUI.this.scrollbar);
      }
    };
    _eventManager.addEventHandler(HoverEvent.TYPE, _hoverEventHandler);
  }

  @Override
  protected JButton createDecreaseButton(final int orientation) {
    // Zero-sized buttons let the thumb track use the scrollbar's full length.
    return new InvisibleButton();
  }

  @Override
  protected JButton createIncreaseButton(final int orientation) {
    return new InvisibleButton();
  }

  @NotNull
  public EventManager getEventManager() {
    return _eventManager;
  }

  @Nullable
  protected JComponent getComponent() {
    // Null until installUI has run, because the inherited field is only assigned there.
    return scrollbar;
  }

  @NotNull
  protected Color getColor() {
    return Colors.LAUNCHER_BLUE.getColor();
  }

  /**
   * Assumes installUI has already created the hover handler.
   */
  private float getAlpha() {
    if (_hoverEventHandler.isHovered()) {
      return 0.4f;
    }
    return 0.2f;
  }

  @Override
  public void paint(final Graphics g, final JComponent c) {
    // Skips painting when nothing is installed or there is no thumb to draw; the track is never
    // painted.
    if (scrollbar == null || getThumbBounds().isEmpty()) {
      return;
    }

    final Graphics2D graphics2D = (Graphics2D)g;

    g.setColor(getColor());
    graphics2D.setComposite(AlphaComposite.SrcAtop.derive(getAlpha()));

    if (scrollbar.getOrientation() == JScrollBar.VERTICAL) {
      // Inset by 3 pixels on each side, so a 14 pixel wide vertical bar gets a thumb 8 pixels wide
      // starting at x = 3, one pixel shorter than its bounds.
      g.fillRect(3, getThumbBounds().y
          , c.getWidth() - 6
          , getThumbBounds().height - 1);
    }
    else if (scrollbar.getOrientation() == JScrollBar.HORIZONTAL) {
      g.fillRect(getThumbBounds().x
          , 3
          , getThumbBounds().width - 1
          , c.getHeight() - 6);
    }

    // Restores full opacity so later painting with the same Graphics is not left translucent.
    graphics2D.setComposite(AlphaComposite.SrcAtop);
  }

  /**
   * Every size getter reports zero so layout code gives the arrow buttons no space.
   */
  private static class InvisibleButton extends JButton {
    private static final long serialVersionUID = 1L;
    private static final Dimension ZERO_SIZE = new Dimension(0, 0);

    @Override
    public Dimension getSize() {
      return ZERO_SIZE;
    }

    @Override
    public Dimension getSize(final Dimension rv) {
      return ZERO_SIZE;
    }

    @Override
    public Dimension getPreferredSize() {
      return ZERO_SIZE;
    }

    @Override
    public Dimension getMinimumSize() {
      return ZERO_SIZE;
    }

    @Override
    public Dimension getMaximumSize() {
      return ZERO_SIZE;
    }

    @Override
    public int getWidth() {
      return 0;
    }

    @Override
    public int getHeight() {
      return 0;
    }
  }
}
