/*
 * Builds and maintains a Swing strip that shows the chain of store elements from the root down to
 * one element. The strip has a sync button on the left and one panel per element, each with a
 * label and a plus button that opens a popup of elements to navigate to. The constructors and
 * setElement call init to capture the host, the element and the read-only state, then call
 * refresh. On the event thread, refresh drops the old strip and calls createComponent to build a
 * new one. createComponent refills one path list that every ElementPanel and NavigationPopupMenu
 * holds, and BreadcrumbLayout collapses labels to their icons when width runs short. With global
 * registration, an inner listener rebuilds the strip on GUI property changes, user-setting changes
 * or change events for the shown element.
 */
package de.galbevo.firstspirit.client.gui.tree.store;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.base.control.RegistrationListener;
import de.galbevo.common.base.control.selection.SelectionEvents;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.common.util.Listable;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.pagestore.Body;
import de.galbevo.firstspirit.access.store.pagestore.Page;
import de.galbevo.firstspirit.access.store.pagestore.Section;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.agency.ActionAgent;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.client.AbstractGuiHost;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.WeakActionProcessingComponentProxy;
import de.galbevo.firstspirit.client.action.ActionManager;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.icons.OverlayIcon;
import de.galbevo.firstspirit.client.control.GuiPropertiesHandler;
import de.galbevo.firstspirit.client.control.GuiStoreElementContextMenuHandler;
import de.galbevo.firstspirit.client.control.StoreElementEvents;
import de.galbevo.firstspirit.client.control.UserSettingsHandler;
import de.galbevo.firstspirit.client.control.UserSettingsModel;
import de.galbevo.firstspirit.client.datatransfer.navigate.DropTargetNavigator;
import de.galbevo.firstspirit.client.gui.StoreElementIcons;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreRoot;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.tree.GuiStoreElementSelection;
import de.galbevo.firstspirit.common.gui.CustomLineBorder;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.ui.actions.Action;
import de.galbevo.firstspirit.ui.actions.DefaultActionContext;
import de.galbevo.firstspirit.ui.actions.Scope;
import de.galbevo.firstspirit.ui.actions.swing.SwingAction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TooManyListenersException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.MenuKeyEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Component that displays the navigation "breadcrumb" for a given element.
 */
@findbugs.SuppressWarnings("SE_BAD_FIELD")
public class GuiStoreElementBreadcrumb extends JPanel
{
  /**
   * Labels are sized to LABEL_HEIGHT + 2 = 26 px, and the navigation popup opens LABEL_HEIGHT + 4
   * = 28 px below its invoker.
   */
  private static final int LABEL_HEIGHT = 24;
  /**
   * Width of the struts placed between element panels; BreadcrumbLayout also uses it as padding in
   * its shrink calculation.
   */
  private static final int EVEN_GAP = 5;

  /**
   * Default for NavigationPopupMenu._usePageMenu: body and section popups are redirected to their
   * page, and a page lists its bodies with indented sections instead of sub menus.
   */
  static final boolean USE_PAGE_MENU = true;

  /**
   * Holds the current element first and the root last. The same instance is handed to every panel
   * and popup, and createComponent clears and refills it in place instead of replacing it.
   */
  private List<StoreElement> _pathList;
  private GuiStoreElement _element;
  private GuiHost _host;
  private JComponent _component;
  /**
   * Assigned only in getModelTypes of the processing component; onModelChange relies on that call
   * having happened first.
   */
  private ModelChangeDispatcher _dispatcher;
  private String _debugSuffix;
  private static final Class<GuiStoreElementBreadcrumb> LOGGER = GuiStoreElementBreadcrumb.class;
  /**
   * Filled by the registration callbacks of the processing component, so it can unregister from
   * every processor once the host is no longer valid.
   */
  private Set<ActionProcessor> _processors;
  private BreadCrumpActionProcessingComponent _breadCrumpActionProcessingComponent;
  private ActionManager _actionManager;
  /**
   * Once set to true, init keeps it true for any later element; only setReadOnly(false) clears it.
   */
  private boolean _isReadOnly;
            
  /**
   * Creates a GuiStoreElementBreadcrumb.
   *
   * @param element GuiStoreElement
   */
  public GuiStoreElementBreadcrumb(final GuiStoreElement element)
  {
    // Passes false, so no action processing component is created or registered.
    this(element, false);
  }

  /**
   * Creates a GuiStoreElementBreadcrumb.
   *
   * @param element    GuiStoreElement
   * @param registerForGlobalActionEvents flag whether to register for global or local action event handling
   */
  public GuiStoreElementBreadcrumb(final GuiStoreElement element, final boolean registerForGlobalActionEvents)
  {
    super(new BorderLayout(0, 0));
    // init must run first, because the rebuild reads _element, _host and _isReadOnly; the strip
    // appears only after the queued refresh has run on the event thread.
    init(element, registerForGlobalActionEvents);
    refresh();
  }

  /**
   * Sets the readonly mode. No actions will be added in this mode.
   * This mode will be activated automatically, if you pass a temporal store element.
   * But you can also activate it explicitly.
   */
  public void setReadOnly(final boolean readOnly)
  {
    // Rebuilds only on an actual change, since every refresh discards and recreates the whole
    // strip.
    if(_isReadOnly != readOnly)
    {
      _isReadOnly = readOnly;
      refresh();
    }
  }

  /**
   * Updates the current element.
   *
   * @param element GuiStoreElement
   */
  public void setElement(final GuiStoreElement element)
  {
    setElement(element, false);
  }

  /**
   * Updates the current element.
   *
   * @param element    GuiStoreElement
   * @param registerForGlobalActionEvents flag whether to register for global or local action event handling
   */
  public void setElement(final GuiStoreElement element, final boolean registerForGlobalActionEvents)
  {
    // With true, a new processing component is created and registered on each call; with false,
    // any component created earlier is left as it is.
    init(element, registerForGlobalActionEvents);
    refresh();
  }

  private void init(final GuiStoreElement element, final boolean registerForGlobalActionEvents)
  {
    // getHost is called on element right away, so a null element ends in a NullPointerException
    // here.
    _host = element.getHost();
    // A temporal element turns read-only mode on; a non-temporal one never turns off a read-only
    // mode that is already set.
    if(!_isReadOnly)
    {
      _isReadOnly = element.isTemporal();
    }
    // A new list for each element; within one element, createComponent reuses this instance for
    // every rebuild.
    _pathList = new ArrayList<StoreElement>(); // shared with the element panels and popup menus
    _element = element;
    // Captured once per element and appended by toString, which identifies this breadcrumb in the
    // trace messages logged on unregistering.
    _debugSuffix = " (" + AccessImplUtil.getElementLogString(element.getStoreElement()) + ")";
    // Reset for each element, so processors recorded for an earlier processing component are no
    // longer tracked.
    _processors = new HashSet<ActionProcessor>();
    if (registerForGlobalActionEvents)
    {
      _breadCrumpActionProcessingComponent = new BreadCrumpActionProcessingComponent();
      // Registered through WeakActionProcessingComponentProxy with the processor found by LookUp;
      // the field keeps this breadcrumb's own reference to the component.
      LookUp.<ActionProcessor>getNotNull(ActionProcessor.class).register(WeakActionProcessingComponentProxy.create(_breadCrumpActionProcessingComponent));
    }
  }

  private void refresh()
  {
    // Deferred to the event thread so the Swing tree is changed only there; each call queues its
    // own full rebuild.
    EventDispatchThreadHelper.invokeLater(new Runnable()
    {
      public void run()
      {
        if (_component != null)
        {
          remove(_component);
        }
        // With no element or no store element, the panel is left empty once the old strip is
        // removed.
        if (_element != null && _element.getStoreElement() != null)
        {
          _component = createComponent();
          add(_component, BorderLayout.CENTER);
        }

        // Lays out the newly added strip at once instead of waiting for a later layout pass.
        validate();
      }
    });
  }

  private JComponent createComponent()
  {

    // Component is made up as follows:
    // container - sync button (west) - breadcrumb panels (center)

    // panels: ElementPanels separated by gaps of EVEN_GAP; labels within these panels shrink to their
    // icon if available space is low

    JPanel container = new JPanel(new BorderLayout(0, 0));
    container.setBorder(null);

    // BreadcrumbLayout expects element panels and struts to alternate, which the insertion order
    // below produces.
    JPanel breadcrumb = new JPanel(new BreadcrumbLayout());

    GuiStoreElement parent = _element;

    if (parent != null)
    {
      // Add 'special' element if element has children
      final StoreElement parentElement = parent.getStoreElement();
      if (parentElement != null)
      {
        final Listable<IDProvider> pidListable = parentElement.getChildren(IDProvider.class, false);
        // Only an element with at least one IDProvider child gets the trailing panel. It is built
        // with useThis true and an empty path list, so its popup lists the element's own children
        // and marks none of them bold.
        if (pidListable.getFirst() != null)
        {
          breadcrumb.add(new ElementPanel(_host, Collections.<StoreElement>emptyList(), parent, true, _isReadOnly), 0);
        }
      }
    }

    // Cleared in place because the panels and popups of this breadcrumb all share this list.
    _pathList.clear();

    // Walks from the current element up to the root, inserting at index 0 each time, so the root
    // ends up leftmost. For element A under P under root R, the children become R, strut, P,
    // strut, A, strut, trailing panel, which puts every element panel at an even index.
    while (parent != null)
    {
      _pathList.add(parent.getStoreElement());
      breadcrumb.add(Box.createHorizontalStrut(EVEN_GAP), 0);
      // All panels receive the same list; when a popup is opened later, it sees the complete path,
      // not only the entries added up to this iteration.
      ElementPanel elementPanel = new ElementPanel(_host, _pathList, parent, false, _isReadOnly);
      // A size of 1 means this iteration is handling the current element itself.
      if (_pathList.size() == 1)
      {
        // special for the current element: set minimum size
        // to avoid "concatenated names and icons"
        // this minimum will always be assigned.
        elementPanel.setMinimumSize(new Dimension(110, elementPanel.getMinimumSize().height));
      }
      breadcrumb.add(elementPanel, 0);
      parent = parent.getParent();
    }

    final Store.Type storeType = _element != null ? _element.getStoreType() : Store.Type.GLOBALSTORE;
    Icon icon;
    Icon rolloverIcon;
    if (storeType != null)
    {
      // The icon is looked up by the store type's name, and the rollover variant overlays the
      // synchronize hover image on it.
      icon = IconLibrary.getIcon("tabs/sync_" + storeType.getName());
      rolloverIcon = IconLibrary.getCachedOverlay(icon, IconLibrary.tabSynchronizeHover);
    }
    else
    {
      // Without a store type, a transparent placeholder is used for both states, so hovering
      // changes nothing.
      icon = IconLibrary.transparent19x19;
      rolloverIcon = icon;
    }

    final GuiHostDelegatingSpecialistsBroker broker = GuiHostDelegatingSpecialistsBroker.from(_host);
    // The sync action is created by key through the ActionAgent, in a component-scoped context
    // whose single model is the displayed store element.
    final DefaultActionContext actionContext = new DefaultActionContext(broker, this, Scope.COMPONENT);
    actionContext.setModels(Collections.<Object>singleton(_element.getStoreElement()));
    final ActionAgent actionAgent = broker.requireSpecialist(ActionAgent.TYPE);
    final Action action = actionAgent.createAction("SYNCTAB_ACTION", actionContext);
    final SwingAction syncTabAction = SwingAction.create(actionContext, action);
    final JButton syncBtn = new JButton(syncTabAction);
    // The button shows only its icon; in editable mode the action text appears as its tooltip
    // instead.
    syncBtn.setHideActionText(true);

    syncBtn.setIcon(icon);
    if(!_isReadOnly)
    {
      syncBtn.setToolTipText(action.getText());
      syncBtn.setRolloverIcon(rolloverIcon);
    }
    // All button decoration and focus handling is turned off, so only the icon is drawn.
    syncBtn.setBorder(null);
    syncBtn.setFocusable(false);
    syncBtn.setFocusPainted(false);
    syncBtn.setBorderPainted(false);
    syncBtn.setContentAreaFilled(false);
    syncBtn.setRequestFocusEnabled(false);
    // In read-only mode the button also gets no tooltip and no rollover icon.
    if(_isReadOnly)
    {
      syncBtn.setEnabled(false);
    }
    container.add(syncBtn, BorderLayout.WEST);
    container.add(breadcrumb, BorderLayout.CENTER);
    return container;
  }

  private ActionManager getActionManager()
  {
    // Fetched from the host on first use and cached for the life of this breadcrumb.
    if (_actionManager == null)
    {
      _actionManager = _host.getActionManager();
    }
    return _actionManager;
  }

  private javax.swing.Action getAction(String key)
  {
    // An unknown key raises IllegalStateException instead of returning null.
    final javax.swing.Action action = getActionManager().getAction(key);
    if (action == null)
    {
      throw new IllegalStateException("invalid action key: " + key);
    }
    return action;
  }

  private static ActionProcessor getActionProcessor(GuiStoreElement guiElement)
  {
    // The cast throws ClassCastException for a GuiStoreElement that is not an
    // AbstractGuiStoreElement. The double-click handler of BreadcrumbMenu checks this with
    // instanceof first; the other callers do not.
    return ((AbstractGuiStoreElement)guiElement).getActionProcessor();
  }

  @Override
  public String toString()
  {
    return super.toString() + _debugSuffix;
  }

  /**
   * Lays all children out in one row. The positions are computed in a single pass and cached until
   * invalidateLayout is called, and size queries trigger that pass.
   */
  private static class BreadcrumbLayout implements LayoutManager2
  {
    // optimization: re use fields (avoid instantiation)
    private final Dimension _containerSize;
    /**
     * Set at the end of layoutContainer and cleared by any add, any remove or invalidateLayout.
     */
    private boolean _valid;

    public BreadcrumbLayout()
    {
      _containerSize = new Dimension(0, 0);
    }

    // LayoutManager interface

    public void addLayoutComponent(String name, Component comp)
    {
      invalidateLayout(comp.getParent());
    }

    public void removeLayoutComponent(Component comp)
    {
      invalidateLayout(comp.getParent());
    }

    // LayoutManager2 interface

    public void addLayoutComponent(Component comp, Object constraints)
    {
      invalidateLayout(comp.getParent());
    }

    public float getLayoutAlignmentX(Container target)
    {
      return 0.0f;
    }

    public float getLayoutAlignmentY(Container target)
    {
      return 0.0f;
    }

    public void invalidateLayout(Container target)
    {
      _valid = false;
    }

    public Dimension preferredLayoutSize(Container parent)
    {
      // The preferred size is a by-product of a full layout pass; while the layout is still valid,
      // the cached size comes back unchanged.
      layoutContainer(parent);
      return _containerSize;
    }

    public Dimension minimumLayoutSize(Container parent)
    {
      final Dimension d = preferredLayoutSize(parent);
      // A width of 0 lets the container be squeezed, because layoutContainer handles narrow space
      // by collapsing labels.
      d.width = 0;
      return d;
    }

    @Override
    public Dimension maximumLayoutSize(Container target)
    {
      final Dimension d = preferredLayoutSize(target);
      // Unbounded width with the preferred height: the strip may stretch horizontally but keeps
      // its height.
      d.width = Integer.MAX_VALUE;
      return d;
    }

    public void layoutContainer(Container parent)
    {
      // cache values for later calls, since this method gets called several times during painting
      if (_valid)
      {
        return;
      }

      Component[] children = parent.getComponents();
      // An empty container returns without touching _containerSize or _valid, so any earlier size
      // is reported again.
      if (children == null || children.length == 0)
      {
        return;
      }
      int maxHeight = 0;
      final Insets insets = parent.getInsets();
      // Measures against the visible part of the parent, which therefore must be a JComponent.
      final int availableWidth = ((JComponent)parent).getVisibleRect().width - insets.left - insets.right;
      int neededWidth = 0;

      for (Component child : children)
      {
        if (child.isVisible())
        {
          neededWidth += child.getPreferredSize().width;
        }
      }
      // Two modes: if all preferred widths fit, they are used as they are; otherwise labels are
      // collapsed as computed below.
      final boolean spaceIsAvailable = availableWidth >= neededWidth;

      // Starts at the top-left inside the insets; rect.x advances by each child's width.
      final Rectangle rect = new Rectangle(parent.getInsets().left, parent.getInsets().top, 0, 0);

      if (spaceIsAvailable)
      {
        // take place (enough space available)
        for (Component child : children)
        {
          if (child.isVisible())
          {
            rect.width = child.getPreferredSize().width;
            rect.height = child.getPreferredSize().height;
            maxHeight = Math.max(rect.height, maxHeight);
            setBounds(child, rect);
            rect.x += rect.width;
          }
        }
      }
      else
      {
        // shrink (not enough space available)
        final Map<Component, Integer> widthMap = new HashMap<Component, Integer>();
        neededWidth = 0;
        boolean paintLabel = true;
        boolean anyLabelPainted = false;
        // first pass: calculate widths, starting from the rightmost component
        for (int i = children.length - 1; i > -1; --i)
        {
          final Component child = children[i];
          if (child.isVisible())
          {
            int width = child.getPreferredSize().width;
            if (child instanceof ElementPanel)
            {
              // ElementPanel: once there is not enough space left, its label (and the labels of
              // all panels further left) is shrunk to its icon
              final int defaultPadding = EVEN_GAP;
              // Width still free to the left of the components measured so far, less one gap.
              final int availableCompoundSpace = availableWidth - neededWidth - EVEN_GAP;
              final ElementPanel elementPanel = (ElementPanel)child;
              // Adds up the widths of the plus button and the strut that come before the label
              // inside the panel.
              int widthToPreviousLabel = 0;
              for (Component c : elementPanel.getComponents())
              {
                if (c instanceof BreadcrumbLabel)
                {
                  final int widthToThisLabel = ((BreadcrumbLabel)c).getIcon().getIconWidth();
                  // estimated space needed by the panels further left (one panel per two components)
                  int gozintb = i / 2 * (widthToPreviousLabel + widthToThisLabel + defaultPadding);
                  gozintb -= EVEN_GAP; // get rid of surplus at the left side of the leftmost
                  if (gozintb < 0)
                  {
                    gozintb *= -1;
                  }
                  // Works as a latch: the check runs only while paintLabel is true, so once one
                  // panel fails, every panel further left keeps its text hidden without being
                  // tested.
                  if (paintLabel)
                  {
                    // if you have really enough space, then paint the text.
                    paintLabel = availableCompoundSpace - gozintb - child.getPreferredSize().width - EVEN_GAP > 0;
                    anyLabelPainted |= paintLabel;
                  }
                  if (!paintLabel)
                  {
                    // text should not be painted
                    // so use just icon, shrink to that width
                    width -= c.getPreferredSize().width;
                    width += widthToThisLabel;
                  }
                  // Makes the label lay itself out again at the narrower bounds it is about to
                  // receive.
                  c.invalidate();
                }
                else
                {
                  widthToPreviousLabel += c.getPreferredSize().width;
                }
              }
              // The current element's panel keeps at least the 110 px minimum set in
              // createComponent, even when its label is collapsed.
              if (child.isMinimumSizeSet())
              {
                // special case: see "setMinimumSize" call in createComponent
                width = Math.max(width, child.getMinimumSize().width);
              }
            }
            // Struts and any component other than an ElementPanel keep their preferred width.
            widthMap.put(child, width);
            neededWidth += width;
          }
        }

        // Free width is handed back to collapsed components from the right until it is used up, so
        // a label near the current element can regain its text.
        if (neededWidth < availableWidth)
        {
          // free space left: give it to components that accepted a smaller width than their
          // preferred value, starting from the rightmost
          for (int i = children.length - 1; i > -1; --i)
          {
            final Component child = children[i];
            final Integer childWidth = widthMap.get(child);
            final int preferredWidth = child.getPreferredSize().width;
            if (preferredWidth > childWidth)
            {
              // we want even more space; maybe we will get it.
              final int widthToAdd = Math.min(preferredWidth - childWidth, availableWidth - neededWidth);
              widthMap.put(child, childWidth + widthToAdd);
              neededWidth += widthToAdd;
            }
            if (neededWidth >= availableWidth)
            {
              break;
            }
          }
        }

        // The shift applies only when every label is collapsed and the row is still too wide.
        if (!anyLabelPainted && neededWidth > availableWidth)
        {
          // fit the rightmost labels
          rect.x = availableWidth - neededWidth;
        }

        // Final pass: places every child left to right at the width stored in widthMap.
        for (Component child : children)
        {
          // place the components with their calculated widths
          rect.width = widthMap.get(child);
          rect.height = child.getPreferredSize().height;
          maxHeight = Math.max(rect.height, maxHeight);
          setBounds(child, rect);
          rect.x += rect.width;
        }
      }

      // The width runs from the left inset to the right edge of the last placed child, plus both
      // insets; the height is that of the tallest child, without insets.
      _containerSize.width = (int)(rect.getMaxX() + insets.left + insets.right);
      _containerSize.height = maxHeight;
      _valid = true;
    }

    private static void setBounds(final Component child, final Rectangle rect)
    {
      child.setBounds(rect.x, rect.y, rect.width, rect.height);
      // Revalidating makes the inner BoxLayout of an ElementPanel fit its button and label into
      // the new bounds.
      if (child instanceof JComponent)
      {
        ((JComponent)child).revalidate();
      }
    }
  }

  /**
   * Label for one element that can narrow down to its icon; it shows the full text as a tooltip
   * when cut, and draws a divider line while hovered.
   */
  public static class BreadcrumbLabel extends JLabel
  {
    private boolean _hoverEnabled;

    public BreadcrumbLabel(final GuiStoreElement guiElement)
    {
      super(guiElement.getLanguageSpecificLabel());
      GuiUtil.setGuiTestName(this, "LABEL." + guiElement.getLanguageSpecificLabel());
      // allow the label to shrink horizontally
      this.setMinimumSize(new Dimension(0, getPreferredSize().height));
      setName("tabBreadcrumbLabel");
      // Any non-null tooltip text registers the label with Swing's tooltip manager, so
      // getToolTipText(MouseEvent) is asked for each tooltip.
      setToolTipText("");
      // The element-specific color is applied only when one exists; otherwise the look-and-feel
      // foreground stays.
      final Color color = GUIResources.getForeground(guiElement.getStoreElement());
      if (color != null)
      {
        this.setForeground(color);
      }
    }

    @Override
    public String getToolTipText(MouseEvent e)
    {
      // A visible width one pixel below the preferred width counts as fully painted and returns
      // null; at any other width the full text is offered as an HTML tooltip.
      final boolean wholeTextPainted = getVisibleRect().width + 1 == getPreferredSize().width;
      if (!wholeTextPainted)
      {
        // do not let tooltip pop up when component is wide enough to paint the entire text
        return "<html><span style=\"font-size: 11pt\">" + getText();
      }
      return null;
    }

    @Override
    public Point getToolTipLocation(MouseEvent event)
    {
      final Point p = getLocation();
      // Moves the tooltip 7 px right and 3 px down from the label's location.
      p.translate(7, 3);
      return p;
    }

    private boolean displayText()
    {
      // The text counts as hidden only when the visible width equals the icon width.
      return getVisibleRect().width != getIcon().getIconWidth();
    }

    private void setHoverEnabled(boolean b)
    {
      _hoverEnabled = b;
    }

    @Override
    protected void paintComponent(Graphics g)
    {
      super.paintComponent(g);
      // paints a hovering line between icon & label
      // when text is not painted
      if (_hoverEnabled && !displayText())
      {
        final Color col = g.getColor();
        g.setColor(UIManager.getColor("activeCaptionBorder"));
        // The line sits at the right edge of the icon; the previous graphics color is restored
        // afterwards.
        final int x = getIcon().getIconWidth();
        g.drawLine(x, 0, x, getHeight());
        g.setColor(col);
      }
    }
  }

  /**
   * Sub-menu entry in a navigation popup for an element that has children; its items are built
   * each time it opens and dropped when it closes.
   */
  public static class BreadcrumbMenu extends JMenu
  {
    private NavigationPopupMenu _popupMenu;
    private MouseAdapter _mouseListener;

    public BreadcrumbMenu(final GuiStoreElement guiElement, final NavigationPopupMenu navigationPopupMenu)
    {
      super(guiElement.getLanguageSpecificLabel());
      this._popupMenu = navigationPopupMenu;
      final IDProvider idProvider = guiElement.getStoreElement();
      final List<Icon> icons = new ArrayList<Icon>();
      icons.add(IconLibrary.popupMenuIconBackground);
      // The element-type icon is laid over the background only when there is a store element.
      if (idProvider != null)
      {
        icons.add(StoreElementIcons.getSimpleIcon(idProvider.getClass()));
      }
      setIcon(new OverlayIcon(icons.toArray(new Icon[icons.size()])));

      getPopupMenu().addPopupMenuListener(new PopupMenuListener()
      {
        public void popupMenuCanceled(PopupMenuEvent e)
        {
        }

        public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
        {
          // Discarding the items on close means the next opening rebuilds them from the element's
          // current children.
          removeAll();
        }

        public void popupMenuWillBecomeVisible(PopupMenuEvent e)
        {
          // Filled through the owning NavigationPopupMenu, so items on the shared path list appear
          // in bold here too.
          navigationPopupMenu.createMenuItems(BreadcrumbMenu.this, new IDProviderWrapper(idProvider));
        }
      });

      this._mouseListener = createMouseListener(guiElement, navigationPopupMenu);
      addMouseListener(_mouseListener);
      installDragNavigationSupport();
    }

    public MouseAdapter getMouseListener()
    {
      return _mouseListener;
    }

    private MouseAdapter createMouseListener(final GuiStoreElement guiElement, final NavigationPopupMenu navigationPopupMenu)
    {
      return new MouseAdapter()
      {
        public void mouseClicked(final MouseEvent e)
        {
          // A double click or a middle click opens the element instead of only expanding the menu.
          if (e.getClickCount() == 2 || SwingUtilities.isMiddleMouseButton(e))
          {
            SwingUtilities.invokeLater(new Runnable()
            {
              public void run()
              {
                // The whole navigation popup is hidden before the element is opened.
                navigationPopupMenu.setVisible(false);
                if(guiElement instanceof AbstractGuiStoreElement)
                {
                  ClientUtil.show(guiElement).actionProcessor(getActionProcessor(guiElement)).configureFrom(e).execute();
                }
              }
            });
          }
        }
      };
    }

    @Override
    public void processMenuKeyEvent(MenuKeyEvent event)
    {
      super.processMenuKeyEvent(event);
    }

    private void installDragNavigationSupport()
    {
      // The drop target never accepts data. It only reports where a drag is to the
      // DropTargetNavigator, so dragging over the menu can still be followed.
      final DropTarget dt = new DropTarget();
      dt.setComponent(this);
      try
      {
        dt.addDropTargetListener(new DropTargetAdapter()
        {
          @Override
          public void dragEnter(DropTargetDragEvent dtde)
          {
            DropTargetNavigator.getInstance().update(dtde.getLocation());
            // The pointer location is reported before the drag is rejected, so nothing can be
            // dropped onto the menu item.
            dtde.rejectDrag();
          }
                    
          public void dragOver(DropTargetDragEvent dtde)
          {
            dtde.rejectDrag();
          }
                    
          @Override
          public void dragExit(DropTargetEvent dte)
          {
            // On exit, the location of the component is reported rather than the pointer position.
            final Point location = dte.getDropTargetContext().getComponent().getLocation();
            DropTargetNavigator.getInstance().update(location);
          }
              
          @Override
          public void drop(DropTargetDropEvent dtde)
          {
            dtde.rejectDrop();
          }
              
        });
      }
      catch (TooManyListenersException exc)
      {
      }
    }
  }
  /**
   * Panel for one path element: a plus button that toggles a navigation popup and, except in the
   * trailing panel, the element's label, both sharing one hover effect.
   */
  public static class ElementPanel extends JPanel
  {
    private final GuiHost _host;
    private final List<StoreElement> _pathList;
    private final GuiStoreElement _guiElement;
    private final boolean _useThis;
    private HoverEffect _hoverEffect;
    private NavigationPopupMenu _popupMenu;

    public ElementPanel(final GuiHost host, final List<StoreElement> pathList, final GuiStoreElement guiElement, final boolean useThis, final boolean isReadOnly)
    {
      setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
      setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
      GuiUtil.setGuiTestName(this, guiElement.getLanguageSpecificLabel());
      this._host = host;
      this._pathList = pathList;
      this._guiElement = guiElement;
      // True only for the trailing panel: it shows no label, and its popup lists this element's
      // own children instead of those of its parent.
      this._useThis = useThis;
      final IDProvider element = guiElement.getStoreElement();
      // Without a store element the panel stays empty and gets no listeners; _hoverEffect stays
      // null.
      if(element == null)
      {
        return;
      }

      final MouseAdapter adapter = new MouseAdapter()
      {
        public void mouseEntered(MouseEvent e)
        {
          _hoverEffect.setEnabled(true);
        }

        public void mouseExited(MouseEvent e)
        {
          // While this panel's popup is showing, leaving the panel keeps the highlight; the
          // popup's own listener clears it when it closes.
          if (_popupMenu == null || !_popupMenu.isVisible())
          {
            _hoverEffect.setEnabled(false);
          }
        }
      };

      setOpaque(true);

      // Read-only panels get no listeners at all, so they neither highlight nor open anything.
      if(!isReadOnly)
      {
        addMouseListener(adapter);
      }

      final BreadcrumbLabel elLabel = new BreadcrumbLabel(guiElement);
      if(!isReadOnly)
      {
        elLabel.addMouseListener(adapter);
      }

      Icon icon = StoreElementIcons.getSimpleIcon(element.getClass());

      // A write-locked element gets an overlay icon and, further down, italic text.
      if (element.getWriteLock())
      {
        icon = new OverlayIcon(icon, IconLibrary.breadcrumbOverlayWriteLock);
      }

      elLabel.setIcon(icon);
      if (element.getWriteLock())
      {
        elLabel.setFont(elLabel.getFont().deriveFont(Font.ITALIC)); // mark text when element is locked
      }
      elLabel.setBorder(new EmptyBorder(2, 0, 2, 5));
      // The preferred size is widened by 3 px and fixed at a height of 26 px, so all panels line
      // up.
      elLabel.setPreferredSize(new Dimension(elLabel.getPreferredSize().width + 1 + 2, LABEL_HEIGHT + 2));

      final JLabel childrenButton = new JLabel(IconLibrary.breadcrumbPlus);
      if(!isReadOnly)
      {
        childrenButton.addMouseListener(adapter);
      }

      if(!isReadOnly)
      {
        childrenButton.addMouseListener(new MouseAdapter()
        {
          @Override
          public void mousePressed(final MouseEvent e)
          {
            // Pressing, not clicking, toggles the popup, so it opens without waiting for the mouse
            // to be released.
            toggleNavigationPopup(childrenButton);
          }
        });
      }
      childrenButton.setBorder(new EmptyBorder(0, 1, 0, 1));
      childrenButton.setPreferredSize(new Dimension(childrenButton.getPreferredSize().width + 2, LABEL_HEIGHT + 2));
      // The button is added first, so inside the panel it sits left of the label.
      add(childrenButton);

      if (_useThis)
      {
        // The trailing panel highlights only its button; otherwise the label gets the primary
        // highlight and the button the secondary one.
        _hoverEffect = new HoverEffect(childrenButton, null);
      }
      else
      {
        _hoverEffect = new HoverEffect(elLabel, childrenButton);
      }

      // Runs right after construction so both components start with the 1 px empty padding that
      // the line border later replaces; their size stays the same on hover.
      _hoverEffect.setEnabled(false);

      if (!_useThis)
      {
        if(!isReadOnly)
        {
          // Decides after the multi-click interval whether a left click was a single click (popup)
          // or a multi click (open element).
          elLabel.addMouseListener(new BreadcrumbLabelPopupHelper(guiElement, elLabel, childrenButton));
        }
        // This 1 px strut is counted together with the button as the width before the label in
        // BreadcrumbLayout.
        add(Box.createHorizontalStrut(1));
        add(elLabel);
      }
    }

    private void showGuiElementPopup(MouseEvent e, final GuiStoreElement guiElement, final BreadcrumbLabel elLabel)
    {
      final List<GuiStoreElement> guiElements = new ArrayList<GuiStoreElement>();
      guiElements.add(guiElement);
      final ActionProcessor processor = getActionProcessor(guiElement);
      // Two selection events come first, the store's selection and then a context-menu selection
      // holding only this element; after them the context menu is opened at the click point.
      processor.process(SelectionEvents.select(GuiStoreElementSelection.getSelectionStore(guiElement.getStoreType())));
      processor.process(SelectionEvents.select(new GuiStoreElementSelection(
                    GuiStoreElementSelection.CONTEXT_MENU, guiElements, guiElement)));
      processor.process(GuiStoreElementContextMenuHandler.<GuiStoreElement> open(elLabel, e.getX(), e.getY(), false));
    }

    private void toggleNavigationPopup(final JLabel invoker)
    {
      final NavigationPopupMenu popupMenu = getPopupMenu();

      // Null when there is no element to list; the click then does nothing.
      if (popupMenu != null)
      {
        if (popupMenu.isVisible())
        {
          popupMenu.setVisible(false);
        }
        else
        {
          // Items are rebuilt before each showing, so changes made since the last time appear.
          popupMenu.refresh();
          if (invoker.isDisplayable())
          {
            // Opens just to the right of the button and below the label row.
            popupMenu.show(invoker, invoker.getPreferredSize().width + 1, LABEL_HEIGHT + 4);
          }
        }
      }
    }

    private NavigationPopupMenu getPopupMenu()
    {
      // The menu object is built once per panel and reused; only its items are rebuilt on each
      // toggle.
      if (_popupMenu == null)
      {
        final IDProvider element = _guiElement.getStoreElement();
        final IDProviderWrapper wrapper;
        if (_guiElement instanceof GuiStoreRoot)
        {
          if (element == null)
          {
            return null;
          }
          // For the root, the trailing panel lists the root's children; other panels get a wrapper
          // with no element, which lists one entry per store type.
          wrapper = new IDProviderWrapper(element.getProject().getUserService(), _useThis ? element : null);
        }
        else
        {
          final GuiStoreElement parent = _guiElement.getParent();
          // The trailing panel lists the element's children; other panels list the parent's
          // children, that is the element and its siblings.
          final IDProvider wrapperElement = _useThis ? element : (parent != null ? parent.getStoreElement() : null);
          if (wrapperElement == null)
          {
            return null;
          }
          wrapper = new IDProviderWrapper(wrapperElement);
        }
        _popupMenu = new NavigationPopupMenu(_host, _pathList, wrapper);
        // Ties the panel's highlight to whether its popup is showing.
        _popupMenu.addPopupMenuListener(new PopupMenuListener()
        {
          public void popupMenuWillBecomeVisible(PopupMenuEvent e)
          {
            _hoverEffect.setEnabled(true);
          }

          public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
          {
            _hoverEffect.setEnabled(false);
          }

          public void popupMenuCanceled(PopupMenuEvent e)
          {
            _hoverEffect.setEnabled(false);
          }
        });
      }
      return _popupMenu;
    }

    private class BreadcrumbLabelPopupHelper extends MouseAdapter implements Runnable
    {
      private final GuiStoreElement _element;
      private final BreadcrumbLabel _elLabel;
      private final JLabel _childrenButton;

      private final long _multiClickInterval;
      /**
       * Volatile because run() reads these fields after its sleep, while mouseClicked keeps
       * updating them.
       */
      private volatile int _clickCounter;
      private volatile MouseEvent _lastClickEvent;

      BreadcrumbLabelPopupHelper(final GuiStoreElement element, final BreadcrumbLabel elLabel, final JLabel childrenButton)
      {
        this._element = element;
        this._elLabel = elLabel;
        _childrenButton = childrenButton;
        // The wait before deciding is the multi-click interval reported by GuiUtil.
        _multiClickInterval = GuiUtil.getMultiClickInterval();
        _clickCounter = 0;
      }

      public void mouseClicked(final MouseEvent e)
      {
        if (SwingUtilities.isLeftMouseButton(e))
        {
          _lastClickEvent = e;
          // Only the first click of a series schedules run(); later clicks within the interval
          // only raise the counter.
          if (_clickCounter == 0)
          {
            // run() sleeps, so it is handed to GuiUtil.execute instead of being called from the
            // listener.
            GuiUtil.execute(this);
          }
          _clickCounter++;
        }
      }

      @Override
      public void mouseReleased(final MouseEvent e)
      {
        if (SwingUtilities.isMiddleMouseButton(e))
        {
          // A middle-button release opens the element in a new tab.
          ClientUtil.show(_element).actionProcessor(getActionProcessor(_element)).configureFrom(e).forceNewTab(true).execute();
        }
        else
        {
          // The popup trigger is checked on both press and release, because platforms differ on
          // which of these events carries it.
          if (e.isPopupTrigger())
          {
            showGuiElementPopup(e, _element, _elLabel);
          }
        }
      }

      @Override
      public void mousePressed(final MouseEvent e)
      {
        if (e.isPopupTrigger())
        {
          showGuiElementPopup(e, _element, _elLabel);
        }
      }

      public void run()
      {
        try
        {
          Thread.sleep(_multiClickInterval);
          // More than one click during the wait means the element is opened.
          if (_clickCounter > 1)
          {
            ClientUtil.show(_element).actionProcessor(getActionProcessor(_element)).configureFrom(_lastClickEvent).execute();
            // element has been opened by a multi click. thus clear hover effect.
            EventDispatchThreadHelper.invokeLater(new Runnable()
            {
              public void run()
              {
                _hoverEffect.setEnabled(false);
              }
            });
                      
          }
          else
          {
            // A single click behaves like pressing the plus button and toggles the popup on the
            // event thread.
            SwingUtilities.invokeLater(new Runnable()
            {
              public void run()
              {
                toggleNavigationPopup(_childrenButton);
              }
            });
          }
          // Resetting the counter lets the next click schedule a new check.
          _clickCounter = 0;
        }
        catch (InterruptedException e1)
        {
        }
      }
    }

    /**
     * Switches one or two components between a 1 px empty inset and a 1 px line border, so
     * highlighting never changes their size.
     */
    private static class HoverEffect
    {
      private final JComponent _comp1;
      private final JComponent _comp2;
      private final Border _sourceBorder;
      private final Border _targetBorder;

      HoverEffect(JComponent comp1, JComponent comp2)
      {
        this._comp1 = comp1;
        this._comp2 = comp2;

        // The original borders are captured once, and every state wraps them.
        _sourceBorder = comp1.getBorder();
        _targetBorder = comp2 != null ? comp2.getBorder() : null;

        _comp1.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1),
                        _sourceBorder));

      }

      public void setEnabled(boolean b)
      {
        if (b)
        {
          _comp1.setBorder(BorderFactory.createCompoundBorder(new CustomLineBorder(1, 1, 1, 1),
                          _sourceBorder));
          if (_comp2 != null)
          {
            _comp2.setBorder(BorderFactory.createCompoundBorder(new CustomLineBorder(1, 1, 1, 1),
                            _targetBorder));
          }
        }
        else
        {
          _comp1.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1),
                          _sourceBorder));
          if (_comp2 != null)
          {
            _comp2.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1),
                            _targetBorder));
          }
        }
        // A BreadcrumbLabel is told as well, so it draws its divider line while highlighted.
        if (_comp1 instanceof BreadcrumbLabel)
        {
          ((BreadcrumbLabel)_comp1).setHoverEnabled(b);
        }
        if (_comp2 instanceof BreadcrumbLabel)
        {
          ((BreadcrumbLabel)_comp2).setHoverEnabled(b);
        }
      }
    }
  }

  /**
   * NavigationPopupMenu is the PopupMenu that will be created whenever the navigation button or label of a
   * GuiStoreElement is clicked. It lists the children of the wrapped element. If a child is
   * part of the path that defines the entire store path of the given element, it will be displayed in bold font.
   */
  public static class NavigationPopupMenu extends JPopupMenu
  {
    /**
     * Each instance copies the constant, so body, section and page handling is decided per menu.
     */
    private boolean _usePageMenu = USE_PAGE_MENU;

    private GuiHost _host;
    private List<StoreElement> _pathList;
    private IDProviderWrapper _storeElement;

    public NavigationPopupMenu(final GuiHost host, final List<StoreElement> pathList, final IDProviderWrapper idProviderWrapper)
    {
      this._host = host;
      this._pathList = pathList;
      this._storeElement = idProviderWrapper;
    }

    public void refresh()
    {
      // Clears the existing items and fills the popup itself (parent null) from the stored
      // wrapper.
      removeAll();
      createMenuItems(null, _storeElement);
    }

    /**
     * Iterates over the list of children of the given element and creates corresponding menu items.
     * Furthermore, separators will be set.
     *
     * @param parent - null to add the items to this popup menu, the JMenu to fill otherwise
     */
    private void createMenuItems(final JMenu parent, IDProviderWrapper providerWrapper)
    {
      boolean notEmpty = false;
      // nothing to do without an element
      if (providerWrapper == null)
      {
        return;
      }

      // A body is redirected to its page, and a section to the page above its body, so the menu
      // for either shows the whole page.
      if (providerWrapper.getType() instanceof Body && _usePageMenu)
      {
        providerWrapper = providerWrapper.getParent();
      }
      else if (providerWrapper.getType() instanceof Section && _usePageMenu)
      {
        providerWrapper = providerWrapper.getParent().getParent();
      }

      final List<IDProvider> children = providerWrapper.getChildren().toList();

      // An element without children returns before the placeholder, so the menu stays empty; the
      // placeholder appears only when children exist but none can be shown.
      if (children.isEmpty())
      {
        return;
      }

      // A page with bodies B1 (sections S1, S2) and B2 yields B1, separator, "     S1", "     S2",
      // separator, B2, separator.
      if (providerWrapper.getType() instanceof Page && _usePageMenu)
      {
        // Page sub menu creation.
        final Iterator<IDProvider> iterator = children.iterator();
        while (iterator.hasNext())
        {
          final IDProvider body = iterator.next();
          notEmpty |= createMenuItem(parent, body, "");
          addSeparator(parent);
          for (IDProvider section : body.getChildren(IDProvider.class))
          {
            //sections
            notEmpty |= createMenuItem(parent, section, "     ");
          }
          if (iterator.hasNext())
          {
            addSeparator(parent);
          }
        }
      }
      else
      {
        // Sorted in place in the natural order of IDProvider; for the store list of a wrapper
        // without an element, this reorders that wrapper's cached list.
        Collections.sort(children);

        for (IDProvider child : children)
        {
          // A sub menu is used only when the type qualifies and the child has at least one child
          // of its own; other children become plain items.
          if (supportsSubMenu(child) && child.getChildren(IDProvider.class, false).getFirst() != null)
          {
            notEmpty |= createMenu(parent, child);
          }
          else
          {
            notEmpty |= createMenuItem(parent, child, "");
          }
        }
      }

      if (!notEmpty)
      {
        // A disabled placeholder whose text comes from the host's resource bundle.
        final JMenuItem naItem = new JMenuItem(_host.getResourceBundle().getString("fs-resource.fs.client.gui.workflow.PopupEmpty"));
        naItem.setEnabled(false);
        if (parent == null)
        {
          add(naItem);
        }
        else
        {
          parent.add(naItem);
        }
      }
    }

    // whether the child gets its own sub menu
    private boolean supportsSubMenu(IDProvider child)
    {
      // Folders, pages, bodies and schemas qualify for a sub menu.
      return child.isFolder() || child instanceof Page || child instanceof Body || child instanceof Schema;
    }

    private void addSeparator(final JMenu parent)
    {
      if (parent == null)
      {
        addSeparator();
      }
      else
      {
        parent.addSeparator();
      }
    }

    private boolean createMenuItem(final JMenu parent, IDProvider child, final String textPrefix)
    {
      final GuiStoreElement guiChild = _host.getGuiStoreElement(child);

      // Children without a GUI element, or that the user may not see, are skipped; the false
      // result keeps them from counting toward notEmpty.
      if (guiChild == null || !child.getPermission().canSee())
      {
        return false;
      }

      final JMenuItem menuItem = new SectionMenuItem(textPrefix, guiChild, child);
      modifyAndAddItem(parent, child, menuItem);

      return true;
    }

    private boolean createMenu(final JMenu parent, final IDProvider child)
    {
      final GuiStoreElement guiChild = _host.getGuiStoreElement(child);

      if (guiChild == null || !child.getPermission().canSee())
      {
        return false;
      }

      modifyAndAddItem(parent, child, new BreadcrumbMenu(guiChild, this));

      return true;
    }

    private void modifyAndAddItem(final JMenu parent, final IDProvider child, final JMenuItem menuItem)
    {
      // An element on the shared path list, as found by contains, is shown in bold.
      if (_pathList.contains(child))
      {
        menuItem.setFont(menuItem.getFont().deriveFont(Font.BOLD));
      }
      if (parent == null)
      {
        add(menuItem);
      }
      else
      {
        parent.add(menuItem);
      }
    }
  }

  /**
   * Menu entry that opens its element when chosen; it is used for every plain item, not only for
   * sections.
   */
  public static class SectionMenuItem extends JMenuItem
  {
    private ActionListener _listener;

    public SectionMenuItem(final String textPrefix, final GuiStoreElement guiChild, final IDProvider child)
    {
      // Text is the indent prefix plus the element's label, and the icon is the element-type icon
      // over the popup background.
      super(textPrefix + guiChild.getLanguageSpecificLabel(), new OverlayIcon(IconLibrary.popupMenuIconBackground, StoreElementIcons.getSimpleIcon(child.getClass())));
      _listener = new ActionListener()
      {
        public void actionPerformed(java.awt.event.ActionEvent e)
        {
          ClientUtil.show(guiChild).actionProcessor(getActionProcessor(guiChild)).configureFrom(e).execute();
        }
      };
      addActionListener(_listener);
      installDragNavigationSupport();
    }

    private void installDragNavigationSupport()
    {
      final DropTarget dt = new DropTarget();
      // Same drag handling as BreadcrumbMenu: drags are reported to DropTargetNavigator and then
      // rejected.
      dt.setComponent(this);
      try
      {
        dt.addDropTargetListener(new DropTargetAdapter()
        {
          @Override
          public void dragEnter(DropTargetDragEvent dtde)
          {
            DropTargetNavigator.getInstance().update(dtde.getLocation());
            dtde.rejectDrag();
          }
                    
          public void dragOver(DropTargetDragEvent dtde)
          {
            dtde.rejectDrag();
          }
                    
          @Override
          public void dragExit(DropTargetEvent dte)
          {
            final Point location = dte.getDropTargetContext().getComponent().getLocation();
            DropTargetNavigator.getInstance().update(location);
          }
              
          @Override
          public void drop(DropTargetDropEvent dtde)
          {
            dtde.rejectDrop();
          }
              
        });
      }
      catch (TooManyListenersException exc)
      {
      }
    }

    public ActionListener getActionListener()
    {
      return _listener;
    }
  }

  /**
   * Gives the popup one view of either a store element or, when the element is null, the project
   * level, where the children are the stores.
   */
  private static class IDProviderWrapper
  {
    private final IDProvider _element;
    private final UserService _userService;

    private IDProviderWrapper(final UserService userService, final IDProvider element)
    {
      _userService = userService;
      _element = element;
    }

    private IDProviderWrapper(final IDProvider element)
    {
      // The user service is taken from the element's project, so this constructor needs a non-null
      // element.
      this(element.getProject().getUserService(), element);
    }

    public Listable<IDProvider> getChildren()
    {
      if (_element != null)
      {
        return _element.getChildren(IDProvider.class);
      }
      else
      {
        // Without an element, the children are one store per Store.Type, loaded on first access
        // and then cached in this listable.
        return new Listable<IDProvider>()
        {
          List<IDProvider> _stores;

          private List<IDProvider> getStores()
          {
            if (_stores == null)
            {
              _stores = new ArrayList<IDProvider>();
              for (final Store.Type storeType : Store.Type.values())
              {
                _stores.add((IDProvider)_userService.getStore(storeType, false));
              }
            }
            return _stores;
          }

          @Override
          public IDProvider getFirst()
          {
            return getStores().get(0);
          }

          public List<IDProvider> toList()
          {
            return getStores();
          }

          public boolean isEmpty()
          {
            // Reports non-empty without loading any store.
            return false;
          }

          public Iterator<IDProvider> iterator()
          {
            return getStores().iterator();
          }
        };
      }
    }

    public IDProviderWrapper getParent()
    {
      // Going up from the project level leads to the page store.
      return _element != null
                    ? new IDProviderWrapper(_element.getParent())
                    : new IDProviderWrapper(_userService.getStore(Store.Type.PAGESTORE, false));
    }

    public IDProvider getType()
    {
      // At the project level the page store is used as the type; it is neither a Body, a Section
      // nor a Page, so the store list is sorted and shown as sub menus.
      return _element != null ? _element : _userService.getStore(Store.Type.PAGESTORE, false);
    }
  }

  /**
   * Listener registered with the action processor: it keeps track of the processors it is
   * registered with and refreshes the breadcrumb on property changes, user-setting changes and
   * events for the displayed element.
   */
  private class BreadCrumpActionProcessingComponent implements ModelChangeListener, ActionHandler, RegistrationListener
  {

    @Override
    public void registered(final ActionProcessor processor)
    {
      _processors.add(processor);
    }

    @Override
    public void unregistered(final ActionProcessor processor)
    {
      _processors.remove(processor);
    }

    public Collection<ModelType> getModelTypes()
    {
      // Each call builds a new dispatcher, replacing the one in the outer field.
      _dispatcher = new ModelChangeDispatcher();
      GuiPropertiesHandler.enrolForDispatch(_dispatcher, new ModelChangeReceiver<Map<String, Object>>()
      {
        public void onModelChange(final ActionProcess process, final Map<String, Object> model)
        {
          // Any change of the GUI properties model rebuilds the strip.
          refresh();
        }
      });
      UserSettingsHandler.enrolForDispatchModel(_dispatcher, new ModelChangeReceiver<UserSettingsModel>()
      {
        private Boolean _showUidAsTreeLabel;

        public void onModelChange(final ActionProcess process, final UserSettingsModel model)
        {
          if (model != null)
          {
            // Only a change of this setting triggers a rebuild; the first non-null model always
            // does, because _showUidAsTreeLabel starts as null.
            final boolean showUidAsTreeLabel = "yes".equals(model.get("jc.tree.showUidAsLabel"));
            if (_showUidAsTreeLabel == null || _showUidAsTreeLabel != showUidAsTreeLabel)
            {
              _showUidAsTreeLabel = showUidAsTreeLabel;
              refresh();
            }
          }
        }
      });
      return _dispatcher.getModelTypes();
    }

    public void onModelChange(final ActionProcess process, final ModelChangeEvent event)
    {
      // Once the host is no longer valid, the listener unregisters from every recorded processor
      // instead of dispatching.
      if(_host instanceof AbstractGuiHost && !((AbstractGuiHost)_host).isValid())
      {
        Logging.logTrace("unregister obsolete model change listener '" + this + "' - ", LOGGER);
        for (final ActionProcessor processor : _processors)
        {
          processor.unregister(this);
        }
      }
      else
      {
        _dispatcher.onModelChange(process, event);
      }
    }

    @SuppressWarnings("unchecked")
    public Collection<ActionEventType> getHandleTypes()
    {
      // Only these three store-element events reach getHandle.
      return Arrays.asList( StoreElementEvents.STORE_ELEMENT_CHANGED,
                                    StoreElementEvents.STORE_ELEMENT_LOCK_STATUS_CHANGED,
                                    StoreElementEvents.STORE_ELEMENT_REFRESHED);
    }

    public Handle<?> getHandle(final ActionProcess process, final ActionEvent event)
    {
      if (_host instanceof AbstractGuiHost && !((AbstractGuiHost)_host).isValid())
      {
        Logging.logTrace("unregister obsolete action change listener '" + this + "' - ", LOGGER);
        for (final ActionProcessor processor : _processors)
        {
          processor.unregister(this);
        }
      }
      else
      {
        final Object data = event.getData();
        if (data instanceof IDProvider)
        {
          final long id = ((IDProvider)data).getId();
          // Events are matched by id against the displayed element, so events for other elements
          // cause no rebuild.
          if (id == _element.getId())
          {
            refresh();
          }
        }
      }
      // The event is reported as done in every branch.
      return Handle.done();
    }
  }
}
