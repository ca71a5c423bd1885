package de.galbevo.firstspirit.client.gui.navigation;

import de.galbevo.common.LookUp;
import de.galbevo.common.base.Logging;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.common.LoadingIndicator;
import de.galbevo.firstspirit.client.datatransfer.TransferEvent;
import de.galbevo.firstspirit.client.datatransfer.io.FsTransferable;
import de.galbevo.firstspirit.client.gui.StatusPanel;
import de.galbevo.firstspirit.client.gui.StoreLinePanel;
import de.galbevo.firstspirit.client.gui.navigation.aspects.Disabled;
import de.galbevo.firstspirit.client.gui.navigation.aspects.Hidden;
import de.galbevo.firstspirit.client.gui.navigation.aspects.StatusComponentProviding;
import de.galbevo.firstspirit.client.gui.navigation.aspects.StoreTyped;
import de.galbevo.firstspirit.client.gui.navigation.aspects.TransferDispatching;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.common.gui.OpaquePanel;
import de.galbevo.firstspirit.common.gui.TooltipWindowManager;
import de.galbevo.firstspirit.ui.common.swing.LayeredPane;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Future;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;

/**
 * A navigation panel displays navigation cards and groups as buttons in a button bar. An arbitrary number of
 * components can be added between entries. The component of the selected card is shown in the viewport.
 */
public class NavigationPanel extends JPanel implements Navigator {
  private static final Class<NavigationPanel> LOGGER = NavigationPanel.class;

  public static final CompoundBorder GROUP_DIVIDER_BORDER = BorderFactory.createCompoundBorder(
      BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(0x989BA2)),
      BorderFactory.createMatteBorder(1, 0, 0, 0, new Color(0x84878E))
  );

  /**
   * Contains all menu stripes. Every {@link ButtonPanel} handled by the {@link #_buttons} field is related to a group
   * (navigation card context or navigation group context).
   */
  private final JPanel _buttons;

  private final CardLayout _viewportLayout;

  private final List<NavigationContext<?>> _contexts = new ArrayList<NavigationContext<?>>();
  private final Map<NavigationGroupContext, ButtonPanel> _groupButtonPanels = new HashMap<NavigationGroupContext, ButtonPanel>();
  private final Map<NavigationContext<?>, NavigationButton> _context2Button = new HashMap<NavigationContext<?>, NavigationButton>();

  private final ButtonGroup _groupsButtonGroup;
  private final ButtonGroup _buttonGroup;

  private NavigationGroupContext _selectedGroup;
  private final Map<NavigationGroupContext, NavigationCardContext> _groupSelection = new HashMap<NavigationGroupContext, NavigationCardContext>();

  private final StoreLinePanel _storeLinePanel;

  private final JPanel _viewportContainer;
  private final JPanel _viewport;
  private final JPanel _animatedViewport;

  private final UnaryProcedure<Boolean> _expandProcedure;

  private final StoreLinePanel _buttonBarStoreLinePanel;
  private transient ButtonBarExpansionListener _expansionListener;

  private boolean _expanded;
  private transient StatusPanel _viewportStatusPanel;

  private transient NavigationPanelFlyout _flyout;
  private boolean _flyoutEnabled;

  private final LayeredPane _layeredPane;
  private LayeredPane.TransitionHandle _transitionHandle;

  /**
   * Constructs a new {@link NavigationPanel}.
   */
  public NavigationPanel(final UnaryProcedure<Boolean> expandProcedure) {
    this(true, expandProcedure);
  }

  /**
   * Constructs a new {@link NavigationPanel}.
   *
   * @param withStatusPanel whether to have a status panel or not
   */
  @SuppressWarnings("unchecked")
  public NavigationPanel(final boolean withStatusPanel, final UnaryProcedure<Boolean> expandProcedure) {
    _groupsButtonGroup = new ButtonGroup();
    _buttonGroup = new ButtonGroup();

    _expandProcedure = expandProcedure;
    _flyoutEnabled = true;

    setLayout(new BorderLayout(0, 0));

    _buttons = new JPanel();
    _buttons.setLayout(new BoxLayout(_buttons, BoxLayout.Y_AXIS));
    JPanel buttonBar = new JPanel(new BorderLayout(0, 0));
    buttonBar.add(_buttons, BorderLayout.NORTH);
    buttonBar.setOpaque(true);
    buttonBar.setBackground(new Color(0xF8F8FE));
    add(buttonBar, BorderLayout.CENTER);

    _buttonBarStoreLinePanel = new StoreLinePanel(null);
    _buttonBarStoreLinePanel.addMouseListener(getExpansionListener());

    _viewportContainer = new JPanel(new BorderLayout(0, 0));
    _storeLinePanel = new StoreLinePanel(null);
    JPanel scp = new JPanel(new BorderLayout(0, 0));
    scp.add(_storeLinePanel, BorderLayout.CENTER);
    _viewportContainer.add(scp, BorderLayout.NORTH);

    _layeredPane = new LayeredPane();

    // the card viewport
    _viewport = new JPanel();
    _viewportLayout = new CardLayout(0, 0);
    _viewport.setLayout(_viewportLayout);
    _layeredPane.add(_viewport, JLayeredPane.DEFAULT_LAYER);

    // the animated viewport above the card viewport
    _animatedViewport = new JPanel(new BorderLayout(0, 0));
    _layeredPane.add(_animatedViewport, JLayeredPane.MODAL_LAYER);

    _viewportContainer.add(_layeredPane, BorderLayout.CENTER);

    JPanel dummyViewComponent = new JPanel(new BorderLayout(0, 0));
    dummyViewComponent.add(new LoadingIndicator(32), BorderLayout.CENTER);
    dummyViewComponent.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, UIManager.getColor("activeCaptionBorder")));
    // The identity hash makes the placeholder's card name distinct from card names derived from
    // contexts, so the loading indicator is shown until a real card is selected.
    String name = "DummyViewNCC" + System.identityHashCode(dummyViewComponent);
    _viewport.add(dummyViewComponent, name);
    _viewportLayout.show(_viewport, name);

    if (withStatusPanel) {
      JPanel statusRow = new OpaquePanel(new BorderLayout(0, 0));
      // The status row is fixed at 30 pixels high; the maximum width lets BorderLayout stretch it
      // across the container.
      statusRow.setPreferredSize(new Dimension(Integer.MAX_VALUE, 30));
      statusRow.setName("statusRow"); //$NON-NLS-1$
      _viewportStatusPanel = new StatusPanel();
      statusRow.add(_viewportStatusPanel.getComponent(), BorderLayout.CENTER);
      GuiHost host = LookUp.getNotNull(GuiHost.class);
      ActionProcessor actionProcessor = LookUp.getNotNull(ActionProcessor.class);
      MessageComponent messageComponent = new MessageComponent(host, actionProcessor);
      statusRow.add(messageComponent, BorderLayout.EAST);
      _viewportContainer.add(statusRow, BorderLayout.SOUTH);
    }

    // A narrow preferred width of 28 keeps the collapsed button bar slim; height 1 leaves the
    // height to the enclosing layout.
    this.setPreferredSize(new Dimension(28, 1));

  }

  /**
   * By default this is enabled.
   *
   * @param flyoutEnabled If set, the navigation panel flyout is enabled.
   */
  public void setFlyoutEnabled(final boolean flyoutEnabled) {
    _flyoutEnabled = flyoutEnabled;
  }

  /**
   * @return Panel for the content of the current context
   */
  public JComponent getViewport() {
    return _viewportContainer;
  }

  /**
   * The listener is created lazily and then shared, so every button and the store line panel use
   * one instance and removeMouseListener finds the same object that was added.
   */
  private MouseListener getExpansionListener() {
    if (_expansionListener == null) {
      _expansionListener = new ButtonBarExpansionListener();
    }
    return _expansionListener;
  }

  /**
   * Adds a new navigation card to this panel.
   *
   * @param configuration the {@link NavigationCardConfiguration}
   * @return the {@link NavigationCardContext} of the new card
   */
  @SuppressWarnings("unchecked")
  public NavigationCardContext add(final NavigationCardConfiguration configuration) {
    // create group and (singleton-) card context
    final SingletonNavigationGroupContextImpl groupContext = new SingletonNavigationGroupContextImpl(this, configuration);
    // A singleton group always holds exactly one card, which is the card returned to the caller.
    final NavigationCardContext cardContext = groupContext.getCards().get(0);

    // create and configure card button
    final NavigationButton button = new NavigationButton(groupContext, false);
    button.addMouseListener(getExpansionListener());
    button.setEnabled(configuration.<Disabled>getAspect(Disabled.TYPE) == null);

    // register card and card button in local maps
    _context2Button.put(cardContext, button);
    _context2Button.put(groupContext, button);

    // add card button to group button panel
    final ButtonPanel buttonPanel = this.addGroup(groupContext);
    buttonPanel.add(button);

    // add the button to the button groups
    _buttonGroup.add(button);
    // The button joins both button groups, because for a singleton group it acts as group button
    // and card button at once.
    _groupsButtonGroup.add(button);

    return cardContext;
  }

  /**
   * Adds a new navigation card group to this panel.
   *
   * @param configuration the {@link NavigationGroupConfiguration}
   * @return the {@link NavigationGroupContext} of the new group
   */
  @SuppressWarnings("unchecked")
  public NavigationGroupContext addGroup(NavigationGroupConfiguration configuration) {

    // create and configure group context
    final NavigationGroupContextImpl groupContext = new NavigationGroupContextImpl(this, configuration);

    // create button panel for group
    final ButtonPanel buttonPanel = this.addGroup(groupContext);

    // create and configure group button
    NavigationButton groupButton = new NavigationButton(groupContext, false);
    if (groupContext.getConfiguration().isCombinable()) {
      // group buttons do not drag but still accept drops
      @SuppressWarnings({"unused", "UnusedDeclaration"})
      DropTarget dropTarget = new DropTarget(groupButton, new NavigationCardContextDropHandler(groupContext, null));
    }

    // add group button to the group button group
    _groupsButtonGroup.add(groupButton);

    // register group button in local map
    _context2Button.put(groupContext, groupButton);

    // register expansion listener
    groupButton.addMouseListener(getExpansionListener());

    // add delimiter line
    if (_groupsButtonGroup.getButtonCount() > 2) {
      groupButton.setBorder(BorderFactory.createCompoundBorder(GROUP_DIVIDER_BORDER, groupButton.getBorder()));
    }

    // add group button to group button panel
    buttonPanel.add(groupButton);

    return groupContext;
  }

  private ButtonPanel addGroup(AbstractNavigationGroupContext groupContext) {
    // register group context in local list
    _contexts.add(groupContext);

    // create button panel for group and register it in local map
    final ButtonPanel buttonPanel = new ButtonPanel();
    // Every button panel after the first gets a bottom line; the first one is instead followed by
    // the button bar store line panel.
    if (_contexts.size() > 1) {
      buttonPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UIManager.getColor("activeCaptionBorder")));
    }
    _groupButtonPanels.put(groupContext, buttonPanel);

    // add group button panel to the button panel for all groups
    _buttons.add(buttonPanel);

    // add button bar store line panel below first group
    if (_contexts.size() == 1) {
      _buttons.add(_buttonBarStoreLinePanel);
    }

    // revalidate and repaint button panel
    _buttons.revalidate();
    _buttons.repaint();

    return buttonPanel;
  }

  /**
   * Adds a new embedded component to this panel.
   *
   * @param configuration the {@link NavigationComponentConfiguration}
   */
  public void addComponent(NavigationComponentConfiguration configuration) {
    // create and register navigation component context
    NavigationComponentContextImpl context = new NavigationComponentContextImpl(configuration);
    _contexts.add(context);

    // add component to the buttons panel
    Component component = configuration.getComponent();
    component.addMouseListener(getExpansionListener());
    _buttons.add(component);
    _buttons.revalidate();
    _buttons.repaint();
  }

  /**
   * Returns all navigation contexts of this panel.
   *
   * @return the contexts
   */
  public List<NavigationContext<?>> getContexts() {
    return _contexts;
  }

  /**
   * Returns all navigation groups of this panel.
   *
   * @return the groups
   */
  public List<NavigationGroupContext> getGroups() {
    final List<NavigationGroupContext> groups = new ArrayList<NavigationGroupContext>();
    for (NavigationContext<?> context : _contexts) {
      if (context instanceof NavigationGroupContext)
        groups.add((NavigationGroupContext) context);
    }
    return groups;
  }

  public NavigationCardContext getSelectedCard() {
    return getSelected(this._selectedGroup);
  }

  /**
   * Registers a card configuration with the given group context.
   *
   * @param group         the desired group context
   * @param configuration the configuration
   * @return the context of the added card
   */
  @Override
  @SuppressWarnings("unchecked")
  public NavigationCardContext register(AbstractNavigationGroupContext group, final NavigationCardConfiguration configuration) {
    // create and register navigator card context
    final NavigationCardContext context = new NavigationCardContextImpl(this, group, configuration);

    NavigationButton button = null;
    if (configuration.getAspect(Hidden.TYPE) == null) {
      // create a button for the card and register it in local button group and navigator card context map
      button = new NavigationButton(context, false);
      button.addMouseListener(getExpansionListener());

      // register as drag source and drop target if the configuration is flagged as combinable
      if (context.getGroup().getConfiguration().isCombinable()) {
        DragSource dragSource = DragSource.getDefaultDragSource();
        dragSource.createDefaultDragGestureRecognizer(button, DnDConstants.ACTION_COPY_OR_MOVE, new NavigationCardContextDragHandler(context));
        @SuppressWarnings({"unused", "UnusedDeclaration"})
        DropTarget dropTarget = new DropTarget(button, new NavigationCardContextDropHandler(context.getGroup(), context));
      }
    }
    // Hidden cards are still put into the map with a null value, so containsKey is true for them
    // while get returns null; callers must check the button for null.
    _context2Button.put(context, button);

    if (button != null) {
      // add button to group button panel
      ButtonPanel buttonPanel = _groupButtonPanels.get(context.getGroup());
      // A group registered without a button panel keeps the button out of any panel, but it still
      // joins the card button group.
      if (buttonPanel != null) {
        buttonPanel.add(button);
        buttonPanel.revalidate();
        buttonPanel.repaint();
      }

      // add the button to the button group for the navigation cards
      _buttonGroup.add(button);
    }

    return context;
  }

  /**
   * Unregisters the navigation card context.
   *
   * @param context the card to unregister
   */
  @Override
  @SuppressWarnings("unchecked")
  public void unregister(NavigationCardContext context) {
    final NavigationGroupContext group = context.getGroup();
    // Before removing a selected card another card is selected: first the first card of the same
    // group, else the first card of the first non-empty group. If no group has cards, the
    // selection stays on the removed card.
    if (isSelected(context)) {
      // select first card of the affected group
      boolean selected = selectFirstCard(group);
      if (!selected) {
        // select first card of the first not empty group
        List<NavigationGroupContext> groups = getGroups();
        for (NavigationGroupContext nextGroup : groups) {
          if (selectFirstCard(nextGroup)) {
            break;
          }
        }
      }
    }

    // remove button from local button group and navigation card context map
    NavigationButton button = _context2Button.remove(context);
    if (button != null) {
      button.removeMouseListener(getExpansionListener());
      _buttonGroup.remove(button);

      // remove button from group button panel
      ButtonPanel buttonPanel = _groupButtonPanels.get(group);
      if (buttonPanel != null) {
        buttonPanel.remove(button);
        buttonPanel.revalidate();
        buttonPanel.repaint();
      }
    }
  }

  /**
   * Updates the appearance of buttons related to the supplied navigation card context.
   *
   * @param context the card context to update
   */
  @Override
  @SuppressWarnings("unchecked")
  public void update(final NavigationCardContext context) {
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        // update button state
        NavigationButton button = _context2Button.get(context);
        if (button != null) {
          button.revalidate();
          button.repaint();
        }

        // update store line panel if the context is selected
        if (NavigationPanel.this.isSelected(context)) {
          final StoreTyped storeTyped = context.getConfiguration().getAspect(StoreTyped.TYPE);
          final Store.Type storeType = storeTyped != null
              ? storeTyped.getStoreType()
              : null;
          _buttonBarStoreLinePanel.setType(storeType);
          _storeLinePanel.setType(storeType);
        }
      }
    });
  }

  /**
   * Determines whether the supplied navigation card context is selected.
   *
   * @param context the card context
   * @return if the card context is selected
   */
  @Override
  public boolean isSelected(final NavigationCardContext context) {
    // The card context is dereferenced, so a null argument throws; a missing selection simply
    // yields false.
    return context.equals(getSelectedCard());
  }

  @Override
  public boolean isOpen(NavigationCardContext context) {
    // A card counts as open only while the panel is expanded and that card is selected.
    return _expanded && isSelected(context);
  }

  /**
   * Displays a temporary tooltip for the provided navigation card context.
   *
   * @param context       the context
   * @param tooltipString the tooltip text
   */
  @Override
  public void showTooltip(final NavigationCardContext context, final String tooltipString) {
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        // ensure the navigation panel is showing
        if (!NavigationPanel.this.isShowing()) {
          return;
        }

        final NavigationButton navigationButton = _context2Button.get(context);
        if (navigationButton == null) {
          return;
        }
        navigationButton.blink();

        // leave method here if no tooltip text should be shown
        if (tooltipString == null) {
          return;
        }

        // create popup to show a tooltip
        final TooltipWindowManager tooltipWindowManager = TooltipWindowManager.createInstance(NavigationPanel.this, false);
        final Rectangle bounds = navigationButton.getBounds();
        final JPanel tooltipPanel = new JPanel();
        final JLabel label = new JLabel(tooltipString);
        // The tooltip panel is one pixel larger than the button in each direction and anchored at
        // x = 0 at the button's vertical position in this panel.
        tooltipPanel.setSize(bounds.width + 1, bounds.height + 1);
        tooltipPanel.add(label);
        final Point point = SwingUtilities.convertPoint(navigationButton, new Point(), NavigationPanel.this);
        tooltipWindowManager.contextArea(new Rectangle(0, point.y, bounds.width + 1, bounds.height + 1));
        tooltipWindowManager.component(tooltipPanel);
        tooltipWindowManager.setVisible(true);

        // remove tooltip
        final java.util.Timer closeTooltip = new Timer();
        closeTooltip.schedule(new TimerTask() {
          @Override
          public void run() {
            tooltipWindowManager.setVisible(false);
          }
        }, 2500L);
      }
    });
  }

  /**
   * Selects the supplied navigation card and optionally displays it.
   *
   * @param context  the card context to select
   * @param forceOpen whether to display the navigation card
   */
  @Override
  @SuppressWarnings("unchecked")
  public void select(final NavigationCardContext context, final boolean forceOpen) {
    // Captured before the selection fields change; once they are updated, isSelected(context)
    // would always be true and the UI refresh would be skipped.
    final boolean selectionChanged = !isSelected(context);
    // Group and per-group selection are updated immediately, before the deferred UI work, so
    // isSelected and getSelectedCard reflect the new card right after this call returns even off
    // the event thread.
    this._selectedGroup = context.getGroup();
    this._groupSelection.put(context.getGroup(), context);
    EventDispatchThreadHelper.invokeLater(new Runnable() {
      @Override
      public void run() {
        // Selecting the already selected card skips all viewport and button updates and only
        // honours forceOpen.
        if (selectionChanged) {

          final NavigationCardConfiguration configuration = context.getConfiguration();

          // update status component
          if (_viewportStatusPanel != null) {
            _viewportStatusPanel.getComponent().removeAll();
            _viewportStatusPanel.getComponent().repaint();
            StatusComponentProviding statusComponentProviding = configuration.getAspect(StatusComponentProviding.TYPE);
            if (statusComponentProviding != null) {
              JComponent statusComponent = statusComponentProviding.getStatusComponent();
              _viewportStatusPanel.add(statusComponent);
              _viewportStatusPanel.getComponent().revalidate();
              _viewportStatusPanel.getComponent().repaint();
            }
          }

          // update group button model
          final NavigationButton groupButton = _context2Button.get(context.getGroup());
          if (groupButton != null) {
            _groupsButtonGroup.setSelected(groupButton.getModel(), true);
          } else {
            _groupsButtonGroup.clearSelection();
          }

          // update button model
          final NavigationButton button = _context2Button.get(context);
          if (button != null) {
            _buttonGroup.setSelected(button.getModel(), true);
          } else {
            _buttonGroup.clearSelection();
          }

          // update buttonBarStoreLinePanel and storeLinePanel
          final StoreTyped storeTyped = configuration.getAspect(StoreTyped.TYPE);
          final Store.Type storeType = storeTyped != null
              ? storeTyped.getStoreType()
              : null;
          _buttonBarStoreLinePanel.setType(storeType);
          _storeLinePanel.setType(storeType);

          // cancel previous transitions
          LayeredPane.TransitionHandle transitionHandle = _transitionHandle;
          if (transitionHandle != null && !transitionHandle.isDone()) {
            transitionHandle.cancel();
          }
          _transitionHandle = null;

          // show component
          JComponent component = ((NavigationCardContextImpl) context).getComponent();
          // A card with a button is shown as a CardLayout card in the main viewport, while a
          // hidden card has no button and slides in on the animated layer above it.
          if (button != null) {
            // The card name is derived from the context's identity hash, so the same context
            // always maps to the same card and a component is added only once; the parent check
            // stops re-adding it.
            String name = "NCC" + System.identityHashCode(context);
            // add the component to the viewport if it is not added yet
            if (component.getParent() == null) {
              _viewport.add(component, name);
            }
            _viewportLayout.show(_viewport, name);
            // Showing a regular card slides any visible animated overlay away; fadeOut returns
            // null when no overlay is visible.
            _transitionHandle = fadeOut();
          } else {
            // cards without a button are shown in the animated viewport
            _transitionHandle = fadeIn(component);
          }
        }

        if (forceOpen) {
          expand();
        }
      }
    });
  }


  /**
   * Fade in the supplied component.
   */
  private LayeredPane.TransitionHandle fadeIn(JComponent component) {
    _animatedViewport.removeAll();
    _animatedViewport.add(component, BorderLayout.CENTER);
    _animatedViewport.setVisible(true);
    // The animated viewport slides to x = 0 over the card viewport; the card viewport underneath
    // is hidden only once the move reports success.
    return _layeredPane.move(_animatedViewport, _animatedViewport.getX(), 0, new UnaryProcedure<Boolean>() {
      @Override
      public void invoke(Boolean success) {
        if (success) {
          EventDispatchThreadHelper.invokeLater(new Runnable() {
            @Override
            public void run() {
              _viewport.setVisible(false);
            }
          });
        }
      }
    });
  }

  /**
   * Fade out the current animated viewport.
   */
  private LayeredPane.TransitionHandle fadeOut() {
    if (_animatedViewport.isVisible()) {
      _viewport.setVisible(true);
      // Moves the overlay to x = layeredPane width, past the right edge, and hides it only after a
      // successful move; the card viewport is made visible first so it is already there as the
      // overlay leaves.
      return _layeredPane.move(_animatedViewport, _animatedViewport.getX(), _layeredPane.getWidth(), new UnaryProcedure<Boolean>() {
        @Override
        public void invoke(Boolean success) {
          if (success) {
            EventDispatchThreadHelper.invokeLater(new Runnable() {
              @Override
              public void run() {
                _animatedViewport.setVisible(false);
              }
            });
          }
        }
      });
    }
    return null;
  }

  /**
   * Collapses the navigation panel if the supplied navigation card is already open, otherwise selects and displays
   * it.
   *
   * @param context the card context
   */
  @Override
  public void toggle(final NavigationCardContext context) {
    if (_expanded && isSelected(context)) {
      collapse();
      return;
    }

    select(context, true);
  }

  @Override
  public NavigationCardContext getSelected() {
    NavigationGroupContext selectedGroup = this._selectedGroup;
    // While collapsed this returns null even when a card is selected; getSelectedCard ignores the
    // expanded state.
    if (_expanded && selectedGroup != null) {
      return this.getSelected(selectedGroup);
    }
    return null;
  }

  @Override
  public NavigationCardContext getSelected(NavigationGroupContext context) {
    return this._groupSelection.get(context);
  }

  @Override
  public void setSelected(NavigationGroupContext groupContext, NavigationCardContext cardContext) {
    // Only for the currently shown group does the change go through select and update the UI; for
    // other groups the choice is just remembered until that group is shown.
    if (groupContext.equals(this._selectedGroup)) {
      this.select(cardContext, false);
    } else {
      this._groupSelection.put(groupContext, cardContext);
    }
  }

  /**
   * Expands the navigation panel.
   */
  public void expand() {
    setExpanded(true);
  }

  /**
   * Collapses the navigation panel.
   */
  @Override
  public void collapse() {
    setExpanded(false);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void onCardMoved(NavigationCardContext context, int newIndex) {

    // move the navigation card's button to the calculated new position (add 1 to the index because of the group button)
    NavigationButton button = _context2Button.get(context);
    if (button != null) {
      ButtonPanel buttonPanel = _groupButtonPanels.get(context.getGroup());
      buttonPanel.remove(button);
      // The button's index is shifted by one because the group button precedes the card buttons;
      // for a plain group panel, card index 0 becomes component index 1. No null check is made
      // here, so a moved card whose group has no registered button panel throws.
      buttonPanel.add(button, newIndex + 1);
      buttonPanel.revalidate();
      buttonPanel.repaint();
    }

  }

  /**
   * Expands or collapses the navigation panel.
   *
   * @param expanded if the panel should be expanded
   */
  private void setExpanded(boolean expanded) {
    // Any visible flyout is closed on every expand or collapse, so the flyout never stays open
    // once the panel changes state.
    _expanded = expanded;

    // destroy navigation panel flyout if necessary
    NavigationPanelFlyout flyout = _flyout;
    if (flyout != null) {
      flyout.setVisible(false);
      _flyout = null;
    }

    // expand/collapse the navigation panel through the expand procedure
    if (_expandProcedure != null) {
      _expandProcedure.invoke(expanded);
    }
  }

  /**
   * Selects the first card of the supplied group.
   *
   * @param group the group context
   * @return whether a card was selected
   */
  private boolean selectFirstCard(NavigationGroupContext group) {
    List<NavigationCardContext> cards = group.getCards();
    if (!cards.isEmpty()) {
      select(cards.get(0), false);
      return true;
    }
    return false;
  }

  /**
   * Mouse listener that shows the navigation panel flyout after the mouse rests on the button bar.
   */
  private class ButtonBarExpansionListener implements MouseListener {

    private Future<?> _task;

    @Override
    public void mouseEntered(MouseEvent e) {
      // No flyout is scheduled while a left-button drag enters, nor when flyouts are disabled.
      if (SwingUtilities.isLeftMouseButton(e) || !_flyoutEnabled) {
        return;
      }
      // The flyout opens only after the mouse rests for 750 ms; every other mouse event cancels
      // the pending task without interrupting it. In GUI tests the flyout is built but not shown.
      _task = GuiUtil.execute(() -> {
        _flyout = new NavigationPanelFlyout(NavigationPanel.this);

        if (!GuiUtil.isGuiTest() && !GuiUtil.isGuiTestFlyoutDisabled()) {
          _flyout.setVisible(true);
        }
        return null;
      }, 750L);
    }

    @Override
    public void mouseExited(MouseEvent e) {
      cancelTask();
    }

    @Override
    public void mouseClicked(MouseEvent e) {
      cancelTask();
    }

    @Override
    public void mousePressed(MouseEvent e) {
      cancelTask();
    }

    @Override
    public void mouseReleased(MouseEvent e) {
      cancelTask();
    }

    private void cancelTask() {
      Future<?> task = _task;
      if (task != null) {
        task.cancel(false);
      }
    }
  }

  /**
   * Drop target listener for navigation cards.
   */
  private class NavigationCardContextDropHandler implements DropTargetListener {
    private final NavigationGroupContext _groupContext;
    private final NavigationCardContext _cardContext;

    NavigationCardContextDropHandler(NavigationGroupContext groupContext, NavigationCardContext cardContext) {
      _groupContext = groupContext;
      _cardContext = cardContext;
    }

    @Override
    public void dragEnter(DropTargetDragEvent dtde) {
      if (dtde.getTransferable().isDataFlavorSupported(NavigationCardConfigurationTransferable.FLAVOR)) {
        try {
          final NavigationCardConfiguration transferData = (NavigationCardConfiguration) dtde.getTransferable()
              .getTransferData(NavigationCardConfigurationTransferable.FLAVOR);
          // A copy action means an inline drop into a combined card, any other action is treated
          // as a move.
          this.onDragOver(_groupContext, _cardContext, transferData, dtde.getDropAction() == DnDConstants.ACTION_COPY);
          dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
        } catch (Throwable t) {
          Logging.logError("Failure requesting data flavor", t, LOGGER); //$NON-NLS-1$
        }
      } else if (dtde.getTransferable().isDataFlavorSupported(FsTransferable.FS_DATA_FLAVOR) && _cardContext != null) {

        final NavigationCardConfiguration cardConfiguration = _cardContext.getConfiguration();
        final TransferDispatching transferDispatching = cardConfiguration.getAspect(TransferDispatching.TYPE);

        if (transferDispatching != null) {
          dtde.acceptDrag(DnDConstants.ACTION_COPY);
          transferDispatching.dispatchAccept(TransferEvent.create(dtde));
          return;
        }

        dtde.rejectDrag();
      } else {
        dtde.rejectDrag();
      }
    }

    @Override
    public void dragOver(DropTargetDragEvent dtde) {
      // nothing
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent dtde) {
      if (dtde.getTransferable().isDataFlavorSupported(NavigationCardConfigurationTransferable.FLAVOR)) {
        try {
          final NavigationCardConfiguration transferData = (NavigationCardConfiguration) dtde.getTransferable()
              .getTransferData(NavigationCardConfigurationTransferable.FLAVOR);
          this.onDragOver(_groupContext, _cardContext, transferData, dtde.getDropAction() == DnDConstants.ACTION_COPY);
          dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
        } catch (Throwable t) {
          Logging.logError("Failure requesting data flavor", t, LOGGER); //$NON-NLS-1$
        }
      }
    }

    @Override
    public void dragExit(DropTargetEvent dte) {
      NavigationButton button;
      // Clears the drop indicator from the button that onDragOver marked, using the same lookup:
      // the card's button, or else the group's last card button, or the group button when the
      // group is empty.
      if (_cardContext != null) {
        // if the card context is non null then select the button
        button = _context2Button.get(_cardContext);
      } else {
        // otherwise select the last button of the group
        final List<NavigationCardContext> cards = _groupContext.getCards();
        if (cards.isEmpty()) {
          button = _context2Button.get(_groupContext);
        } else {
          button = _context2Button.get(cards.get(cards.size() - 1));
        }
      }
      if (button != null) {
        button.setDropMode(null);
      }
    }

    @SuppressWarnings({"unchecked", "MethodMayBeStatic"})
    @Override
    public void drop(DropTargetDropEvent dtde) {
      Transferable transferable = dtde.getTransferable();

      boolean success = false;

      if (transferable.isDataFlavorSupported(NavigationCardConfigurationTransferable.FLAVOR)) {
        try {
          final NavigationCardConfiguration transferData = (NavigationCardConfiguration) dtde.getTransferable()
              .getTransferData(NavigationCardConfigurationTransferable.FLAVOR);
          final boolean inline = (dtde.getDropAction() == DnDConstants.ACTION_COPY);
          NavigationCardConfiguration target = null;
          // A drop on a group button has no target; an inline drop asks the combined configuration
          // which part lies under the drop location, which assumes the card configuration is a
          // combined one.
          if (_cardContext != null) {
            final NavigationCardConfiguration cardConfiguration = _cardContext.getConfiguration();
            if (inline) {
              target = ((CombinedNavigationCardConfiguration) cardConfiguration).configurationForLocation(dtde.getLocation());
            } else {
              target = cardConfiguration;
            }
          }
          _groupContext.move(transferData, _cardContext, target, inline);
          success = true;
        } catch (UnsupportedFlavorException e) {
          Logging.logError("Drop failed", e, LOGGER); //$NON-NLS-1$
        } catch (IOException e) {
          Logging.logError("Drop failed", e, NavigationCardContextDropHandler.class); //$NON-NLS-1$
        }
      } else if (transferable.isDataFlavorSupported(FsTransferable.FS_DATA_FLAVOR) && _cardContext != null) {
        final NavigationCardConfiguration cardConfiguration = _cardContext.getConfiguration();
        final TransferDispatching transferDispatching = cardConfiguration.getAspect(TransferDispatching.TYPE);

        if (transferDispatching != null) {
          // The transfer lock is taken if free; the drop is consumed only when the lock is then
          // held.
          if (!transferDispatching.dispatchHasLock()) {
            transferDispatching.dispatchSetLock(true);
          }

          if (transferDispatching.dispatchHasLock()) {
            transferDispatching.dispatchConsume(TransferEvent.create(dtde));
            success = true;
          }
        }
      }

      // The drop is always completed, and success is false for unsupported flavors or a failed
      // move.
      dtde.dropComplete(success);

      // remove remaining drop mode graphic
      for (NavigationCardContext context : _groupContext.getCards()) {
        NavigationButton button = _context2Button.get(context);
        if (button != null) {
          button.setDropMode(null);
        }
      }
    }

    private void onDragOver(NavigationGroupContext groupContext, NavigationCardContext cardContext, NavigationCardConfiguration sourceConfiguration, boolean inline) {
      NavigationButton button;

      // if the card context is non null then select the button
      if (cardContext != null) {
        button = _context2Button.get(cardContext);
        if (button != null) {

          if (inline) {
            button.setDropMode(DropMode.INLINE);
          } else {

            // determine compatibility with drop target configuration
            DropMode dropMode = Navigator.Util.getDropMode(groupContext, cardContext, sourceConfiguration);

            if (dropMode != null) {
              button.setDropMode(dropMode);
            }

          }

        }
      } else {
        // otherwise select the last button of the group
        final List<NavigationCardContext> cards = groupContext.getCards();
        if (cards.isEmpty()) {
          button = _context2Button.get(groupContext);
        } else {
          button = _context2Button.get(cards.get(cards.size() - 1));
        }
        if (button != null) {
          // Dropping on a group button appends after its last card, so that button is marked with
          // the below indicator.
          button.setDropMode(DropMode.BELOW);
        }
      }
    }
  }

}
