package de.galbevo.firstspirit.client.dialog;

import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.IDProvider.UidType;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.access.store.StoreElementProjectFilter;
import de.galbevo.firstspirit.agency.GuiHostDelegatingSpecialistsBroker;
import de.galbevo.firstspirit.agency.SelectionHistoryAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIStoreAgent;
import de.galbevo.firstspirit.client.gui.tree.AccessChildTreeModel;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.renderer.AccessTreeCellRenderer;
import de.galbevo.firstspirit.client.gui.tree.store.AbstractGuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.GuiMedia;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.GuiMediaFolder;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.browser.ThumbNail;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.client.tree.KeySelectionTree;
import de.galbevo.firstspirit.client.ui.BgrdPanel;
import de.galbevo.firstspirit.common.gui.FsButton;
import de.galbevo.firstspirit.store.gui.ChildTreeModel;
import de.galbevo.firstspirit.store.gui.MultiTreeModel;
import de.galbevo.firstspirit.store.gui.view.AbstractTreeModel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * {@link AccessTreeInputDialog} is a dialog for choosing elements from a tree.
 * The elements in the tree are typically of type {@link GuiStoreElement}.
 * <p>
 * To create an AccessTreeInputDialog use the {@link Builder}.
 * A convenience shortcut for this is:
 * <pre class="prettyprint">
 * AccessTreeInputDialog.getBuilder()
 *     .host(guiHost)
 *     .standalone(false)
 *     .build()
 * </pre>
 * </p>
 */
public class AccessTreeInputDialog implements TreeInputDialog, ActionListener {
  /**
   * Owns the window and the Swing components built here; dispose() tears them down. In standalone
   * mode the content panel becomes the dialog's content pane, otherwise a caller must place
   * getContentPanel() somewhere itself.
   */
  private final JDialog _dialog;
  private final GuiHost _host;
  private final boolean _standalone;
  private final boolean _showPreviews;

  private final JButton _okButton;
  private final KeySelectionTree _tree;
  private final BgrdPanel _contentPanel;

  private final JSplitPane _leftPane;
  private final JSplitPane _splitPane;
  private final JPanel _buttonPanel;

  private final boolean _multiSelect;

  private final StoreElementFilter _selectionFilter;

  /**
   * Not final because dispose() sets it to null; after dispose, updateHistoryDivider() would fail
   * on it.
   */
  private ElementHistoryList _history;
  private ElementPreviewPanel _preview;

  private Map<String, TreePath> _keySelectionMap;
  private boolean _isOk;
  /**
   * Created lazily by getBroker(), because the constructor needs it before the field would
   * otherwise be set and after _host is known.
   */
  private SpecialistsBroker _broker;

  /**
   * Creates an AccessTreeInputDialog
   *
   * @param builder the builder to build this dialog from
   */
  private AccessTreeInputDialog(final Builder builder) {
    // keep track of parameters first as we might need them during init
    _host = builder.host();

    // create dialog
    final Window master = builder.masterWindow();
    // The dialog needs a Frame or Dialog owner; any other Window type falls back to the host
    // master frame, so the owner is never an arbitrary Window.
    if (master instanceof Frame) {
      _dialog = new SelfDisposingDialog((Frame)master);
    } else if (master instanceof Dialog) {
      _dialog = new SelfDisposingDialog((Dialog)master);
    } else {
      _dialog = new SelfDisposingDialog(_host.getMasterFrame());
    }

    if (builder.title() != null) {
      _dialog.setTitle(builder.title());
    }
    _dialog.setResizable(true);
    _dialog.setModal(builder.modal());

    _standalone = builder.standalone();
    _showPreviews = builder.showPreviews();

    _multiSelect = builder.multiSelect();

    // The caller's filter is wrapped per project via the broker, so _host must already be assigned
    // here; that is why the host is stored first.
    _selectionFilter = StoreElementProjectFilter.createLocal(getBroker(), builder.selectionFilter());

    _contentPanel = new BgrdPanel(new BorderLayout());

    _buttonPanel = new JPanel();
    _buttonPanel.setOpaque(false);
    _buttonPanel.add(_okButton = new FsButton(_host.getResourceBundle().getString("global_OK")));
    _okButton.setOpaque(false);
    // OK stays disabled until a selection arrives, so Enter or a click cannot confirm an empty
    // choice.
    _okButton.setEnabled(false);
    final JButton cancelButton = new FsButton(_host.getResourceBundle().getString("global_Cancel"));
    _buttonPanel.add(cancelButton);
    cancelButton.setOpaque(false);

    _leftPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    _leftPane.setOpaque(false);
    _leftPane.setOneTouchExpandable(true);
    _leftPane.setContinuousLayout(true);

    final TreeModel treeModel = builder.treeModel();
    // Empty-folder and no-access filters can only be added to an AccessChildTreeModel; other
    // models are used unchanged and these builder flags have no effect on them.
    if (treeModel instanceof AccessChildTreeModel) {
      final AccessChildTreeModel accessModel = (AccessChildTreeModel)treeModel;
      if (!builder.showEmptyFolders()) {
        // Each new filter wraps the current one, so both filters and any earlier filter from the
        // builder all apply together.
        accessModel.setFilter(new IsLeafOrHasChildrenFilter(accessModel.getFilter()));
      }
      if(!builder.showNoAccessElements()) {
        accessModel.setFilter(new HideNoAccessFilter(accessModel.getFilter()));
      }
    }
    _tree = new KeySelectionTree(getBroker());

    _tree.setModel(treeModel);
    _tree.setOpaque(true);
    _tree.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(final MouseEvent e) {
        final TreePath path = _tree.getPathForLocation(e.getX(), e.getY());
        if (path == null) {
          return;
        }
        // A double click confirms only when it hits the already selected row and that row is a
        // leaf; a double click on a folder just expands or collapses it as usual.
        if (e.getClickCount() >= 2) {
          if (_tree.getSelectionPath() == null) {
            return;
          }
          if (_tree.getSelectionPath().equals(path)) {
            final Object selected = path.getLastPathComponent();
            if (_tree.getModel().isLeaf(selected)) {
              _okButton.doClick();
            }
          }
        }
      }
    });

    if (builder.renderer() != null) {
      _tree.setCellRenderer(builder.renderer());
    } else {
      // The default renderer is used only when the builder gives none.
      _tree.setCellRenderer(new AccessTreeCellRenderer(false));
    }
    if (builder.selectionModel() != null) {
      _tree.setSelectionModel(builder.selectionModel());
    }

    // compose the tree panel
    final JPanel treePanel = new JPanel(new BorderLayout(0, 0));
    if (builder.label() != null) {
      final JLabel label = new JLabel(builder.label());
      label.setFont(label.getFont().deriveFont(Font.BOLD));
      label.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 3));
      treePanel.add(label, BorderLayout.NORTH);
    }
    final JScrollPane treeSP = new JScrollPane(_tree);
    treeSP.getVerticalScrollBar().setUnitIncrement(10);
    treePanel.add(treeSP, BorderLayout.CENTER);

    _history = new ElementHistoryList(this);

    _leftPane.setTopComponent(treePanel);
    _leftPane.setBottomComponent(_history.getListComponent());
    // A weight of 1.0 gives all extra height to the tree, so the history list keeps its size on
    // resize.
    _leftPane.setResizeWeight(1.0d);

    _splitPane = new JSplitPane();
    _preview = new ElementPreviewPanel(this);

    _contentPanel.add(_splitPane);
    _splitPane.setLeftComponent(_leftPane);
    if (_showPreviews) {
      _splitPane.setRightComponent(_preview.getPreviewComponent());
      // With previews the tree side starts 290 pixels wide, then takes 40% of any extra width.
      _splitPane.setDividerLocation(290);
      _splitPane.setResizeWeight(0.40d);
    } else {
      // Without previews the split pane stays but the divider is hidden and pushed to the far
      // right behind an empty placeholder, so the tree fills the whole width.
      _splitPane.setDividerSize(0);
      _splitPane.setRightComponent(new JLabel());
      _splitPane.setDividerLocation(Integer.MAX_VALUE);
      _splitPane.setResizeWeight(1.0d);
    }
    _splitPane.setOpaque(false);
    _splitPane.setBorder(null);
    _tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
      @Override
      public void valueChanged(final TreeSelectionEvent e) {
        selectionChanged(e.getPath());
      }
    });

    _contentPanel.add(_buttonPanel, BorderLayout.SOUTH);
    _okButton.addActionListener(this);
    cancelButton.addActionListener(this);

    // Stays false until OK is pressed; getResult() and getResults() return null while it is false.
    _isOk = false;

    if (_standalone) {
      _dialog.setContentPane(_contentPanel);
    }

    // Must follow the previews choice, because the width depends on it.
    adjustSizeAndPosition(builder.masterWindow());

    _dialog.addWindowListener(new WindowAdapter() {
      @Override
      public void windowOpened(final WindowEvent e) {
        // Scrolls when the window opens, since a selection made during construction cannot scroll
        // the tree before it has a size on screen.
        TreePath currentSelectionPath = getTree().getSelectionPath();
        if (currentSelectionPath != null) {
          getTree().scrollPathToVisible(currentSelectionPath);
        }
      }

      @Override
      public void windowClosing(final WindowEvent e) {
        dispose();
      }
    });

    // Enter and Escape are bound for the whole window, so they reach OK and Cancel whichever
    // component has focus; Enter fires even while OK is disabled only if the button accepts it.
    _okButton.registerKeyboardAction(this,
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
    cancelButton.registerKeyboardAction(this,
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW);

    // Opens the history area only when the history already has entries; this call also preselects
    // the last chosen element.
    updateHistoryDivider(_history.getElementCount() > 0);

    if (builder.expandFolders()) {
      // getRowCount() is read again on each pass, so rows revealed by expanding a folder are
      // visited too and nested folders open down the whole tree. Nodes that are not
      // GuiStoreElement are always expanded.
      for (int i = 0; i < _tree.getRowCount(); i++) {
        boolean expand = true;
        final Object obj = _tree.getPathForRow(i).getLastPathComponent();
        if (obj instanceof GuiStoreElement) {
          expand = ((GuiStoreElement)obj).getStoreElement().isFolder();
        }
        if (!_tree.isExpanded(i) && expand) {
          _tree.expandRow(i);
        }
      }
    }

    // Runs last so that a reference given to the builder wins over the history preselection made
    // above.
    if (builder.reference() != null) {
      gotoReference(builder.reference());
    }
  }

  private void adjustSizeAndPosition(Window parent) {
    final int width;
    if (_showPreviews) {
      width = 800;
    } else {
      width = 440;
    }
    // Fixed starting size: 800x600 with previews, 440x600 without; it is then centered over the
    // parent.
    final int height = 600;
    _dialog.setSize(width, height);
    GuiUtil.centerWindow(_dialog, parent);
  }

  /**
   * Opens or closes the history area depending on whether the history has entries.
   */
  public void updateHistoryDivider() {
    updateHistoryDivider(_history.getElementCount() > 0);
  }

  @Override
  public void updateHistoryDivider(final boolean expandHistory) {
    if (expandHistory) {
      // Before the pane is shown its height is 0, so a fixed 380 pixel divider is used; after that
      // the tree keeps 70% of the height, for example 420 of 600.
      _leftPane.setDividerLocation(_leftPane.isShowing() ? (int) (_leftPane.getHeight() * 0.7d) : 380);
    } else {
      // Integer.MAX_VALUE pushes the divider to the bottom and collapses the history list.
      _leftPane.setDividerLocation(Integer.MAX_VALUE);
    }

    // we also use this method to preselect the last element from
    // history service
    final SelectionHistoryAgent historyAgent = getBroker().requireSpecialist(SelectionHistoryAgent.TYPE);
    // Only the last element that passes this dialog's selection filter is preselected, so history
    // entries that cannot be chosen here are skipped.
    final IDProvider lastElement = historyAgent.getLastElement(_selectionFilter);
    if (lastElement != null) {
      final GuiStoreElement uiElement = getBroker().requireSpecialist(UIStoreAgent.TYPE).getUiElement(lastElement);
      if (uiElement != null) {
        gotoNode(uiElement);
      }
    }
  }

  /* resolver methods */
  GuiStoreElement getGuiStoreElement(final long id) {
    GuiStoreElement result;
    if (_tree.getModel() instanceof AccessChildTreeModel) {
      result = ((AccessChildTreeModel)_tree.getModel()).getFromCacheWithID(id);
      if (result != null) {
        return result;
      }
    } else if (_tree.getModel() instanceof MultiTreeModel) {
      result = getGuiStoreElement((MultiTreeModel)_tree.getModel(), id);
      if (result != null) {
        return result;
      }
    }

    // The last fallback searches only the media store, so ids from other stores not found in the
    // tree cache are resolved there alone.
    return _host.getGuiStoreElement(_host.getStoreElement(Store.Type.MEDIASTORE, id));
  }

  public JDialog getDialog() {
    return _dialog;
  }

  @Override
  public GuiHost getHost() {
    return _host;
  }

  @Override
  public JTree getTree() {
    return _tree;
  }

  private SpecialistsBroker getBroker() {
    if (_broker == null) {
      _broker = GuiHostDelegatingSpecialistsBroker.from(_host);
    }
    return _broker;
  }

  public JButton getOKButton() {
    return _okButton;
  }

  public JPanel getButtonPanel() {
    return _buttonPanel;
  }

  public JPanel getContentPanel() {
    return _contentPanel;
  }

  public JSplitPane getSplitPane() {
    return _splitPane;
  }

  public boolean isOk() {
    return _isOk;
  }

  /**
   * In standalone mode this shows the dialog; when it is modal the call blocks until OK or Cancel
   * closes it. Returns null on cancel or when nothing is selected; elements rejected by the filter
   * or without a store element are dropped, so the array may be empty.
   */
  public GuiStoreElement[] getResults() {
    if (_standalone) {
      _dialog.setVisible(true);
      _dialog.toFront();
    }
    if (!_isOk || (_tree.getSelectionCount() == 0)) {
      return null;
    }

    final java.util.List<GuiStoreElement> results = new ArrayList<GuiStoreElement>();
    final TreePath[] paths = _tree.getSelectionPaths();
    if (paths != null) {
      for (final TreePath path : paths) {
        // Cast assumes every selected node is a GuiStoreElement; any other node type throws
        // ClassCastException here.
        final GuiStoreElement selection = (GuiStoreElement)path.getLastPathComponent();
        final IDProvider element = selection.getStoreElement();
        if ((element != null) && getSelectionFilter().accept(element)) {
          results.add(selection);
          getBroker().requireSpecialist(
              SelectionHistoryAgent.TYPE).add(element, null);
        }
      }
    }

    return results.toArray(new GuiStoreElement[results.size()]);
  }

  /**
   * Single-result form of getResults(), with the same blocking and null rules.
   */
  public GuiStoreElement getResult() {
    if (_standalone) {
      _dialog.setVisible(true);
      _dialog.toFront();
    }
    if (!_isOk || (_tree.getSelectionCount() == 0)) {
      return null;
    }
    final SelectionHistoryAgent historyAgent = getBroker().requireSpecialist(SelectionHistoryAgent.TYPE);
    final GuiStoreElement selection = (GuiStoreElement)_tree.getSelectionPath().getLastPathComponent();

    // On a media folder a thumbnail chosen in the preview wins over the folder itself; if that
    // media fails the filter, the folder is tried instead.
    if ((selection instanceof GuiMediaFolder)) {
      final ThumbNail nail = _preview.getSelectedThumbNail();
      if (nail != null) {
        final GuiMedia media = (GuiMedia)getGuiStoreElement(nail.getThumbNailInfo().getIDProvider().getId());
        final IDProvider sElement = media.getStoreElement();
        if ((sElement != null) && getSelectionFilter().accept(sElement)) {
          historyAgent.add(sElement, null);
          return media;
        }
      }
    }
    final IDProvider element = selection.getStoreElement();
    if ((element != null) && getSelectionFilter().accept(element)) {
      historyAgent.add(element, null);
      return selection;
    }
    return null;
  }

  @Override
  public boolean treeContainsElement(final GuiStoreElement element) {
    final TreeModel model = getTree().getModel();
    // Models that are not an AbstractTreeModel always report false.
    if (model instanceof AbstractTreeModel) {
      return ((AbstractTreeModel)model).containsNode(element);
    }

    return false;
  }

  @Override
  public void loadRemoteProject(final String remoteName) {
    // nothing happens
  }

  @Override
  public StoreElementFilter getSelectionFilter() {
    return _selectionFilter;
  }

  @Override
  public void actionPerformed(final ActionEvent ae) {
    // Cancel, Escape and the window close button all leave _isOk false; only the OK button sets
    // it.
    _isOk = ae.getSource() == _okButton;
    if (_standalone) {
      _dialog.setVisible(false);
      // Dispose is deferred to a later event so getResult() can still read the tree selection
      // after a modal setVisible(true) returns; disposing here directly would clear the components
      // first.
      final Runnable runnable = new Runnable() {
        @Override
        public void run() {
          dispose();
        }
      };
      SwingUtilities.invokeLater(runnable);
    }
  }

  /**
   * Can be reached both from the deferred run and from windowClosing; the preview is null-checked
   * for that repeat call.
   */
  public void dispose() {
    _buttonPanel.removeAll();
    _contentPanel.removeAll();
    _leftPane.removeAll();
    _splitPane.removeAll();
    _dialog.dispose();
    if (_preview != null) {
      _preview.dispose();
    }
    _preview = null;
    _history = null;
  }

  public final boolean gotoReference(final String ref) {
    return gotoReference(ref, -1);
  }

  /**
   * ref has the form "type:uid"; it splits at the last colon, so "media:a:b" gives type "media:a"
   * and uid "b". With no colon, or a colon at index 0, the whole string is the uid and the type
   * defaults to "pageref". modelIndex -1 searches the whole model; an index out of range returns
   * false.
   */
  public final boolean gotoReference(final String ref, final int modelIndex) {
    if (ref == null || ref.length() < 1) {
      return false;
    }
    String type = "pageref";
    String refName;
    final int idx = ref.lastIndexOf(':');
    if (idx > 0) {
      type = ref.substring(0, idx);
      refName = ref.substring(idx + 1, ref.length());
    } else {
      refName = ref;
    }
    final UidType uidType = getUidTypeForType(type);
    final TreeModel model = _tree.getModel();
    boolean _true = false;
    // A given modelIndex is used only with a MultiTreeModel; for any other model the index is
    // ignored and the whole model is searched.
    if (modelIndex != -1 && model instanceof MultiTreeModel) {
      final MultiTreeModel multiTreeModel = (MultiTreeModel)model;
      if (multiTreeModel.getModelsCount() > modelIndex) {
        final ChildTreeModel childModel = multiTreeModel.getModelAt(modelIndex);
        _true = gotoReference(childModel, refName, uidType);
      }
    }
    else {
      _true = gotoReference(model, refName, uidType);
    }
    return _true;
  }

  private boolean gotoReference(TreeModel treeModel, String uid,
      UidType uidType) {
    if (treeModel instanceof AccessChildTreeModel) {
      final AccessChildTreeModel accessModel = (AccessChildTreeModel) treeModel;
      final GuiStoreElement guiRoot = accessModel.getRoot();
      // An access model is searched only if its root store matches the store of the uid type, so a
      // page uid is never looked up in the media tree.
      if (uidType.getStoreType().equals(guiRoot.getStoreType())) {
        return gotoReference(accessModel, uid, uidType);
      }
    } else if (treeModel instanceof MultiTreeModel) {
      final MultiTreeModel model = (MultiTreeModel) treeModel;
      // Child models are tried in order and the first match wins.
      for (int i = 0; i < model.getModelsCount(); i++) {
        final ChildTreeModel childModel = model.getModelAt(i);
        if (gotoReference(childModel, uid, uidType)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Unknown types, including the default "pageref", map to the site store leaf type.
   */
  private UidType getUidTypeForType(String type) {
    UidType uidType;
    if ("media".equals(type)) {
      uidType = UidType.MEDIASTORE_LEAF;
    } else if ("page".equals(type) || "pagenode".equals(type)) {
      uidType = UidType.PAGESTORE;
    } else if ("content".equals(type)) {
      uidType = UidType.CONTENTSTORE;
    } else {
      uidType = UidType.SITESTORE_LEAF;
    }
    return uidType;
  }

  private boolean gotoReference(AccessChildTreeModel accessModel, String uid, UidType uidType) {
    final Object root = accessModel.getRoot();
    if (root instanceof AbstractGuiStoreElement) {
      final AbstractGuiStoreElement fsElement = (AbstractGuiStoreElement) root;
      final StoreElement element = fsElement.getStoreElement();
      final Store store = element.getStore();
      // The uid is resolved against the store of the root node, not against the whole project.
      final StoreElement toSelect = store.getStoreElement(uid, uidType);
      if (toSelect != null) {
        final GuiStoreElement guiElement = accessModel.getFromCache(toSelect);
        gotoNode(guiElement);
        return true;
      }
    }
    return false;
  }

  /**
   * Enables OK for any node first; for a GuiStoreElement the next call may disable it again after
   * the filter check.
   */
  private void selectionChanged(final TreePath path) {
    final Object selected = path.getLastPathComponent();
    getOKButton().setEnabled(true);
    if (selected instanceof GuiStoreElement) {
      selectionChanged((GuiStoreElement) selected, true);
    }
  }

  void selectionChanged(final GuiStoreElement selected, final boolean updatePreview) {
    if (updatePreview && _showPreviews && _preview != null) {
      _preview.setGuiStoreElement(selected);
    }
    if (selected.getStoreElement() != null) {
      // Besides the filter, OK needs exactly one selected row unless multi-select is on. Elements
      // without a store element leave the button as it was.
      getOKButton().setEnabled(getSelectionFilter().accept(selected.getStoreElement()) && (_multiSelect || (_tree.getSelectionCount() == 1)));
    }
  }

  void doOkClick() {
    _okButton.doClick();
  }

  @Override
  public void gotoNode(final Object node) {
    if ((_tree != null) && (_tree.getModel() != null)) {

      // Assumes the model is an AbstractTreeModel; other TreeModel types throw ClassCastException.
      final AbstractTreeModel model = (AbstractTreeModel)_tree.getModel();

      final TreePath path = model.getPath(node);

      if (path != null) {
        // The parent is expanded first so the node has a visible row to scroll to and select.
        _tree.expandPath(path.getParentPath());
        _tree.scrollPathToVisible(path);
        _tree.setSelectionPath(path);
        // Called directly as well as via the listener, so OK and the preview are updated even when
        // the path was already selected and no event fires.
        selectionChanged(path);
      }
    }
  }

  public void setKeySelectionMap(final Map<String, TreePath> keySelectionMap) {
    _tree.setKeySelectionMap(keySelectionMap);
  }

  /** static resolver methods */
  private static GuiStoreElement getGuiStoreElement(final MultiTreeModel model, final long id) {
    GuiStoreElement result;
    for (int i = 0; i < model.getModelsCount(); i++) {
      if (model.getModelAt(i) instanceof AccessChildTreeModel) {
        result = ((AccessChildTreeModel)model.getModelAt(i)).getFromCacheWithID(id);
        if (result != null) {
          return result;
        }
      } else if (model.getModelAt(i) instanceof MultiTreeModel) {
        result = getGuiStoreElement((MultiTreeModel)model.getModelAt(i), id);
        if (result != null) {
          return result;
        }
      }
    }
    return null;
  }

  /**
   * @return The builder for {@link AccessTreeInputDialog}s.
   */
  public static Builder getBuilder() {
    return new Builder();
  }


  /**
   * A builder for building {@link AccessTreeInputDialog}s.
   *
   * @see AccessTreeInputDialog#getBuilder()
   */
  public static class Builder {
    private GuiHost _host;
    private TreeModel _treeModel;
    private TreeCellRenderer _renderer;
    private String _label;
    private String _title;
    private Window _masterWindow;
    private TreeSelectionModel _selectionModel;
    private StoreElementFilter _selectionFilter;
    private String _reference;
    private boolean _standalone = true;
    private boolean _modal = true;
    private boolean _showPreviews = false;
    private boolean _multiSelect = false;
    /**
     * Defaults: no folders expanded, empty folders shown, elements without access hidden.
     */
    private boolean _expandFolders;
    private boolean _showEmptyFolders;
    private StoreElement _root;
    private HashSet<StoreElement> _allowedSelections;
    private boolean _showNoAccessElements;

    Builder() {
      _selectionFilter = StoreElementFilter.ACCEPT_ALL;
      _expandFolders = false;
      _showEmptyFolders = true;
      _showNoAccessElements = false;
    }

    /* getters and setters */

    /**
     * @return if the dialog should be modal
     */
    public boolean modal() {
      return _modal;
    }

    /**
     * Determines if the dialog should be modal. Default is true.
     *
     * @param modal indicating whether the dialog should be modal
     * @return this builder
     */
    public Builder modal(final boolean modal) {
      this._modal = modal;
      return this;
    }

    /**
     * @return true when the dialog is standalone.
     */
    public boolean standalone() {
      return _standalone;
    }

    /**
     * Determines if the dialog should be standalone or embedded in an editor tab.
     *
     * @param standalone indicating whether the dialog should be standalone
     * @return this builder
     */
    public Builder standalone(final boolean standalone) {
      this._standalone = standalone;
      return this;
    }

    /**
     * @return the reference we should try to find in the tree
     */
    public String reference() {
      return _reference;
    }

    /**
     * Specifies a reference to be searched in the tree when the dialog is opened.
     * The syntax is "type:uid", such as "page:myPage".
     * This will search for a store element with the given uid in the model
     * and select this element in the tree.
     *
     * @param reference The reference to find in the tree's model as a string.
     * @return this builder
     */
    public Builder reference(final String reference) {
      this._reference = reference;
      return this;
    }

    /**
     * @return true, if previews for the selected elements should be shown
     */
    public boolean showPreviews() {
      return _showPreviews;
    }

    /**
     * Shows previews for the selected elements.
     *
     * @param show indicating whether previews should be shown
     * @return this builder
     */
    public Builder showPreviews(final boolean show) {
      this._showPreviews = show;
      return this;
    }

    /**
     * @return the master window or the {@link GuiHost} master frame if no window has been set
     */
    public Window masterWindow() {
      if (_masterWindow == null) {
        return _host.getMasterFrame();
      }
      return _masterWindow;
    }

    /**
     * Sets the master window for the dialog. This is used to position
     * and set the parent.
     *
     * @param masterWindow the master window
     * @return this builder
     */
    public Builder masterWindow(final Window masterWindow) {
      this._masterWindow = masterWindow;
      return this;
    }

    /**
     * @return the {@link GuiHost} the dialog should work on (required)
     */
    public GuiHost host() {
      return _host;
    }

    /**
     * Sets the {@link GuiHost} the dialog will work on. When there is no explicit tree model
     * set, the builder will look if a {@link StoreElement} was set as the root for the tree.
     *
     * @param host the gui host
     * @return this builder
     * @see #treeModel(StoreElement)
     */
    public Builder host(final GuiHost host) {
      this._host = host;
      return this;
    }

    /**
     * Returns the tree model that was set or creates an {@link AccessChildTreeModel} with the
     * store element that was supplied as root. If no tree model was explicitly set and no root
     * was supplied, this will return null.
     *
     * @return the tree model the dialog should use to create the tree from.
     */
    private TreeModel treeModel() {
      // Built lazily once and cached. With allowed selections only those elements and all their
      // parents pass, so the allowed leaves stay reachable from the root. An explicit tree model
      // always wins over a root.
      if (_treeModel == null && _root != null && _host != null) {
        AccessChildTreeModel treeModel = new AccessChildTreeModel(_host, _root);
        if (_allowedSelections != null) {
          final HashSet<StoreElement> set = new HashSet<StoreElement>(_allowedSelections);
          for (StoreElement element : _allowedSelections) {
            for (StoreElement parent = element.getParent(); parent != null; parent = parent.getParent()) {
              set.add(parent);
            }
          }
          treeModel.setFilter(new ContainedElementFilter(set, _showNoAccessElements));
        }
        this._treeModel = treeModel;
      }
      return _treeModel;
    }

    /**
     * Sets the tree model the dialog should use to create the tree from.
     * <p>
     * Note that, while this method allows arbitrary objects as nodes of the tree,
     * selection results will not work properly if the nodes do not implement
     * {@link GuiStoreElement}</p>
     *
     * @param treeModel tree model for the tree
     * @return this builder
     */
    public Builder treeModel(final TreeModel treeModel) {
      this._treeModel = treeModel;
      return this;
    }

    /**
     * Tries to create an {@link AccessChildTreeModel} from the supplied {@link StoreElement} as root.
     * The {@link GuiHost} must be supplied as well.
     *
     * @param root the root element for the tree
     * @return this builder
     * @see #host(GuiHost)
     * @see #treeModel(TreeModel)
     */
    public Builder treeModel(final StoreElement root) {
      this._root = root;
      return this;
    }

    /**
     * @return the tree selection model that was explicitly set for the dialog
     */
    public TreeSelectionModel selectionModel() {
      return _selectionModel;
    }

    /**
     * Sets the tree selection model for the dialog.
     * If you want to explicitly allow multi selection,
     * set this to {@link TreeSelectionModel#DISCONTIGUOUS_TREE_SELECTION}
     * and set the builder flag {@link #multiSelect(boolean)} to true
     *
     * @param selectionModel the selection model for the tree
     * @return this builder
     */
    public Builder selectionModel(final TreeSelectionModel selectionModel) {
      this._selectionModel = selectionModel;
      return this;
    }

    /**
     * @return the tree cell renderer that was set by the user
     */
    public TreeCellRenderer renderer() {
      return _renderer;
    }

    /**
     * Uses a custom TreeCellRenderer for the tree.
     *
     * @param renderer the renderer that should be used
     * @return this builder
     */
    public Builder renderer(final TreeCellRenderer renderer) {
      this._renderer = renderer;
      return this;
    }

    /**
     * @return the label that should be displayed over the tree dialog
     */
    public String label() {
      return _label;
    }

    /**
     * Adds a label over the tree dialog.
     *
     * @param label the label that should be used
     * @return this builder
     */
    public Builder label(final String label) {
      this._label = label;
      return this;
    }

    /**
     * @return the title for this dialog
     */
    public String title() {
      return _title;
    }

    /**
     * Sets the title for this dialog.
     *
     * @param title the title that should be used
     * @return this builder
     */
    public Builder title(final String title) {
      this._title = title;
      return this;
    }

    /**
     * @return the filter that will be used for elements that can be selected
     */
    public StoreElementFilter selectionFilter() {
      return _selectionFilter;
    }

    /**
     * Sets the filter that will be used for elements that can be selected from the tree.
     *
     * @param selectionFilter filter to apply on the elements in the tree
     * @return this builder
     */
    public Builder selectionFilter(final StoreElementFilter selectionFilter) {
      this._selectionFilter = selectionFilter;
      // Setting a plain filter drops any earlier allowed-selections set, so the last
      // selectionFilter call decides.
      this._allowedSelections = null;
      return this;
    }

    /**
     * Set an iterable with {@link StoreElement} as allowed selections.
     * If the tree model is created from a root element, only these elements
     * and their parents are shown in the tree.
     *
     * @param allowedSelections the allowed selections
     * @return this builder
     */
    public Builder selectionFilter(final Iterable<? extends StoreElement> allowedSelections) {
      this._allowedSelections = new HashSet<StoreElement>();
      for (StoreElement e : allowedSelections) {
        this._allowedSelections.add(e);
      }
      // The flag is read now, so showNoAccessElements(...) must be called before this to affect
      // the selection filter.
      this._selectionFilter = new ContainedElementFilter(_allowedSelections, _showNoAccessElements);
      return this;
    }

    /**
     * @return true if multi selection is enabled
     */
    public boolean multiSelect() {
      return _multiSelect;
    }

    /**
     * Enables/disables the multi selection. This affects which items are enabled for selection.
     *
     * @param multiSelect allow multi selection
     * @return this builder
     */
    public Builder multiSelect(final boolean multiSelect) {
      this._multiSelect = multiSelect;
      return this;
    }

    /**
     * If set to true, empty folders will be shown in the model.
     *
     * @return whether the empty folders are shown
     */
    public boolean showEmptyFolders() {
      return _showEmptyFolders;
    }

    /**
     * Shows/hides empty folders in the model. The default is true,
     * meaning that empty folders are shown in the tree.
     *
     * @param showEmptyFolders determines if empty folders should be shown
     * @return this builder
     */
    public Builder showEmptyFolders(final boolean showEmptyFolders) {
      this._showEmptyFolders = showEmptyFolders;
      return this;
    }

    /**
     * If set to true, folders in the tree will be expanded when the dialog opens.
     *
     * @return whether folders will be expanded
     */
    public boolean expandFolders() {
      return _expandFolders;
    }

    /**
     * Expands all folders in the model when the dialog opens.
     *
     * @param expandFolders determines whether folders should be expanded
     * @return this builder
     */
    public Builder expandFolders(boolean expandFolders) {
      this._expandFolders = expandFolders;
      return this;
    }

    /**
     * If set to true, all forbidden nodes will be displayed in the tree
     *
     * @param showNoAccessElements show or hide forbidden elements
     * @return this builder
     */
    public Builder showNoAccessElements(boolean showNoAccessElements) {
      this._showNoAccessElements = showNoAccessElements;
      return this;
    }


    public boolean showNoAccessElements() {
      return _showNoAccessElements;
    }

    /**
     * Builds the {@link AccessTreeInputDialog} according to all supplied settings.
     *
     * @return the {@link AccessTreeInputDialog} that was built.
     */
    public AccessTreeInputDialog build() {
      // host is required, throw an assertion error if not set
      assert _host != null : "Must provide a host for building an AccessTreeInputDialog";

      return new AccessTreeInputDialog(this);
    }
  }

  // Helpers
  static final class IsLeafOrHasChildrenFilter extends StoreElementFilter {
    private static final long serialVersionUID = 1L;
    private final Filter<StoreElement> _parentFilter;

    IsLeafOrHasChildrenFilter(Filter<StoreElement> parentFilter) {
      _parentFilter = parentFilter;
    }

    @Override
    public boolean accept(final StoreElement element) {
      // Folders pass only if they have children. Only the direct child count is checked, so a
      // folder whose children are all filtered out still shows.
      return (_parentFilter == null || _parentFilter.accept(element)) && (!element.isFolder() || element.getChildCount() > 0);
    }
  }

  static final class ContainedElementFilter extends StoreElementFilter {
    private final Set<StoreElement> _allowedElements;
    private final boolean _showNoAccessElements;

    ContainedElementFilter(final Set<StoreElement> allowedElements, boolean showNoAccessElements) {
      _allowedElements = allowedElements;
      _showNoAccessElements = showNoAccessElements;
    }

    @Override
    public boolean accept(final StoreElement element) {
      // An element must be in the allowed set and visible to the user, unless no-access elements
      // are shown or the element has no permissions.
      return (_showNoAccessElements || !element.isPermissionSupported() || element.getPermission().canSee()) &&
              _allowedElements.contains(element);
    }
  }

  private static class HideNoAccessFilter extends StoreElementFilter {
    private StoreElementFilter _delegate;

    HideNoAccessFilter(final StoreElementFilter delegate) {
      _delegate = delegate;
    }

    @Override
    public boolean accept(final StoreElement element) {
      // Elements without permission support always pass this check; the delegate filter, if any,
      // still applies.
      return (!element.isPermissionSupported() || element.getPermission().canSee()) &&
              (_delegate == null || _delegate.accept(element));
    }
  }
}
