package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.ConcurrentHashSet;
import de.galbevo.firstspirit.client.datatransfer.navigate.AutoscrollSupport;
import de.galbevo.firstspirit.client.gui.util.RenderingHints;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.jdesktop.jxlayer.JXLayer;
import org.jdesktop.jxlayer.plaf.AbstractLayerUI;
import org.jdesktop.swingx.color.ColorUtil;

/**
 * Renders a rectangular selection around an arbitrary JComponent.
 */
@SuppressWarnings("rawtypes") // JXLayer cannot be parameterized ...
public class RectangularSelectionLayerUI extends AbstractLayerUI<JComponent> {
  private static final long serialVersionUID = -1L;

  /**
   * Null while no drag is in progress; once set, it holds the rectangle in layer coordinates
   * spanning from the press point to the last drag point.
   */
  private transient Rectangle2D _selectionRectangle = null;
  private final boolean _fillSelectionRectangle;
  private Color _selectOutlinePaint;
  private Color _selectFillPaint;

  //Visual Feedback for positions
  private transient Point2D _selectPoint;

  private JXLayer<JComponent> _layer;

  //Die Rect-selection-handler, denen die Auswahl mitgeteilt wird.
  private final ConcurrentHashSet<RectSelectionHandler> _handler = new ConcurrentHashSet<RectSelectionHandler>();

  /**
   * creates ZoomRectangle wrapper for given {@link JComponent}
   *
   * @param component
   *          to decorate with {@link RectangularSelectionLayerUI}
   * @return {@link RectangularSelectionLayerUI}-Wrapper around given component
   */
  public static JComponent create(final JComponent component) {
    // The component becomes the layer's view, and the returned layer is what callers add to their
    // container instead of the component.
    final JXLayer<JComponent> layer = new JXLayer<JComponent>(component);
    final RectangularSelectionLayerUI rectSelectionLayerUI = new RectangularSelectionLayerUI();
    layer.setUI(rectSelectionLayerUI);
    return layer;
  }

  /**
   * creates ZoomRectangle wrapper for given {@link JComponent}
   *
   * @param component
   *          to decorate with {@link RectangularSelectionLayerUI}
   * @param selectionHandler additional object that handles rectangular selections
   * @return {@link RectangularSelectionLayerUI}-Wrapper around given component
   */
  public static JComponent create(final JComponent component, final RectSelectionHandler selectionHandler) {
    final JXLayer<JComponent> layer = new JXLayer<JComponent>(component);
    final RectangularSelectionLayerUI rectSelectionLayerUI = new RectangularSelectionLayerUI(selectionHandler);
    layer.setUI(rectSelectionLayerUI);
    return layer;
  }

  /**
   * creates ZoomRectangle wrapper for given {@link JComponent}
   *
   * @param component
   *          to decorate with {@link RectangularSelectionLayerUI}
   * @param selectColor
   *          color which is used to color the {@code RectangularSelectionLayerUI}
   * @return {@link RectangularSelectionLayerUI}-Wrapper around given component
   */
  public static JComponent create(final JComponent component, final Color selectColor) {
    return create(component, null, selectColor);
  }

  /**
   * creates ZoomRectangle wrapper for given {@link JComponent}
   *
   * @param component
   *          to decorate with {@link RectangularSelectionLayerUI}
   * @param selectionHandler additional object that handles rectangular selections
   * @param selectColor
   *          color which is used to color the {@code RectangularSelectionLayerUI}
   * @return {@link RectangularSelectionLayerUI}-Wrapper around given component
   */
  public static JComponent create(final JComponent component, final RectSelectionHandler selectionHandler, final Color selectColor) {
    final JXLayer<JComponent> layer = new JXLayer<JComponent>(component);
    final RectangularSelectionLayerUI rectSelectionLayerUI = new RectangularSelectionLayerUI(selectionHandler);
    // One color feeds both paints, and the setters apply different alphas, so the fill ends up
    // faint and the outline near opaque.
    rectSelectionLayerUI.setSelectFillPaint(selectColor);
    rectSelectionLayerUI.setSelectOutlinePaint(selectColor);
    layer.setUI(rectSelectionLayerUI);
    return layer;
  }

  private RectangularSelectionLayerUI() {
    this(true, null);
  }

  private RectangularSelectionLayerUI(final RectSelectionHandler selectionHandler) {
    this(true, selectionHandler);
  }

  /**
   * Both paints default to the same base color, which the setters then turn into a faint fill and
   * a strong outline.
   */
  private RectangularSelectionLayerUI(final boolean fillSelectionRect, final RectSelectionHandler selectionHandler) {
    super();
    if (selectionHandler != null) {
      addRectSelectionHandler(selectionHandler);
    }
    _fillSelectionRectangle = fillSelectionRect;
    setSelectOutlinePaint(FsColors.Generic.BLACKBERRY);
    setSelectFillPaint(FsColors.Generic.BLACKBERRY);
  }

  /**
   * Sets the paint for the outline of the zoom as selected color + alpha (230/255).
   * @param selectPaint the paint.
   */
  public final void setSelectOutlinePaint(final Color selectPaint) {
    // With 230 of 255 alpha, the outline stays almost opaque, so it reads clearly over the faint
    // fill.
    this._selectOutlinePaint = ColorUtil.setAlpha(selectPaint, 230);
  }

  /**
   * Sets the background paint for the filled part as selected color + alpha (30/255).
   * @param selectPaint the background paint.
   */
  public final void setSelectFillPaint(final Color selectPaint) {
    // With 30 of 255 alpha, the fill only tints the content; the components under the selection
    // stay visible.
    this._selectFillPaint = ColorUtil.setAlpha(selectPaint, 30);
  }

  @findbugs.SuppressWarnings({ "BC_UNCONFIRMED_CAST", "SIC_INNER_SHOULD_BE_STATIC_ANON" })
  @Override
  public void installUI(final JComponent c) {
    // The layer reference is kept at once, because the autoscroll install below and every later
    // event read the view through it.
    this._layer = (JXLayer) c;
    // The base install and the event mask are deferred to the event dispatch thread, so mouse
    // events reach this UI only after that task has run.
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        RectangularSelectionLayerUI.super.installUI(c);
        _layer.setLayerEventMask(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
      }
    });
    // This runs at once, before the deferred task above, and casts the view, which must therefore
    // be a JComponent.
    AutoscrollSupport.install(this._layer.getView());
  }

  @Override
  public void uninstallUI(final JComponent jComponent) {
    super.uninstallUI(jComponent);
    // Clearing the handlers means a UI that is installed again will notify no one until handlers
    // are added anew.
    _handler.clear();
    _layer = null;
  }

  @Override
  protected void processMouseEvent(final MouseEvent mouseEvent, final JXLayer<? extends JComponent> jxLayer) {
    if (mouseEvent != null && SwingUtilities.isLeftMouseButton(mouseEvent)) {
      // A release ends the drag only if a rectangle exists; a press with no drag leaves the
      // rectangle null, so its release falls through.
      if (this._selectionRectangle != null && mouseEvent.getID() == MouseEvent.MOUSE_RELEASED) {
        this._selectionRectangle = null;
        this._selectPoint = null;
        this._layer.repaint();
        fireSelectionOnGoing(false);
        mouseEvent.consume();
        return;
      }
      // A new selection starts only when none is active and every handler accepts the press point.
      if (mouseEvent.getID() == MouseEvent.MOUSE_PRESSED && this._selectionRectangle == null && isValid(mouseEvent)) {
        if (jxLayer != null) {
          // The point is converted to view coordinates, because that is the space the visible
          // rectangle is measured in.
          final Point point = SwingUtilities.convertPoint(mouseEvent.getComponent(), mouseEvent.getPoint(), jxLayer.getView());
          final Rectangle2D screenDataArea = getScreenDataArea(point.x, point.y);
          if (screenDataArea != null) {
            // The anchor is clamped into the visible area. For an area spanning 0..100 on x, a
            // press at x=120 anchors at x=100.
            this._selectPoint = getPointInRectangle(mouseEvent.getX(), mouseEvent.getY(), screenDataArea);
            mouseEvent.consume();
            fireSelectionOnGoing(true);
          } else {
            this._selectPoint = null;
          }
        }
      }
    }
    super.processMouseEvent(mouseEvent, jxLayer);
  }

  @Override
  protected void processMouseMotionEvent(final MouseEvent mouseEvent, final JXLayer<? extends JComponent> jxLayer) {
    if (SwingUtilities.isLeftMouseButton(mouseEvent) && mouseEvent.getID() == MouseEvent.MOUSE_DRAGGED) {
      // Without an anchor from a valid press, a drag only reports that no selection is active.
      if (this._selectPoint != null) {
        final Point point = SwingUtilities.convertPoint(mouseEvent.getComponent(), mouseEvent.getPoint(), jxLayer.getView());
        final Rectangle2D screenDataArea = getScreenDataArea(point.x, point.y);
        if (screenDataArea != null) {
          // Min and abs normalize the rectangle for any drag direction. An anchor at (50,50)
          // dragged to (20,80) gives x=20, y=50, w=30, h=30.
          final double x = Math.min(mouseEvent.getX(), this._selectPoint.getX());
          final double w = Math.abs(this._selectPoint.getX() - mouseEvent.getX());
          final double y = Math.min(mouseEvent.getY(), this._selectPoint.getY());
          final double h = Math.abs(this._selectPoint.getY() - mouseEvent.getY());
          this._selectionRectangle = new Rectangle2D.Double(x, y, w, h);
          // The flag is true when the anchor lies below the current mouse position, meaning the
          // drag goes upward.
          final RectangularSelection rectangle2D = new RectangularSelection(x, y, w, h, _selectPoint.getY() > mouseEvent.getY());
          fireOnSelection(rectangle2D);
          AutoscrollSupport.autoscroll(mouseEvent);
          this._layer.repaint();
          mouseEvent.consume();
        }
      } else {
        fireSelectionOnGoing(false);
      }
    }
    super.processMouseMotionEvent(mouseEvent, jxLayer);
  }

  private void fireOnSelection(final RectangularSelection rectangle2D) {
    for (RectSelectionHandler handler : _handler) {
      handler.handleRectangularSelection(rectangle2D);
      handler.rectSelectionActive(true);
    }
  }

  private void fireSelectionOnGoing(final boolean active) {
    for (RectSelectionHandler handler : _handler) {
      handler.rectSelectionActive(active);
    }
  }

  /**
   * Every handler is asked, with no early exit, and a single refusal vetoes the selection; with no
   * handlers the result is true.
   */
  private boolean isValid(final MouseEvent mouseEvent) {
    boolean selectionValid = true;
    for (RectSelectionHandler handler : _handler) {
      if (!handler.isRectSelectionValid(mouseEvent.getPoint())) {
        selectionValid = false;
      }
    }
    return selectionValid;
  }

  /**
   * Clamps each coordinate into the area's bounds, including its max edge.
   */
  private static Point2D getPointInRectangle(final int x, final int y, final Rectangle2D area) {
    final double xx = Math.max(area.getMinX(), Math.min(x, area.getMaxX()));
    final double yy = Math.max(area.getMinY(), Math.min(y, area.getMaxY()));
    return new Point2D.Double(xx, yy);
  }

  /**
   * Calculates the visible rectangle of the view component.
   *
   * @param x the x-coordinate in view coordinates.
   * @param y the y-coordinate in view coordinates.
   * @return the visible rectangle, or {@code null} if it does not contain the given point.
   */
  private Rectangle2D getScreenDataArea(final int x, final int y) {
    final JComponent view = this._layer.getView();
    final Rectangle visibleRect = view.getVisibleRect();
    correctScreenDataArea(view, visibleRect);
    if (visibleRect.contains(x, y)) {
      return visibleRect;
    }
    return null;
  }

  /**
   * Corrects the visible rectangle for scroll panes and viewports by their view position and visible scroll bars.
   *
   * @param view the view component.
   * @param visibleRect  the visible rectangle.
   */
  private static void correctScreenDataArea(final JComponent view, final Rectangle visibleRect) {
    if (view instanceof JScrollPane) {
      final JScrollPane scrollPane = (JScrollPane) view;
      final JViewport viewport = scrollPane.getViewport();
      final Rectangle viewRect = viewport.getViewRect();
      // The visible size is grown by the scroll offset and reduced by a shown scroll bar. With
      // viewRect.y=200 and a 15-pixel bar, height grows by 185.
      visibleRect.height += viewRect.y - (scrollPane.getHorizontalScrollBar().isVisible() ? scrollPane.getHorizontalScrollBar().getHeight() : 0);
      visibleRect.width += viewRect.x - (scrollPane.getVerticalScrollBar().isVisible() ? scrollPane.getVerticalScrollBar().getWidth() : 0);
    } else if (view instanceof JViewport) {
      final JViewport viewport = (JViewport) view;
      final Rectangle viewRect = viewport.getViewRect();
      final Container parent = viewport.getParent();
      if (parent instanceof JScrollPane) {
        final JScrollPane scrollPane = (JScrollPane) parent;
        // This shifts the local viewRect copy, so the scroll bar size is subtracted from the
        // growth below.
        viewRect.y -= scrollPane.getHorizontalScrollBar().isVisible() ? scrollPane.getHorizontalScrollBar().getHeight() : 0;
        viewRect.x -= scrollPane.getVerticalScrollBar().isVisible() ? scrollPane.getVerticalScrollBar().getWidth() : 0;
      }
      visibleRect.height += viewRect.y;
      visibleRect.width += viewRect.x;
    }
  }

  @Override
  protected void paintLayer(final Graphics2D graphics2D, final JXLayer<? extends JComponent> jxLayer) {
    try {
      super.paintLayer(graphics2D, jxLayer);
      // The translation runs after the view has painted, so it moves only the rectangle drawn next
      // and not the view itself.
      translateGraphics(graphics2D);
      drawZoomRectangle(graphics2D, false);
    } catch (Throwable t) {
      // painting errors are ignored
    }
  }

  /**
   * Translates the graphics by the view position of a scroll pane or viewport, so the selection box is drawn in view coordinates.
   *
   * @param graphics2D component graphics
   */
  private void translateGraphics(final Graphics2D graphics2D) {
    final JComponent view = this._layer.getView();
    if (view instanceof JScrollPane) {
      final JViewport viewport = ((JScrollPane) view).getViewport();
      final Rectangle viewRect = viewport.getViewRect();
      graphics2D.translate(-viewRect.x, -viewRect.y);
    } else if (view instanceof JViewport) {
      final Rectangle viewRect = ((JViewport) view).getViewRect();
      graphics2D.translate(-viewRect.x, -viewRect.y);
    }
  }

  private void drawZoomRectangle(final Graphics2D graphics2D, final boolean xor) {
    if (this._selectionRectangle != null) {
      if (xor) {
        graphics2D.setXORMode(Color.gray);
      }
      if (_fillSelectionRectangle) {
        graphics2D.setPaint(this._selectFillPaint);
        graphics2D.fill(this._selectionRectangle);
        graphics2D.setPaint(this._selectOutlinePaint);
        graphics2D.draw(this._selectionRectangle);
      } else {
        graphics2D.setPaint(this._selectOutlinePaint);
        graphics2D.draw(this._selectionRectangle);
      }
      if (this._selectionRectangle != null) {
        // Only the first handler is asked for the count. With no handler registered, next()
        // throws, and paintLayer swallows that throw.
        int count = _handler.iterator().next().getSelectionCount();
        if (count > 0) {
          graphics2D.setPaint(ColorUtil.setAlpha(FsColors.Font.SILVERGREY, 200));
          graphics2D.setRenderingHints(RenderingHints.INSTANCE.get());
          final Font font = graphics2D.getFont();
          // The drawn text uses a bold font one point smaller, but the bounds below are measured
          // with the original font.
          graphics2D.setFont(font.deriveFont(Font.BOLD, font.getSize() - 1.0F));
          String selectionCount = String.valueOf(count);
          final Rectangle2D stringBounds = font.getStringBounds(selectionCount, graphics2D.getFontRenderContext());
          // The count sits at the bottom-right corner, right-aligned, with its baseline 3 pixels
          // above the bottom edge.
          graphics2D.drawString(selectionCount, (float) (this._selectionRectangle.getMaxX() - stringBounds.getWidth()), (float) (this._selectionRectangle.getMaxY() - 3.0));
        }
      }
      if (xor) {
        graphics2D.setPaintMode();
      }
    }
  }

  /**
   * interface for the selection handler.
   */
  public interface RectSelectionHandler {

    /**
     * @return number of elements currently selected and captured, {@code 0} if nothing is currently selected.
     */
    int getSelectionCount();

    /**
     * Test whether this point leads to a valid zoom rectangle region. If this is the case a new
     * ZoomRect is created and the user may drag the selection. Else no selection is started.
     * @param point the MousePoint.
     * @return {@code true} if a selection may start at this point, {@code false} else.
     */
    boolean isRectSelectionValid(final Point point);

    /**
     * Handle the given rectangular area. This method is called whenever the selection is changed by user dragging the mouse.
     * @param rectangle the RectangularSelection area.
     */
    void handleRectangularSelection(RectangularSelection rectangle);

    /**
     * Tell the caller of this method that zoom is activ.
     * @param active true iff zoom is active.
     */
    void rectSelectionActive(boolean active);
  }

  /**
   * A selection rectangle that additionally records the drag direction.
   */
  public static class RectangularSelection extends Rectangle2D.Double {
    private static final long serialVersionUID = -1L;
    private final boolean _downDirection;

    public RectangularSelection(final double x, final double y, final double w, final double h, final boolean isDownDirection) {
      super(x, y, w, h);
      this._downDirection = isDownDirection;
    }

    /**
     * @return {@code true} if the start point of the selection lies below the current mouse position, {@code false} else.
     */
    public boolean isDownDirection() {
      return _downDirection;
    }

    @Override
    public String toString() {
      return this.getClass().getSimpleName() + "[x=" + x + ",y=" + y + ",w=" + width + ",h=" + height + ",_downDirection=" + _downDirection + ']';
    }
  }

  /**
   * add a handler that will be notified if a selection has been done, and which selection.
   * @see RectSelectionHandler#handleRectangularSelection(RectangularSelectionLayerUI.RectangularSelection)
   * @param rectSelectionHandler the handler.
   */
  public final void addRectSelectionHandler(final RectSelectionHandler rectSelectionHandler) {
    _handler.add(rectSelectionHandler);
  }

  /**
   * remove the handler.
   * @param handler the handler to remove.
   */
  public void removeRectSelectionHandler(final RectSelectionHandler handler) {
    _handler.remove(handler);
  }

}
