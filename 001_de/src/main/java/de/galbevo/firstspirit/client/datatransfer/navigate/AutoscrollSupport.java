/*
 * Drives drag autoscrolling of a JComponent that sits inside a JViewport. Cursor positions come in
 * through autoscroll(Point), either directly or through static helpers that look up the instance
 * install stored as a client property; the position is recorded and a Swing Timer started. On each
 * tick actionPerformed rebuilds an outer rectangle (the visible area) and an inner one (that area
 * shrunk by the insets). When the last position lies in the band between them, the component
 * scrolls by a unit or block step; otherwise the timer stops. A separate autoscroll(Point,
 * JViewport) moves the viewport's view position directly by the scroll units.
 */
package de.galbevo.firstspirit.client.datatransfer.navigate;

import de.galbevo.firstspirit.client.datatransfer.TransferEvent;

import java.awt.Component;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.dnd.Autoscroll;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class AutoscrollSupport implements Autoscroll, ActionListener {

  /**
   * Client property key used by install to store the instance and by the static autoscroll helpers
   * to find it.
   */
  public static final String AUTOSCROLL_SUPPORT = "'AutoScrollSupport";

  private static final int DEFAULT_INSETS = 10;
  /**
   * Band width read once at class load from the DnD.Autoscroll.insets system property; it falls
   * back to 10 when the property is absent, unparsable or access is denied.
   */
  private static int _margin;

  ///////////////////////////// instance objects ////////////////////////////
  private final Rectangle _outer = new Rectangle();
  /**
   * Rebuilt by updateAutoscrollRegion: _outer equals the visible rectangle, and _inner is that
   * rectangle minus the insets.
   */
  private final Rectangle _inner = new Rectangle();

  /**
   * Set by autoscroll(Point) and moved onto the newly exposed strip after each step, so later
   * ticks keep scrolling in the same direction.
   */
  private Point _lastPosition;
  private JComponent _comp;
  private Insets _insets;
  /**
   * Width of the corner zones where a step uses the block increment instead of the unit increment.
   */
  private Insets _fastInsets;
  private Insets _scrollUnits;
  /**
   * A value of -1 means the step is asked from the component when it is Scrollable, and is 1
   * otherwise.
   */
  private int _unitIncrement = 10;
  private int _blockIncrement = 10;
  private Timer _timer;

  static {
    try {
      _margin = Integer.getInteger("DnD.Autoscroll.insets", DEFAULT_INSETS);
    } catch (SecurityException e) {
      _margin = DEFAULT_INSETS;
    }
  }

  public AutoscrollSupport(final JComponent comp, final Insets insets) {
    this(comp, insets, insets);
  }

  public AutoscrollSupport(final JComponent comp,
                           final Insets normal,
                           final Insets scrollUnits) {
    _comp = comp;
    _insets = normal;
    // Here the fast zone shares the normal Insets object.
    _fastInsets = _insets;
    _scrollUnits = scrollUnits;
    initPropertiesIfNecessary();
    updateAutoscrollRegion(_comp);
  }

  public AutoscrollSupport(final JComponent scrolled) {
    // With the default margin of 10, this gives a 10-pixel band, a 5-pixel fast zone and steps of
    // 10.
    this(scrolled, _margin, _margin / 2, 10, 10);
  }

  public AutoscrollSupport(final JComponent comp,
                           final int normal,
                           final int fast,
                           final int unit,
                           final int block) {
    _comp = comp;
    _insets = new Insets(normal, normal, normal, normal);
    // The step sizes share the band's Insets object.
    _scrollUnits = _insets;
    _fastInsets = new Insets(fast, fast, fast, fast);
    _unitIncrement = unit;
    _blockIncrement = block;
    initPropertiesIfNecessary();
    updateAutoscrollRegion(_comp);
  }

  /**
   * Repeated calls return the same stored instance rather than making a second timer.
   */
  public static AutoscrollSupport install(final JComponent comp) {
    if (comp == null) {
      throw new NullPointerException("Expected not null component.");
    }
    comp.setAutoscrolls(true);
    AutoscrollSupport res =
        (AutoscrollSupport) comp.getClientProperty(
            AutoscrollSupport.AUTOSCROLL_SUPPORT
        );
    if (res == null) {
      res = new AutoscrollSupport(comp);
      comp.putClientProperty(
          AutoscrollSupport.AUTOSCROLL_SUPPORT,
          res
      );
    }
    return res;
  }

  public static void autoscroll(final Point location,
                                final Component component) {
    // Nothing happens for a non-JComponent or one without an installed support.
    if (component instanceof JComponent) {
      JComponent jComponent = (JComponent) component;
      Autoscroll support =
          (Autoscroll) jComponent.getClientProperty(
              AUTOSCROLL_SUPPORT
          );
      if (support != null) {
        support.autoscroll(location);
      }
    }
  }


  public static void autoscroll(final MouseEvent mouseEvent) {
    autoscroll(mouseEvent.getPoint(), mouseEvent.getComponent());
  }

  public static void autoscroll(final TransferEvent transferEvent) {
    Component component = transferEvent.getComponent();
    autoscroll(transferEvent.getLocation(), component);
  }

  /**
   * Creates the timer only once; interval and initial delay come from desktop properties, each
   * defaulting to 100 ms, and coalescing merges queued ticks.
   */
  private void initPropertiesIfNecessary() {
    if (_timer == null) {
      Toolkit t = Toolkit.getDefaultToolkit();
      Integer prop =
          (Integer) t.getDesktopProperty("DnD.Autoscroll.interval");
      _timer =
          new javax.swing.Timer(
              prop != null ? prop : 100,
              this
          );
      prop = (Integer) t.getDesktopProperty("DnD.Autoscroll.initialDelay");
      _timer.setInitialDelay(prop != null ? prop : 100);
      _timer.setCoalesce(true);
    }
  }

  /**
   * Returns the fixed increment unless it is -1, in which case the Scrollable is asked, or 1 is
   * used.
   */
  private int unit(final Rectangle visible,
                   final int orientation,
                   final int direction) {
    if (_unitIncrement == -1) {
      if (_comp instanceof Scrollable) {
        return ((Scrollable) _comp).getScrollableUnitIncrement(
            visible,
            orientation,
            direction
        );
      } else {
        return 1;
      }
    } else {
      return _unitIncrement;
    }
  }

  private int block(final Rectangle visible,
                    final int orientation,
                    final int direction) {
    if (_blockIncrement == -1) {
      if (_comp instanceof Scrollable) {
        return ((Scrollable) _comp).getScrollableBlockIncrement(
            visible,
            orientation,
            direction
        );
      } else {
        return 1;
      }
    } else {
      return _blockIncrement;
    }
  }

  /**
   * Example: visible 0,0,200x50 with 10-pixel insets gives m = 20; both sides are at least 20, so
   * _inner becomes 10,10,180x30. A side shorter than m gets no band. Both checks use only the left
   * inset.
   */
  private void updateAutoscrollRegion(final JComponent c) {
    final Rectangle visible = c.getVisibleRect();
    _outer.setBounds(
        visible.x,
        visible.y,
        visible.width,
        visible.height
    );
    final Insets i = new Insets(0, 0, 0, 0);
    final int m = 2 * _insets.left;
    if (visible.width >= m) {
      i.right = _insets.right;
      i.left = _insets.left;
    }
    if (visible.height >= m) {
      i.top = _insets.top;
      i.bottom = _insets.bottom;
    }
    _inner.setBounds(
        visible.x + i.left,
        visible.y + i.top,
        visible.width - (i.left + i.right),
        visible.height - (i.top + i.bottom)
    );
  }

  /**
   * False when there is no viewport ancestor or the pointer, converted from screen to component
   * coordinates, lies outside the visible rectangle. Otherwise true only when the viewport bounds
   * start left of or above the visible rectangle.
   */
  public boolean needsAutoscroll() {
    JViewport viewport = getViewport();
    if (viewport == null) {
      return false;
    } else {
      Point pointerLocation = getMousePointerLocation();
      SwingUtilities.convertPointFromScreen(pointerLocation, _comp);
      if (!_comp.getVisibleRect().contains(pointerLocation)) {
        return false;
      }
    }

    if (viewport.getBounds().x < _comp.getVisibleRect().x ||
        viewport.getBounds().y < _comp.getVisibleRect().y) {
      return true;
    } else {
      return false;
    }
  }

  public void actionPerformed(final ActionEvent e) {
    // Stopping here does not end this tick; the band test below still runs once.
    if (!needsAutoscroll()) {
      /**
       * When Drag occurs close on Panel Edge and it loops, remove timer when
       * Autoscrolling is forbidden
       */
      stopIfNecessary();
    }

    updateAutoscrollRegion(_comp);
    // Scroll only while the last position is in the edge band, that is, inside _outer but not
    // inside _inner.
    if (_outer.contains(_lastPosition) &&
        !_inner.contains(_lastPosition)) {
      autoscroll(_comp, _lastPosition);
    } else if (_timer.isRunning()) {
      stopIfNecessary();
    }
  }

  public static Point getMousePointerLocation() {
    final PointerInfo pointerInfo = MouseInfo.getPointerInfo();
    // Falls back to the origin when no pointer information is available.
    return pointerInfo != null ? pointerInfo.getLocation() : new Point(0, 0);
  }

  public void autoscroll(final Point cursorLoc) {
    _lastPosition = cursorLoc;
    startIfNecessary();
  }

  /**
   * Checks the edges in the order top, bottom, left, right and acts on the first one where the
   * cursor is within the inset distance. The new position is clamped to between 0 and the
   * component size minus the extent. Example: viewPos.y 100, cursor y 105, top inset 10: 5 < 10,
   * so y becomes max(100-10, 0) = 90.
   */
  public void autoscroll(final Point cursorLoc, final JViewport jviewport) {
    JViewport viewport = jviewport;
    if (viewport == null) {
      viewport = getViewport();
      if (viewport == null) {
        return;
      }
    }
    Point viewPos = viewport.getViewPosition();
    int viewHeight = viewport.getExtentSize().height;
    int viewWidth = viewport.getExtentSize().width;

    // Deal with vertical scrolling
    if (cursorLoc.y - viewPos.y < _insets.top) {
      viewport.setViewPosition(
          new Point(
              viewPos.x,
              Math.max(viewPos.y - _scrollUnits.top, 0)
          )
      );
    } else if (viewPos.y + viewHeight - cursorLoc.y < _insets.bottom) {
      viewport.setViewPosition(
          new Point(
              viewPos.x,
              Math.min(
                  viewPos.y + _scrollUnits.bottom,
                  _comp.getHeight() - viewHeight
              )
          )
      );
    } else if (cursorLoc.x - viewPos.x < _insets.left) {
      viewport.setViewPosition(
          new Point(
              Math.max(viewPos.x - _scrollUnits.left, 0),
              viewPos.y
          )
      );
    } else if (viewPos.x + viewWidth - cursorLoc.x < _insets.right) {
      viewport.setViewPosition(
          new Point(
              Math.min(
                  viewPos.x + _scrollUnits.right,
                  _comp.getWidth() - viewWidth
              ),
              viewPos.y
          )
      );
    }
  }

  /**
   * Chooses the edge by where pos lies relative to _inner, then scrolls a strip just beyond _outer
   * into view. A position near the matching corner, within the fast inset, uses the block step.
   */
  private void autoscroll(final JComponent c, final Point pos) {
    final Rectangle visible = _comp.getVisibleRect();
    final Insets fast = _fastInsets;

    if (pos.y < _inner.y) {
      // Example: with visible.x 0 and fast.left 5, pos.x 3 takes the block step and pos.x 50 the
      // unit step.
      final int dy = pos.x < visible.x + fast.left
          ? block(visible, 0, -1)
          : unit(visible, 0, -1);
      final Rectangle r = new Rectangle(
          _inner.x,
          _outer.y - dy,
          _inner.width,
          dy
      );
      _lastPosition = new Point(r.getLocation());
      c.scrollRectToVisible(r);
    } else if (pos.y >= _inner.y + _inner.height) {
      final int dy = pos.x >= visible.x + visible.width - fast.right - 1
          ? block(visible, 0, 1)
          : unit(visible, 0, 1);
      final Rectangle r = new Rectangle(
          _inner.x,
          _outer.y + _outer.height,
          _inner.width,
          dy
      );
      _lastPosition = new Point(r.getLocation());
      c.scrollRectToVisible(r);
    } else if (pos.x < _inner.x) {
      final int dx = pos.y < visible.y + fast.top
          ? block(visible, 1, -1)
          : unit(visible, 1, -1);
      final Rectangle r = new Rectangle(
          _outer.x - dx,
          _inner.y,
          dx,
          _inner.height
      );
      c.scrollRectToVisible(r);
      _lastPosition = new Point(r.getLocation());
    } else if (pos.x >= _inner.x + _inner.width) {
      final int dx = pos.y >= visible.y + visible.height - fast.bottom - 1
          ? block(visible, 1, 1)
          : unit(visible, 1, 1);
      final Rectangle r = new Rectangle(
          _outer.x + _outer.width,
          _inner.y,
          dx,
          _inner.height
      );
      _lastPosition = new Point(r.getLocation());
      c.scrollRectToVisible(r);
    } else {
      // The position is inside the inner area, so no edge applies.
      stopIfNecessary();
    }
  }

  private void startIfNecessary() {
    if (!_timer.isRunning()) {
      _timer.start();
    }
  }

  public void stopIfNecessary() {
    if (_timer.isRunning()) {
      _timer.stop();
    }
  }

  /**
   * Gives Autoscroll insets measured from the component's full bounds, so the band sits at the
   * edges of the visible part. Example: height 500, visible y 100, height 200, inset 10: top is
   * 110 and bottom is 500-100-200+10-1 = 209.
   */
  public Insets getAutoscrollInsets() {
    final Insets insets = _insets;
    final Rectangle rect = _comp.getVisibleRect();
    return new Insets(
        rect.y + insets.top,
        rect.x + insets.left,
        _comp.getHeight() - rect.y - rect.height + insets.bottom - 1,
        _comp.getWidth() - rect.x - rect.width + insets.right - 1
    );
  }

  public Insets getInsets() {
    return _insets;
  }

  /**
   * Takes effect at the next tick's region rebuild. The fast insets keep their previous object.
   */
  public void setInsets(final Insets insets) {
    _insets = insets;
  }

  public Insets getScrollUnits() {
    return _scrollUnits;
  }

  protected Insets fastScrollInsets() {
    return _fastInsets;
  }


  protected Insets scrollInsets() {
    return _insets;
  }

  public void setScrollUnits(final Insets scrollUnits) {
    _scrollUnits = scrollUnits;
  }

  /**
   * The nearest JViewport ancestor of the component, or null if there is none.
   */
  JViewport getViewport() {
    return (JViewport) SwingUtilities.getAncestorOfClass(
        JViewport.class,
        _comp
    );
  }
}
