package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.base.Logging;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.gui.SelfDisposingWindow;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.client.ClientFrame;
import de.galbevo.firstspirit.client.common.WeakListeners;
import de.galbevo.firstspirit.client.gui.util.AWTUtilitiesWrapper;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowListener;
import java.awt.geom.Area;

import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.pushingpixels.trident.Timeline;
import org.pushingpixels.trident.callback.TimelineCallbackAdapter;

/**
 * The internal tooltip window that holds the impl details and knows how to position/move/change the tooltip.<br>
 * It uses the Trident library for fading effects.
 */
public final class TooltipWindow {
    public static final String TOOLTIP_WINDOW_NAME = "TooltipWindow";

    private Component _referenceComponent;
    private boolean _autoHide;
    private SelfDisposingWindow _window;
    private TooltipComponent _tooltipComponent;
    private TooltipReferentListener _tooltipReferentListener;
    private Timeline _fadeInTimeline;
    private boolean _resizable;
    private float _maxOpacity = 1.0f;
    private long _delay = 0L;
    private boolean _focusableWindowState;

    TooltipWindow() {
    }

    /**
     * Returns the current tooltip reference component whose location will be used to place the window
     *
     * @return the reference component
     */
    Component getReferenceComponent() {
        return _referenceComponent;
    }

    /**
     * Init the referent listener to observe the lifecycle of the component to which the tooltip is associated
     * reference member is weak to not prevent java GC
     *
     * @param referenceComponent
     */
    private void initHierarchyListenerIfAbsent(final Component referenceComponent) {
        if (_tooltipReferentListener == null) {
            _tooltipReferentListener = new TooltipReferentListener(this);
        }
        _tooltipReferentListener.setReferent(referenceComponent);
    }

    /**
     * Sets the reference component whose location will be used to place the window
     *
     * @param referenceComponent the reference component
     */
    void setReferenceComponent(final Component referenceComponent) {
        _referenceComponent = referenceComponent;
        // The cast assumes a non-null reference component is a JComponent. Unregistering it from
        // the ToolTipManager stops Swing's own tooltip from appearing together with this one.
        if (_referenceComponent != null) {
            // Unregister from the ToolTipManager
            ToolTipManager.sharedInstance().unregisterComponent((JComponent) _referenceComponent);
            initHierarchyListenerIfAbsent(referenceComponent);

            if (_referenceComponent.isShowing()) {
                final Point locationOnScreen = _referenceComponent.getLocationOnScreen();
                // The window overlaps the component by one pixel so that no gap shows between
                // them.
                locationOnScreen.y -= 1; // to prevent a single pixel gap between tooltip window and the referenced component
                // _window must already exist here, so getWindow() has to be called before a
                // non-null component is set.
                _window.setLocation(locationOnScreen);
            }
        }
    }

    void setDelay(final long delay) {
        this._delay = delay;
    }

    /**
     * Sets the autohide behaviour for the tooltip
     *
     * @param autoHide autohide flag
     */
    void setAutoHide(boolean autoHide) {
        _autoHide = autoHide;
    }

    /**
     * Returns the current autohide behaviour for the tooltip
     *
     * @return the current autohide behaviour
     */
    public boolean isAutoHide() {
        return _autoHide;
    }

    /**
     * Returns the underlying window used by the tooltip
     *
     * @return the underlying window
     */
    JWindow getWindow() {
        if (_window == null) {
            // Before Java 7, the window is created on a translucency-capable graphics
            // configuration so that opacity and shape can be applied.
            if (OsUtil.isJava7orNewer()) {
                _window = SelfDisposingWindow.create(GuiUtil.findWindow(ClientFrame.class));
            } else {
                _window = SelfDisposingWindow.create(GuiUtil.findWindow(ClientFrame.class), AWTUtilitiesWrapper.getTranslucencyCapableGC());
            }

            _window.enableInputMethods(true);
            // don't steal focus when showing the tooltip
            _window.setFocusableWindowState(false);
            _window.setFocusable(false);
            _window.getRootPane().setDoubleBuffered(true);
            _window.setName(TOOLTIP_WINDOW_NAME);

            final TooltipComponent tooltipContainer = getContentPane();
            _window.setContentPane(tooltipContainer);

            // add mouse listeners to the tooltip window in order to dispatch mouse events
            final TooltipMouseListener listener = new TooltipMouseListener();
            _window.addMouseListener(listener);
            _window.addMouseWheelListener(listener);

            // set starting position of the tooltip
            if (_referenceComponent != null && _referenceComponent.isShowing()) {
                final Point locationOnScreen = _referenceComponent.getLocationOnScreen();
                locationOnScreen.y -= 1; // to prevent a single pixel gap between tooltip window and the referenced component
                _window.setLocation(locationOnScreen);
            }

            // change the opacity
            AWTUtilitiesWrapper.setWindowOpaque(_window, false);
        }
        return _window;
    }

    /**
     * Returns the drawer component, i.e. draws the context area overlay if necessary and hosts the content that will be shown
     *
     * @return the drawer component
     */
    private TooltipComponent getContentPane() {
        if (_tooltipComponent == null) {
            _tooltipComponent = new TooltipComponent();
        }
        return _tooltipComponent;
    }

    /**
     * Sets the background of the content container of the window
     *
     * @param background the background of the content container
     */
    void setBackground(final Color background) {
        getContentPane().setBackground(background);
    }

    /**
     * Sets the context area overlay state
     *
     * @param paintContextAreaOverlay the context area overlay state
     */
    void setPaintContextAreaOverlay(final boolean paintContextAreaOverlay) {
        getContentPane().setPaintContextAreaOverlay(paintContextAreaOverlay);
    }

    /**
     * Sets the size of the window
     *
     * @param width  the width
     * @param height the height
     */
    void setSize(final int width, final int height) {
        getWindow().setSize(width, height);
        getContentPane().revalidate();
        getContentPane().repaint();
    }

    /**
     * Returns the size of the window
     *
     * @return the size of the window
     */
    Dimension getSize() {
        return getWindow().getSize();
    }

    /**
     * Sets the new component to the drawer content, the update is performed on the Swing EDT
     *
     * @param tooltipComponent the new tooltip content
     */
    void setComponent(final JComponent tooltipComponent) {
        // The content swap runs later on the EDT, so callers may use any thread. Window geometry
        // is recalculated only once the content pane is displayable.
        EventDispatchThreadHelper.invokeLater(new Runnable() {
            @Override
            public void run() {
                getContentPane().removeAll();
                getContentPane().add(tooltipComponent, TooltipLayout.Target.TOOLTIP);
                getContentPane().revalidate();
                getContentPane().repaint();
                if (getContentPane().isDisplayable()) {
                    updateWindow();
                }
            }
        });
    }

    /**
     * @see {@code #updateWindow()}
     */
    private Area calculateWindowShape(int yOffset) {
        final Area windowShape;
        windowShape = new Area();
        final Rectangle contextArea = getContentPane().getContextArea();
        // This builds the same shape as updateWindow, with two differences. The context strip
        // starts at contextArea.y rather than at the offset, and the Mac special case is not used.
        // The +1 height matches the one-pixel overlap used when positioning the window.
        windowShape.add(new Area(new Rectangle(0, contextArea.y, contextArea.width + getContentPane().getOffset(), contextArea.height + 1)));
        final Component tooltipComponent = getContentPane().getComponent(0);
        // The tooltip part of the shape is the content's preferred size plus 16 px in each
        // direction. It is placed right of the context strip, at x = context width + offset. The
        // content pane must hold at least one component, or getComponent(0) throws.
        windowShape.add(new Area(new Rectangle(contextArea.width + getContentPane().getOffset(), 0, tooltipComponent.getPreferredSize().width + 16, tooltipComponent.getPreferredSize().height + 16)));
        // Side effect: the stored context area is moved down by yOffset and written back. Repeated
        // calls therefore accumulate the shift.
        contextArea.setLocation(contextArea.x, contextArea.y + yOffset);
        getContentPane().setContextArea(contextArea);
        return windowShape;
    }

    /**
     * Sets the visibility of the tooltip
     *
     * @param visible the tooltip visibility
     */
    void setVisible(boolean visible) {
        final JWindow window = getWindow();
        if (visible) {
            if (!window.isVisible()) {
                // Pack and reshape only when the window is first shown. On non-Mac systems the
                // opacity is set to 0 before setVisible, so the fade-in starts from transparent
                // instead of flashing at full opacity.
                window.pack();

                if (updateWindow()) {
                    boolean anyMac = OsUtil.isAnyMac();
                    if (!anyMac) {
                        // make sure its invisible before shown
                        setWindowOpacity(0f);
                    }
                    // show the window
                    window.setVisible(true);
                }
            }

            // Fade-in also runs when the window is already visible, which replays the timeline.
            fadeIn();
        } else {
            // A running fade is ended before hiding. Otherwise later pulses would keep setting
            // opacity on the hidden window.
            if (_fadeInTimeline != null && !_fadeInTimeline.isDone()) {
                _fadeInTimeline.end();
            }
            // hide the window
            window.setVisible(false);
        }
    }

    /**
     * Check if window visibility, update the location if tooltip does not fit the screen and adjust the clipping area
     * so context area overlay is painted to the right place
     *
     * @return true if the window has been updated, false if not since the owner is not visible
     */
    boolean updateWindow() {
        final Component referenceComponent = getReferenceComponent();
        final Rectangle contextArea = getContentPane().getContextArea();

        // When the reference component is not on screen, the tooltip is hidden and no positioning
        // is done. This method needs a non-null reference component.
        if (!referenceComponent.isShowing()) {
            setVisible(false);
            return false;
        }

        final Point locationOnScreen = new Point(referenceComponent.getLocationOnScreen());
        locationOnScreen.x += contextArea.x;
        locationOnScreen.y += contextArea.y;

        // find the monitor, if the tooltip bumps into the lower boundary of screen
        // then move the tooltip up
        final Rectangle screenViewport = GuiUtil.getScreenViewport(referenceComponent);
        int windowMaxY = locationOnScreen.y + getWindow().getHeight();
        int windowOffset = 0;
        // The window's bottom edge is compared with the bottom of the monitor that shows the
        // reference component. Example: the window top is at y=900, its height is 250 and the
        // viewport ends at 1080. Then windowMaxY is 1150 and the window moves up by 70 px. A
        // window that fits leaves the offset at 0, and the window is never moved down.
        if (windowMaxY > screenViewport.getMaxY()) {
            windowOffset = (int) (windowMaxY - screenViewport.getMaxY());
        }
        locationOnScreen.y -= windowOffset;

        // The context-area overlay is shifted by the same amount the window moved up. This keeps
        // it level with the component on screen even though the window itself has moved.
        int contextAreaOffset = windowOffset;

        if (referenceComponent instanceof JComponent) {
            final Rectangle visibleRect = ((JComponent) referenceComponent).getVisibleRect();
            // The context area's own distance below the visible rect's top is added only when the
            // whole context area lies inside the visible part of the component. A partly
            // scrolled-out area keeps just the window offset.
            if (visibleRect.contains(contextArea)) {
                // add offset that the context area isn't place over the bottom of its parent
                contextAreaOffset += (contextArea.y - visibleRect.y);
            }
        }

        getContentPane().setContextAreaOffset(contextAreaOffset);

        // re-position the tooltip window item
        getWindow().setLocation(locationOnScreen);

        final Area windowShape;
        // On Mac OS X with Java 7 or newer, the context strip starts at x = contextArea.width
        // instead of 0. All other platforms start it at the window's left edge.
        if (OsUtil.isMacOSX() && OsUtil.isJava7orNewer()) {
            windowShape = new Area();
            windowShape.add(new Area(new Rectangle(contextArea.width, contextAreaOffset, contextArea.width + getContentPane().getOffset(), contextArea.height + 1)));
        } else {
            windowShape = new Area();
            windowShape.add(new Area(new Rectangle(0, contextAreaOffset, contextArea.width + getContentPane().getOffset(), contextArea.height + 1)));
        }

        final Component tooltipComponent = getContentPane().getComponent(0);
        // Only the context strip and the tooltip rectangle stay visible. Everything else in the
        // packed window is cut away by the shape.
        windowShape.add(new Area(new Rectangle(contextArea.width + getContentPane().getOffset(), 0, tooltipComponent.getPreferredSize().width + 16, tooltipComponent.getPreferredSize().height + 16)));
        // show only tooltip with context area visible, the rest must be hidden
        AWTUtilitiesWrapper.setWindowShape(getWindow(), windowShape);

        getWindow().repaint();
        return true;
    }

    /**
     * Starts the fade in effect of the tooltip window
     */
    private void fadeIn() {
        boolean anyMac = OsUtil.isAnyMac();
        // create timeline for fading the tooltip
        if (_fadeInTimeline == null && !anyMac) {
            final FadInTimelineCallback timelineCallback = new FadInTimelineCallback(_maxOpacity, getWindow());
            _fadeInTimeline = new Timeline(timelineCallback);
            _fadeInTimeline.addPropertyToInterpolate("opacity", 0.0f, _maxOpacity);
            // The fade lasts 300 ms after the configured initial delay.
            _fadeInTimeline.setDuration(300);
            _fadeInTimeline.addCallback(timelineCallback);
            _fadeInTimeline.setInitialDelay(_delay);
        }

        if (!anyMac) {
            getWindow().pack();
            _fadeInTimeline.play();
        }
    }

    /**
     * Sets the window listener to the window
     *
     * @param listener the window listener
     */
    void addWindowListener(WindowListener listener) {
        getWindow().addWindowListener(listener);
    }

    /**
     * @param listener the listener
     * @see Window#removeWindowListener
     */
    void removeWindowListener(WindowListener listener) {
        getWindow().removeWindowListener(listener);
    }

    /**
     * Sets the x offset of the tooltip window, the tooltip window is positioned on the x axis
     *
     * @param xOffset the x offset
     */
    void setOffset(int xOffset) {
        getContentPane().setOffset(xOffset);
    }

    /**
     * Sets the context area overlay that is painted in the context of the window
     *
     * @param contextArea the context area overlay
     */
    void setContextArea(Rectangle contextArea) {
        getContentPane().setContextArea(contextArea);
    }

    /**
     * Sets whether the tooltip is resizable
     *
     * @param b the resizable flag
     */
    public void setResizable(final boolean b) {
        _resizable = b;
    }

    public boolean isResizable() {
        return _resizable;
    }

    /**
     * The maxOpacity the widget as a defined fade out
     *
     * @param opacity the opacity value
     */
    public void setMaxOpacity(float opacity) {
        _maxOpacity = opacity;
    }

    /**
     * Sets the focusable mode, only allowed to set when parent window is not focusable itself.
     *
     * @param enable boolean
     */
    public void setFocusableWindowState(boolean enable) {
        // The state changes only when it differs from the current one and a window exists. It is
        // applied only while the window reports it cannot take focus.
        if (enable != _focusableWindowState && _window != null) {
            if (!_window.isFocusableWindow()) {
                Container parent = _window.getParent();
                // Without a showing parent, the window is dropped. The getWindow() call below then
                // creates a new window with the ClientFrame as owner.
                if (_window.getParent() == null || !parent.isShowing()) {
                    Logging.logDebug("Expected parent not to be null and showing on the screen! re-create !", TooltipWindow.class);

                    _window = null;
                }

                _focusableWindowState = enable;
                getWindow().setFocusableWindowState(enable);
            }
        }
    }

    /**
     * Listener on the component which associated to the tooltip.
     * It is responsible for hiding it in case of component hide or disposing
     */
    private static class TooltipReferentListener implements HierarchyListener {
        private final TooltipWindow _tooltipWindow;
        private Component _referent;
        private HierarchyListener _hierarchyListener;

        private TooltipReferentListener(TooltipWindow tooltipWindow) {
            _tooltipWindow = tooltipWindow;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void hierarchyChanged(HierarchyEvent e) {
            // The tooltip is hidden only for SHOWING_CHANGED events in which the referent has
            // stopped showing while the tooltip is visible.
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == HierarchyEvent.SHOWING_CHANGED) {
                if (!_referent.isShowing() && _tooltipWindow.getWindow().isVisible()) {
                    _tooltipWindow.setVisible(false);
                }
            }
        }

        @SuppressWarnings("unchecked")
        private void setReferent(Component referent) {
            // The weak listener is removed from the previous referent before attaching to the new
            // one, so a component that is replaced no longer notifies this window.
            if (_hierarchyListener != null && _referent != null) {
                _referent.removeHierarchyListener(_hierarchyListener);
            }
            _referent = referent;
            // The listener is wrapped by WeakListeners, with the tooltip window passed along, so
            // registering it on the component does not hold this object strongly.
            _hierarchyListener = WeakListeners.create(HierarchyListener.class, this, _tooltipWindow);
            _referent.addHierarchyListener(_hierarchyListener);
        }
    }

    /**
     * Set the window opacity, the implementation depends on the OS arch
     *
     * @param opacity the window opacity
     */
    @findbugs.SuppressWarnings("FE_FLOATING_POINT_EQUALITY")
    void setWindowOpacity(final float opacity) {
        AWTUtilitiesWrapper.setWindowOpacity(getWindow(), opacity);
    }

    /**
     * The mouse listener used on log Tooltip window,
     * used to redispatch events targetted on the popup window to a new
     * tooltip created window is the owner
     */
    private class TooltipMouseListener extends MouseMotionAdapter implements MouseListener, MouseWheelListener {
        private long _mouseEntered;

        @Override
        public void mouseEntered(final MouseEvent e) {
            _mouseEntered = System.currentTimeMillis();
            redispatch(e);
        }

        @Override
        public void mouseMoved(final MouseEvent e) {
            // if mouse hovers tooltip more than 1.5 second, increase opacity
            //noinspection MagicNumber
            if (System.currentTimeMillis() - 1500 > _mouseEntered) {
                setWindowOpacity(_maxOpacity);
            }
            redispatch(e);
        }

        @Override
        public void mouseClicked(final MouseEvent e) {
            setWindowOpacity(_maxOpacity);
            redispatch(e);
        }

        @Override
        public void mousePressed(final MouseEvent e) {
            setWindowOpacity(_maxOpacity);
            redispatch(e);
        }

        @Override
        public void mouseReleased(final MouseEvent e) {
            setWindowOpacity(_maxOpacity);
            redispatch(e);
        }

        @Override
        public void mouseExited(final MouseEvent e) {
            // The event is always forwarded first. Auto-hide then hides the window only when the
            // pointer leaves the visible shape, since the window's rectangle is larger than what
            // is drawn.
            redispatch(e);
            if (!_autoHide) {
                return;
            }

            if (getWindow().isShowing() && _referenceComponent.isShowing()) {
                final MouseEvent eventLocation = SwingUtilities.convertMouseEvent(e.getComponent(), e, getWindow());

                final Rectangle screenViewport = GuiUtil.getScreenViewport(_referenceComponent);
                final Rectangle windowBounds = getWindow().getBounds();
                int yOffset = 0;
                // The same bottom-of-screen overflow as in updateWindow is recalculated here, so
                // that the hit-test shape lines up with where the window was moved.
                if (windowBounds.getMaxY() > screenViewport.getMaxY()) {
                    yOffset = (int) (windowBounds.getMaxY() - screenViewport.getMaxY());
                }

                final Area area = calculateWindowShape(yOffset);

                if (!area.contains(eventLocation.getPoint())) {
                    getWindow().setVisible(false);
                }
            } else if (getWindow().isShowing()) {
                getWindow().setVisible(false);
            }
        }

        @Override
        public void mouseWheelMoved(final MouseWheelEvent e) {
            // Wheel events go to the reference component only in auto-hide mode, so scrolling over
            // the tooltip scrolls the underlying view.
            if (_referenceComponent != null && _autoHide) {
                _referenceComponent.dispatchEvent(e);
            }
        }

        /**
         * Redispatches the mouse event to the window that owns this tooltip
         *
         * @param e the awt event
         */
        private void redispatch(final MouseEvent e) {
            // Events are converted into the coordinates of the reference component's window and
            // sent there, so it sees the mouse as if no tooltip were on top. Nothing is sent when
            // that component has no window.
            final Window window = GuiUtil.getWindow(_referenceComponent);
            if (window != null) {
                final MouseEvent mouseEvent = SwingUtilities.convertMouseEvent(e.getComponent(), e, window);
                window.dispatchEvent(mouseEvent);
            }
        }
    }

    /**
     * TimelineCallback for setting the opacity of a window.
     *
     * @see {@link Timeline} and {@link Window#setOpacity(float)}
     */
    public static class FadInTimelineCallback extends TimelineCallbackAdapter {
        /**
         * Pulses apply _opacity, which the timeline updates through setOpacity via the
         * interpolated "opacity" property.
         */
        private volatile float _opacity = 0.0f;

        private final float _maxOpacity;
        private final JWindow _window;

        private FadInTimelineCallback(final float maxOpacity, final JWindow window) {
            _maxOpacity = maxOpacity;
            _window = window;
        }

        @Override
        public void onTimelineStateChanged(final Timeline.TimelineState oldState, final Timeline.TimelineState newState, final float durationFraction, final float timelinePosition) {
            // When the timeline finishes, full target opacity is forced. This holds even if the
            // last pulse did not reach it.
            if (newState == Timeline.TimelineState.DONE) {
                _opacity = _maxOpacity;
                onTimelinePulse(0, 0);
            }
        }

        @Override
        public void onTimelinePulse(final float durationFraction, final float timelinePosition) {
            // The volatile value is copied first, because the Runnable runs later on the EDT.
            // Opacity is applied on the EDT, since pulses arrive from Trident's timer thread.
            final float opacity = _opacity;
            EventDispatchThreadHelper.invokeLater(new Runnable() {
                @Override
                public void run() {
                    AWTUtilitiesWrapper.setWindowOpacity(_window, opacity);
                }
            });
        }

        public void setOpacity(final float opacity) {
            _opacity = opacity;
        }

        @Override
        public String toString() {
            return "FadInTimelineCallback{" +
                    "_opacity=" + _opacity +
                    "} " + super.toString();
        }
    }
}
