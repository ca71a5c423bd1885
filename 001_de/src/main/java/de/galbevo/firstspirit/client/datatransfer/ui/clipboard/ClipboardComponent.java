/*
 * Shows the clipboard agent's entries as a tree, under a header with an element count and toggle
 * and clear buttons, and mirrors the agent's changes into the tree model. The constructor
 * registers as the agent's listener and loads existing entries with syncWithClipboard; after that,
 * selectionAdded, selectionRemoved, selectionChanged and cleared update the model, selection and
 * count label. The Swing parts are built lazily: getComponent assembles the panel, tree, scroll
 * pane, drag-and-drop handler and popup, and createWindow wraps that panel in a dialog. Drop
 * handling is delegated to ClipboardDndHandler, and selection requests do nothing until
 * getComponent has built the panel.
 */
package de.galbevo.firstspirit.client.datatransfer.ui.clipboard;

import de.galbevo.common.gui.GuiUtil;
import de.galbevo.common.gui.SelfDisposingDialog;
import de.galbevo.firstspirit.agency.ActionAgent;
import de.galbevo.firstspirit.agency.ClipboardAgent;
import de.galbevo.firstspirit.agency.ClipboardAgentImpl;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.action.ActionManager;
import de.galbevo.firstspirit.client.action.ActionManagerImpl;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.client.common.icons.OverlayIcon;
import de.galbevo.firstspirit.client.datatransfer.TransferDataHandler;
import de.galbevo.firstspirit.client.datatransfer.TransferEvent;
import de.galbevo.firstspirit.client.datatransfer.clipboard.ClipboardTransferable;
import de.galbevo.firstspirit.client.datatransfer.navigate.AutoscrollPanel;
import de.galbevo.firstspirit.client.datatransfer.ui.TransferDataRepresentation;
import de.galbevo.firstspirit.client.gui.CustomPopupMenu;
import de.galbevo.firstspirit.client.gui.navigation.NavigationCardContext;
import de.galbevo.firstspirit.client.keymap.KeymapSupport;
import de.galbevo.firstspirit.client.keymap.KeymapSupporter;
import de.galbevo.firstspirit.client.ui.register.RegisterCardTitle;
import de.galbevo.firstspirit.common.gui.CustomLineBorder;
import de.galbevo.firstspirit.common.gui.ToolButton;
import de.galbevo.firstspirit.common.gui.WheelingScrollPane;
import de.galbevo.firstspirit.ui.actions.Action;
import de.galbevo.firstspirit.ui.actions.DefaultActionContext;
import de.galbevo.firstspirit.ui.actions.Scope;
import de.galbevo.firstspirit.ui.actions.swing.SwingAction;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The FirstSpirit Clipboard component.
 */
public final class ClipboardComponent implements ClipboardAgent.ClipboardListener, TransferDataHandler {
  @SuppressWarnings("unused")
  private final static Class<?> LOGGER = ClipboardComponent.class;

  public final static String FS_CLIPBOARD_COMPONENT_NAME = "FsClipboard-Component";

  /**
   * Built from Class.toString, which gives "class " plus the qualified name, followed by "#Tree".
   */
  public static final String GUI_TEST_IDENTIFIER = ClipboardComponent.class + "#Tree";

  /**
   * The root is a placeholder node that allows children; each child is a ClipboardTreeNode
   * wrapping one clipboard entry.
   */
  private final ClipboardTreeModel _model;

  private JPanel _component;
  private final SpecialistsBroker _broker;
  private ClipboardTree _tree;
  private ClipboardDndHandler _clipboardDndHandler;
  private NavigationCardContext _navigationCardContext;
  private final ClipboardAgent _clipboardAgent;
  private JPanel _controlPanel;
  private JLabel _countLabel;
  private final SwingAction _clearClipboardAction;

  public ClipboardComponent(final SpecialistsBroker broker) {
    _broker = broker;
    _model = new ClipboardTreeModel(new DefaultMutableTreeNode("<fs-clipboard-root>", true));

    _clipboardAgent = _broker.requireSpecialist(ClipboardAgent.TYPE);
    _clipboardAgent.addListener(this);

    // The clear action is created in component scope and wrapped once, so the button, the popup
    // menu and the key binding all share one SwingAction.
    final DefaultActionContext actionContext = new DefaultActionContext(_broker, Scope.COMPONENT);
    final Action clearClipboard = _broker.requireSpecialist(ActionAgent.TYPE).createAction("clearClipboard", actionContext);
    _clearClipboardAction = SwingAction.create(actionContext, clearClipboard, true);

    syncWithClipboard();
  }

  /**
   * Appends each entry after the current children, in the agent's iteration order, whereas
   * selectionAdded inserts at the top. Each append schedules a selection of its row on the event
   * thread, which only takes effect once getComponent has built the panel.
   */
  public void syncWithClipboard() {
    if (_clipboardAgent.hasEntries()) {
      for (Iterator<ClipboardTransferable<?>> iterator = _clipboardAgent.iterator(); iterator.hasNext(); ) {
        ClipboardTransferable<?> clipboardTransferable = iterator.next();
        MutableTreeNode root = (MutableTreeNode) _model.getRoot();
        // Read before the insert, so it equals the index the new node receives.
        final int childCount = ((TreeNode) _model.getRoot()).getChildCount();
        _model.insertNodeInto(new ClipboardTreeNode(clipboardTransferable), root, childCount);

        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            setSelectionInterval(childCount, childCount);
          }
        });
      }
      // Does nothing unless the tree exists and is showing.
      expandFirstEntry();
    }
  }

  SpecialistsBroker getBroker() {
    return _broker;
  }

  /**
   * Builds a new panel on each call; only getComponent calls it, and only once. The columns are a
   * 40-pixel empty leading column, a stretching column 3 for the count and a preferred-width
   * column 5 for the buttons; there is one minimum-height row, and the border and gap entries are
   * zero.
   */
  private JPanel getControlPanel() {
    double border = 0;
    double colsGap = 0;
    double[][] size = {
        {border, 40, colsGap, TableLayout.FILL, colsGap, TableLayout.PREFERRED, border},
        {border, TableLayout.MINIMUM, border}
    };
    final LayoutManager layout = new TableLayout(size);
    _controlPanel = new JPanel(layout);
    _controlPanel.setBackground(new Color(0xf9, 0xf9, 0xf9));
    _controlPanel.setOpaque(true);
    _controlPanel.setBorder(new CustomLineBorder(0, 0, 1, 0));

    // The TableLayout constraint "col1, row1, col2, row2" puts the label in the single cell at
    // column 3, row 1.
    _controlPanel.add(getCountLabel(), "3, 1, 3, 1");

    final JPanel buttonsPanel = new JPanel();
    buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.LINE_AXIS));

    ToolButton toggleBtn = new ToolButton.Builder()
        .action(getActionManager().getAction("TOGGLE_CLIBBOARD_ACTION"))
        .icon(IconLibrary.getIcon("clipboard/clipboard_newWindow"))
        .hover(new OverlayIcon(IconLibrary.getIcon("clipboard/bg_hover"), IconLibrary.getIcon("clipboard/clipboard_newWindow"))).pressed(new OverlayIcon(IconLibrary.getIcon("clipboard/bg_pressed"), IconLibrary.getIcon("clipboard/clipboard_newWindow_pressed")))
        .disabled(IconLibrary.getIcon("clipboard/clipboard_newWindow_inactive"))
        .build();
    buttonsPanel.add(toggleBtn);

    ToolButton clearBtn = new ToolButton.Builder()
        .action(_clearClipboardAction)
        .icon(IconLibrary.getIcon("clipboard/clipboard_clear"))
        .hover(new OverlayIcon(IconLibrary.getIcon("clipboard/bg_hover"), IconLibrary.getIcon("clipboard/clipboard_clear_pressed")))
        .pressed(new OverlayIcon(IconLibrary.getIcon("clipboard/bg_pressed"), IconLibrary.getIcon("clipboard/clipboard_clear_pressed")))
        .disabled(IconLibrary.getIcon("clipboard/clipboard_clear_disabled"))
        .build();
    buttonsPanel.add(clearBtn);

    _controlPanel.add(buttonsPanel, "5, 1, 5, 1");

    return _controlPanel;
  }

  /**
   * Created once; any count other than 1, including 0, uses the plural key. The font is two points
   * smaller than the default.
   */
  private JLabel getCountLabel() {
    if (_countLabel == null) {
      final LocalizationAgent localizationAgent = getBroker().requireSpecialist(LocalizationAgent.TYPE);
      // The count comes from the ClipboardAgentImpl singleton, not from _clipboardAgent.
      final int size = ClipboardAgentImpl.INSTANCE.size();
      final String key = size != 1 ?
          "fs-resource.fs.client.datatransfer.clipboard_ClipboardComponent_ElementsCount" :
          "fs-resource.fs.client.datatransfer.clipboard_ClipboardComponent_ElementCount";
      final String message = localizationAgent.getMessage(key,
                                                          String.valueOf(size));

      _countLabel = new JLabel(message);
      final Font font = _countLabel.getFont();
      _countLabel.setFont(font.deriveFont(font.getSize2D() - 2));
      _countLabel.setForeground(RegisterCardTitle.UNSELECTED_FOREGROUND);
    }
    return _countLabel;
  }

  /**
   * The first call builds the panel and later calls return the same one. The client property lets
   * code that holds only the Swing panel find this object under the name + "#accessor".
   */
  public JComponent getComponent() {
    if (_component == null) {
      _component = new AutoscrollPanel(new BorderLayout());
      _component.setName(FS_CLIPBOARD_COMPONENT_NAME);
      GuiUtil.setGuiTestName(_component, FS_CLIPBOARD_COMPONENT_NAME);
      _component.putClientProperty(FS_CLIPBOARD_COMPONENT_NAME + "#accessor", this);

      _component.add(getControlPanel(), BorderLayout.NORTH);

      final JTree tree = getTree();
      GuiUtil.setGuiTestName(tree, GUI_TEST_IDENTIFIER);

      final JScrollPane scrollPane = new WheelingScrollPane();
      scrollPane.setBorder(null);
      scrollPane.setViewportView(tree);

      _component.add(scrollPane, BorderLayout.CENTER);
      // Called for its side effect: it creates the drag-and-drop handler and installs it on the
      // tree.
      getClipboardDndHandler();

      final JPopupMenu popup = new CustomPopupMenu();
      popup.add(getActionManager().getAction("TOGGLE_CLIBBOARD_ACTION"));
      popup.add(_clearClipboardAction);

      // The popup is attached to the tree rather than the outer panel, so it is offered when the
      // tree itself is clicked.
      _tree.setComponentPopupMenu(popup);
    }
    return _component;
  }

  private void installKeymapSupport(final JTree component) {
    KeymapSupport keymapSupport = KeymapSupporter.support(component);
    // Binds Ctrl+Shift+Alt+C to the same clear action used by the button and the popup.
    keymapSupport.registerClientAction("de.galbevo.firstspirit.client.clipboard.FsClipboard_clear", _clearClipboardAction, KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK));
  }

  public void expandFirstEntry() {
    if ((_tree != null) && _tree.isShowing()) {
      // expand first entry
      getTree().expandRow(0);
    }
  }

  /**
   * Created on first use. Discontiguous selection lets several unrelated entries be selected at
   * once; the key adapter, selection listener, tooltip handling and keymap are installed only at
   * creation.
   */
  ClipboardTree getTree() {
    if (_tree == null) {
      _tree = new ClipboardTree(_model, _broker);
      _tree.setName(FS_CLIPBOARD_COMPONENT_NAME);
      _tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
      _tree.expandPath(new TreePath(_model.getRoot()));
      _tree.addKeyListener(new ClipboardKeyAdapter(_tree));
      _tree.addTreeSelectionListener(new ClipboardTreeSelectionListener());
      TooltipHandler.create(this);

      installKeymapSupport(_tree);
    }
    return _tree;
  }

  @findbugs.SuppressWarnings("BC_UNCONFIRMED_CAST")
  public Window createWindow(final Window parent) {
    final SelfDisposingDialog window = parent instanceof Dialog ?
        new ClipboardWindow(this, (Dialog) parent) :
        new ClipboardWindow(this, (Frame) parent);
    window.setSize(400, 600);
    final JPanel contentPane = new JPanel(new BorderLayout());
    window.setContentPane(contentPane);
    contentPane.add(getComponent(), BorderLayout.CENTER);
    return window;
  }

  private void showContextHint(final TransferDataRepresentation transferable) {
    // Only acts once a context has been set through setContext, and passes it a null tooltip.
    if (_navigationCardContext != null) {
      _navigationCardContext.showTooltip(null);
    }
  }

  @Override
  public synchronized void selectionAdded(final ClipboardTransferable<?> clipboardTransferable) {
    MutableTreeNode root = (MutableTreeNode) _model.getRoot();
    _model.insertNodeInto(new ClipboardTreeNode(clipboardTransferable), root, 0);
    showContextHint(clipboardTransferable);
    getTree().expandRow(0);
    updateCounter();
  }

  /**
   * Uses the same rule as getCountLabel: a count of exactly 1 takes the singular key and anything
   * else the plural one.
   */
  private void updateCounter() {
    final int size = ClipboardAgentImpl.INSTANCE.size();
    final String key = size != 1 ?
        "fs-resource.fs.client.datatransfer.clipboard_ClipboardComponent_ElementsCount" :
        "fs-resource.fs.client.datatransfer.clipboard_ClipboardComponent_ElementCount";

    final LocalizationAgent localizationAgent = getBroker().requireSpecialist(LocalizationAgent.TYPE);
    final String message = localizationAgent.getMessage(key, String.valueOf(size));
    getCountLabel().setText(message);
  }

  @Override
  public void selectionChanged(final ClipboardTransferable<?> selection, final int index) {
    // An index of -1 means there is no selection to mirror, so it is ignored.
    if (index > -1) {
      setSelectionInterval(index, index);
    }
  }

  @Override
  public synchronized void selectionRemoved(final ClipboardTransferable<?> clipboardTransferable, final int index) {
    try {
      // The index is the entry's position in the agent, and the code assumes the tree children are
      // in the same order. An out-of-range index throws ArrayIndexOutOfBoundsException, which is
      // caught, leaving the model and the counter unchanged.
      final Object node = _model.getChild(_model.getRoot(), index);
      _model.removeNodeFromParent((MutableTreeNode) node);
      updateCounter();
    } catch (ArrayIndexOutOfBoundsException ignore) {
      // ok
    }
  }

  @Override
  public void cleared() {
    // Sets the count label to zero with the plural key; the tree nodes are not touched here.
    final LocalizationAgent localizationAgent = getBroker().requireSpecialist(LocalizationAgent.TYPE);
    final String message = localizationAgent.getMessage("fs-resource.fs.client.datatransfer.clipboard_ClipboardComponent_ElementsCount", String.valueOf(0));
    getCountLabel().setText(message);
  }

  @Override
  public List<DataFlavor> getDataFlavors() {
    // Returns an empty list, so no data flavors are advertised.
    return Collections.emptyList();
  }

  void setSelectionInterval(final int index0, final int index1) {
    // Selection is skipped until the panel is built, so callbacks and scheduled selections that
    // arrive earlier have no effect.
    if (_component != null) {
      getTree().setSelectionInterval(index0, index1);
    }
  }

  void dragGestureRecognized(final DragGestureRecognizer dragGestureRecognizer, final DragGestureEvent dge) {
    // Relies on the handler having been created earlier by getComponent or consumeTransfer.
    _clipboardDndHandler.dragGestureRecognized(dragGestureRecognizer, dge);
  }

  public void setContext(final NavigationCardContext navigationCardContext) {
    _navigationCardContext = navigationCardContext;
  }

  @Override
  public boolean acceptTransfer(final TransferEvent transferEvent) {
    // A static check, so it works before any handler instance exists.
    return ClipboardDndHandler.acceptTransfer(transferEvent);
  }

  @Override
  public boolean consumeTransfer(final TransferEvent te) {
    return getClipboardDndHandler().consumeTransfer(te);
  }

  private ClipboardDndHandler getClipboardDndHandler() {
    if (_clipboardDndHandler == null) {
      _clipboardDndHandler = new ClipboardDndHandler(this);
      getTree().setDndHandler(_clipboardDndHandler);
    }
    return _clipboardDndHandler;
  }

  @Override
  public boolean hasTransferLock() {
    // Always reports a transfer lock, and setTransferLock ignores its argument, so the lock state
    // cannot be changed through this object.
    return true;
  }

  @Override
  public void setTransferLock(final boolean hasTransferLock) {
    // ignore
  }

  private ActionManager getActionManager() {
    // The toggle action (TOGGLE_CLIBBOARD_ACTION) is looked up on the global ActionManagerImpl
    // singleton.
    return ActionManagerImpl.getInstance();
  }
}
