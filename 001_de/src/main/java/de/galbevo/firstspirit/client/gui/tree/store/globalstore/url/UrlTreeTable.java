/*
 * Shows URL settings as a two-level tree table in which folder rows group entries by the tree path
 * the NodeInfoProvider gives. Entries are sorted with TableEntryComparator and wrapped in
 * DelegatingEntry, so edits reach the caller's entry and fire the change listener. The model
 * reports row and column spans that SpanTreeTable uses: one element cell covers consecutive rows
 * with the same node id, and a folder row stretches across the data columns. add and remove change
 * the model in place, then queue a collapse, expand and scroll on the event thread. Renderers
 * style folders, changed URLs (italic) and invalid URLs (red).
 */
package de.galbevo.firstspirit.client.gui.tree.store.globalstore.url;

import de.galbevo.common.function.UnaryProcedure;
import de.galbevo.common.util.NullSafe;
import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.LanguageAgent;
import de.galbevo.firstspirit.agency.LocalizationAgent;
import de.galbevo.firstspirit.agency.ProjectAgent;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.common.icons.IconLibrary;
import de.galbevo.firstspirit.common.gui.GUIResources;
import de.galbevo.firstspirit.generate.path.AbstractSSNodeKey;
import de.galbevo.firstspirit.generate.path.IDProviderKey;
import de.galbevo.firstspirit.registry.key.CompositeKey;
import de.galbevo.firstspirit.registry.key.CompositeValue;
import de.galbevo.firstspirit.ui.views.ViewContext;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import org.jdesktop.swingx.JXTreeTable;
import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;
import org.jdesktop.swingx.treetable.DefaultTreeTableModel;
import org.jdesktop.swingx.treetable.MutableTreeTableNode;
import org.jdesktop.swingx.treetable.TreeTableNode;

/**
 * The URL tree table.
 */
public class UrlTreeTable {

  /**
   * Pixel width for column 0, the tree column; the constructor sets its min, max and current width
   * to this value and makes it non-resizable.
   */
  private final static int TREE_WIDTH = 20;

  private final SpanTreeTable _treeTable;
  /**
   * Used only in add when an incoming entry has the same key as an existing child: false
   * overwrites that child's complete path, true inserts another row.
   */
  private final boolean _allowDuplicates;
  /**
   * Supplies the grouping path, display names, template set names and URL validity; it is shared
   * with the comparator and the cell renderer.
   */
  private final NodeInfoProvider _nodeInfoProvider;
  /**
   * Called by DelegatingEntry.setCompletePath with the wrapped entry each time its complete path
   * really changes: by a cell edit, by an override in add, or by the null set in remove.
   */
  private final UnaryProcedure<TableEntry> _changeListener;
  private final UrlTreeTableModel _tableModel;
  /**
   * Shared by the initial sort and by sorted insertion in add, so new rows land where a rebuild
   * would put them.
   */
  private final Comparator<TableEntry> _entryComparator;

  /**
   * Creates the tree table.
   *
   * @param context
   *     The view context.
   * @param data
   *     The data.
   * @param nodeInfoProvider
   *     The node info provider.
   * @param changeListener
   *     The change listener.
   * @param allowDuplicates
   *     Allow duplicates.
   */
  public UrlTreeTable(final ViewContext context, final List<TableEntry> data, final NodeInfoProvider nodeInfoProvider,
                      final UnaryProcedure<TableEntry> changeListener, final boolean allowDuplicates) {
    _allowDuplicates = allowDuplicates;
    _nodeInfoProvider = nodeInfoProvider;
    _changeListener = changeListener;
    _entryComparator = new TableEntryComparator(context, nodeInfoProvider);

    // List.toArray returns a new array, so sorting it leaves the caller's list order as it was.
    final TableEntry[] tableEntries = data.toArray(new TableEntry[data.size()]);

    // Sort the entries
    Arrays.sort(tableEntries, _entryComparator);

    // Create the tree and intermediate folders
    final DefaultMutableTreeTableNode root = new DefaultMutableTreeTableNode();
    // The model exists before the nodes are added, but no table listens to it yet, so inserting
    // directly into the nodes here fires no visible events.
    _tableModel = new UrlTreeTableModel(context, root, _nodeInfoProvider);
    // Maps each distinct tree path to its folder node. Folders are appended in the order their
    // first entry appears in the sorted array, not by a separate path sort.
    final Map<String, DefaultMutableTreeTableNode> nodes = new HashMap<>();

    for(final TableEntry tableEntry : tableEntries) {
      final String path = nodeInfoProvider.getTreePath(tableEntry);
      DefaultMutableTreeTableNode node = nodes.get(path);

      if(node == null) {
        // First entry for this path. For example, sorted entries with paths "/a", "/a", "/b"
        // create two folders, and the second "/a" entry reuses the first folder.
        node = new DefaultMutableTreeTableNode(new VirtualFolderEntry(path));
        _tableModel.insertNodeInto(node, root, root.getChildCount());
        nodes.put(path, node);
      }

      // Entries keep the sorted order inside their folder because they are appended in array
      // order.
      node.add(new DefaultMutableTreeTableNode(new DelegatingEntry(tableEntry)));
    }

    // Create the table
    _treeTable = new SpanTreeTable(_tableModel);

    // When the table stops showing, for example after its window or tab is hidden, an open editor
    // is stopped so a pending URL edit is passed on through setValueAt rather than left open.
    _treeTable.addHierarchyListener(new HierarchyListener() {
      @Override
      public void hierarchyChanged(final HierarchyEvent e) {
        if(!_treeTable.isShowing()) {
          // Stop editing when the table is no longer visible
          final TableCellEditor cellEditor = _treeTable.getCellEditor();
          if(cellEditor != null) {
            cellEditor.stopCellEditing();
          }
        }
      }
    });
    _treeTable.setRowHeight(21);
    _treeTable.setShowGrid(true);

    _treeTable.setTreeCellRenderer(new UIChangingTreeCellRenderer(_treeTable));
    _treeTable.getTableHeader().setReorderingAllowed(false);
    // Selection colours are chosen per column by UrlTableCellRenderer, which sets its own
    // background for selected cells.
    _treeTable.setSelectionBackground(Color.WHITE);
    _treeTable.setDefaultRenderer(Object.class, new UrlTableCellRenderer());

    // Queued on the event thread, so every folder expands after the constructor finishes and the
    // caller has had a chance to place the component.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        _treeTable.expandAll();
      }
    });

    // Column 0 carries only the tree handles; the element name is rendered in column 1.
    final TableColumn treeColumn = _treeTable.getColumnModel().getColumn(0);
    treeColumn.setMinWidth(TREE_WIDTH);
    treeColumn.setMaxWidth(TREE_WIDTH);
    treeColumn.setWidth(TREE_WIDTH);
    treeColumn.setResizable(false);
  }

  /**
   * Gets or creates a folder node for the entry.
   *
   * @param path
   *     The path of the folder.
   *
   * @return The node.
   */
  private DefaultMutableTreeTableNode getCreateFolderNode(final String path) {
    // Scans the root's folders in order. It returns the folder whose complete path equals the
    // given path, or inserts a new folder before the first one whose path sorts after it with
    // String.compareTo. For example, with folders "/a" and "/c", the path "/b" is inserted at
    // index 1. If no folder sorts after the path, the new folder is appended.
    final MutableTreeTableNode root = (MutableTreeTableNode) _tableModel.getRoot();

    for(int i = 0; i < root.getChildCount(); i++) {
      final TreeTableNode childAt = root.getChildAt(i);
      // The cast relies on every root child holding a VirtualFolderEntry, which holds for all
      // nodes this class creates.
      final String pathAt = ((VirtualFolderEntry) childAt.getUserObject()).getCompletePath();

      // Check if already exists
      if(path.equals(pathAt)) {
        return (DefaultMutableTreeTableNode) childAt;
      }

      // Add entry at found position
      if(pathAt.compareTo(path) > 0) {
        final DefaultMutableTreeTableNode result = new DefaultMutableTreeTableNode(new VirtualFolderEntry(path));
        _tableModel.insertNodeInto(result, root, i);
        return result;
      }
    }

    // Add folder at end
    final DefaultMutableTreeTableNode result = new DefaultMutableTreeTableNode(new VirtualFolderEntry(path));
    _tableModel.insertNodeInto(result, root, root.getChildCount());
    return result;
  }

  /**
   * Adds the specified entry.
   *
   * @param entry
   *     The entry.
   */
  public void add(final TableEntry entry) {
    // This node is used only if the entry really becomes a new row. When an existing child is
    // overwritten, it is dropped.
    final DefaultMutableTreeTableNode child = new DefaultMutableTreeTableNode(new DelegatingEntry(entry));

    // Get parent path
    final String path = _nodeInfoProvider.getTreePath(entry);

    // Check folder
    final DefaultMutableTreeTableNode folder = getCreateFolderNode(path);

    // The finally block queues the expand and scroll on every exit path, including the early
    // returns for overrides and sorted inserts.
    try {
      // Insert entry
      final int childCount = folder.getChildCount();

      for(int i = 0; i < childCount; i++) {
        final TableEntry childAt = (TableEntry) folder.getChildAt(i).getUserObject();

        // Same key as an existing row. Without duplicates the existing wrapper takes the new
        // complete path, which notifies the change listener if the path differs.
        if(childAt.getKey().equals(entry.getKey())) {
          // Check duplicate policy
          if(!_allowDuplicates) {
            // Override existing child
            childAt.setCompletePath(entry.getCompletePath());
            return;
          }

          // Insert sorted
          if(childAt.getCompletePath().compareTo(entry.getCompletePath()) > 0) {
            _tableModel.insertNodeInto(child, folder, i);
            return;
          }
        } else if(_entryComparator.compare(childAt, entry) > 0) {
          // Insert sorted
          _tableModel.insertNodeInto(child, folder, i);
          return;
        }
      }

      // Insert at end
      _tableModel.insertNodeInto(child, folder, childCount);
    } finally {
      // Expand
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          // Runs after the insert events have been handled: the folder is collapsed and
          // re-expanded, then the folder's row in column 1 is scrolled into view.
          final TreePath treePath = new TreePath(_tableModel.getPathToRoot(folder));
          _treeTable.collapsePath(treePath);
          _treeTable.expandPath(treePath);
          final int row = _treeTable.getRowForPath(treePath);
          _treeTable.scrollRectToVisible(_treeTable.getCellRect(row, 1, true));
        }
      });

      // Runs at once, while the expand and scroll are still queued.
      _treeTable.doLayout();
    }
  }

  /**
   * Removes the specified node.
   *
   * @param path
   *     The path.
   */
  public void remove(final TreePath path) {
    // A null path or the root path, which has no parent, is ignored.
    if(path == null) {
      return;
    }

    final TreePath parentPath = path.getParentPath();

    if(parentPath == null) {
      return;
    }

    // Remove node
    final MutableTreeTableNode parent = (MutableTreeTableNode) parentPath.getLastPathComponent();

    // The parent is the root, so the path points at a folder. Only entry rows can be removed;
    // whole folders are never removed directly.
    if(parent.getParent() == null) {
      return;
    }

    final MutableTreeTableNode node = (MutableTreeTableNode) path.getLastPathComponent();
    // The row is read before removal, because afterwards the path no longer maps to a visible row.
    final int row = _treeTable.getRowForPath(path);
    _tableModel.removeNodeFromParent(node);

    // Remove folder
    if(parent.getChildCount() == 0) {
      _tableModel.removeNodeFromParent(parent);
    }

    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        // When the folder was emptied, the root path is refreshed instead of the removed folder.
        // Either way the view scrolls to where the removed row was.
        if(parent.getChildCount() == 0) {
          final TreePath rootPath = parentPath.getParentPath();
          _treeTable.collapsePath(rootPath);
          _treeTable.expandPath(rootPath);
          _treeTable.scrollRectToVisible(_treeTable.getCellRect(row, 1, true));
        } else {
          _treeTable.collapsePath(parentPath);
          _treeTable.expandPath(parentPath);
          _treeTable.scrollRectToVisible(_treeTable.getCellRect(row, 1, true));
        }

        _treeTable.doLayout();
      }
    });

    // Prune settings
    final TableEntry userObject = (TableEntry) node.getUserObject();
    userObject.setCompletePath(null);
  }

  /**
   * Returns the tree table component.
   *
   * @return The tree table.
   */
  public JXTreeTable getComponent() {
    return _treeTable;
  }

  //--------------------------------------------------------------------------------------------------------------------
  // Subclasses
  //--------------------------------------------------------------------------------------------------------------------

  private static class UrlTreeTableModel extends DefaultTreeTableModel implements SpanTreeTableModel {

    /**
     * Column indices: 0 is the tree column and 1 to 4 are the data columns. getColumnCount returns
     * 5 and must stay in step with them.
     */
    private static final int COL_TREE = 0;
    private static final int COL_ELEMENT = 1;
    private static final int COL_LANGUAGE = 2;
    private static final int COL_TEMPLATESET = 3;
    private static final int COL_URL = 4;

    private final LocalizationAgent _localizationAgent;
    private final NodeInfoProvider _nodeInfoProvider;
    /**
     * Project languages keyed by abbreviation; the language column uses it to show display names.
     */
    private final Map<String, Language> _languages;
    private final UIAgent _uiAgent;

    UrlTreeTableModel(final ViewContext context, final TreeTableNode root, final NodeInfoProvider nodeInfoProvider) {
      super(root);
      _localizationAgent = context.requireSpecialist(LocalizationAgent.TYPE);
      _languages = context.requireSpecialist(LanguageAgent.TYPE).getProjectLanguages(false);
      _uiAgent = context.requireSpecialist(UIAgent.TYPE);
      _nodeInfoProvider = nodeInfoProvider;
    }

    @Override
    public int getColumnCount() {
      return 5;
    }

    @Override
    public Object getValueAt(final Object node, final int column) {
      // Nodes of another type fall back to the default model behaviour.
      if(!(node instanceof MutableTreeTableNode)) {
        return super.getValueAt(node, column);
      }

      final MutableTreeTableNode tableNode = (MutableTreeTableNode) node;
      final Object userObject = tableNode.getUserObject();

      // Table entry
      if(column == -1 && userObject instanceof TableEntry) {
        return userObject;
      }

      // Virtual folder
      if(userObject instanceof VirtualFolderEntry) {
        return userObject;
      }

      // Delegating entry
      if(userObject instanceof DelegatingEntry) {
        final DelegatingEntry entry = (DelegatingEntry) userObject;

        // Check if node is spanned
        if(column == COL_ELEMENT) {
          final int childIndex = tableNode.getParent().getIndex(tableNode);

          if(childIndex > 0) {
            final MutableTreeTableNode prevNode = (MutableTreeTableNode) tableNode.getParent().getChildAt(childIndex - 1);
            final TableEntry prevEntry = (TableEntry) prevNode.getUserObject();

            if(entry.getNodeId() == prevEntry.getNodeId()) {
              return null;
            }
          }
        }

        switch(column) {

          // Element
          case COL_ELEMENT:
            return entry;

          // Language
          case COL_LANGUAGE:
            final Language language = _languages.get(entry.getLanguageAbbreviation());

            // Falls back to the raw abbreviation for languages that are not project languages.
            if(language != null) {
              return _uiAgent.getDisplayName(language);
            }

            return entry.getLanguageAbbreviation();

          // TemplateSet
          case COL_TEMPLATESET:
            return _nodeInfoProvider.getTemplateSetName(entry.getTemplateSetId());

          // URL
          case COL_URL:
            // The URL column returns the wrapper itself, so the renderer can read its changed and
            // valid state.
            return entry;
        }
      }

      // Default value
      return "";
    }

    @Override
    public void setValueAt(final Object value, final Object node, final int column) {
      // Edit settings
      if(column == COL_URL && value instanceof String) {
        final MutableTreeTableNode tableNode = (MutableTreeTableNode) node;
        final Object userObject = tableNode.getUserObject();

        // Check if entry
        if(!(userObject instanceof DelegatingEntry)) {
          return;
        }

        // Set value
        final DelegatingEntry entry = (DelegatingEntry) userObject;
        // Goes through DelegatingEntry.setCompletePath, so the caller's entry is updated and the
        // listener fires only on a real change.
        entry.setCompletePath((String) value);
      }
    }

    @Override
    public boolean isCellEditable(final Object node, final int column) {
      if(!(node instanceof MutableTreeTableNode)) {
        return false;
      }

      final MutableTreeTableNode tableNode = (MutableTreeTableNode) node;
      final Object userObject = tableNode.getUserObject();
      // Only the URL cell of an entry row is editable; folder rows and all other columns are
      // read-only.
      return userObject instanceof DelegatingEntry && column == COL_URL;
    }

    @Override
    public String getColumnName(final int column) {
      switch(column) {

        case COL_ELEMENT:
          return _localizationAgent.getMessage("fs-resource.fs.stores.globalstore_URLSettings.StoreElement");

        case COL_LANGUAGE:
          return _localizationAgent.getMessage("fs-resource.fs.stores.globalstore_URLSettings.LanguageTitle");

        case COL_TEMPLATESET:
          return _localizationAgent.getMessage("fs-resource.fs.stores.globalstore_URLSettings.TemplateSetTitle");

        case COL_URL:
          return _localizationAgent.getMessage("fs-resource.fs.stores.globalstore_URLSettings.URLTitle");
      }

      // Column 0 and unknown columns get an empty header.
      return "";
    }

    /* (non-Javadoc)
     * @see de.galbevo.firstspirit.client.gui.tree.store.globalstore.url.SpanTreeTableModel#getRowSpan(java.lang.Object, int)
     */
    @Override
    public int getRowSpan(final Object node, final int column) {
      // Tree column
      if(column == COL_TREE) {
        final MutableTreeTableNode tableNode = (MutableTreeTableNode) node;
        final Object userObject = tableNode.getUserObject();

        if(userObject instanceof DelegatingEntry) {
          // In the tree column, each entry row reports its folder's child count; for a folder with
          // 3 entries, every entry row returns 3.
          return tableNode.getParent().getChildCount();
        }
      } else if(column == COL_ELEMENT) {
        final MutableTreeTableNode tableNode = (MutableTreeTableNode) node;
        final Object userObject = tableNode.getUserObject();

        // Element column
        if(userObject instanceof DelegatingEntry) {
          final DelegatingEntry entry = (DelegatingEntry) userObject;
          final TreeTableNode parentNode = tableNode.getParent();
          final int childIndex = parentNode.getIndex(tableNode);
          TableEntry prevEntry = entry;
          int rowSpan = 1;

          // Check for following rows
          for(int i = childIndex + 1; i < parentNode.getChildCount(); i++) {
            final TreeTableNode childNode = parentNode.getChildAt(i);
            final TableEntry childEntry = (TableEntry) childNode.getUserObject();

            if(prevEntry.getNodeId() != childEntry.getNodeId()) {
              break;
            }

            prevEntry = childEntry;
            rowSpan++;
          }

          return rowSpan;
        }
      }

      // Default
      return 1;
    }

    /* (non-Javadoc)
     * @see de.galbevo.firstspirit.client.gui.tree.store.globalstore.url.SpanTreeTableModel#getColSpan(java.lang.Object, int)
     */
    @Override
    public int getColSpan(final Object node, final int column) {
      if(column == COL_ELEMENT) {
        // Fetches the raw user object through the column -1 case of getValueAt.
        final Object value = getValueAt(node, -1);

        if(value instanceof VirtualFolderEntry) {
          // A folder row's element cell spans from column 1 to the last column: 5 - 1 = 4 columns.
          return getColumnCount() - column;
        }
      }

      return 1;
    }
  }

  /**
   * Wrapper for table entries that allows to access the {@link #isChanged()} method.
   */
  private final class DelegatingEntry extends TableEntry {

    /**
     * The caller's entry. Every read of path or template set and every write of the complete path
     * goes through it.
     */
    private final TableEntry _delegate;

    public DelegatingEntry(final TableEntry delegate) {
      // Passes the delegate's key and its complete path at wrap time to the base class.
      // Key-derived values such as node id and language come from the base class.
      super(delegate.getKey(), delegate.getCompletePath());
      _delegate = delegate;
    }

    @Override
    public long getTemplateSetId() {
      return _delegate.getTemplateSetId();
    }

    @Override
    public String getCompletePath() {
      return _delegate.getCompletePath();
    }

    @Override
    public String getPath() {
      return _delegate.getPath();
    }

    @Override
    public void setCompletePath(final String path) {
      // The null-safe comparison skips equal values, so setting the same path twice does not
      // notify the listener again.
      if(!NullSafe.equal(getCompletePath(), path)) {
        _delegate.setCompletePath(path);
        _changeListener.invoke(_delegate);
      }
    }

    public boolean isChanged() {
      // Calls the base class's getPath, bypassing this class's override, and compares it with the
      // delegate's current complete path; the renderer shows a difference in italics.
      return !NullSafe.equal(super.getPath(), _delegate.getCompletePath());
    }

    @Override
    public String toString() {
      // Shows the delegate's current complete path.
      return getCompletePath();
    }

    public boolean isFolder() {
      // Chooses between the folder and page icons in the element column.
      return _delegate instanceof FolderTableEntry;
    }
  }

  /**
   * User object for grouping rows. Its complete path is the tree path it groups, and its key is a
   * shared placeholder.
   */
  private static final class VirtualFolderEntry extends TableEntry {

    /**
     * Placeholder key shared by all folder entries. Its store-related methods throw
     * UnsupportedOperationException, so folder entries must not reach code that needs them.
     */
    private static final IDProviderKey DUMMY_KEY = new AbstractSSNodeKey(-1, "", 0) {
      private static final long serialVersionUID = 5654821551367189636L;

      @Override
      public Store.Type getStoreType() {
        throw new UnsupportedOperationException();
      }

      @Override
      public CompositeValue getKeyValue() {
        throw new UnsupportedOperationException();
      }

      @Override
      public CompositeKey getKeyDefinition() {
        throw new UnsupportedOperationException();
      }

      @Override
      public String getDbName() {
        throw new UnsupportedOperationException();
      }
    };

    public VirtualFolderEntry(final String path) {
      super(DUMMY_KEY, path);
    }

    @Override
    public long getTemplateSetId() {
      return 0;
    }
  }

  /**
   * Empty one-pixel left and right margin, applied only to non-editable cells.
   */
  private static final Border BORDER = BorderFactory.createEmptyBorder(0, 1, 0, 1);

  /**
   * One component is reused for every cell, so each call resets text, font, icon, opacity and
   * alignment before styling.
   */
  private class UrlTableCellRenderer extends DefaultTableCellRenderer {
    @Override
    public Component getTableCellRendererComponent(final JTable table, final Object value,
                                                   final boolean isSelected, final boolean hasFocus,
                                                   final int row, final int column) {

      String label;
      // The element column of an entry row shows the provider's display name. Other entry values
      // (URL cells, folder rows) show the complete path. Strings show as they are, and the null of
      // a blanked element cell shows as an empty label.
      if(value instanceof TableEntry) {
        if(column == UrlTreeTableModel.COL_ELEMENT && (value instanceof DelegatingEntry)) {
          label = _nodeInfoProvider.getDisplayName((TableEntry) value);
        } else {
          label = ((TableEntry) value).getCompletePath();
        }
      } else {
        label = (value == null) ? "" : value.toString();
      }

      setVerticalAlignment(SwingConstants.CENTER);

      setText(label);
      setFont(table.getFont());
      setIcon(null);
      setOpaque(false);
      setVerticalAlignment(SwingConstants.CENTER);

      // Folder rows are opaque, use the site store folder icon and background colour, and are
      // shown in bold.
      if(value instanceof VirtualFolderEntry) {
        setOpaque(true);
        setIcon(IconLibrary.SITESTORE_FOLDER);
        setBackground(GUIResources.getColor(Store.Type.SITESTORE, "basic"));
        setForeground(table.getForeground());
        setFont(getFont().deriveFont(Font.BOLD));
      } else {
        // Selection
        if(isSelected && column != UrlTreeTableModel.COL_ELEMENT) {
          setOpaque(true);
          setBackground(UIManager.getColor("Table.selectionBackground"));
          setForeground(table.getSelectionForeground());
        } else {
          setForeground(table.getForeground());
        }

        // Set attributes
        if(value instanceof DelegatingEntry) {
          if(column == UrlTreeTableModel.COL_ELEMENT) {
            // Top alignment keeps the label at the top of a row-spanning element cell.
            setVerticalAlignment(SwingConstants.TOP);

            // Icon
            setIcon(((DelegatingEntry) value).isFolder() ? IconLibrary.SITESTORE_FOLDER : IconLibrary.SITESTORE_PAGEREF);
          } else {
            // Changed state
            setFont(getFont().deriveFont(((DelegatingEntry) value).isChanged() ? Font.ITALIC : Font.PLAIN));

            // Invalid state
            if(column == UrlTreeTableModel.COL_URL && !_nodeInfoProvider.isValid((TableEntry) value)) {
              setForeground(Color.RED);
            }
          }
        }
      }

      if(!table.isCellEditable(row, column)) {
        //Add margins
        setBorder(BORDER);
      }

      return this;
    }
  }

  /**
   * On its first render it queues a one-time change on the event thread. The change removes the
   * tree's selection model, installs a BasicTreeUI with a small left border, and replaces this
   * renderer with a plain DefaultTreeCellRenderer. Until then it returns itself without setting it
   * up for the cell.
   */
  private static class UIChangingTreeCellRenderer extends DefaultTreeCellRenderer {

    private final SpanTreeTable _table;
    /**
     * The compare-and-set in the render method lets only the first call queue the change.
     */
    private AtomicBoolean _initialized;

    public UIChangingTreeCellRenderer(final SpanTreeTable table) {
      super();
      _table = table;
      _initialized = new AtomicBoolean(false);
    }

    @Override
    public Component getTreeCellRendererComponent(final JTree tree, final Object value,
                                                  final boolean selected, final boolean expanded,
                                                  final boolean leaf, final int row, final boolean hasFocus) {
      if(_initialized.compareAndSet(false, true)) {
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            tree.setSelectionModel(null);
            tree.setUI(new BasicTreeUI());
            tree.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
            _table.setTreeCellRenderer(new DefaultTreeCellRenderer());
            _table.repaint();
          }
        });
      }
      return this;
    }
  }

  private static class TableEntryComparator implements Comparator<TableEntry> {

    private final NodeInfoProvider _nodeInfoProvider;
    /**
     * Languages in the order LanguageAgent.getLanguages returns them; list position decides the
     * sort order.
     */
    private final ArrayList<String> _languageAbbreviations;
    private final List<Long> _templateSetIds;

    TableEntryComparator(final ViewContext context, final NodeInfoProvider nodeInfoProvider) {
      _nodeInfoProvider = nodeInfoProvider;

      // Gather languages
      final List<Language> languages = context.requireSpecialist(LanguageAgent.TYPE).getLanguages();
      _languageAbbreviations = new ArrayList<>();

      for(final Language language : languages) {
        _languageAbbreviations.add(language.getAbbreviation());
      }

      // Gather template sets
      final List<TemplateSet> templateSets = context.requireSpecialist(ProjectAgent.TYPE).getTemplateSets();
      _templateSetIds = new ArrayList<>();

      for(final TemplateSet templateSet : templateSets) {
        _templateSetIds.add(templateSet.getId());
      }
    }

    @Override
    public int compare(final TableEntry a, final TableEntry b) {
      // Compare by ID
      if(a.getNodeId() == b.getNodeId()) {
        // Check language
        if(a.getLanguageAbbreviation().equals(b.getLanguageAbbreviation())) {
          // Same node and language: the order follows the template set list. An id not in the list
          // gets index -1 and sorts first. For ids [10, 20], the entry with 20 sorts after the one
          // with 10.
          final int indexOfA = _templateSetIds.indexOf(a.getTemplateSetId());
          final int indexOfB = _templateSetIds.indexOf(b.getTemplateSetId());
          return Integer.compare(indexOfA, indexOfB);
        }

        // Same node, different language: the order follows the language list, with unknown
        // abbreviations first.
        final int indexOfA = _languageAbbreviations.indexOf(a.getLanguageAbbreviation());
        final int indexOf = _languageAbbreviations.indexOf(b.getLanguageAbbreviation());
        return Integer.compare(indexOfA, indexOf);
      }

      // Compare by tree path
      final String pathA = _nodeInfoProvider.getTreePath(a);
      final String pathB = _nodeInfoProvider.getTreePath(b);

      if(pathA.equals(pathB)) {
        // Compare by display name
        return _nodeInfoProvider.getDisplayName(a).compareTo(_nodeInfoProvider.getDisplayName(b));
      }

      return pathA.compareTo(pathB);
    }
  }

  /**
   * Callbacks the table uses for grouping, labels, template set names and the red invalid-URL
   * marking; all are called on the entries passed in or wrapped.
   */
  public interface NodeInfoProvider {
    String getTemplateSetName(long templateSetId);

    String getDisplayName(TableEntry entry);

    String getTreePath(TableEntry entry);

    boolean isValid(TableEntry entry);
  }
}
