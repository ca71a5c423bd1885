/*
 * Shows one popup tooltip window bound to a reference component, and hides or repositions it as
 * that component, its window and the mouse change. The static factories either reuse the manager
 * held by the enum singleton or build a new one. Each then binds the component, which moves this
 * manager's component and hierarchy listeners onto it and its window, and sets resizing and
 * auto-hide. Fluent setters configure the content, and setVisible applies visibility on the event
 * dispatch thread. Every manager also registers an event-queue filter whose redispatch hides the
 * window on mouse activity outside it, while its own window events are forwarded to the listener
 * stored for the bound component.
 */
package de.galbevo.firstspirit.common.gui;

import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.OsUtil;
import de.galbevo.firstspirit.client.AWTDispatchingEventQueue;
import de.galbevo.firstspirit.client.ClientFrame;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

/**
 * A manager for handling {@link TooltipWindow} instances.
 */
public final class TooltipWindowManager implements ComponentListener, HierarchyListener {

  private final Object _visibleLock = new Object();

  private final TooltipWindow _tooltipWindow;
  /**
   * Weak reference to the component the tooltip is currently bound to; it is the key for every
   * _windowListener lookup, so a collected component simply yields no listener.
   */
  private final AtomicReference<WeakReference<Component>> _activeReferent;
  /**
   * Read by setActiveReferent before rebinding, to find the listener of the earlier binding and
   * tell it the tooltip closed for it.
   */
  private final AtomicReference<WeakReference<Component>> _previousReferent;
  /**
   * At most one listener per reference component, because put replaces any earlier entry for the
   * same key.
   */
  private final ConcurrentMap<Component, WindowListener> _windowListener;
  private final AtomicReference<Point> _location = new AtomicReference<>();
  private final AtomicReference<Point> _offSetPoint = new AtomicReference<>();
  /**
   * Value returned by the fluent setters; the factories set it to the manager itself before
   * returning it, so chained calls stay on the same manager.
   */
  private volatile TooltipWindowManager _this;

  /**
   * Enum singleton that holds the shared manager; the JVM initialises INSTANCE once, on first use
   * of This, so the shared constructor runs a single time.
   */
  enum This {
    INSTANCE;
    private final transient TooltipWindowManager _instance = new TooltipWindowManager();

    private TooltipWindowManager get() {
      return _instance;
    }

    @Override
    public String toString() {
      return "TooltipWindowManager{" +
              "_instance=" + _instance +
              '}';
    }
  }

  @findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
  private TooltipWindowManager() {
    _windowListener = new ConcurrentHashMap<>();
    _tooltipWindow = new TooltipWindow();
    _tooltipWindow.setResizable(false);
    _activeReferent = new AtomicReference<>();
    _previousReferent = new AtomicReference<>();
    _tooltipWindow.addWindowListener(new TooltipWindowListener());
    AWTDispatchingEventQueue.addEventQueueListener(new AwtEventFilterListener(this));
    final ClientFrame window = GuiUtil.findWindow(ClientFrame.class);
    if (window != null) {
      window.addHierarchyListener(new TooltipManagerHierarchyListener(window));
      window.addWindowListener(new WindowAdapter() {
        @Override
        public void windowStateChanged(WindowEvent e) {
          // Only on Java 7 or newer: a state change of the visible frame, such as restoring it,
          // brings the tooltip that is still showing back in front.
          if (OsUtil.isJava7orNewer() && window.isVisible() && window.isShowing() && _tooltipWindow.getWindow().isShowing()) {
            _tooltipWindow.getWindow().toFront();
          }
        }

        @Override
        public void windowClosing(WindowEvent e) {
          // setVisible only queues the hide on the event dispatch thread, while dispose releases
          // the window right away.
          if (getWindow().isVisible()) {
            setVisible(false);
            getWindow().dispose();
          }
        }
      });
    }
  }

  /**
   * Synchronized together with getThis, so a value set on one thread is seen by the fluent setters
   * on another.
   */
  private synchronized void setInstance(final TooltipWindowManager instance) {
    _this = instance;
  }

  private synchronized TooltipWindowManager getThis() {
    return _this;
  }

  private TooltipWindow getTooltipWindow() {
    return _tooltipWindow;
  }

  /**
   * Shared manager with auto-hide on and resizing off.
   */
  public static TooltipWindowManager sharedInstance(Component referenceComponent) {
    return sharedInstance(referenceComponent, true);
  }

  public static TooltipWindowManager sharedInstance(Component referenceComponent, boolean autoHide) {
    return sharedInstance(referenceComponent, autoHide, false);
  }

  /**
   * Rebinds the one shared manager, so any earlier caller's binding and settings are replaced;
   * isAvailable tells whether the window is currently in use for another component.
   */
  public static TooltipWindowManager sharedInstance(Component referenceComponent, boolean autoHide, boolean resizable) {
    final TooltipWindowManager tooltipWindowManager = This.INSTANCE.get();
    tooltipWindowManager.setInstance(tooltipWindowManager);
    tooltipWindowManager.getTooltipWindow().setResizable(resizable);
    tooltipWindowManager.setActiveReferent(referenceComponent);
    tooltipWindowManager.getTooltipWindow().setReferenceComponent(referenceComponent);
    tooltipWindowManager.getTooltipWindow().setAutoHide(autoHide);
    return tooltipWindowManager;
  }

  /**
   * True if there is no window, the window is hidden, or it already belongs to referenceComponent.
   * Example: the tooltip is showing for tree A and B asks, so the result is false; after it hides,
   * B gets true.
   */
  public static boolean isAvailable(final Component referenceComponent) {
    final TooltipWindowManager tooltipWindowManager = This.INSTANCE.get();
    final Window window = tooltipWindowManager.getWindow();
    return window == null || !window.isVisible() || referenceComponent.equals(tooltipWindowManager.getTooltipWindow().getReferenceComponent());
  }

  public static TooltipWindowManager createInstance(final Component referenceComponent) {
    return createInstance(referenceComponent, true);
  }

  public static TooltipWindowManager createInstance(final Component referenceComponent, final boolean autoHide) {
    return createInstance(referenceComponent, autoHide, false);
  }

  /**
   * A separate manager with its own TooltipWindow and its own event-queue filter, so it is
   * independent of the shared one.
   */
  public static TooltipWindowManager createInstance(final Component referenceComponent, final boolean autoHide, final boolean resizable) {
    final TooltipWindowManager tooltipWindowManager = new TooltipWindowManager();
    tooltipWindowManager.setInstance(tooltipWindowManager);
    tooltipWindowManager.setActiveReferent(referenceComponent);

    final TooltipWindow tooltipWindow = tooltipWindowManager.getTooltipWindow();
    tooltipWindow.setResizable(resizable);
    tooltipWindow.setReferenceComponent(referenceComponent);
    tooltipWindow.setAutoHide(autoHide);
    return tooltipWindowManager;
  }

  /**
   * If the tooltip is showing and the earlier component has a listener, that listener gets
   * windowClosed when a different component takes over. The new component is then stored, and this
   * manager's listeners are removed and re-added on it and its window.
   */
  private void setActiveReferent(final Component referenceComponent) {
    if (_tooltipWindow.getWindow().isVisible()) {
      final WeakReference<Component> componentWeakReference = _previousReferent.get();
      if (componentWeakReference != null) {
        final Component key = componentWeakReference.get();
        if (key != null) {
          final WindowListener windowListener = _windowListener.get(key);
          if (windowListener != null) {
            if(_activeReferent.get().get() != referenceComponent) {
              // The synthetic event uses the tooltip window as its source and WINDOW_STATE_CHANGED
              // as its id, but it is delivered through windowClosed.
              windowListener.windowClosed(new WindowEvent(_tooltipWindow.getWindow(), WindowEvent.WINDOW_STATE_CHANGED));
            }
          }
        }
      }
    }

    _activeReferent.set(new WeakReference<>(referenceComponent));
    // Both fields now hold the same reference, so on the next call _previousReferent still names
    // this component when it compares it with the new one.
    _previousReferent.set(_activeReferent.get());

    final WeakReference<Component> componentWeakReference = _activeReferent.get();
    if (componentWeakReference != null) {
      final Component component = componentWeakReference.get();
      if (component != null) {
        final Window window = GuiUtil.getWindow(component);
        if (window != null) {
          // Removing before adding keeps exactly one registration of this manager on the component
          // and its window, even when the same component is bound twice.
          window.removeComponentListener(this);
          window.removeHierarchyListener(this);
        }
        component.removeComponentListener(this);
        component.removeHierarchyListener(this);
      }
    }

    final Window window = GuiUtil.getWindow(referenceComponent);
    if (window != null) {
      window.addComponentListener(this);
      window.addHierarchyListener(this);
    }
    // The component itself is listened to as well, so its own moves and resizes reposition or hide
    // the tooltip.
    referenceComponent.addHierarchyListener(this);
    referenceComponent.addComponentListener(this);
  }

  public void enableKeyEvents(final boolean enable) {
    // Changes the focusable state only when it differs from the window's current state; with true,
    // the tooltip can receive key events.
    if(enable != this.getWindow().isFocusableWindow()) {
      this.getTooltipWindow().setFocusableWindowState(enable);
    }
  }

  public void setWindowOpacity(final float opacity) {
    this.getTooltipWindow().setWindowOpacity(opacity);
  }

  /**
   * Sets the maximum opacity the tooltip window can have.
   *
   * @param maxOpacity The desired opacity for the tooltip, between 0.0 (transparent) and 1.0 (opaque).
   */
  public void setMaxOpacity(final float maxOpacity) {
    this.getTooltipWindow().setMaxOpacity(maxOpacity);
  }

  public Window getWindow() {
    return _tooltipWindow.getWindow();
  }

  public TooltipWindowManager setVisible(final boolean visible) {
    // Visibility is compared at call time, but the change itself runs later on the event dispatch
    // thread; the same manager is returned for chaining.
    if (_tooltipWindow.getWindow().isVisible() != visible) {
      EventDispatchThreadHelper.invokeLater(new Runnable() {
        @Override
        public void run() {
          _tooltipWindow.setVisible(visible);
        }
      });
    }
    return getThis();
  }

  public TooltipWindowManager delay(final long millis) {
    _tooltipWindow.setDelay(millis);
    return getThis();
  }

  public TooltipWindowManager background(final Color background) {
    // Must be called on the event dispatch thread; the helper asserts this before the background
    // is changed.
    EventDispatchThreadHelper.assertInEDT();
    _tooltipWindow.setBackground(background);
    return getThis();
  }

  public TooltipWindowManager paintContextAreaOverlay(final boolean paintContextAreaOverlay) {
    _tooltipWindow.setPaintContextAreaOverlay(paintContextAreaOverlay);
    return getThis();
  }

  public TooltipWindowManager component(JComponent tooltipComponent) {
    // Changes the caller's component in place, making it opaque before it becomes the tooltip
    // content.
    tooltipComponent.setOpaque(true);
    _tooltipWindow.setComponent(tooltipComponent);
    return getThis();
  }

  public TooltipWindowManager offset(int xOffset) {
    _tooltipWindow.setOffset(xOffset);
    return getThis();
  }

  public TooltipWindowManager contextArea(final Rectangle contextArea) {
    _tooltipWindow.setContextArea(contextArea);
    return getThis();
  }

  public void addWindowListener(final WindowListener windowListener) {
    // Stored under the currently bound component, replacing any listener it had; if that component
    // has already been collected, nothing is stored.
    final Component key = _activeReferent.get().get();
    if (key != null) {
      _windowListener.put(key, windowListener);
    }
  }

  public void removeWindowListener(final WindowListener windowListener) {
    // The argument is not compared: whatever listener is stored for the current component is
    // removed.
    final Component key = _activeReferent.get().get();
    if (key != null) {
      _windowListener.remove(key);
    }
  }

  private WindowListener getActiveWindowListener() {
    // Resolved at event time, so events arriving after a rebinding go to the new component's
    // listener, or nowhere if it was collected.
    final WeakReference<Component> componentWeakReference = _activeReferent.get();
    final Component key = componentWeakReference.get();
    if (key != null) {
      return _windowListener.get(key);
    }
    return null;
  }

  /**
   * Implementation of the {@link ComponentListener} interface to catch Components state changes.
   * If the underlying component is resized the tool tip is hidden as well.
   */
  @Override
  public void componentResized(final ComponentEvent e) {
    // A resize of the reference component or its window hides the tooltip and disposes its window.
    if (getWindow().isVisible()) {
      setVisible(false);
      getWindow().dispose();
    }
  }

  @Override
  public void componentMoved(ComponentEvent e) {
    // Repositions first, then hides only if the pointer is not over the tooltip, so a move made
    // while the mouse rests on the tooltip keeps it open.
    updateLocation();
    if(getWindow().isVisible() && !pointerLocationIntersectsWindow()) {
      setVisible(false);
      getWindow().dispose();
    }
  }

  private boolean pointerLocationIntersectsWindow() {
    // Converts the screen pointer into the tooltip's coordinates: with the pointer at (500,300)
    // and the window at (450,280) this gives (50,20), which contains then checks against the
    // window's own bounds.
    final Point location = MouseInfo.getPointerInfo().getLocation();
    SwingUtilities.convertPointFromScreen(location, getWindow());
    return getWindow().contains(location);
  }

  private void updateLocation() {
    // Only a window that is on screen is repositioned; a hidden one is laid out when it is shown.
    if (getWindow().isShowing()) {
      _tooltipWindow.updateWindow();
    }
  }

  @Override
  public void componentShown(ComponentEvent ignored) {
  }

  @Override
  public void componentHidden(ComponentEvent ignored) {
  }

  @Override
  public void hierarchyChanged(final HierarchyEvent e) {
    // On a showing change, repositions only if both the tooltip and the reference are on screen.
    // An ancestor move is handled only when SHOWING_CHANGED is absent and the tooltip is showing.
    if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == HierarchyEvent.SHOWING_CHANGED) {
      boolean visible = getWindow().isShowing();
      if (visible && getTooltipWindow().getReferenceComponent().isShowing()) {
        updateLocation();
      }
    } else if (((e.getChangeFlags() & HierarchyEvent.ANCESTOR_MOVED) == HierarchyEvent.ANCESTOR_MOVED) && getWindow().isShowing()) {
      updateLocation();
    }
  }

  /**
   * Forwards all seven window callbacks of the tooltip window to the listener stored for the bound
   * component, and does nothing when none is stored.
   */
  private class TooltipWindowListener implements WindowListener {

    @Override
    public void windowOpened(WindowEvent windowEvent) {
      final WindowListener windowListener = getActiveWindowListener();
      if (windowListener != null) {
        windowListener.windowOpened(windowEvent);
      }
    }

    @Override
    public void windowClosing(WindowEvent windowEvent) {
      final WindowListener windowListener = getActiveWindowListener();
      if (windowListener != null) {
        windowListener.windowClosing(windowEvent);
      }
    }

    @Override
    public void windowClosed(WindowEvent windowEvent) {
      final WindowListener windowListener = getActiveWindowListener();
      if (windowListener != null) {
        windowListener.windowClosed(windowEvent);
      }
    }

    @Override
    public void windowIconified(WindowEvent windowEvent) {
      final WindowListener windowListener = getActiveWindowListener();
      if (windowListener != null) {
        windowListener.windowIconified(windowEvent);
      }
    }

    @Override
    public void windowDeiconified(WindowEvent windowEvent) {
      final WindowListener windowListener = getActiveWindowListener();
      if (windowListener != null) {
        windowListener.windowDeiconified(windowEvent);
      }
    }

    @Override
    public void windowActivated(WindowEvent windowEvent) {
      final WindowListener windowListener = getActiveWindowListener();
      if (windowListener != null) {
        windowListener.windowActivated(windowEvent);
      }
    }

    @Override
    public void windowDeactivated(WindowEvent windowEvent) {
      final WindowListener windowListener = getActiveWindowListener();
      if (windowListener != null) {
        windowListener.windowDeactivated(windowEvent);
      }
    }
  }

  /**
   * {@link AWTDispatchingEventQueue.EventFilterListener} implementation which processes mouse events and closes the current window if the pointer is
   * not inside the tooltip window.
   */
  private static class AwtEventFilterListener implements AWTDispatchingEventQueue.EventFilterListener {

    /**
     * Kinds of events this listener asks the dispatching queue to pass to redispatch.
     */
    private final List<AWTDispatchingEventQueue.AWTEventFilter> _awtEventFilter;
    private final TooltipWindowManager _tooltipWindowManager;
    private final TooltipWindow _tooltipWindow;

    private AwtEventFilterListener(final TooltipWindowManager tooltipWindowManager) {
      _tooltipWindow = tooltipWindowManager.getTooltipWindow();
      _tooltipWindowManager = tooltipWindowManager;
      _awtEventFilter = new ArrayList<>();
      // Five mouse kinds, wheel events and four window kinds are requested; the queue is given
      // these through getFilter.
      _awtEventFilter.add(new AWTDispatchingEventQueue.AWTEventFilter(AWTDispatchingEventQueue.AWTEventFilter.FilterType.MOUSE_CLICKED, AWTDispatchingEventQueue.AWTEventFilter.EventType.MOUSEEVENT));
      _awtEventFilter.add(new AWTDispatchingEventQueue.AWTEventFilter(AWTDispatchingEventQueue.AWTEventFilter.FilterType.MOUSE_PRESSED, AWTDispatchingEventQueue.AWTEventFilter.EventType.MOUSEEVENT));
      _awtEventFilter.add(new AWTDispatchingEventQueue.AWTEventFilter(AWTDispatchingEventQueue.AWTEventFilter.FilterType.MOUSE_RELEASED, AWTDispatchingEventQueue.AWTEventFilter.EventType.MOUSEEVENT));
      _awtEventFilter.add(new AWTDispatchingEventQueue.AWTEventFilter(AWTDispatchingEventQueue.AWTEventFilter.FilterType.MOUSE_DRAGGED, AWTDispatchingEventQueue.AWTEventFilter.EventType.MOUSEEVENT));
      _awtEventFilter.add(new AWTDispatchingEventQueue.AWTEventFilter(AWTDispatchingEventQueue.AWTEventFilter.FilterType.MOUSE_MOVED, AWTDispatchingEventQueue.AWTEventFilter.EventType.MOUSEEVENT));

      _awtEventFilter.add(new AWTDispatchingEventQueue.AWTEventFilter(AWTDispatchingEventQueue.AWTEventFilter.FilterType.MOUSE_WHEEL, AWTDispatchingEventQueue.AWTEventFilter.EventType.MOUSEWHEELEVENT));

      _awtEventFilter.add(new AWTDispatchingEventQueue.AWTEventFilter(AWTDispatchingEventQueue.AWTEventFilter.FilterType.WINDOW_LOST_FOCUS, AWTDispatchingEventQueue.AWTEventFilter.EventType.WINDOWEVENT));
      _awtEventFilter.add(new AWTDispatchingEventQueue.AWTEventFilter(AWTDispatchingEventQueue.AWTEventFilter.FilterType.WINDOW_DEACTIVATED, AWTDispatchingEventQueue.AWTEventFilter.EventType.WINDOWEVENT));
      _awtEventFilter.add(new AWTDispatchingEventQueue.AWTEventFilter(AWTDispatchingEventQueue.AWTEventFilter.FilterType.WINDOW_ICONIFIED, AWTDispatchingEventQueue.AWTEventFilter.EventType.WINDOWEVENT));
      _awtEventFilter.add(new AWTDispatchingEventQueue.AWTEventFilter(AWTDispatchingEventQueue.AWTEventFilter.FilterType.WINDOW_STATE_CHANGED, AWTDispatchingEventQueue.AWTEventFilter.EventType.WINDOWEVENT));
    }

    @findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
    @Override
    public void redispatch(final AWTEvent event) {
      if (event instanceof MouseEvent) {
        final MouseEvent mouseEvent = (MouseEvent) event;
        final Component component = mouseEvent.getComponent();
        // Events from components that are not on screen are ignored, since their points cannot be
        // converted against the tooltip window.
        if (!component.isShowing()) {
          return;
        }
        // Event point in tooltip-window coordinates, used to tell clicks inside the tooltip from
        // clicks outside it.
        final Point point = SwingUtilities.convertPoint(component, mouseEvent.getPoint(), _tooltipWindow.getWindow());
        Window window = GuiUtil.getWindow(mouseEvent.getComponent());
        // Hides when auto-hide is on, or for a drag without button 1 held, or for a wheel event,
        // but only if the point is outside the tooltip and the event did not come from the tooltip
        // window. Example: auto-hide on and a click elsewhere in the main frame leads to the
        // reference check below.
        if (window != null && (_tooltipWindowManager.getTooltipWindow().isAutoHide()
                || ((mouseEvent.getID() == MouseEvent.MOUSE_DRAGGED) && ((mouseEvent.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != MouseEvent.BUTTON1_DOWN_MASK))
                || (_tooltipWindowManager.getTooltipWindow().isAutoHide() && (mouseEvent.getID() == MouseEvent.MOUSE_MOVED))
                || event instanceof MouseWheelEvent)
                && !_tooltipWindow.getWindow().contains(point) && (_tooltipWindow.getWindow() != window) &&
                SwingUtilities.windowForComponent(mouseEvent.getComponent()) != _tooltipWindow.getWindow()) {

          // The same point in reference-component coordinates; events inside the reference keep
          // the tooltip open, so moving over the trigger does not close it.
          final Point pointRef = SwingUtilities.convertPoint(mouseEvent.getComponent(), mouseEvent.getPoint(), _tooltipWindow.getReferenceComponent());
          if (!_tooltipWindow.getReferenceComponent().contains(pointRef) && _tooltipWindow.getWindow().isVisible()) {
            _tooltipWindow.setVisible(false);
          }
        } else if (mouseEvent.getID() == MouseEvent.MOUSE_MOVED) {
          // Otherwise, mouse moves whose source is a JComponent are re-dispatched as the same
          // event object to the reference component, with the original source and coordinates
          // unchanged.
          final Object source = event.getSource();
          if (source instanceof JComponent) {
            _tooltipWindow.getReferenceComponent().dispatchEvent(event);
          }
        }
      } else if (event instanceof WindowEvent) {
        // Only frame events of the ClientFrame count, and only when the platform is not Linux and
        // the runtime is older than Java 7; in every other case, window events never hide the
        // tooltip here.
        if (((WindowEvent) event).getWindow() instanceof ClientFrame) {
          final int oldState = ((WindowEvent) event).getOldState();
          final int newState = ((WindowEvent) event).getNewState();
          if (((oldState != newState && newState == Frame.NORMAL) || newState == WindowEvent.WINDOW_ICONIFIED || (GuiUtil.getActiveWindow(null) == null && (newState == WindowEvent.WINDOW_LOST_FOCUS || newState == WindowEvent.WINDOW_DEACTIVATED))) &&
                  (!OsUtil.isLinux() && !OsUtil.isJava7orNewer()) &&
                  _tooltipWindow.getWindow().isVisible()) {
            _tooltipWindow.setVisible(false);
          }
        }
      }
    }

    @Override
    public List<AWTDispatchingEventQueue.AWTEventFilter> getFilter() {
      // Read-only view, so the queue cannot change the filter list.
      return Collections.unmodifiableList(_awtEventFilter);
    }

    @Override
    public String toString() {
      return "AwtEventFilterListener{" +
              "_awtEventFilter=" + _awtEventFilter +
              ", _tooltipWindow=" + _tooltipWindow +
              '}';
    }
  }

  /**
   * Hides the tooltip once the frame's root pane stops showing, for example when the frame is
   * hidden.
   */
  private class TooltipManagerHierarchyListener implements HierarchyListener {
    private final ClientFrame _window;

    private TooltipManagerHierarchyListener(final ClientFrame window) {
      _window = window;
    }

    @Override
    public void hierarchyChanged(HierarchyEvent e) {
      if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && !_window.getRootPane().isShowing()) {
        _tooltipWindow.setVisible(false);
      }
    }
  }

  /**
   * Demo: a tree in a frame where hovering a row, while the tooltip is hidden, shows an editable
   * text area beside the row, and releasing a non-left button hides it.
   */
  public static void main(String args[]) {
    SwingUtilities.invokeLater(new Runnable() {

      public JTree _tree;

      @Override
      public void run() {
        final JFrame jFrame = new JFrame();
        _tree = new JTree();
        jFrame.setVisible(true);
        final TooltipWindowManager tooltipWindowManager = TooltipWindowManager.sharedInstance(_tree);
        _tree.addMouseListener(new MouseAdapter() {
          public void mouseExited(MouseEvent e) {
          }

          public void mouseEntered(MouseEvent e) {
          }

          public void mouseReleased(MouseEvent e) {
            // Only a release of a button other than the left one hides the tooltip.
            if (!SwingUtilities.isLeftMouseButton(e)) {
              tooltipWindowManager.setVisible(false);
            }
          }
        });
        _tree.addMouseMotionListener(new MouseMotionAdapter() {
          @Override
          public void mouseMoved(MouseEvent e) {
            if (!tooltipWindowManager.getTooltipWindow().getWindow().isVisible()) {

              final int x = e.getX();
              final int y = e.getY();
              // Outside any row the index is -1, getRowBounds then returns null, and nothing is
              // shown.
              final int index = _tree.getRowForLocation(x, y);

              final Rectangle pathBounds = _tree.getRowBounds(index);

              if (pathBounds != null) {
                // Context area one pixel above the row and two below it, two wider: a row at y=16
                // with height 18 and width 80 gives (0,15,82,21).
                tooltipWindowManager.contextArea(new Rectangle(0, pathBounds.y - 1,
                        pathBounds.width + 2, pathBounds.height + 3));
                // Offset from the frame-to-tree width difference plus 6: a 400-wide frame with a
                // 384-wide tree gives 22.
                tooltipWindowManager.offset(jFrame.getWidth() - _tree.getWidth() + 6);
                tooltipWindowManager.enableKeyEvents(true);
                KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner();
                final JTextArea tooltipComponent = new JTextArea("aqwejnqwken2o1i34hnviouzpoweinpv9a38n4pvoaienrivoer <<hrfnaei ozn");
                tooltipComponent.addMouseListener(new MouseAdapter() {
                  @Override
                  public void mousePressed(MouseEvent e) {
                    tooltipComponent.requestFocusInWindow();
                    tooltipWindowManager.enableKeyEvents(true);
                  }
                });
                tooltipComponent.setColumns(30);
                tooltipComponent.setRows(10);
                tooltipComponent.setEditable(true);
                // The content is set before visibility, so the window shows the text area the
                // first time it appears.
                tooltipWindowManager.component(tooltipComponent);
                tooltipWindowManager.paintContextAreaOverlay(true);
                tooltipWindowManager.enableKeyEvents(true);
                tooltipWindowManager.paintContextAreaOverlay(true);
                tooltipWindowManager.setVisible(true);
                // Focus is requested on the window and then on the text area, after key events
                // were enabled, so typing goes into the editable tooltip.
                tooltipWindowManager.getTooltipWindow().getWindow().requestFocusInWindow();
                tooltipComponent.requestFocusInWindow();

              }

            }
          }
        });
        // The tree is added after the frame is made visible, so the frame shows it only once it is
        // laid out again.
        jFrame.getContentPane().add(_tree);
      }
    });

  }
}
