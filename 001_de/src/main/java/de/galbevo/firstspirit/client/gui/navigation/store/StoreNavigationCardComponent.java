/*
 * A Swing navigation card for one store: a header panel showing the store root sits above a
 * scrollable tree of the store's children, wrapped in a rectangular-selection layer. Selection and
 * user-setting changes come in through a ModelChangeDispatcher, which fills the per-scope
 * selection map. The tree's cell renderer and the header decoration both read that map.
 * Drag-and-drop calls on the card are passed straight to the header panel. getModelTypes has to
 * run before onModelChange, because the dispatcher is created there. The tree and its model are
 * built lazily on first access and cached.
 */
package de.galbevo.firstspirit.client.gui.navigation.store;

import de.galbevo.common.base.control.ActionEvent;
import de.galbevo.common.base.control.ActionEventType;
import de.galbevo.common.base.control.ActionHandler;
import de.galbevo.common.base.control.ActionProcess;
import de.galbevo.common.base.control.ActionProcessor;
import de.galbevo.common.base.control.DoneCallback;
import de.galbevo.common.base.control.Handle;
import de.galbevo.common.base.control.ModelChangeDispatcher;
import de.galbevo.common.base.control.ModelChangeEvent;
import de.galbevo.common.base.control.ModelChangeListener;
import de.galbevo.common.base.control.ModelChangeReceiver;
import de.galbevo.common.base.control.ModelType;
import de.galbevo.common.base.control.selection.Selection;
import de.galbevo.common.base.control.selection.SelectionEvents;
import de.galbevo.common.base.control.selection.SelectionModel;
import de.galbevo.common.base.control.selection.SelectionScope;
import de.galbevo.common.base.control.selection.SelectionStore;
import de.galbevo.common.function.Generator;
import de.galbevo.common.gui.EventDispatchThreadHelper;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.ClientUtil;
import de.galbevo.firstspirit.client.action.ActionManager;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.control.GuiStoreElementContextMenuHandler;
import de.galbevo.firstspirit.client.control.SelectionHandler;
import de.galbevo.firstspirit.client.control.StoreElementEvents;
import de.galbevo.firstspirit.client.control.UserSettingsHandler;
import de.galbevo.firstspirit.client.control.UserSettingsModel;
import de.galbevo.firstspirit.client.datatransfer.DndHelper;
import de.galbevo.firstspirit.client.datatransfer.DragInfo;
import de.galbevo.firstspirit.client.datatransfer.IDProviderDndHelper;
import de.galbevo.firstspirit.client.datatransfer.TransferDataHandler;
import de.galbevo.firstspirit.client.datatransfer.TransferEvent;
import de.galbevo.firstspirit.client.datatransfer.clipboard.NoGenericClipboardHandling;
import de.galbevo.firstspirit.client.datatransfer.io.TransferDataItem;
import de.galbevo.firstspirit.client.gui.tree.AccessChildTreeModel;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreRoot;
import de.galbevo.firstspirit.client.gui.tree.renderer.AccessTreeCellRenderer;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.tree.FSTree;
import de.galbevo.firstspirit.client.tree.GuiStoreElementSelection;
import de.galbevo.firstspirit.client.tree.SecureTreeSelectionModel;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.common.gui.RectangularSelectionLayerUI;
import de.galbevo.firstspirit.common.gui.StorePanel;
import de.galbevo.firstspirit.store.gui.ChildTreeModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeSelectionModel;

/**
 * Navigation card panel for a specific {@link Store}
 */
@findbugs.SuppressWarnings(
    {
        "SIC_INNER_SHOULD_BE_STATIC_ANON",
        "SE_BAD_FIELD"
    }
)
public class StoreNavigationCardComponent extends JPanel implements ModelChangeListener, TransferDataHandler {

  /** The host */
  private final GuiHost _host;

  /** The action processor */
  private final ActionProcessor _actionProcessor;

  /** The store */
  private final Store _store;

  /** The store panel */
  private final NavigationCardComponentStorePanel _storePanel;

  /** The model change dispatcher */
  private ModelChangeDispatcher _modelChangeDispatcher;

  /** The current selections by scope */
  private final Map<SelectionScope, Selection<?>> _selection = new HashMap<>();

  /** The store tree */
  private FSTree _tree;

  /** The broker */
  private final SpecialistsBroker _broker;

  /** The selection layer */
  private JComponent _selectionLayer;

  /** The model generator */
  private final Generator<ChildTreeModel> _modelGenerator;

  /** The tree model */
  private ChildTreeModel _treeModel;

  /**
   * Creates a new panel for the given store.
   *
   * @param host            the host
   * @param actionProcessor the action processor
   * @param store           the store
   * @param modelGenerator  the generator for {@link ChildTreeModel}s, or {@code null} to use the default tree model
   */
  public StoreNavigationCardComponent(final GuiHost host, final ActionProcessor actionProcessor, final Store store, final Generator<ChildTreeModel> modelGenerator) {
    super(new BorderLayout(0, 0));

    _host = host;
    _actionProcessor = actionProcessor;
    _store = store;
    _modelGenerator = modelGenerator;
    _broker = GuiHostDelegatingSpecialistsBroker.from(host);

    // The header panel has to exist before getTree() is called below, because building the tree
    // calls _storePanel.update with the store's root element.
    _storePanel = new NavigationCardComponentStorePanel();


    // getTree() is called twice in this constructor, but after the first call it returns the
    // cached FSTree, so the scroll pane and the selection layer share one tree.
    final JScrollPane treeScrollPane = new JScrollPane(getTree());
    treeScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    treeScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
    // The rectangle drawn while drag-selecting uses the "basic" colour of this store's type.
    _selectionLayer = RectangularSelectionLayerUI.create(treeScrollPane, getTree(), GUIResources.getColor(_store.getType(), "basic"));
    add(_selectionLayer, BorderLayout.CENTER);

    // The card registers with the action processor only after the panel, tree and layer are in
    // place.
    getActionProcessor().register(this);
  }

  /**
   * Getter for the store panel
   *
   * @return the store panel
   */
  public StorePanel getStorePanel() {
    return _storePanel;
  }

  /**
   * Getter for the action processor
   *
   * @return the action processor
   */
  private ActionProcessor getActionProcessor() {
    return _actionProcessor;
  }

  /**
   * Getter for the tree model
   *
   * @return the tree model
   */
  public ChildTreeModel getModel() {
    // The model is created once: from the generator when one was given, otherwise as an
    // AccessChildTreeModel over the host and this store. Later calls return the same instance.
    if (_treeModel == null) {
      if (_modelGenerator != null) {
        _treeModel = _modelGenerator.invoke();
      } else {
        _treeModel = new AccessChildTreeModel(_host, _store);
      }
    }

    return _treeModel;
  }


  @Override
  public Collection<ModelType> getModelTypes() {
    // Each call builds a fresh dispatcher and enrols both receivers again, replacing any earlier
    // dispatcher. onModelChange depends on this field being set.
    _modelChangeDispatcher = new ModelChangeDispatcher();
    UserSettingsHandler.enrolForDispatchModel(_modelChangeDispatcher, new ModelChangeReceiver<UserSettingsModel>() {

      @Override
      public void onModelChange(final ActionProcess process, final UserSettingsModel userSettings) {
        if (userSettings != null) {
          // The state icons are shown for any value of "show-tree-info" other than exactly "no",
          // including a missing value.
          final boolean displayTreeIcons = !"no".equals(userSettings.get("show-tree-info"));
          _storePanel.setShouldShowStateIcon(displayTreeIcons);

        }
      }

    });
    SelectionHandler.enrolForDispatch(_modelChangeDispatcher, new ModelChangeReceiver<SelectionModel>() {
      @Override
      public void onModelChange(final ActionProcess process, final SelectionModel selectionModel) {
        // A null selection model clears both scopes, so the renderer then reports no element as
        // selected.
        if (selectionModel == null) {
          _selection.clear();
        } else {
          final SelectionStore<?> contextMenuSelectionStore = selectionModel.getSelectedStore(GuiStoreElementSelection.CONTEXT_MENU);
          // A context-menu entry is removed when absent, not left in place. The renderer checks
          // CONTEXT_MENU before STORES, so a stale entry would keep overriding the normal
          // selection.
          if (contextMenuSelectionStore != null) {
            _selection.put(GuiStoreElementSelection.CONTEXT_MENU, selectionModel.getSelection(contextMenuSelectionStore));
          } else {
            _selection.remove(GuiStoreElementSelection.CONTEXT_MENU);
          }

          final SelectionStore<?> storeSelectionStore = selectionModel.getSelectedStore(GuiStoreElementSelection.STORES);
          // The STORES entry is only replaced when a store selection exists, so otherwise the
          // previous STORES entry stays. update() then refreshes the header from the current root.
          if (storeSelectionStore != null) {
            _selection.put(GuiStoreElementSelection.STORES, selectionModel.getSelection(storeSelectionStore));
            _storePanel.update();
          }
          if (_storePanel.getRoot() != null) {
            SelectionStore<?> selectionStore = contextMenuSelectionStore;
            if (storeSelectionStore == null) {
              selectionStore = selectionModel.getSelectedStore(GuiStoreElementSelection.STORES);
            }
            // The header decoration is refreshed only when the chosen selection store has the same
            // store type as this card's root. Selection changes in other stores' cards leave this
            // header alone.
            if (_storePanel.getRoot().getStoreType() == GuiStoreElementSelection.getStoreType(selectionStore)) {
              _storePanel.selectionModelChanged(selectionModel.getSelection(selectionStore));
            }
          }
        }

      }
    });

    // Returns the model types needed by the two receivers just enrolled.
    return _modelChangeDispatcher.getModelTypes();
  }

  @Override
  public void onModelChange(final ActionProcess process, final ModelChangeEvent event) {
    // Requires getModelTypes to have run first, since that is where _modelChangeDispatcher is
    // assigned.
    _modelChangeDispatcher.onModelChange(process, event);
  }

  @Override
  @SuppressWarnings("unchecked")
  public boolean acceptTransfer(final TransferEvent transferEvent) {
    // The card does its transfer handling through the header panel. That panel accepts drops only
    // onto the store root.
    return _storePanel.acceptTransfer(transferEvent);
  }

  @Override
  @SuppressWarnings("unchecked")
  public boolean consumeTransfer(final TransferEvent transferEvent) {
    return _storePanel.consumeTransfer(transferEvent);
  }

  @Override
  public boolean hasTransferLock() {
    // The header panel always reports a lock and ignores setTransferLock, so this card does the
    // same.
    return _storePanel.hasTransferLock();
  }

  @Override
  public void setTransferLock(final boolean lock) {
    _storePanel.setTransferLock(lock);
  }

  /**
   * The tree. The child elements of the store are managed by a child tree model.
   *
   * @return the tree
   */
  public final FSTree getTree() {
    if (_tree == null) {
      // The host's element for the store is cast to GuiStoreRoot. Passing it to the header records
      // it as the header's root, but only if it is visible.
      final GuiStoreRoot store = (GuiStoreRoot) _host.getGuiStoreElement(_store);
      _storePanel.update(store);


      // The last argument is true only when the default AccessChildTreeModel is used, that is,
      // when no generator was supplied.
      final FSTree tree = new FSTree(getModel(), _broker, getActionProcessor(), _modelGenerator == null);
      GuiUtil.setGuiTestName(tree, tree.getClass().getName() + '#' + _store.getType());

      tree.setCellRenderer(new SelectionAwareTreeCellRenderer());
      tree.setRootVisible(false);
      tree.setShowsRootHandles(true);
      tree.setRowHeight(22);
      tree.setExpandsSelectedPaths(true);

      tree.setEditable(false);

      // Discontiguous mode allows several separate rows to be selected at once.
      tree.setSelectionModel(new SecureTreeSelectionModel());
      tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

      // Holds whether the most recent selection event had an old lead path. The key listener below
      // reads it when UP is released and then clears it.
      final AtomicBoolean valueChanged = new AtomicBoolean(false);
      tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
        @Override
        public void valueChanged(final TreeSelectionEvent e) {
          // Example: moving from row 1 to row 0 fires an event with an old lead path, so the flag
          // becomes true. Pressing UP while row 0 is already selected fires no event, so the flag
          // stays false.
          valueChanged.set(e.getOldLeadSelectionPath() != null);
        }
      });


      tree.addKeyListener(new KeyAdapter() {
        @Override
        public void keyReleased(final KeyEvent e) {
          if (e.getKeyCode() == KeyEvent.VK_UP) {
            final int[] selectedRowIndexes = tree.getSelectionRows();
            // Only a single selected row counts. With several rows selected, UP is left to the
            // tree's default handling.
            if (selectedRowIndexes != null && selectedRowIndexes.length == 1) {
              // Special case - if the selected element is the first item and was already selected before,
              // a key event will be fired but the selection model will not compute a value changed event.
              // In this case, the focus moves to the store panel header
              if (!valueChanged.get()) {
                tree.clearSelection();
                _storePanel.getTextLabel().requestFocusInWindow();
              }
            }
            // The flag is reset after every UP release, so the next UP press starts out assuming
            // that no selection change happened.
            valueChanged.set(false);
          }
        }
      });

      _tree = tree;
    }

    return _tree;
  }

  /**
   * Checks if the the gui root element is selected
   *
   * @param selection the selection
   * @return {@code true} if the the gui root element is selected, {@code false} otherwise
   */
  private boolean isStoreRootSelected(final Selection<?> selection) {
    // True only when the selection element is a MultiGuiStoreElementSelection whose focus element
    // equals the header's root. A null selection or any other element type gives false.
    if (selection != null) {
      final Object obj = selection.getElement();
      if (obj instanceof GuiStoreElementSelection.MultiGuiStoreElementSelection) {
        final GuiStoreElementSelection.MultiGuiStoreElementSelection element = (GuiStoreElementSelection.MultiGuiStoreElementSelection) obj;
        return _storePanel._root.equals(element.getFocusGuiElement());
      }
    }

    return false;
  }

  /**
   * Checks if the the gui root element is selected
   *
   * @return {@code true} if the the gui root element is selected, {@code false} otherwise
   */
  private boolean isStoreRootSelected() {
    // Only the STORES scope is consulted here. A context-menu selection of the root does not count
    // as selected.
    return isStoreRootSelected(_selection.get(GuiStoreElementSelection.STORES));
  }

  /**
   * The tree cell renderer
   */
  public class SelectionAwareTreeCellRenderer extends AccessTreeCellRenderer {

    private static final long serialVersionUID = 1L;

    @Override
    protected boolean isInSelectionModel(final boolean defaultValue, final GuiStoreElement element) {
      // A context-menu selection takes precedence: while one exists, only its elements are drawn
      // as selected and STORES is ignored. The defaultValue argument is never used; the result
      // comes only from the _selection map.
      final Selection<?> contextSelection = _selection.get(GuiStoreElementSelection.CONTEXT_MENU);
      if (contextSelection instanceof GuiStoreElementSelection) {
        @SuppressWarnings("unchecked")
        final GuiStoreElementSelection.MultiGuiStoreElementSelection contextMultiSelection = ((GuiStoreElementSelection) contextSelection).getElement();
        return contextMultiSelection != null && contextMultiSelection.getGuiElements().contains(element);
      }
      final Selection<?> selection = _selection.get(GuiStoreElementSelection.STORES);
      if (selection instanceof GuiStoreElementSelection) {
        @SuppressWarnings("unchecked")
        final GuiStoreElementSelection.MultiGuiStoreElementSelection multiSelection = ((GuiStoreElementSelection) selection).getElement();
        return multiSelection != null && multiSelection.contains(element);
      }
      return false;
    }
  }


  /**
   * A customized {@link StorePanel}
   */
  public class NavigationCardComponentStorePanel extends StorePanel implements ActionHandler, TransferDataHandler, NoGenericClipboardHandling {
    /** The permission label */
    private final JLabel _lblPerm;

    /** The meta label */
    private final JLabel _lblMeta;

    /** The ppool label */
    private final JLabel _lblPPool;

    /** The evaluation flag to show the state icon */
    private boolean _showStateIcon;

    /** The current state */
    private int _state;

    /** The root node */
    private GuiStoreRoot _root;

    /** The last pressed key */
    private int _lastPressedKey;

    /**
     * Creates a new store panel.
     */
    NavigationCardComponentStorePanel() {
      // The header uses the same broker as the outer card.
      super(StoreNavigationCardComponent.this._broker);
      putClientProperty("FS_COMPONENT_CLIPBOARD_CONTEXT_MENU_DISABLED", Boolean.TRUE);

      addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(final MouseEvent me) {
          // Clicks do nothing until update has set a root.
          if (_root != null) {
            final boolean isLeftMouse = GuiUtil.isLeftMouseButton(me);
            if (isLeftMouse) {
              // A left click moves keyboard focus to the text label, so that the SPACE, ENTER and
              // DOWN handling in processKeyBinding then applies.
              _text.requestFocusInWindow();
            }
            // Left or middle click selects the store root, right click opens the context menu
            if (isLeftMouse || GuiUtil.isMiddleMouseButton(me)) {
              select(me);
            } else if (GuiUtil.isRightMouseButton(me)) {
              openContextMenu(me);
            }
          }
        }
      });

      // The text label is made focusable, while the panel itself is made non-focusable further
      // down, so keyboard focus lands on the label.
      _text.setRequestFocusEnabled(true);
      _text.setFocusable(true);
      _text.addFocusListener(new FocusListener() {
        @Override
        public void focusGained(FocusEvent e) {
          updateLabel();
        }

        @Override
        public void focusLost(FocusEvent e) {
          updateLabel();
        }

        private void updateLabel() {
          // Decoration is deferred to a later event-dispatch cycle, so hasFocus reflects the focus
          // change that has just completed.
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              AccessTreeCellRenderer.decorateLabel(_text.hasFocus(), _text);
            }
          });
        }
      });

      _lblPerm = new JLabel(IconLibrary.permStateIcon);
      _lblPerm.setOpaque(false);
      _lblPerm.setVisible(false);
      // The three state icons go at child indices 2, 3 and 4 of the panel and stay hidden until
      // refreshState shows them.
      add(_lblPerm, 2);
      _lblMeta = new JLabel(IconLibrary.metaStateIcon);
      _lblMeta.setOpaque(false);
      _lblMeta.setVisible(false);
      add(_lblMeta, 3);
      _lblPPool = new JLabel(IconLibrary.ppoolStateIcon);
      _lblPPool.setOpaque(false);
      _lblPPool.setVisible(false);
      add(_lblPPool, 4);

      getActionProcessor().register(this);

      // Drops are registered for copy, move and link actions.
      final int actions = DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK;
      IDProviderDndHelper.createDropHandler(this, actions, this);

      setFocusable(false);
    }

    @Override
    protected boolean processKeyBinding(final KeyStroke ks, final KeyEvent e, final int condition, final boolean pressed) {
      // remember the pressed key, so that only a complete press and release of SPACE or ENTER selects the root
      final int keyCode = e.getKeyCode();

      // The keyCode > 0 check skips key-typed events, whose key code is VK_UNDEFINED (0), so they
      // do not overwrite the remembered press.
      if (pressed && keyCode > 0) {
        _lastPressedKey = keyCode;
      }

      try {
        final boolean enterOrSpace = keyCode == KeyEvent.VK_SPACE || keyCode == KeyEvent.VK_ENTER;

        // DOWN moves focus into the tree and selects its first row, but only if the tree has rows.
        if (keyCode == KeyEvent.VK_DOWN) {
          final FSTree tree = getTree();

          if (tree.getRowCount() > 0) {
            tree.requestFocusInWindow();
            tree.setSelectionRow(0);
          }
        } else if (enterOrSpace && !pressed && (_lastPressedKey == KeyEvent.VK_SPACE || _lastPressedKey == KeyEvent.VK_ENTER)) {
          select(null);
        } else if (e.getKeyCode() == KeyEvent.VK_CONTEXT_MENU) {
          openContextMenu(null);
        } else {
          // Execute application global shortcuts
          for (final Action action : _host.getActionManager().getActions(ActionManager.ActionScope.TREE)) {
            if (ks.equals(action.getValue(javax.swing.Action.ACCELERATOR_KEY))) {
              return !action.isEnabled() || SwingUtilities.notifyAction(action, ks, e, this, e.getModifiers());
            }
          }
        }
      } finally {
        // Any real key release clears the remembered press.
        if (!pressed && keyCode > 0) {
          _lastPressedKey = -1;
        }
      }

      return super.processKeyBinding(ks, e, condition, pressed);
    }

    /**
     * Selects the store root and shows it
     *
     * @param me the mouse event
     */
    private void select(final MouseEvent me) {
      final ActionProcessor processor = getActionProcessor();
      // Publishes a STORES selection holding only the root, with the root as its focus element.
      // When processing is done the tree is repainted, so the renderer redraws rows against the
      // updated selection map.
      processor.process(SelectionEvents.select(new GuiStoreElementSelection(GuiStoreElementSelection.STORES, Collections.singleton(_root), _root)), new DoneCallback() {

        @Override
        public void onFailure(final Throwable cause) {
          // No operation
        }

        @Override
        public void onDone() {
          getTree().repaint();
        }
      });

      // Then shows the root. When me is null (the keyboard path), no mouse event is passed to
      // configure the show call.
      ClientUtil.show(_root)
          .actionProcessor(processor)
          .configureFrom(me)
          .execute();
    }

    /**
     * Open the context menu for the given mouse event
     *
     * @param me the mouse event
     */
    private void openContextMenu(final MouseEvent me) {
      // The root is first published as the CONTEXT_MENU selection, so the menu opened next applies
      // to it.
      getActionProcessor().process(SelectionEvents.select(new GuiStoreElementSelection(GuiStoreElementSelection.CONTEXT_MENU, Collections.singleton(_root), _root)));

      // Without a mouse event (the keyboard path), the menu opens over the text label at x = 10
      // and half the label's height. The last argument tells the handler whether a mouse opened
      // it.
      final Component comp = me != null ? me.getComponent() : _text;
      final int x = me != null ? me.getX() : 10;
      final int y = me != null ? me.getY() : comp.getHeight() / 2;
      getActionProcessor().process(GuiStoreElementContextMenuHandler.open(comp, x, y, me != null));
    }

    /**
     * Getter for the text label
     *
     * @return the text label
     */
    public JLabel getTextLabel() {
      return _text;
    }

    @Override
    public Handle<?> getHandle(final ActionProcess process, final ActionEvent event) {
      // Every handled store-element event (changed, lock status, refreshed) rebuilds the header
      // from the current root, and the handle is completed at once.
      update(_root);
      return Handle.done();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Collection<ActionEventType> getHandleTypes() {
      return Arrays.asList(StoreElementEvents.STORE_ELEMENT_CHANGED, StoreElementEvents.STORE_ELEMENT_LOCK_STATUS_CHANGED, StoreElementEvents.STORE_ELEMENT_REFRESHED);
    }

    /**
     * Updates this component.
     */
    public void update() {
      if (_root != null) {
        update(_root);
      }
    }

    /**
     * Updates this component.
     */
    public void update(final GuiStoreRoot root) {
      // An invisible root is ignored completely, and any earlier _root stays in place.
      if (!root.isVisible()) {
        return;
      }
      _root = root;
      final IDProvider element = _root.getStoreElement();
      // _state is a bit mask rebuilt on every call: 1 means permissions on a non-global store, 2
      // means metadata, 4 means a package or subscribed package-pool item. Example: an element
      // with metadata that is a package item gives 2 | 4 = 6, which shows the meta and
      // package-pool icons.
      _state = 0;
      if (element != null) {
        if (element.getStore().getType() != Store.Type.GLOBALSTORE && element.hasPermissions()) {
          _state |= 1;
        }
        if (element.hasMeta()) {
          _state |= 2;
        }
        if (element instanceof PackagePoolItem) {
          final PackagePoolItem ppi = (PackagePoolItem) element;
          if (ppi.isPackageItem() || ppi.isSubscribedItem()) {
            _state |= 4;
          }
        }
      }
      // The icon visibility is applied later on the event-dispatch thread.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          refreshState();
        }
      });
      // Finally refreshes the inherited store display for this card's store.
      update(StoreNavigationCardComponent.this._store);
    }

    /** {@inheritDoc} */
    @Override
    public void update(final Store store, final Project project) {
      super.update(store, project);
      // Selection and focus are read now and applied later on the event-dispatch thread. This is
      // skipped when there is no root or the root is not visible.
      if (_root != null && _root.isVisible()) {
        final boolean selected = isStoreRootSelected();
        final boolean hasFocus = _text.hasFocus();
        EventDispatchThreadHelper.invokeLater(new Runnable() {
          @Override
          public void run() {
            AccessTreeCellRenderer.decorateLabel(_root, selected, hasFocus, selected, _text, null);
            setForeground(_root);
          }
        });
      }
    }

    /**
     * Refreshes the state of this component.
     */
    public void refreshState() {
      // Each icon is visible only when the user setting allows icons and its bit is set in _state.
      _lblPerm.setVisible(_showStateIcon && (_state & 1) != 0);
      _lblMeta.setVisible(_showStateIcon && (_state & 2) != 0);
      _lblPPool.setVisible(_showStateIcon && (_state & 4) != 0);
      revalidate();
      repaint();
    }

    /**
     * Setter for the evaluation flag to show the state icon
     *
     * @param value the evaluation flag to show the state icon
     */
    public void setShouldShowStateIcon(final boolean value) {
      _showStateIcon = value;
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          refreshState();
        }
      });
    }

    /**
     * Set the foreground color for the root element
     *
     * @param guiElement the root element
     */
    public void setForeground(final GuiStoreRoot guiElement) {
      final IDProvider element = guiElement.getStoreElement();
      // The label is always bold, and also italic when the element has a write lock or the GUI
      // element has a foreign lock.
      int style = Font.BOLD;
      if (element != null && (element.getWriteLock() || guiElement.hasForeignLock())) {
        style |= Font.ITALIC;
      }
      final Color foreground;
      // The colour is chosen in this order: the element's own colour; "changed" when release is
      // supported and the element is not released; "locked" when the element is locked; otherwise
      // the font colour of the root's store type.
      if (element != null && element.getColor() != null) {
        foreground = element.getColor();
      } else {
        if (element != null && element.isReleaseSupported() && element.getReleaseStatus() != IDProvider.RELEASED) {
          foreground = GUIResources.getColor("changed");
        } else if (element != null && element.isLocked()) {
          foreground = GUIResources.getColor("locked");
        } else {
          foreground = GUIResources.getColor(_root.getStoreType(), "font");
        }
      }
      final int fontStyle = style;
      _text.setFont(_text.getFont().deriveFont(fontStyle));
      _text.setForeground(foreground);
    }

    @Override
    public boolean acceptTransfer(final TransferEvent transferEvent) {
      // For internal drags, only the first dragged element decides acceptance, and an empty drag
      // is rejected. External data is accepted only as a copy.
      if (IDProviderDndHelper.isInternalDataFlavor(transferEvent)) {
        final List<TransferDataItem<IDProvider>> transferDataItemList = IDProviderDndHelper.getInstance().getDraggedElements(transferEvent);
        if (transferDataItemList.isEmpty()) {
          transferEvent.reject();
          return false;
        }

        final IDProvider data = transferDataItemList.get(0).getData();
        final int action = transferEvent.getAction();
        if (IDProviderDndHelper.isDropAllowed(_host, data, _root, action)) {
          transferEvent.accept(action);
          return true;
        }
      } else {
        if (DndHelper.isExternalizableDataFlavor(transferEvent)) {
          if (IDProviderDndHelper.isExternalDropAllowed(transferEvent.getTransferable(), _root)) {
            transferEvent.accept(DnDConstants.ACTION_COPY);
            return true;
          }
        }
      }
      transferEvent.reject();
      return false;
    }

    @Override
    public boolean consumeTransfer(final TransferEvent transferEvent) {
      // A null event or an unsupported data flavour consumes nothing and returns false.
      if (transferEvent != null) {
        if (IDProviderDndHelper.isInternalDataFlavor(transferEvent)) {
          consumeInternalDrop(transferEvent.getAction(), transferEvent.getTransferable());
          return true;
        } else if (IDProviderDndHelper.isExternalizableDataFlavor(transferEvent)) {
          IDProviderDndHelper.consumeExternalDrop(transferEvent.getTransferable(), _root);
          return true;
        }
      }

      return false;
    }

    @Override
    public boolean hasTransferLock() {
      // Always reports a lock. setTransferLock below ignores its argument.
      return true;
    }

    @Override
    public void setTransferLock(final boolean lock) {
      // No operation
    }

    @SuppressWarnings("unchecked")
    private void consumeInternalDrop(final int action, final Transferable transferable) {
      DragInfo.saveDisposeDragImageHandler();
      List<TransferDataItem<IDProvider>> transferDataItems = IDProviderDndHelper.getInstance().getDraggedElements(transferable);
      // When several items are dropped, the list is filtered through
      // IDProviderDndHelper.isDropAllowed before the drop. A single item is passed on unchanged.
      if (transferDataItems.size() > 1) {
        transferDataItems = IDProviderDndHelper.isDropAllowed(_root, _host, action, transferDataItems);
      }

      IDProviderDndHelper.consumeDrop(_broker, action, transferDataItems, _root);
      // After the drop, the tree updates its path state for the dropped elements.
      getTree().updateTreePathOnDrop();
    }

    /**
     * Getter for the root node
     *
     * @return the root node
     */
    public GuiStoreRoot getRoot() {
      return _root;
    }


    /**
     * Method invoked if the selection model has changed
     *
     * @param selection the selection
     */
    public void selectionModelChanged(final Selection<?> selection) {
      // Whether the root counts as selected is worked out from the given selection rather than
      // from the map. The label decoration is then applied later on the event-dispatch thread.
      final boolean selected = isStoreRootSelected(selection);
      final boolean hasFocus = _text.hasFocus();
      EventDispatchThreadHelper.invokeLater(new Runnable() {
        @Override
        public void run() {
          AccessTreeCellRenderer.decorateLabel(_root, selected, hasFocus, selected, _text, null);
          setForeground(_root);
        }
      });
    }
  }
}
