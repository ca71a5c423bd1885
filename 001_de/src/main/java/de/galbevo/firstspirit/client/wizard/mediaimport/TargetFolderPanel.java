/*
 * Shows the media store as a tree inside a wizard page and lets the user choose the folder the
 * import writes into, stored under the key targetFolder in the wizard data. The constructor
 * borrows only the content panel of a non-modal AccessTreeInputDialog, hides that dialog's
 * buttons, and enables the wizard's Next step from the tree selection. updateBeforeInsert
 * preselects the stored folder or the root and registers a window listener on the wizard dialog.
 * updateAfterRemove commits the selection through the hidden OK button, stores the result and
 * removes that listener, so the two run as a pair. F5 and each activation of the wizard window
 * reload the tree through refreshTree.
 */
package de.galbevo.firstspirit.client.wizard.mediaimport;

import de.galbevo.common.LookUp;
import de.galbevo.firstspirit.access.GuiHost;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.access.store.StoreElementFilter;
import de.galbevo.firstspirit.access.store.mediastore.MediaFolder;
import de.galbevo.firstspirit.access.store.mediastore.MediaStoreRoot;
import de.galbevo.firstspirit.client.common.locale.CMSResourceBundle;
import de.galbevo.firstspirit.client.dialog.AccessTreeInputDialog;
import de.galbevo.firstspirit.client.gui.tree.AccessChildTreeModel;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.renderer.AccessTreeCellRenderer;
import de.galbevo.firstspirit.client.gui.tree.store.AbstractGuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.GuiMediaFolder;
import de.galbevo.firstspirit.client.gui.tree.store.mediastore.MediaBrowserSettingsFilter;
import de.galbevo.firstspirit.client.wizard.WizardComponent;
import de.galbevo.firstspirit.client.wizard.WizardDataHolder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.KeyStroke;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeModel;

/**
 * Panel with a tree displayed for the selection of the target media folder.
 */
public class TargetFolderPanel extends WizardComponent {
  private static final long serialVersionUID = 1L;

  /**
   * Supplies the tree and the content panel shown on this page; its result is read in
   * updateAfterRemove.
   */
  private AccessTreeInputDialog _treeInput;
  /**
   * Refreshes the tree when the window is activated, and is attached to the wizard dialog only
   * while the page is shown.
   */
  private WindowAdapter _adapter;
  private AccessChildTreeModel _model;
  private GuiHost _host;

  /**
   * Default Constructor, for the registered GuiHost.
   */
  public TargetFolderPanel() {
    this(LookUp.get(GuiHost.class));
  }

  public TargetFolderPanel(GuiHost host) {
    this(null, host);
  }

  /**
   * Initializes the panel with the media folder tree.
   *
   * @param dataHolder wizard data to be manipulated.
   */
  public TargetFolderPanel(WizardDataHolder dataHolder, GuiHost host) {
    super(dataHolder);
    this._host = host;

    setLayout(new BorderLayout());

    final MediaStoreRoot mediaStore = _host.getMediaStoreRoot();

    _model = new AccessChildTreeModel(_host, mediaStore);
    _model.setFilter(new MediaBrowserSettingsFilter(true, false, false));

    final String treeLabel = CMSResourceBundle.getString("de.galbevo.firstspirit.client.wizard.mediaimport.targetFolderQuest");

    _treeInput = AccessTreeInputDialog.getBuilder()
            .host(_host)
            .renderer(new WizardTreeCellRenderer())
            .label(treeLabel)
            .title(treeLabel)
            .treeModel(_model)
            .modal(false)
            .multiSelect(false)
            .selectionFilter(new StoreElementFilter() {
              // Accepts as a result only media folders that allow appending both sub folders and
              // leaves.
              public boolean accept(StoreElement element) {
                return element instanceof MediaFolder &&
                        element.getPermission().canAppendFolder() && element.getPermission().canAppendLeaf(); // should also have create permission for leaf; images etc.
              }
            })
            .standalone(false)
            .build();

    // The page is driven by the wizard's own buttons, so the dialog's buttons are hidden; OK is
    // still clicked programmatically when the page is left.
    _treeInput.getButtonPanel().setVisible(false);

    _treeInput.getTree().getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
      public void valueChanged(final TreeSelectionEvent e) {
        final Object selected = e.getPath().getLastPathComponent();
        // Nodes that are not media folders leave the Next state unchanged. Folders enable Next
        // only when they have both create permissions.
        if (selected instanceof GuiMediaFolder) {
          final GuiMediaFolder guiFolder = (GuiMediaFolder) selected;
          fireNextEnabled(guiFolder.canCreateFolder() && guiFolder.canCreateLeaf());
        }
      }
    });

    add(BorderLayout.CENTER, _treeInput.getContentPanel());

    ActionListener refreshListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        refreshTree();
      }
    };

    // WHEN_IN_FOCUSED_WINDOW lets F5 trigger a refresh from anywhere in the wizard window, not
    // only when this panel has focus.
    registerKeyboardAction(refreshListener, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), WHEN_IN_FOCUSED_WINDOW);

    _adapter = new WindowAdapter() {
      public void windowActivated(WindowEvent e) {
        refreshTree();
      }
    };
  }

  /**
   * Converts the path of this folder in a human readable form like 'Folder1\Folder2\Folder3'.
   */
  public static String targetFolderAsString(StoreElement folder) {
    // Returns an empty string for null. Each parent's name is prepended in turn: for B under A
    // under root R the result is R, A and B joined by File.separator, so the separator depends on
    // the platform.
    if (folder == null) {
      return "";
    }

    StringBuffer buffer = new StringBuffer();

    buffer.append(folder.getName());
    for (folder = folder.getParent(); folder != null; folder = folder.getParent()) {
      buffer.insert(0, folder.getName() + File.separator);
    }

    return buffer.toString();
  }


  /**
   * Update the wizard page and add the event listener.
   */
  @Override
  public void updateBeforeInsert() {
    GuiStoreElement target = (GuiStoreElement) getDataHolder().getProperty("targetFolder");

    // When nothing, or a non-folder, is stored, falls back to the cached node of the media store
    // root and writes it back so later pages see it.
    if ((target == null) || (!target.isFolder())) {
      TreeModel model = _treeInput.getTree().getModel();

      if (model instanceof AccessChildTreeModel) {
        AccessChildTreeModel accessModel = (AccessChildTreeModel) model;

        target = accessModel.getFromCache(_host.getMediaStoreRoot());

        getDataHolder().setProperty("targetFolder", target);
      }
    }

    if (target != null) {
      _treeInput.gotoNode(target);
    }

    // Must be matched by the removal in updateAfterRemove, so the tree refreshes on activation
    // only while this page is shown.
    MediaImportWizard.getDialog().addWindowListener(_adapter);
  }

  /**
   * Clicks the OK button to commit the tree selection, then saves the
   * selected node and removes the event listener.
   */
  @Override
  public void updateAfterRemove() {
    _treeInput.getOKButton().doClick();

    // The result is cast to AbstractGuiStoreElement and stored as is, replacing whatever
    // targetFolder held before.
    AbstractGuiStoreElement res = (AbstractGuiStoreElement) _treeInput.getResult();

    getDataHolder().setProperty("targetFolder", res);

    MediaImportWizard.getDialog().removeWindowListener(_adapter);
  }

  void fireTreeEvent(int type, TreeModelEvent e) {

  }

  /**
   * Reloads the media store tree and reselects the current target folder.
   */
  public void refreshTree() {
    this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    // The target is read before the refresh so the same folder can be reselected in the reloaded
    // tree.
    GuiStoreElement target = (GuiStoreElement) getDataHolder().getProperty("targetFolder");

    try {
      _model.refresh(_host.getMediaStoreRoot());

      if (target != null) {
        _treeInput.gotoNode(target);
      }
    } catch (Exception e) {
      // Failures are only printed, and the cursor below is reset whether or not the refresh
      // succeeded.
      e.printStackTrace();
    }
    this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }

  /**
   * Renderer which makes folders cells to be displayed in a rather light grey
   * color when you do not have create permission for this folder.
   *
   */
  private static class WizardTreeCellRenderer extends AccessTreeCellRenderer {
    @Override
    public void setSelection(GuiStoreElement element, boolean sel, boolean expanded) {
      // Calling super first lets it set the normal colors. The grey is applied afterwards so it
      // takes effect for folders missing either create permission.
      super.setSelection(element, sel, expanded);

      if (!element.canCreateFolder() || !element.canCreateLeaf()) {
        setForeground(Color.lightGray);
      }
    }
  }
}
