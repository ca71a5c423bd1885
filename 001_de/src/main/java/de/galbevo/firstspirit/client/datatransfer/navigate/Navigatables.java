/*
 * Registers one navigator per Swing component class with DropTargetNavigator, so that pausing a
 * drag over a tab, tree row, table row, menu, breadcrumb or button drives that component as if it
 * had been used. Every navigator extends AbstractNavigator and answers the Navigatable calls:
 * isNavigating, navigate, getNavigationDelay, hasUndo and getTransferableType. navigate receives
 * the component, the location and the undo Runnable returned by the previous call. Most navigators
 * create their own undo only when none was passed, so one undo object lasts for a whole hover.
 * install registers a single instance per class, so the instance fields some navigators keep
 * (flags, last path, last row, table) are shared by all components of that class.
 */
package de.galbevo.firstspirit.client.datatransfer.navigate;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.access.editor.swing.ContentListGuiEditor;
import de.galbevo.firstspirit.client.datatransfer.DragInfo;
import de.galbevo.firstspirit.client.dialog.search.SearchPanel;
import de.galbevo.firstspirit.client.gui.navigation.NavigationButton;
import de.galbevo.firstspirit.client.gui.navigation.store.StoreNavigationCardComponent;
import de.galbevo.firstspirit.client.gui.tabbing.TabButton;
import de.galbevo.firstspirit.client.gui.tabbing.TabButtonView;
import de.galbevo.firstspirit.client.gui.tabbing.TransferableTabButton;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.GuiStoreElementBreadcrumb;
import de.galbevo.firstspirit.client.ui.register.RegisterCardContext;
import de.galbevo.firstspirit.client.ui.register.RegisterCardTitle;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.common.gui.StoreHoverButton;

import java.awt.Component;
import java.awt.Container;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.BoundedRangeModel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

/**
 * Helper class managing the available navigators.
 */
@findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
public class Navigatables {

  /**
   * Holds only static members and nested navigators, so it is never instantiated.
   */
  private Navigatables() {

  }

  /**
   * This method installs all available Navigators.
   */
  public static void install() {
    // Each register call maps a component class to one navigator instance, which then serves every
    // component of that class.
    DropTargetNavigator.register(JTabbedPane.class, new JTabbedPaneNavigator());
    DropTargetNavigator.register(JTree.class, new JTreeNavigator());
    DropTargetNavigator.register(JTable.class, new JTableRowNavigator());
    DropTargetNavigator.register(StoreHoverButton.class, new StoreHoverButtonNavigator());

    // The tab-bar controls come next: the list and scroll buttons, popup menus, tab buttons and
    // tab menu items.
    DropTargetNavigator.register(TabButtonView.ListButton.class, new ListButtonNavigator());
    DropTargetNavigator.register(TabButtonView.ScrollButton.class, new ScrollButtonNavigator());
    DropTargetNavigator.register(JPopupMenu.class, new JPopupMenuNavigator());
    DropTargetNavigator.register(TabButton.class, new TabButtonNavigator());
    DropTargetNavigator.register(TabButton.TabMenuItem.class, new TabMenuItemNavigator());

    // Breadcrumb parts follow; NavigationPopupMenu gets its own, second JPopupMenuNavigator
    // instance rather than sharing the one registered for JPopupMenu.
    DropTargetNavigator.register(GuiStoreElementBreadcrumb.ElementPanel.class, new BreadcrumbElementPanelNavigator());
    DropTargetNavigator.register(GuiStoreElementBreadcrumb.BreadcrumbLabel.class, new BreadcrumbLabelNavigator());
    DropTargetNavigator.register(GuiStoreElementBreadcrumb.BreadcrumbMenu.class, new BreadcrumbMenuNavigator());
    DropTargetNavigator.register(GuiStoreElementBreadcrumb.NavigationPopupMenu.class, new JPopupMenuNavigator());
    DropTargetNavigator.register(GuiStoreElementBreadcrumb.SectionMenuItem.class, new SectionMenuItemNavigator());

    // The store navigation panel, navigation buttons and register card titles close the list.
    DropTargetNavigator.register(StoreNavigationCardComponent.NavigationCardComponentStorePanel.class, new MyStorePanelNavigator());
    DropTargetNavigator.register(NavigationButton.class, new NavigationButtonNavigator());

    DropTargetNavigator.register(RegisterCardTitle.class, new RegisterCardTitleNavigator());
  }

  /**
   * Builds a new list on every call, holding only FsButton.class, so a caller can change its copy
   * without affecting other callers.
   */
  public static List<Class<?>> getTabbedPaneExcludes() {
    List<Class<?>> excludes = new ArrayList<>();
    excludes.add(FsButton.class);
    return excludes;
  }

  /**
   * Defaults shared by all navigators. isNavigating is true only when comp itself is in the active
   * collection, with no descendant check. getTransferableType returns null, meaning no specific
   * transferable. The delay comes from DropTargetNavigator, and hasUndo is false.
   */
  abstract static class AbstractNavigator implements Navigatable {
    @Override
    public boolean isNavigating(final Component comp, final Collection<Component> active) {
      return active.contains(comp);
    }

    @Override
    public Class<? extends Transferable> getTransferableType() {
      return null;
    }

    /**
     * Returns the navigation delay in milliseconds.
     *
     * @return navigation delay in milliseconds
     */
    @Override
    public int getNavigationDelay() {
      return DropTargetNavigator.getNavigationDelay();
    }

    @Override
    public boolean hasUndo() {
      return false;
    }
  }

  /**
   * Opens the tab list at most once per hover; _clicked blocks further clicks until the undo
   * resets it, so repeated navigate calls on the same button do nothing.
   */
  private static class ListButtonNavigator extends AbstractNavigator {

    private boolean _clicked;

    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable prev) {
      TabButtonView.ListButton button = (TabButtonView.ListButton) c;
      Runnable undo = prev;
      if (undo == null) {
        // MyRunnable is an inner, non-static class, so running it clears this shared navigator's
        // _clicked flag and lets the next hover click again.
        undo = new MyRunnable();
      }
      // A button that is not showing is never clicked, and _clicked stays false so a later call
      // can still click it.
      if (button.isShowing() && !_clicked) {
        button.doClick();
        _clicked = true;
      }
      return undo;
    }

    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable previousUndo, final Class<? extends Transferable> transferableType) {
      return navigate(c, where, previousUndo);
    }

    @Override
    public int getNavigationDelay() {
      return DropTargetNavigator.getNavigationDelay();
    }

    @Override
    public boolean hasUndo() {
      return true;
    }

    private class MyRunnable implements Runnable {
      @Override
      public void run() {
        _clicked = false;
      }
    }
  }

  /**
   * Simulates hovering over a tab menu item and then clicking it; the undo sends the matching
   * mouse-exited event.
   */
  private static class TabMenuItemNavigator extends AbstractNavigator {

    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable prev) {
      TabButton.TabMenuItem item = (TabButton.TabMenuItem) c;
      Runnable undo = prev;
      if (undo == null) {
        undo = new MyRunnable(item);
      }

      // A plain hover event with no modifiers, no clicks and no button, handed straight to the
      // item's own listener instead of going through the event queue.
      MouseEvent mouseEnteredEvent = new MouseEvent(c, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, where.x, where.y, 0, false, 0);
      item.getItemMouseListener().mouseEntered(mouseEnteredEvent);
      // super.getNavigationDelay runs AbstractNavigator's version, which gives the
      // DropTargetNavigator delay, not the 0 this class overrides. doClick keeps the item pressed
      // for that many milliseconds.
      item.doClick(super.getNavigationDelay());
      return undo;
    }

    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable previousUndo, final Class<? extends Transferable> transferableType) {
      return navigate(c, where, previousUndo);
    }

    /**
     * Zero delay lets navigation start at once; the waiting happens through the press time of
     * doClick instead.
     */
    @Override
    public int getNavigationDelay() {
      return 0;
    }

    @Override
    public boolean hasUndo() {
      return true;
    }

    private static class MyRunnable implements Runnable {

      private final TabButton.TabMenuItem _item;

      private MyRunnable(final TabButton.TabMenuItem item) {
        _item = item;
      }

      @Override
      public void run() {
        // The exit event uses the item's position inside its parent as its coordinates, with no
        // modifiers, clicks or button.
        MouseEvent mouseExitedEvent = new MouseEvent(_item, MouseEvent.MOUSE_EXITED, System.currentTimeMillis(), 0, _item.getX(), _item.getY(), 0, false, 0);
        _item.getItemMouseListener().mouseExited(mouseExitedEvent);
      }
    }
  }

  /**
   * Holds a scroll button down while the drag hovers and releases it in the undo. _mouseReleased
   * has three states: null means never pressed, false means pressed and not yet released, true
   * means released by the undo. A press is sent only in the null and true states, so repeated
   * calls during one hold send no extra presses.
   */
  private static class ScrollButtonNavigator extends AbstractNavigator {

    private Boolean _mouseReleased = null;

    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable prev) {
      TabButtonView.ScrollButton button = (TabButtonView.ScrollButton) c;
      Runnable undo = prev;
      if (undo == null) {
        undo = new MyRunnable(button);
      }
      if (_mouseReleased == null) {
        // The first press ever goes through fireMousePressed at the button's own position, with
        // click count 1 and BUTTON1.
        MouseEvent mousePressedEvent = new MouseEvent(button, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 1040, button.getX(), button.getY(), 1, false, MouseEvent.BUTTON1);
        button.fireMousePressed(mousePressedEvent);
        _mouseReleased = false;
      } else if (_mouseReleased) {
        MouseEvent mousePressedEvent = new MouseEvent(button, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 1040, button.getX(), button.getY(), 1, false, MouseEvent.BUTTON1);
        button.fireMousePressed(mousePressedEvent);
        _mouseReleased = false;
      }
      return undo;
    }

    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable previousUndo, final Class<? extends Transferable> transferableType) {
      return navigate(c, where, previousUndo);
    }

    /**
     * A fixed 500 ms replaces the shared delay for scroll buttons.
     */
    @Override
    public int getNavigationDelay() {
      return 500;
    }

    @Override
    public boolean hasUndo() {
      return true;
    }

    private class MyRunnable implements Runnable {

      private final TabButtonView.ScrollButton _button;

      private MyRunnable(final TabButtonView.ScrollButton button) {
        _button = button;
      }

      @Override
      public void run() {
        // The release carries BUTTON1_MASK. Setting the outer field to true is possible because
        // MyRunnable is an inner class, and it re-arms the next press.
        MouseEvent mouseReleasedEvent = new MouseEvent(_button, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), InputEvent.BUTTON1_MASK, _button.getX(), _button.getY(), 1, false, MouseEvent.BUTTON1);
        _button.fireMouseReleased(mouseReleasedEvent);
        _mouseReleased = true;
      }
    }
  }

  /**
   * Selects a tab by clicking its button, unless the thing being dragged is itself a tab button.
   */
  private static class TabButtonNavigator extends AbstractNavigator {

    @Override
    public boolean isNavigating(final Component comp, final Collection<Component> activeComponents) {
      // isDescendingFrom is also true when the active component is comp itself, so this check
      // covers comp and everything inside it.
      for (Component activeComponent : activeComponents) {
        if (SwingUtilities.isDescendingFrom(activeComponent, comp)) {
          return true;
        }
      }
      return false;
    }

    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable prev) {
      // Passes a null transferable type, which takes the unconditional click branch below.
      return navigate(c, where, prev, null);
    }

    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable previousUndo, final Class<? extends Transferable> transferableType) {
      TabButton button = (TabButton) c;
      Runnable undo = previousUndo;
      if (undo == null) {
        undo = new MyRunnable();
      }
      // Without a transferable type the button is always clicked.
      if (transferableType == null) {
        button.doClick();
      } else {
        // Clicks only when the dragged type cannot take a TransferableTabButton. If the type is
        // TransferableTabButton or Transferable itself, isAssignableFrom is true and no click
        // happens; an unrelated Transferable class gives false and the tab is selected.
        if (transferableType != null && !transferableType.isAssignableFrom(getTransferableType())) {
          button.doClick();
        }
      }
      return undo;
    }

    @Override
    public Class<? extends Transferable> getTransferableType() {
      return TransferableTabButton.class;
    }

    @Override
    public int getNavigationDelay() {
      return DropTargetNavigator.getNavigationDelay();
    }

    /**
     * The undo does nothing; hasUndo stays false, as inherited.
     */
    private static class MyRunnable implements Runnable {
      @Override
      public void run() {
      }
    }
  }

  /**
   * Selects the tab under the pointer and remembers the tab that was selected before, so the undo
   * can go back to it.
   */
  private static class JTabbedPaneNavigator extends AbstractNavigator {
    @Override
    public boolean isNavigating(final Component comp, final Collection<Component> activeComponents) {
      for (Component activeComponent : activeComponents) {
        if (SwingUtilities.isDescendingFrom(activeComponent, comp)) {
          return true;
        }
      }
      return false;
    }

    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable prev) {
      JTabbedPane tab = (JTabbedPane) c;
      int current = tab.getSelectedIndex();
      // indexAtLocation returns -1 when the point, in tab pane coordinates, is not over any tab.
      // In that case nothing changes and prev, which may be null, is returned.
      final int idx = tab.indexAtLocation(where.x, where.y);
      Runnable undo = prev;
      if (idx != -1) {
        if (current != idx) {
          // The undo is built only on the first real switch, so it holds the tab selected before
          // the hover started. For example, with tab 0 selected, hovering tab 2 creates undo(0)
          // and selects 2; hovering tab 3 then reuses that undo, and running it selects 0, not 2.
          if (undo == null) {
            undo = new MyRunnable(tab, current);
          }
          tab.setSelectedIndex(idx);
        }
      }
      return undo;
    }

    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable previousUndo, final Class<? extends Transferable> transferableType) {
      return navigate(c, where, previousUndo);
    }

    private static class MyRunnable implements Runnable {

      private final JTabbedPane _tab;
      private final int _current;

      private MyRunnable(final JTabbedPane tab, final int current) {
        _tab = tab;
        _current = current;
      }

      @Override
      public void run() {
        _tab.setSelectedIndex(_current);
      }
    }
  }

  /**
   * Expands, selects and opens tree nodes under a hovering drag. _prevPath keeps the path seen on
   * the previous call and is shared by every tree, because one instance is registered for JTree.
   */
  private static class JTreeNavigator extends AbstractNavigator {

    private TreePath _prevPath;

    @Override
    @findbugs.SuppressWarnings("NP_LOAD_OF_KNOWN_NULL_VALUE")
    public Runnable navigate(final Component c, final Point where, final Runnable prev) {
      JTree tree = (JTree) c;
      Runnable undo = prev;

      TreePath path = tree.getPathForLocation(where.x, where.y);
      if (path != null) {
        Rectangle pathBounds = tree.getPathBounds(path);
        // Leaves get a selection zone 20 px wider to the left; inner nodes get one that starts 20
        // px right and is 20 px narrower, leaving room to expand. With x=100 and width=80, a leaf
        // selects over 80..180 and an inner node over 120..180. The expand zone covers 80..120 in
        // both cases.
        Rectangle selectionBounds = new Rectangle(pathBounds.x + (tree.getModel().isLeaf(path.getLastPathComponent()) ? -20 : 20), pathBounds.y, tree.getModel().isLeaf(path.getLastPathComponent()) ? pathBounds.width + 20 : pathBounds.width - 20, pathBounds.height);
        Rectangle expandBounds = new Rectangle(pathBounds.x - 20, pathBounds.y, 40, pathBounds.height);

        // The selection zone is tested first, so on a leaf it wins over the overlapping expand
        // zone. Skipping paths that are already selected stops repeated hovers from reopening the
        // same element.
        if (selectionBounds.contains(where) && !tree.isPathSelected(path)) {
          Logging.logDebug("TreeNavigator - showInTab", Navigatables.class);
          if (!tree.isExpanded(path)) {
            tree.expandPath(path);
          }
          tree.setSelectionPath(path);
          // Trees that implement TreePathNavigating handle the path themselves; every other tree
          // opens the element through showInTab.
          if (tree instanceof TreePathNavigating) {
            ((TreePathNavigating) tree).navigate(path);
          } else {
            showInTab(path, tree, where);
          }
        } else if (expandBounds.contains(where)) {
          if (!tree.isExpanded(path)) {
            Logging.logDebug("TreeNavigator - expandBounds", Navigatables.class);
            tree.expandPath(path);
          }
        }
        _prevPath = path;
      } else {
        // The pointer is not on any row, for example in the indent or below the last row, so the
        // nearest row is used and can only be expanded.
        TreePath closestPath = tree.getClosestPathForLocation(where.x, where.y);
        if (closestPath != null) {
          Logging.logDebug("TreeNavigator - closestPath", Navigatables.class);
          Rectangle pathBounds = tree.getPathBounds(closestPath);
          Rectangle expandBounds = new Rectangle(pathBounds.x - 20, pathBounds.y, 40, pathBounds.height);
          if (expandBounds.contains(where)) {
            // Because of the inner isCollapsed check, expandPath runs only for a collapsed row,
            // whatever the outer condition gives.
            if (!tree.isExpanded(closestPath) || closestPath.isDescendant(_prevPath) || closestPath == _prevPath) {
              if (tree.isCollapsed(closestPath)) {
                tree.expandPath(closestPath);
              }
            }
          }
          _prevPath = path;
        }
      }
      return undo;
    }

    /**
     * Opens the element behind the path only when its last component is a GuiStoreElement the user
     * can see. The synthetic click takes its modifiers from DragInfo, so keys held during the drag
     * shape how ClientUtil shows the element. An IllegalStateException is logged at debug level
     * and swallowed.
     */
    public static void showInTab(final TreePath path, final JTree tree, final Point where) {
      GuiStoreElement element = getGuiStoreElement(path);
      if (element != null) {
        try {
          if (element.getStoreElement().getPermission().canSee()) {
            int modifier = DragInfo.getModifierInfo();
            MouseEvent event = new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), modifier, where.x, where.y, 1, false, MouseEvent.BUTTON1);
            ClientUtil.show(element).configureFrom(event).execute();
          }
        } catch (IllegalStateException ignore) {
          Logging.logDebug(element + " not found.", Navigatables.class);
        }
      }
    }

    /**
     * Checks only the BUTTON2_MASK bit, so extra bits such as SHIFT_MASK do not change the result.
     */
    public static boolean isMiddleMouseClick(final int modifiers) {
      return (modifiers & InputEvent.BUTTON2_MASK) == InputEvent.BUTTON2_MASK;
    }

    /**
     * Returns null for any other kind of node, and showInTab then skips the node.
     */
    public static GuiStoreElement getGuiStoreElement(final TreePath path) {
      Object o = path.getLastPathComponent();
      if (o instanceof GuiStoreElement) {
        return (GuiStoreElement) o;
      }
      return null;
    }

    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable previousUndo, final Class<? extends Transferable> transferableType) {
      return navigate(c, where, previousUndo);
    }

    @Override
    public int getNavigationDelay() {
      // Trees wait 800 ms before navigating and report no undo.
      return 800;
    }

    @Override
    public boolean hasUndo() {
      return false;
    }

    /**
     * This undo reads _prevPath when it runs, not when it is created, collapses that path, and
     * then runs the chained previous undo if there is one.
     */
    private class MyRunnable implements Runnable {
      private final JTree _tree;
      private final Runnable _prev;

      private MyRunnable(final JTree tree, final Runnable prev) {
        _tree = tree;
        _prev = prev;
      }

      @Override
      public void run() {
        _tree.collapsePath(_prevPath);
        if (_prev != null) {
          _prev.run();
        }
      }
    }
  }

  /**
   * Clicks the button on every navigate call, with a no-op undo and the inherited defaults.
   */
  private static class FsButtonNavigator extends AbstractNavigator {
    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable prev) {
      FsButton button = (FsButton) c;
      Runnable undo = prev;
      if (undo == null) {
        undo = new MyRunnable();
      }
      button.doClick();
      return undo;
    }

    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable previousUndo, final Class<? extends Transferable> transferableType) {
      return navigate(c, where, previousUndo);
    }

    private static class MyRunnable implements Runnable {
      @Override
      public void run() {
      }
    }
  }

  /**
   * Clicks only store hover buttons whose name matches an entry in _navigatableButtonNames; any
   * other button is ignored, and prev is returned unchanged, possibly null.
   */
  private static class StoreHoverButtonNavigator extends AbstractNavigator {

    /**
     * contains compares with equals, so a name must match exactly; a button with a null name never
     * matches.
     */
    private static final List<String> _navigatableButtonNames = new ArrayList<String>(2);

    static {
      _navigatableButtonNames.add("### contenViewMaximize ###");
      _navigatableButtonNames.add("### contenViewMinimize ###");
    }

    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable prev) {
      StoreHoverButton button = (StoreHoverButton) c;
      Runnable undo = prev;
      if (_navigatableButtonNames.contains(button.getName())) {
        button.doClick();
      }
      return undo;
    }

    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable previousUndo, final Class<? extends Transferable> transferableType) {
      return navigate(c, where, previousUndo);
    }

    @Override
    public int getNavigationDelay() {
      return 800;
    }

    @Override
    public boolean hasUndo() {
      return false;
    }
  }

  /**
   * Keeps the hovered popup menu tied to an undo created on the first call; navigate itself only
   * reads the pointer position.
   */
  private static class JPopupMenuNavigator extends AbstractNavigator {

    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable prev) {
      JPopupMenu menu = (JPopupMenu) c;
      Runnable undo = prev;
      if (undo == null) {
        undo = new MyRunnable(menu, c);
      }

      // MouseInfo gives the pointer in screen coordinates.
      Point mLoc = MouseInfo.getPointerInfo().getLocation();
      Component component = SwingUtilities.getDeepestComponentAt(c, mLoc.x, mLoc.y);
      if (menu.isVisible() && menu.isDisplayable()) {
        if (!(component instanceof JMenu) && !(component instanceof JMenuItem)) {
        }
      }

      return undo;
    }

    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable previousUndo, final Class<? extends Transferable> transferableType) {
      return navigate(c, where, previousUndo);
    }

    @Override
    public boolean hasUndo() {
      return true;
    }

    /**
     * Because && binds tighter than ||, the test reads (descendant and not a JMenuItem) or (not a
     * JMenu). Any active component that is not a JMenu therefore returns true, even one outside
     * the menu, while a JMenu fails both parts, since JMenu extends JMenuItem.
     */
    @Override
    public boolean isNavigating(final Component comp, final Collection<Component> activeComponents) {
      for (Component activeComponent : activeComponents) {
        if (SwingUtilities.isDescendingFrom(activeComponent, comp) &&
            !JMenuItem.class.isAssignableFrom(activeComponent.getClass()) &&
            !(activeComponent instanceof JMenuItem) ||
            !(activeComponent instanceof JMenu)) {
          return true;
        }
      }
      return false;
    }

    /**
     * Holds the menu and component for the undo; unlike the other undos, these fields are not
     * final.
     */
    private static class MyRunnable implements Runnable {

      private JPopupMenu _menu;
      private Component _component;

      private MyRunnable(final JPopupMenu menu, final Component c) {
        _menu = menu;
        _component = c;
      }

      @Override
      public void run() {
        Point mLoc = MouseInfo.getPointerInfo().getLocation();
        Component component = SwingUtilities.getDeepestComponentAt(_component, mLoc.x, mLoc.y);
        if (_menu.isVisible() && _menu.isDisplayable() && component != null) {
          if (!(component.getParent() instanceof JPopupMenu) && SwingUtilities.isDescendingFrom(_menu, component) &&
              !JMenuItem.class.isAssignableFrom(component.getClass()) ||
              !(component instanceof JMenu)) {
          }
        }
      }
    }
  }

  /**
   * Clicks a breadcrumb label, but only while the real pointer is still inside it, so a drag that
   * has already moved away does not trigger it.
   */
  private static class BreadcrumbLabelNavigator extends AbstractNavigator {

    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable prev) {
      GuiStoreElementBreadcrumb.BreadcrumbLabel label = (GuiStoreElementBreadcrumb.BreadcrumbLabel) c;
      Runnable undo = prev;
      if (undo == null) {
        undo = new MyRunnable();
      }
      // isShowing must hold before getLocationOnScreen, which throws
      // IllegalComponentStateException for a component that is not on screen.
      if (c.isDisplayable() && c.isShowing()) {
        // The event has click count 1, BUTTON1 and the popup-trigger flag set to true.
        MouseEvent mouseClickedEvent = new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 1040, where.x, where.y, 1, true, MouseEvent.BUTTON1);
        Point screen = c.getLocationOnScreen();
        // Builds the label's screen rectangle from its screen origin and size, then tests the live
        // pointer against it.
        if (new Rectangle(screen.x, screen.y, c.getWidth(), c.getHeight()).contains(MouseInfo.getPointerInfo().getLocation())) {
          for (MouseListener listener : label.getMouseListeners()) {
            listener.mouseClicked(mouseClickedEvent);
          }
        }
      }
      return undo;
    }

    @Override
    public boolean isNavigating(final Component comp, final Collection<Component> activeComponents) {
      for (Component activeComponent : activeComponents) {
        if (SwingUtilities.isDescendingFrom(activeComponent, comp)) {
          return true;
        }
      }
      return false;
    }

    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable previousUndo, final Class<? extends Transferable> transferableType) {
      return navigate(c, where, previousUndo);
    }

    private static class MyRunnable implements Runnable {
      @Override
      public void run() {
      }
    }

    /**
     * Labels wait 1000 ms; hasUndo is true, but the undo does nothing.
     */
    @Override
    public int getNavigationDelay() {
      return 1000;
    }

    @Override
    public boolean hasUndo() {
      return true;
    }
  }

  /**
   * Sends mouse-entered to every listener on the panel while the drag hovers, and the undo sends
   * mouse-exited; the delay is the inherited default.
   */
  private static class BreadcrumbElementPanelNavigator extends AbstractNavigator {

    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable prev) {
      GuiStoreElementBreadcrumb.ElementPanel panel = (GuiStoreElementBreadcrumb.ElementPanel) c;
      Runnable undo = prev;
      if (undo == null) {
        undo = new MyRunnable(panel);
      }

      // The entered event carries BUTTON1, click count 1 and the popup-trigger flag, unlike the
      // plain entered events used for menus.
      MouseEvent mouseEnteredEvent = new MouseEvent(c, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 1040, where.x, where.y, 1, true, MouseEvent.BUTTON1);
      for (MouseListener listener : panel.getMouseListeners()) {
        listener.mouseEntered(mouseEnteredEvent);
      }
      return undo;
    }

    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable previousUndo, final Class<? extends Transferable> transferableType) {
      return navigate(c, where, previousUndo);
    }

    private static class MyRunnable implements Runnable {

      private final GuiStoreElementBreadcrumb.ElementPanel _panel;

      private MyRunnable(final GuiStoreElementBreadcrumb.ElementPanel panel) {
        _panel = panel;
      }

      @Override
      public void run() {
        MouseEvent mouseExitedEvent = new MouseEvent(_panel, MouseEvent.MOUSE_EXITED, System.currentTimeMillis(), 0, _panel.getX(), _panel.getY(), 0, false, 0);
        for (MouseListener listener : _panel.getMouseListeners()) {
          listener.mouseExited(mouseExitedEvent);
        }
      }
    }
  }

  /**
   * Same enter-and-exit pattern for breadcrumb menus, using plain events with no modifiers, clicks
   * or button.
   */
  private static class BreadcrumbMenuNavigator extends AbstractNavigator {

    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable prev) {
      GuiStoreElementBreadcrumb.BreadcrumbMenu item = (GuiStoreElementBreadcrumb.BreadcrumbMenu) c;
      Runnable undo = prev;
      if (undo == null) {
        undo = new MyRunnable(item);
      }

      MouseEvent mouseEnteredEvent = new MouseEvent(c, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, where.x, where.y, 0, false, 0);
      for (MouseListener listener : item.getMouseListeners()) {
        listener.mouseEntered(mouseEnteredEvent);
      }
      return undo;
    }

    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable previousUndo, final Class<? extends Transferable> transferableType) {
      return navigate(c, where, previousUndo);
    }

    @Override
    public boolean hasUndo() {
      return true;
    }

    private static class MyRunnable implements Runnable {

      private final GuiStoreElementBreadcrumb.BreadcrumbMenu _item;

      private MyRunnable(final GuiStoreElementBreadcrumb.BreadcrumbMenu item) {
        _item = item;
      }

      @Override
      public void run() {
        MouseEvent mouseExitedEvent = new MouseEvent(_item, MouseEvent.MOUSE_EXITED, System.currentTimeMillis(), 0, _item.getX(), _item.getY(), 0, false, 0);
        for (MouseListener listener : _item.getMouseListeners()) {
          listener.mouseExited(mouseExitedEvent);
        }
      }
    }
  }

  /**
   * Hovers a section item and then clicks it. doClick(1500) keeps the item pressed for 1500 ms and
   * blocks the calling thread for that time.
   */
  private static class SectionMenuItemNavigator extends AbstractNavigator {

    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable prev) {
      GuiStoreElementBreadcrumb.SectionMenuItem item = (GuiStoreElementBreadcrumb.SectionMenuItem) c;
      Runnable undo = prev;
      if (undo == null) {
        undo = new MyRunnable(item);
      }

      MouseEvent mouseEnteredEvent = new MouseEvent(c, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, where.x, where.y, 0, false, 0);
      for (MouseListener listener : item.getMouseListeners()) {
        listener.mouseEntered(mouseEnteredEvent);
      }
      item.doClick(1500);
      return undo;
    }

    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable previousUndo, final Class<? extends Transferable> transferableType) {
      return navigate(c, where, previousUndo);
    }

    /**
     * A 1000 ms delay comes before the 1500 ms press, so the whole action takes about 2.5 s.
     */
    @Override
    public int getNavigationDelay() {
      return 1000;
    }

    @Override
    public boolean hasUndo() {
      return true;
    }

    private static class MyRunnable implements Runnable {

      private final GuiStoreElementBreadcrumb.SectionMenuItem _item;

      private MyRunnable(final GuiStoreElementBreadcrumb.SectionMenuItem item) {
        _item = item;
      }

      @Override
      public void run() {
        MouseEvent mouseExitedEvent = new MouseEvent(_item, MouseEvent.MOUSE_EXITED, System.currentTimeMillis(), 0, _item.getX(), _item.getY(), 0, false, 0);
        for (MouseListener listener : _item.getMouseListeners()) {
          listener.mouseExited(mouseExitedEvent);
        }
      }
    }
  }

  /**
   * Moves the selection to the table row under a hovering drag. Tables inside a ContentListPanel
   * or a SearchPanel are left alone.
   */
  private static class JTableRowNavigator
          extends AbstractNavigator
  {
    private JTable _table;
    private int _lastRow;

    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable prev)
    {
      // _table is reassigned on every call because one instance serves all tables, and
      // getRowForLocation reads it, so it must be set first.
      _table = (JTable) c;
      final Container container = SwingUtilities.getAncestorOfClass(ContentListGuiEditor.ContentListPanel.class, _table);
      final Container searchPanel = SwingUtilities.getAncestorOfClass(SearchPanel.class, _table);
      if(container == null && searchPanel == null)
      {
        final int row = getRowForLocation(where);
        final Point pointerLocation = MouseInfo.getPointerInfo().getLocation();
        SwingUtilities.convertPointFromScreen(pointerLocation, _table);
        // Works only when the row differs from the last one handled and the live pointer,
        // converted into table coordinates, is inside the visible part of the table.
        if(row != _lastRow && _table.getVisibleRect().contains(pointerLocation))
        {
          // A synthetic press with click count 2 and BUTTON1 goes only to listeners that are
          // MouseAdapter subclasses; every other listener is skipped.
          final MouseEvent mousePressed
                  = new MouseEvent(_table,
                                   MouseEvent.MOUSE_PRESSED,
                                   System.currentTimeMillis(),
                                   0,
                                   where.x,
                                   where.y,
                                   2,
                                   false,
                                   MouseEvent.BUTTON1);
          for(final MouseListener listener : _table.getMouseListeners())
          {
            if(listener instanceof MouseAdapter)
            {
              listener.mousePressed(mousePressed);
            }
          }

          // _lastRow is updated even when the row is out of range, so the same out-of-range
          // position is not processed again.
          _lastRow = row;
          // getRowForLocation returns the row count for points beyond the table, and this guard
          // keeps that value out of the selection.
          if(row < _table.getModel().getRowCount())
          {
            _table.getSelectionModel().setSelectionInterval(row, row);
          }
        }
      }
      return prev;
    }

    @Override
    public boolean isNavigating(final Component comp, final Collection<Component> activeComponents)
    {
      for(final Component activeComponent : activeComponents)
      {
        if(SwingUtilities.isDescendingFrom(activeComponent, comp))
        {
          return true;
        }
      }
      return false;
    }

    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable previousUndo, final Class<? extends Transferable> transferableType)
    {
      return navigate(c, where, previousUndo);
    }

    /**
     * Returns the row corresponding to the specified location.<br/>
     * In comparison to {@link JTable#rowAtPoint(Point)} it also works when the specified location is <b>not</b> within the table.<br/>
     * If the specified location is outside the table the row count will be returned.
     *
     * @param location  the point to get the row for
     * @return  the row mapped to the location or the row count if the location is beyond the table
     */
    public int getRowForLocation(final Point2D location)
    {
      // Divides y by a single row height, which assumes all rows are the same height. With a row
      // height of 20, y=65 gives 3.25, which becomes row 3. The int cast truncates toward zero, so
      // y=-5 gives row 0, while y=-25 gives -1 and then the row count.
      final double currentRow = location.getY() / (double)_table.getRowHeight();
      int newRow = ((int)currentRow);
      // newRow equal to the row count passes unchanged. With 10 rows, y=210 returns 10, and y=230
      // gives 11, which is clamped to 10.
      if(newRow > _table.getRowCount() || newRow < 0)
      {
        newRow = _table.getRowCount();
      }
      return newRow;
    }

    @Override
    public boolean hasUndo()
    {
      return false;
    }

    /**
     * Tables wait 1000 ms and report no undo; prev is returned unchanged.
     */
    @Override
    public int getNavigationDelay()
    {
      return 1_000;
    }
  }

  /**
   * Maps a drag position on a scroll bar directly to a scroll value; its own install registers it
   * for JScrollBar.
   */
  private static class JScrollBarNavigator
      extends AbstractNavigator
  {
    public static void install()
    {
      DropTargetNavigator.register(JScrollBar.class, new JScrollBarNavigator());
    }

    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable previousUndo)
    {
      final JScrollBar scrollbar = (JScrollBar)c;
      final BoundedRangeModel model = scrollbar.getModel();
      // Takes the fraction along the bar's axis. On a vertical bar 200 px high with y=50, the
      // quotient is 0.25; with minimum 0 and maximum 100, the new value is 25.
      final double quotient = scrollbar.getOrientation() == SwingConstants.VERTICAL ? where.getY() / c.getHeight() : where.getX() / c.getWidth();
      final double newValue = (model.getMaximum() - model.getMinimum()) * quotient + model.getMinimum();

      // The double is truncated to an int, and the BoundedRangeModel contract makes setValue keep
      // the value inside the model's bounds.
      model.setValue((int)newValue);

      return previousUndo;
    }

    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable previousUndo, final Class<? extends Transferable> transferable)
    {
      return navigate(c, where, previousUndo);
    }
  }

  /**
   * Sends a synthetic BUTTON1 click with click count 1 to every listener of the store panel on
   * each navigate call; the undo does nothing.
   */
  private static class MyStorePanelNavigator extends AbstractNavigator {

    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable prev) {
      StoreNavigationCardComponent.NavigationCardComponentStorePanel storePanel = (StoreNavigationCardComponent.NavigationCardComponentStorePanel) c;
      Runnable undo = prev;
      if (undo == null) {
        undo = new MyRunnable();
      }

      MouseEvent mouseEvent = new MouseEvent(storePanel, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, where.x, where.y, 1, false, MouseEvent.BUTTON1);
      for (MouseListener listener : storePanel.getMouseListeners()) {
        listener.mouseClicked(mouseEvent);
      }
      return undo;
    }

    @Override
    public boolean isNavigating(final Component comp, final Collection<Component> activeComponents) {
      for (Component activeComponent : activeComponents) {
        if (SwingUtilities.isDescendingFrom(activeComponent, comp)) {
          return true;
        }
      }
      return false;
    }

    @Override
    public int getNavigationDelay() {
      return DropTargetNavigator.getNavigationDelay();
    }

    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable previousUndo, final Class<? extends Transferable> transferableType) {
      return navigate(c, where, previousUndo);
    }

    private static class MyRunnable implements Runnable {
      @Override
      public void run() {
      }
    }
  }

  /**
   * Clicks a navigation button only when it is not already selected, so repeated hovers do not
   * click it again.
   */
  private static class NavigationButtonNavigator extends AbstractNavigator {

    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable prev) {
      NavigationButton button = (NavigationButton) c;
      Runnable undo = prev;
      if (undo == null) {
        undo = new MyRunnable();
      }

      if (!button.isSelected()) {
        button.doClick();
      }
      return undo;
    }

    @Override
    public boolean isNavigating(final Component comp, final Collection<Component> activeComponents) {
      for (Component activeComponent : activeComponents) {
        // Also returns true when any active component's exact class is NavigationButton, even when
        // that button is not comp; subclasses do not count.
        if (SwingUtilities.isDescendingFrom(activeComponent, comp) || activeComponent.getClass() == NavigationButton.class) {
          return true;
        }
      }
      return false;
    }

    /**
     * Navigation buttons wait 1200 ms.
     */
    @Override
    public int getNavigationDelay() {
      return 1_200;
    }

    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable previousUndo, final Class<? extends Transferable> transferableType) {
      return navigate(c, where, previousUndo);
    }

    @Override
    public boolean hasUndo() {
      return true;
    }

    private static class MyRunnable implements Runnable {
      @Override
      public void run() {
      }
    }
  }

  /**
   * Opens the register card behind a hovered title when it is not open yet. Nothing here closes it
   * again, and the undo is a no-op.
   */
  private static class RegisterCardTitleNavigator extends AbstractNavigator {

    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable prev) {
      RegisterCardTitle button = (RegisterCardTitle) c;
      Runnable undo = prev;
      if (undo == null) {
        undo = new MyRunnable();
      }

      // The open state lives in the RegisterCardContext, so the check and the open go through the
      // context rather than the title.
      RegisterCardContext context = button.getContext();
      if (!context.isOpen()) {
        context.open();
      }
      return undo;
    }

    @Override
    public boolean isNavigating(final Component comp, final Collection<Component> activeComponents) {
      for (Component activeComponent : activeComponents) {
        if (SwingUtilities.isDescendingFrom(activeComponent, comp)) {
          return true;
        }
      }
      return false;
    }

    @Override
    public int getNavigationDelay() {
      return 1_200;
    }

    @Override
    public Runnable navigate(final Component c, final Point where, final Runnable previousUndo, final Class<? extends Transferable> transferableType) {
      return navigate(c, where, previousUndo);
    }

    private static class MyRunnable implements Runnable {
      @Override
      public void run() {
      }
    }
  }
}
