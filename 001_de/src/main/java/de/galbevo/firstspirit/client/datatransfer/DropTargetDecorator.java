/*
 * Shows an icon as a translucent JLabel on the drag layer of a component's root pane, marking that
 * component as a drop target. The constructor runs init, which adds the label hidden, places it at
 * the given point or at the component's location converted to root pane coordinates, and starts a
 * daemon timer. setVisible, setLocation and move stamp _lastLocationUpdate; once that stamp is
 * older than SAVE_DISPOSE_INTERVAL, the timer posts a DisposeRunnable to the event thread, which
 * removes the label and stops the timer. After dispose, setVisible(true) adds the label again.
 */
package de.galbevo.firstspirit.client.datatransfer;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

public class DropTargetDecorator {

  // dispose label after 5s of no movement
  public static final int SAVE_DISPOSE_INTERVAL = 5000;
  private boolean _visible;
  private final Component _component;
  private final ImageIcon _icon;


  /**
   * Alpha 0.9 replaces the field default of 0.8, so the drag-over icon is drawn nearly opaque.
   */
  public static DropTargetDecorator createDragOverDecorator(final Component component, final Point location) {
    final DropTargetDecorator decorator = new DropTargetDecorator(component, IconLibrary.dropTargetDecorator, location);
    decorator.setAlphaOverlay(0.9f);
    return decorator;
  }

  /**
   * Creates a DropTargetDecorator.
   *
   * @param component the drop target component
   * @param icon      the image Icon to represent the decoration
   * @param location  position of the decorator icon
   */
  private DropTargetDecorator(final Component component, final ImageIcon icon, final Point location) {
    this._component = component;
    this._icon = icon;
    this._location = location;
    _disposed = false;
    init();
  }

  @SuppressWarnings("MagicNumber")
  protected final void init() {
    _lastLocationUpdate = System.currentTimeMillis();
    // get RootPane for component
    JRootPane jRootPane = SwingUtilities.getRootPane(this._component);
    if (jRootPane == null) {
      // component has no root pane, use the active frame
      jRootPane = SwingUtilities.getRootPane(GuiUtil.getActiveFrame());
    }

    // LayeredPane for positioning our label correctly
    this._layeredPane = jRootPane.getLayeredPane();

    //  create icon
    final Icon icon = new Icon() {
      @Override
      public int getIconHeight() {
        return DropTargetDecorator.this._icon.getIconHeight();
      }

      @Override
      public int getIconWidth() {
        return DropTargetDecorator.this._icon.getIconWidth();
      }

      @Override
      public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
        // Paints through a copy of the Graphics, so the composite and clip set here do not leak to
        // the caller; the copy is disposed in finally.
        Graphics2D g2d = null;
        try {
          final Graphics gg = g.create();
          g2d = (Graphics2D) gg;
          // The alpha is read at paint time, so a later setAlphaOverlay takes effect on the next
          // repaint; with 0.9 the icon is blended at 90% over what lies beneath.
          g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getAlphaOverlay()));
          final Area area = new Area(new Rectangle(x, y, getIconWidth(), getIconHeight()));
          g2d.setClip(area);
          DropTargetDecorator.this._icon.paintIcon(c, g2d, x, y);
        } finally {
          if (g2d != null)
            g2d.dispose();
        }
      }
    };

    _label = new JLabel(icon);
    _label.setOpaque(false);
    // The label starts hidden and appears only through setVisible(true).
    _label.setVisible(false);
    addToLayeredPane();

    // The point is taken in the component's coordinates and converted into the root pane's
    // coordinates, where the label lives.
    final Point point = SwingUtilities.convertPoint(_component, _location == null ? _component.getLocation() : _location, jRootPane);
    _label.setLocation(point);
    _label.setSize(icon.getIconWidth(), icon.getIconHeight());

    // A daemon timer, so it does not keep the JVM alive.
    _disposeTimer = new Timer("DropTargetDecorator-saveDisposeTimer", true);
    // First check after 3 s, then every second. Example: with the last update at 0 ms, the checks
    // at 3 s, 4 s and 5 s fail (5000 < 5000 is false), and the one at 6 s disposes the label.
    _disposeTimer.scheduleAtFixedRate(new TimerTask() {
      @Override
      public void run() {
        if (_lastLocationUpdate + SAVE_DISPOSE_INTERVAL < System.currentTimeMillis()) {
          EventDispatchThreadHelper.invokeLater(new DisposeRunnable());
        }
      }
    }, 3000, 1000);

  }

  private void addToLayeredPane() {
    // DRAG_LAYER keeps the label above the normal content; clearing _disposed stops setVisible
    // from adding it a second time.
    this._layeredPane.add(_label, JLayeredPane.DRAG_LAYER);
    _disposed = false;
  }

  private void updateLocation() {
    _lastLocationUpdate = System.currentTimeMillis();
    final JRootPane jRootPane = SwingUtilities.getRootPane(this._component);
    final Point point = SwingUtilities.convertPoint(_component, _location == null ? _component.getLocation() : _location, jRootPane);
    this._label.setLocation(point);
  }

  public ImageIcon getIcon() {
    return this._icon;
  }

  public int getWidth() {
    return getIcon().getIconWidth();
  }

  public int getHeight() {
    return getIcon().getIconHeight();
  }

  private Point _location;

  public void setLocation(final Point location) {
    this._location = location;
    updateLocation();
  }

  public void setLocation(final int x, final int y) {
    setLocation(new Point(x, y));
  }

  /**
   * Moves the label without storing the point in _location, so a later setLocation places it from
   * _location again.
   */
  public void move(final Point location) {
    _lastLocationUpdate = System.currentTimeMillis();
    final Point point = SwingUtilities.convertPoint(_component, location, SwingUtilities.getRootPane(_component));
    this._label.setLocation(point);
  }

  private float _alphaOverlay = 0.8f;
  private JLayeredPane _layeredPane;
  private boolean _disposed;

  public float getAlphaOverlay() {
    return _alphaOverlay;
  }

  /**
   * Sets the alpha overlay value between 0 and 1 for the icon.
   *
   * @param alphaOverlay Value between 0 (transparent) and 1 (solid)
   */
  public void setAlphaOverlay(final float alphaOverlay) {
    this._alphaOverlay = alphaOverlay;
  }

  private long _lastLocationUpdate;

  public void setVisible(final boolean visible) {
    if (visible && _disposed) {
      addToLayeredPane();
    }
    // The label is touched only when both the tracked and the actual visibility differ from the
    // request. Showing or hiding resets the timestamp, which holds off the timer's disposal.
    if (visible != this._visible && this._label.isVisible() != visible) {
      this._label.setVisible(visible);
    }
    this._visible = visible;
    this._lastLocationUpdate = System.currentTimeMillis();
  }

  public boolean isVisible() {
    return this._visible;
  }

  private Timer _disposeTimer;

  /**
   * Sets _disposed so the next setVisible(true) re-adds the label; the timer keeps running and is
   * stopped only by DisposeRunnable.
   */
  public void dispose() {
    //may be called by the DisposeTimer which does not know
    // the state of this JLabel
    if (this._label != null) {
      this._label.setVisible(false);
      this._visible = false;
    }
    if (this._layeredPane != null) {
      this._layeredPane.remove(_label);
      this._layeredPane.invalidate();
      this._layeredPane.repaint();
      this._disposed = true;
    }
  }

  public Component getTargetComponent() {
    return this._component;


  }

  /**
   * Label used to draw the decorator image.
   */
  protected JLabel _label;

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("DropTargetDecorator");
    sb.append("{_visible=").append(_visible);
    sb.append(", _component=").append(_component);
    sb.append(", _location=").append(_location);
    sb.append('}');
    return sb.toString();
  }

  /**
   * Runs on the event thread and cancels the timer after disposing, so no further checks run and
   * later use of the decorator is no longer disposed automatically.
   */
  private class DisposeRunnable implements Runnable {
    @Override
    public void run() {
      dispose();
      if (_disposeTimer != null) {
        _disposeTimer.cancel();
        _disposeTimer = null;
      }
    }
  }
}
