package de.galbevo.firstspirit.client.datatransfer.navigate;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Window;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Navigates while dragging: when the pointer rests on a component of a registered type for the
 * navigator's delay, the navigator is called (e.g. a tab is opened, a tree node expanded), so the
 * drop target can be reached during the drag.
 */
public final class DropTargetNavigator {

  private static final int NAVIGATION_DELAY = 600;
  private static final int CHECK_INTERVAL = 100;
  private static final String DISABLED_PROPERTY = "DropTargetNavigator.disabled";

  /**
   * Keyed by exact class; lookups walk the superclass chain, so one entry also covers subclasses.
   */
  private static final Map<Class<?>, Navigatable> NAVIGATORS = new ConcurrentHashMap<>();
  private static final DropTargetNavigator INSTANCE = new DropTargetNavigator();
  /**
   * Set only under the class lock but read without it, hence volatile; enabling, and adding the
   * listener, happens once.
   */
  private static volatile boolean _enabled;

  private final Timer _timer;
  private Class<? extends Transferable> _transferableType;
  /**
   * The components navigated (or waiting to be navigated) during the current drag, outermost first: a
   * component stays here while its navigator says it is navigating, e.g. a tabbed pane while the pointer
   * is over its content, so the content can be navigated, too.
   */
  private final List<Entry> _entries = new ArrayList<>();

  private DropTargetNavigator() {
    // Timer events carry no pointer location, so each tick reads it afresh; Swing timers fire on
    // the event dispatch thread.
    _timer = new Timer(CHECK_INTERVAL, e -> check(currentLocation()));
    _timer.setRepeats(true);
  }

  public static DropTargetNavigator getInstance() {
    return INSTANCE;
  }

  /**
   * Registers the navigator for components of the given type and its subtypes.
   */
  public static void register(final Class<?> type, final Navigatable navigator) {
    NAVIGATORS.put(type, navigator);
  }

  public static int getNavigationDelay() {
    return NAVIGATION_DELAY;
  }

  /**
   * Turns navigation on for all drags of this VM and installs the known navigators.
   */
  public static synchronized void enableDropTargetNavigation() {
    // without a display there is nothing to drag
    if (_enabled || GraphicsEnvironment.isHeadless()) {
      return;
    }
    _enabled = true;
    Navigatables.install();
    final DragSource dragSource = DragSource.getDefaultDragSource();
    dragSource.addDragSourceListener(new DragSourceAdapter() {
      @Override
      public void dragEnter(final DragSourceDragEvent dsde) {
        INSTANCE.dragEnter(dsde);
      }

      @Override
      public void dragDropEnd(final DragSourceDropEvent dsde) {
        // Deferred to the event dispatch thread, where the timer's checks run, behind the events
        // already queued.
        SwingUtilities.invokeLater(() -> INSTANCE.stop(dsde.getDropSuccess()));
      }
    });
  }

  /**
   * Excludes the component (and what lies in it) from navigation, or includes it again.
   */
  public static void setDropTargetNavigationDisabled(final JComponent component, final boolean disabled) {
    // A null value removes the client property; only a non-null value disables.
    component.putClientProperty(DISABLED_PROPERTY, disabled ? Boolean.TRUE : null);
  }

  /**
   * A drag entered a drop target: navigation starts for this drag.
   */
  public void dragEnter(final DragSourceDragEvent dsde) {
    if (!_enabled) {
      return;
    }
    final Transferable transferable = dsde.getDragSourceContext().getTransferable();
    // Refreshed on every drop target entered; the timer is only started once per drag.
    _transferableType = transferable != null ? transferable.getClass() : null;
    if (!_timer.isRunning()) {
      _timer.start();
    }
    // DragSourceDragEvent locations are screen coordinates, as check expects.
    check(dsde.getLocation());
  }

  /**
   * Checks the component under the pointer again at once, e.g. after a drop target took over the
   * drag events. The given point is relative to the caller's component; the pointer position is used.
   */
  public void update(final Point location) {
    if (_enabled && _timer.isRunning()) {
      check(currentLocation());
    }
  }

  private void stop(final boolean dropSuccess) {
    // Undo runs only when the drag ends without a successful drop; the entries are cleared either
    // way.
    _timer.stop();
    // innermost first
    for (int i = _entries.size() - 1; i >= 0; i--) {
      if (!dropSuccess) {
        _entries.get(i).runUndo();
      }
    }
    _entries.clear();
    _transferableType = null;
  }

  private static Point currentLocation() {
    final PointerInfo info = MouseInfo.getPointerInfo();
    return info != null ? info.getLocation() : null;
  }

  /**
   * @param screenLocation the pointer location on the screen
   */
  private void check(final Point screenLocation) {
    if (screenLocation == null) {
      return;
    }
    final List<Component> active = componentsAt(screenLocation);
    // the pointer left these components: their navigation is undone, innermost first
    for (int i = _entries.size() - 1; i >= 0; i--) {
      final Entry entry = _entries.get(i);
      if (!entry._navigator.isNavigating(entry._component, active)) {
        entry.runUndo();
        // Removing from the end keeps the lower indices valid for the rest of the loop.
        _entries.remove(i);
      }
    }
    // the innermost component with a navigator is navigated once the pointer rested on it long enough
    for (final Component component : active) {
      final Navigatable navigator = getNavigator(component);
      if (navigator != null) {
        Entry entry = getEntry(component);
        // A newly seen component only starts its delay here; it is navigated on a later tick.
        if (entry == null) {
          entry = new Entry(component, navigator);
          _entries.add(entry);
        } else {
          entry.navigateIfDue(screenLocation, _transferableType);
        }
        // Only the innermost component with a navigator is handled per tick; outer ones get no
        // entry.
        return;
      }
    }
  }

  private Entry getEntry(final Component component) {
    for (final Entry entry : _entries) {
      if (entry._component == component) {
        return entry;
      }
    }
    return null;
  }

  /**
   * The navigator for the component's type, unless navigation is off for the component or an
   * ancestor, or the navigator is limited to another transferable type.
   */
  private Navigatable getNavigator(final Component component) {
    // The disabled property on any ancestor blocks the whole subtree.
    for (Component c = component; c != null; c = c.getParent()) {
      if (c instanceof JComponent && ((JComponent) c).getClientProperty(DISABLED_PROPERTY) != null) {
        return null;
      }
    }
    for (Class<?> type = component.getClass(); type != null; type = type.getSuperclass()) {
      final Navigatable navigator = NAVIGATORS.get(type);
      // The nearest registered class decides: if its navigator wants another transferable type,
      // further superclasses are not tried. Interfaces are never looked up.
      if (navigator != null) {
        final Class<? extends Transferable> wanted = navigator.getTransferableType();
        // A limited navigator never applies while the dragged transferable type is unknown.
        if (wanted == null || (_transferableType != null && wanted.isAssignableFrom(_transferableType))) {
          return navigator;
        }
        return null;
      }
    }
    return null;
  }

  /**
   * The component under the given screen location and its ancestors, deepest first.
   */
  private static List<Component> componentsAt(final Point screenLocation) {
    final List<Component> result = new ArrayList<>();
    final Window[] windows = Window.getWindows();
    // later windows lie above earlier ones (popups, dialogs)
    for (int i = windows.length - 1; i >= 0; i--) {
      final Window window = windows[i];
      if (!window.isShowing()) {
        continue;
      }
      final Point p = new Point(screenLocation);
      SwingUtilities.convertPointFromScreen(p, window);
      if (!window.contains(p)) {
        continue;
      }
      Component deepest = SwingUtilities.getDeepestComponentAt(window, p.x, p.y);
      for (Component c = deepest; c != null; c = c.getParent()) {
        result.add(c);
      }
      // Windows further down are not searched even when no component is hit here, so the list may
      // be empty.
      break;
    }
    return result;
  }

  /**
   * A component navigated during the current drag.
   */
  private static final class Entry {
    private final Component _component;
    private final Navigatable _navigator;
    private Runnable _undo;
    private long _since;

    private Entry(final Component component, final Navigatable navigator) {
      _component = component;
      _navigator = navigator;
      _since = System.currentTimeMillis();
    }

    private void navigateIfDue(final Point screenLocation, final Class<? extends Transferable> transferableType) {
      // Checked on each 100 ms tick, so a 600 ms delay fires up to about 700 ms after the entry
      // was made. A component that is not showing keeps its entry but is not navigated.
      if (System.currentTimeMillis() - _since < _navigator.getNavigationDelay() || !_component.isShowing()) {
        return;
      }
      final Point where = new Point(screenLocation);
      SwingUtilities.convertPointFromScreen(where, _component);
      // The previous undo is handed in so the navigator can return one undo covering all steps so
      // far.
      _undo = _navigator.navigate(_component, where, _undo, transferableType);
      // Restarting the clock repeats navigation every delay while the pointer rests, e.g. to
      // expand one tree level after another.
      _since = System.currentTimeMillis();
    }

    private void runUndo() {
      // Without hasUndo the undo is kept but never run.
      if (_undo != null && _navigator.hasUndo()) {
        final Runnable undo = _undo;
        // Cleared before running, so a reentrant call cannot run it twice.
        _undo = null;
        undo.run();
      }
    }
  }
}
