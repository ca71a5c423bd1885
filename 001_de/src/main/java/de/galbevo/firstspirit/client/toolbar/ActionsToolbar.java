/*
 * Builds a horizontal Swing toolbar from action groups and spacers, turning each group's actions,
 * separators and nested groups into components tagged, as client properties, with the item they
 * render and the chain of groups enclosing it. Each group gets one change listener that removes
 * every component tagged with that group and rebuilds them. In folding mode a custom layout orders
 * components by the depth-first position of their items, collapses whatever does not fit to zero
 * size, records in a shared map which items were shown, and pins the expand toggle to the right
 * edge. Pressing that toggle opens a vertical popup window with the collapsed items.
 */
package de.galbevo.firstspirit.client.toolbar;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.ui.actions.AbstractActionGroup;
import de.galbevo.firstspirit.ui.actions.Action;
import de.galbevo.firstspirit.ui.actions.ActionContext;
import de.galbevo.firstspirit.ui.actions.ActionGroup;
import de.galbevo.firstspirit.ui.actions.DefaultActionContext;
import de.galbevo.firstspirit.ui.actions.GroupChangeListener;
import de.galbevo.firstspirit.ui.actions.Item;
import de.galbevo.firstspirit.ui.actions.Scope;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ActionsToolbar extends ConfiguredToolbar {
  /**
   * Placeholder that a group identifier replaces in MORE_NAME_PATTERN.
   */
  private static final String IDENTIFIER = "%IDENTIFIER%";
  private static final String MORE_NAME_PATTERN = "more{" + IDENTIFIER + "}";

  /**
   * Client property keys: one holds the Item a component renders, the other a mutable list of
   * every group from the top-level group down to that item; layout order, folding and rebuild
   * removal all read them.
   */
  private static final String PROPERTY_ITEM = "__ACTR_item";
  private static final String PROPERTY_GROUPS = "__ACTR_groups";

  private final DefaultActionContext _actionContext;
  /**
   * Top-level entries in insertion order (action groups and spacers); this live list is what
   * ItemComparator flattens and ExpandActionGroup scans.
   */
  private final List<Item> _items;
  /**
   * Rewritten by each folding layout pass: true for items placed, false for items collapsed; the
   * keys are weak, so this map does not keep removed items reachable.
   */
  private final Map<Item, Boolean> _itemVisibility;
  /**
   * Groups that already have a change listener; a failed add to this weak set stops a second
   * listener when nested groups are rebuilt.
   */
  private final Set<ActionGroup> _listenedGroups;
  /**
   * When true, items are packed right to left starting from the end of the order, so the earliest
   * items are the ones dropped when space runs out.
   */
  private boolean _ltr;

  /**
   * Example: "tools" gives "more{tools}"; a null identifier makes String.replace throw a
   * NullPointerException.
   */
  public static String getMoreButtonIdentifier(final String groupIdentifier) {
    return MORE_NAME_PATTERN.replace(IDENTIFIER, groupIdentifier);
  }

  public ActionsToolbar(final SpecialistsBroker broker) {
    this(broker, true);
  }

  /**
   * Lets package callers choose a non-folding toolbar; the action context built here has global
   * scope.
   */
  ActionsToolbar(final SpecialistsBroker broker, final boolean folding) {
    this(new DefaultActionContext(broker, Scope.GLOBAL), folding);
  }

  private ActionsToolbar(final DefaultActionContext actionContext, final boolean folding) {
    _actionContext = actionContext;
    _items = new ArrayList<>();
    _itemVisibility = new WeakHashMap<>();
    _listenedGroups = Collections.newSetFromMap(new WeakHashMap<ActionGroup, Boolean>());
    _ltr = false;

    // The expand toggle gets no item property, so the folding layout treats it as a non-item
    // component and positions it apart from the items.
    if (folding) {
      setLayout(new ActionsToolbarLayout());
      final ExpandAction expandAction = new ExpandAction();

      final JToggleButton moreToggleButton = new JToggleButton(expandAction);
      moreToggleButton.setIcon(IconLibrary.Toolbar_Expand_Normal);
      moreToggleButton.setRolloverIcon(IconLibrary.Toolbar_Expand_MouseOver);

      moreToggleButton.setSelectedIcon(IconLibrary.Toolbar_Expand_Pressed);
      moreToggleButton.setPressedIcon(IconLibrary.Toolbar_Expand_Pressed);
      moreToggleButton.setRolloverSelectedIcon(IconLibrary.Toolbar_Expand_Pressed);
      // Switches between collapse icons while the toggle is selected and expand icons otherwise.
      moreToggleButton.addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(final ChangeEvent e) {
          if (moreToggleButton.isSelected()) {
            moreToggleButton.setSelectedIcon(IconLibrary.Toolbar_Collapse_Pressed);
            moreToggleButton.setPressedIcon(IconLibrary.Toolbar_Collapse_Pressed);
            moreToggleButton.setRolloverSelectedIcon(IconLibrary.Toolbar_Collapse_MouseOver);
          } else {
            moreToggleButton.setSelectedIcon(IconLibrary.Toolbar_Expand_Pressed);
            moreToggleButton.setPressedIcon(IconLibrary.Toolbar_Expand_Pressed);
            moreToggleButton.setRolloverSelectedIcon(IconLibrary.Toolbar_Expand_Pressed);
          }
        }
      });
      // Removes border, fill, margin, focus painting and text so only the icon is drawn.
      moreToggleButton.setBorder(null);
      moreToggleButton.setRequestFocusEnabled(false);
      moreToggleButton.setContentAreaFilled(false);

      moreToggleButton.setBorderPainted(false);
      moreToggleButton.setFocusable(false);
      moreToggleButton.setFocusPainted(false);

      moreToggleButton.setMargin(new Insets(0, 0, 0, 0));
      moreToggleButton.setText(null);

      add(moreToggleButton);
    } else {
      // Without folding, components just line up horizontally and nothing moves into a popup.
      setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    }
  }

  /**
   * Keeps the width from the layout but forces the height regardless of content.
   */
  @Override
  public Dimension getPreferredSize() {
    final Dimension size = super.getPreferredSize();
    size.height = 39; // fixed toolbar height
    return size;
  }

  protected DefaultActionContext getActionContext() {
    return _actionContext;
  }

  /**
   * The layout keeps its cached result until invalidated, so a change here applies at the next
   * invalidation.
   */
  void setHideFromLeftToRight(final boolean hideFromLeftToRight) {
    _ltr = hideFromLeftToRight;
  }

  /**
   * Records the group as a top-level entry, then builds it with forceInline set, so a visible
   * top-level group always shows its children directly even when it has a primary action.
   */
  protected void addActionGroup(final ActionGroup group) {
    _items.add(group);
    addActionGroup(group, true, new ArrayList<ActionGroup>());
  }

  /**
   * The spacer panel is tagged as an item with an empty group list, so it takes part in ordering
   * and folding but no group rebuild removes it.
   */
  protected void addSpacer(final int width) {
    final Spacer spacer = new Spacer();
    _items.add(spacer);

    final JPanel panel = new JPanel();
    panel.setPreferredSize(new Dimension(width, 1));
    setProperties(panel, spacer, Collections.<ActionGroup>emptyList());

    add(panel);
  }

  /**
   * The hierarchy is copied before this group is appended, so each component's list holds its
   * ancestors plus this group and the caller's list stays unchanged.
   */
  private void addActionGroup(final ActionGroup group, final boolean forceInline, final List<ActionGroup> groupsHierarchy) {
    final ArrayList<ActionGroup> actionGroups = new ArrayList<>(groupsHierarchy);
    actionGroups.add(group);

    initActionGroupContainer(group, forceInline, actionGroups);

    // Components are rebuilt on every call, but a listener is registered only the first time a
    // group is seen; a nested group re-added during its parent's rebuild returns here.
    if (!_listenedGroups.add(group)) {
      return;
    }

    // On change, removes every component whose group list contains this group, which also covers
    // its nested groups because their lists include their ancestors, then rebuilds with the
    // captured forceInline and hierarchy.
    group.addChangeListener(new GroupChangeListener.Adapter() {
      @Override
      public void onItemsChanged() {
        final List<Component> components = new ArrayList<>();
        Collections.addAll(components, getComponents());

        for (final Component component : components) {
          if (hasGroupReference(component, group)) {
            remove(component);
          }
        }

        // Rebuilt components are appended at the container's end; in folding mode the layout's
        // sort restores item order.
        initActionGroupContainer(group, forceInline, actionGroups);

        revalidate();
        repaint();
      }
    });
  }

  /**
   * Either shows each child as its own tagged component, or shows the group as one container,
   * tagged with the group itself, holding its primary action button and a more toggle.
   */
  private void initActionGroupContainer(final ActionGroup group, final boolean forceInline, final List<ActionGroup> groupsHierarchy) {
    // invisible groups are not shown at all
    if (!group.isVisible()) {
      return;
    }

    final Action primaryAction = group.getPrimaryAction();
    if (primaryAction == null || group.isInline() || forceInline) {
      // show the group's items directly in the toolbar
      for (final Item childItem : group.getItems()) {
        // A separator is a 1x28 vertical line with 9px struts on each side, 19px wide, inside a
        // 5px top and bottom empty border. Child items that are not separators, groups or actions
        // get no component.
        if (childItem instanceof de.galbevo.firstspirit.ui.actions.Separator) {
          final JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
          separator.setPreferredSize(new Dimension(1, 28));
          final JPanel container = new JPanel();
          container.setLayout(new BoxLayout(container, BoxLayout.X_AXIS));
          container.add(Box.createHorizontalStrut(9));
          container.add(separator);
          container.add(Box.createHorizontalStrut(9));
          container.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
          setProperties(container, childItem, groupsHierarchy);
          add(container);
        } else if (childItem instanceof ActionGroup) {
          // Nested groups are not forced inline, so they take the compact form when they have a
          // primary action and are not inline.
          addActionGroup((ActionGroup) childItem, false, groupsHierarchy);
        } else if (childItem instanceof Action) {
          final AbstractButton actionButton = ActionsToolbars.createActionButton(getActionContext(),
              (Action) childItem, true, false);

          setProperties(actionButton, childItem, groupsHierarchy);
          add(actionButton);
        }
      }
    } else {
      // primary action button combined with a "more" button
      final JPanel container = new JPanel();
      container.setLayout(new BoxLayout(container, BoxLayout.X_AXIS));

      final AbstractButton button = ActionsToolbars.createActionButton(getActionContext(), primaryAction, false, false);
      final MoreToggleButton moreButton = ActionsToolbars.createMoreToggleButton(getActionContext(), group);

      connectButtons(button, moreButton);

      container.add(button);
      container.add(moreButton);

      setProperties(container, group, groupsHierarchy);

      add(container);
    }
  }

  /**
   * Components without a group list, such as the expand toggle, or that are not JComponents never
   * match, so rebuilds leave them in place.
   */
  private static boolean hasGroupReference(final Component component, final ActionGroup group) {
    if (component instanceof JComponent) {
      final JComponent jComponent = (JComponent) component;
      final List<ActionGroup> actionGroups = (List<ActionGroup>) jComponent.getClientProperty(PROPERTY_GROUPS);
      return actionGroups != null && actionGroups.contains(group);
    }

    return false;
  }

  /**
   * Returns null for untagged components; the layout counts them as others and the comparator
   * sorts them last.
   */
  private static Item getItem(final Component component) {
    if (component instanceof JComponent) {
      return (Item) ((JComponent) component).getClientProperty(PROPERTY_ITEM);
    }

    return null;
  }

  /**
   * Replaces the item but appends to an existing group list; every call site passes a newly
   * created component, so the list starts empty there.
   */
  private static void setProperties(final JComponent component, final Item item, final List<ActionGroup> groups) {
    component.putClientProperty(PROPERTY_ITEM, item);
    List<ActionGroup> actionGroups = (List<ActionGroup>) component.getClientProperty(PROPERTY_GROUPS);
    if (actionGroups == null) {
      actionGroups = new ArrayList<>();
      component.putClientProperty(PROPERTY_GROUPS, actionGroups);
    }
    actionGroups.addAll(groups);
  }

  /**
   * Makes a primary button and its more toggle highlight together. Icons are captured here, before
   * any listener changes them, and the disabled-selected icon serves as the more button's disabled
   * rollover icon.
   */
  private static void connectButtons(final AbstractButton button, final AbstractButton moreButton) {
    final Icon normalIcon = moreButton.getIcon();
    final Icon disabledIcon = moreButton.getDisabledIcon();
    final Icon disabledRolloverIcon = moreButton.getDisabledSelectedIcon();

    final ChangeListener listener = new ChangeListener() {
      @Override
      public void stateChanged(final ChangeEvent e) {
        // Rollover on an enabled more button is mirrored onto the primary button; any other
        // change, including any while the more button is disabled, copies the primary's rollover
        // onto the more button.
        if (e.getSource() == moreButton.getModel() && moreButton.getModel().isEnabled()) {
          button.getModel().setRollover(moreButton.getModel().isRollover());
        } else {
          final boolean isRollover = button.getModel().isRollover();
          moreButton.getModel().setRollover(isRollover);

          // A disabled Swing button paints its disabled icon, so the rollover look is imitated by
          // swapping that icon.
          if (!moreButton.getModel().isEnabled()) {
            moreButton.setDisabledIcon(isRollover ? disabledRolloverIcon : disabledIcon);
          }
        }
      }
    };

    // While the primary button is selected the more button shows its rollover icon, or the
    // disabled rollover icon when disabled; deselection restores the captured normal icon.
    button.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(final ItemEvent e) {
        if (e.getStateChange() == ItemEvent.SELECTED) {
          moreButton.setIcon(moreButton.isEnabled() ? moreButton.getRolloverIcon() : disabledRolloverIcon);
        } else if (e.getStateChange() == ItemEvent.DESELECTED) {
          moreButton.setIcon(normalIcon);
        }
      }
    });

    button.getModel().addChangeListener(listener);
    moreButton.getModel().addChangeListener(listener);
  }

  /**
   * Marker item with no content; it gives spacer panels a place in the item order.
   */
  private static class Spacer implements Item {
  }

  /**
   * Lays out visible components in one row in item order and collapses what does not fit. The
   * result is cached until invalidated, and both size queries run a layout first.
   */
  private class ActionsToolbarLayout implements LayoutManager2 {
    private final ItemComparator _comparator;
    private final Dimension _size;
    private boolean _valid;

    ActionsToolbarLayout() {
      _comparator = new ItemComparator(_items);
      _size = new Dimension();
    }

    /**
     * Any add or remove invalidates the cached layout.
     */
    @Override
    public void addLayoutComponent(final String name, final Component comp) {
      invalidateLayout(comp.getParent());
    }

    @Override
    public void addLayoutComponent(final Component comp, final Object constraints) {
      invalidateLayout(comp.getParent());
    }

    @Override
    public void removeLayoutComponent(final Component comp) {
      invalidateLayout(comp.getParent());
    }

    /**
     * Returns the shared _size instance that the layout pass fills.
     */
    @Override
    public Dimension preferredLayoutSize(final Container parent) {
      layoutContainer(parent);
      return _size;
    }

    /**
     * A minimum width of 0 lets the toolbar shrink below its content, which is what makes folding
     * happen.
     */
    @Override
    public Dimension minimumLayoutSize(final Container parent) {
      return new Dimension(0, preferredLayoutSize(parent).height);
    }

    @Override
    public Dimension maximumLayoutSize(final Container target) {
      return new Dimension(Integer.MAX_VALUE, preferredLayoutSize(target).height);
    }

    @Override
    public void invalidateLayout(final Container target) {
      _valid = false;
    }

    @Override
    public void layoutContainer(final Container parent) {
      if (_valid) {
        return;
      }

      final Insets insets = parent.getInsets();

      // Tagged components (items and spacers) add to itemsWidth, untagged ones such as the expand
      // toggle to othersWidth; invisible components are left out of layout.
      int itemsWidth = 0;
      int othersWidth = 0;
      final List<Component> components = new ArrayList<>();
      for (final Component component : parent.getComponents()) {
        if (component.isVisible()) {
          components.add(component);
          if (getItem(component) != null) {
            itemsWidth += component.getPreferredSize().width;
          } else {
            othersWidth += component.getPreferredSize().width;
          }
        }
      }

      // folding is needed when the items don't fit into the available width
      final boolean folding;

      // Right-to-left mode counts the toggle's width too, with one pixel of slack; the default
      // mode counts only items and insets, and a toolbar without item width never folds. Example:
      // width 300 with 320 of items and no insets folds.
      if (_ltr) {
        folding = parent.getWidth() < itemsWidth + othersWidth - 1;
      } else {
        folding = itemsWidth > 0 && itemsWidth + insets.left + insets.right > parent.getWidth();
      }
      // While folding, the toggle's width is reserved, e.g. 300 minus a 24px toggle leaves 276 for
      // items.
      int maximumWidth = parent.getWidth();
      if (folding) {
        maximumWidth -= othersWidth;
      }

      // The order is rebuilt before each sort because groups may have changed; reversing it puts
      // the last item first for right-to-left packing.
      _comparator.prepare();
      Collections.sort(components, (_ltr) ? Collections.reverseOrder(_comparator) : _comparator);

      boolean maximumSizeExceeded = false;

      final Rectangle rect = new Rectangle();
      rect.x = insets.left;

      // Right-to-left packing starts at the right end of the items but not beyond the space left
      // of the toggle; each item moves the cursor left before it is placed.
      if (_ltr) {
        rect.x = Math.min(rect.x + itemsWidth, parent.getWidth() - othersWidth);
      }

      _itemVisibility.clear();
      for (final Component component : components) {
        final Dimension size = component.getPreferredSize();

        final Item item = getItem(component);
        if (item != null) {
          if (_ltr) {
            // The flag is sticky: once one item fails to fit, every later item is hidden too, even
            // a smaller one that would fit. Example: limit 276, items 100, 150, 40 from x 0 end at
            // 100, 250 and 290, so only the third is hidden.
            maximumSizeExceeded |= folding && (rect.x - size.width < 0);
            rect.x -= size.width;
          } else {
            maximumSizeExceeded |= folding && (rect.x + size.width + insets.right > maximumWidth);
          }

          _itemVisibility.put(item, !maximumSizeExceeded);
          if (maximumSizeExceeded) {
            // Hidden items still get bounds, of zero size, so in the default mode the cursor does
            // not advance past them.
            size.setSize(0, 0);
          }
        } else if (folding) {
          rect.setLocation(parent.getWidth() - size.width + 1, rect.y);
        } else {
          size.setSize(0, 0);
        }

        rect.setSize(size);
        component.setBounds(rect);

        if (!_ltr) {
          rect.x += rect.width;
        }
      }

      // Width is the parent's current width rather than the content width; height is the bottom of
      // the last rectangle.
      _size.width = parent.getWidth();
      _size.height = (int) rect.getMaxY();
      _valid = true;
    }

    @Override
    public float getLayoutAlignmentX(final Container target) {
      return 0;
    }

    @Override
    public float getLayoutAlignmentY(final Container target) {
      return 0;
    }
  }

  /**
   * Orders components by their item's index in a depth-first flattening of the top-level entries,
   * each group before its children, e.g. [G1(a, G2(b)), spacer] gives G1, a, G2, b, spacer.
   * _groups is the toolbar's live list, so prepare must run before each sort.
   */
  private static class ItemComparator implements Comparator<Component> {
    private final List<Item> _groups;
    private final List<Item> _items;

    ItemComparator(final List<Item> groups) {
      _groups = groups;
      _items = new ArrayList<Item>();
    }

    void prepare() {
      _items.clear();
      for (final Item item : _groups) {
        if (item instanceof ActionGroup) {
          addItems((ActionGroup) item);
        } else {
          _items.add(item);
        }
      }
    }

    private void addItems(final ActionGroup group) {
      _items.add(group);
      for (final Item item : group.getItems()) {
        if (item instanceof ActionGroup) {
          addItems((ActionGroup) item);
        } else {
          _items.add(item);
        }
      }
    }

    /**
     * Null or unknown items become Integer.MAX_VALUE, tie with each other and sort after every
     * known item; Collections.sort is stable, so ties keep container order.
     */
    @Override
    public int compare(final Component c1, final Component c2) {
      int i1 = _items.indexOf(getItem(c1));
      int i2 = _items.indexOf(getItem(c2));

      i1 = (i1 != -1) ? i1 : Integer.MAX_VALUE;
      i2 = (i2 != -1) ? i2 : Integer.MAX_VALUE;

      return Integer.compare(i1, i2);
    }
  }

  /**
   * Collects the items the last layout marked hidden from each top-level group's children,
   * descending only into inline nested groups; a non-inline nested group is taken whole when the
   * group itself is marked hidden. Items absent from the map, and spacers, are skipped.
   */
  private static class ExpandActionGroup extends AbstractActionGroup {
    private final Map<Item, Boolean> _itemVisibility;

    ExpandActionGroup(final ActionContext context, final List<Item> groups, final Map<Item, Boolean> itemVisibility) {
      super(context, false);
      _itemVisibility = itemVisibility;
      for (final Item item : groups) {
        if (item instanceof ActionGroup) {
          append((ActionGroup) item);
        }
      }
    }

    private void append(final ActionGroup group) {
      for (final Item item : group.getItems()) {
        if (item instanceof ActionGroup && ((ActionGroup) item).isInline()) {
          append((ActionGroup) item);
        } else if (Boolean.FALSE.equals(_itemVisibility.get(item))) {
          add(item);
        }
      }
    }

    /**
     * Contents are fixed at construction, so there is nothing to refresh.
     */
    @Override
    protected void updateImpl() {
    }
  }

  /**
   * Opens the popup of collapsed items below the toggle and closes it on movement or on clicks
   * elsewhere.
   */
  private class ExpandAction extends AbstractAction {
    @Override
    public void actionPerformed(final ActionEvent e) {
      final Window owner = GuiUtil.getActiveWindow(getActionContext().requireSpecialist(UIAgent.TYPE).getApplicationWindow());
      final VerticalActionsToolbarWindow window = new VerticalActionsToolbarWindow(owner, getActionContext());

      // add the hidden items
      final ExpandActionGroup actionGroup = new ExpandActionGroup(getActionContext(), _items, _itemVisibility);
      window.addActionGroup(actionGroup);

      // compute window position, set it and show window
      final JToggleButton invoker = (JToggleButton) e.getSource();
      // Aligns the window's right edge with the toggle's right edge just below it, clamped at x 0.
      // Example: toggle at (1000, 50), 24x39, window 200 wide gives (824, 89).
      final Point location = invoker.getLocationOnScreen();
      location.translate(invoker.getWidth() - window.getWidth(), invoker.getHeight());
      if (location.x < 0) {
        location.x = 0;
      }
      window.setLocation(location);

      final List<? extends Container> observedComponents = Arrays.asList(owner, invoker);

      final ComponentAdapter componentAdapter = new ComponentAdapter() {
        @Override
        public void componentMoved(final ComponentEvent e) {
          window.setVisible(false);
        }
      };

      // hide window when the owner window or the invoker button is moved
      for (final Container component : observedComponents) {
        component.addComponentListener(componentAdapter);
      }

      // hide window when the mouse is released outside of it
      final AWTEventListener awtEventListener = new AWTEventListener() {
        @Override
        public void eventDispatched(final AWTEvent event) {
          // A mouse release on any Swing component outside the popup hides it; when that release
          // lands on the toggle itself it is consumed as well.
          if (event.getID() == MouseEvent.MOUSE_RELEASED) {
            final MouseEvent mouseEvent = (MouseEvent) event;
            final Object source = mouseEvent.getSource();
            if (source instanceof JComponent) {
              final Window srcWindow = SwingUtilities.getWindowAncestor((Component) source);
              if (!window.equals(srcWindow)) {
                window.setVisible(false);
                if (invoker.equals(source)) {
                  mouseEvent.consume();
                }
              }
            }
          }
        }
      };
      // Registered toolkit-wide for mouse events, so it is removed again in windowClosed below.
      Toolkit.getDefaultToolkit().addAWTEventListener(awtEventListener, AWTEvent.MOUSE_EVENT_MASK);

      // On close, removes both kinds of listener and deselects the toggle, which brings back its
      // expand icons.
      window.addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosed(final WindowEvent e) {
          for (final Container observedComponent : observedComponents) {
            observedComponent.removeComponentListener(componentAdapter);
          }

          Toolkit.getDefaultToolkit().removeAWTEventListener(awtEventListener);
          invoker.setSelected(false);
        }
      });
      // Selecting the toggle before showing the window switches it to the collapse icons.
      invoker.setSelected(true);
      window.setVisible(true);
    }
  }
}
