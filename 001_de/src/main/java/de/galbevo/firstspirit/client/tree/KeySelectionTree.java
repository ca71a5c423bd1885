/*
 * A JTree for store elements that adds three behaviours on top of Swing's tree. It loads a node's
 * children into the cache before the node expands, and does the same for the root of each new
 * model. It matches typed prefixes against a caller-supplied map of keys to paths. Pressing F5
 * refreshes the first GuiStoreRoot on the selected path that has a store element. That refresh
 * reloads the element, notifies an aggregating model that its structure changed, restores the
 * selection and expansion, and shows a waiting status while it runs.
 */
package de.galbevo.firstspirit.client.tree;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreElement;
import de.galbevo.firstspirit.client.gui.tree.GuiStoreRoot;
import de.galbevo.firstspirit.store.gui.AggregatingStoreTreeModel;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Locale;
import java.util.Map;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.text.Position;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class KeySelectionTree extends JTree {

  private final SpecialistsBroker _broker;
  /**
   * While this is null, type-ahead falls back to JTree's default prefix search.
   */
  private Map<String, TreePath> _keySelectionMap;

  public KeySelectionTree(final SpecialistsBroker broker) {
    super();
    _broker = broker;
    setName("StoreElementTree");
    setRowHeight(22);
    expandRow(0);
    setExpandsSelectedPaths(true);

    addKeyListener(new RefreshHandler());  // Add refresh handler for KeyEvents
    addTreeWillExpandListener(new PreloadingTreeWillExpandListener());
  }

  @Override
  public void setModel(final TreeModel newModel) {
    if (newModel != null) {
      // The root is preloaded before the model is installed, so its children are already cached
      // when the tree first asks for them.
      preloadTreeNode(newModel.getRoot());
    }
    super.setModel(newModel);
  }


  /**
   * Loads the children of the node into cache.
   *
   * @param node Node, whose children shall be loaded.
   */
  private static void preloadTreeNode(final Object node) {
    // Nodes that are not GuiStoreElements, or that have no store element, are left alone; the loop
    // exists only so that getChildren() is called and iterated.
    if (node instanceof GuiStoreElement) {
      final StoreElement storeElement = ((GuiStoreElement)node).getStoreElement();
      if (storeElement != null) {
        // call getChildren to load all children into cache
        for (StoreElement element : storeElement.getChildren()) {
          // Ignore
        }
      }
    }
  }

  @Override
  public TreePath getNextMatch(final String prefix, final int startingRow, final Position.Bias bias) {
    // Reads the field once, so a concurrent setKeySelectionMap cannot swap the map halfway through
    // the search.
    final Map<String, TreePath> keySelectionMap = _keySelectionMap;
    if (keySelectionMap != null) {
      // Only the prefix is lowercased, with the English locale, so map keys must already be
      // lowercase to match; for example, "Ab" becomes "ab" and matches the key "about". Several
      // matching keys are tried in the map's iteration order. A visible path above startingRow is
      // skipped, while a path that is not currently visible is always accepted and expanded. With
      // a map set, null is returned without falling back to the default search.
      final String lowerPrefix = prefix.toLowerCase(Locale.ENGLISH);
      for (final String key : keySelectionMap.keySet()) {
        if (key.startsWith(lowerPrefix)) {
          final TreePath treePath = keySelectionMap.get(key);
          if (isVisible(treePath)) {
            final int rowForPath = getRowForPath(treePath);
            if (rowForPath < startingRow) {
              continue;
            }
          }
          expandPath(treePath);
          return treePath;
        }
      }
      return null;
    } else {
      return super.getNextMatch(prefix, startingRow, bias);
    }
  }

  public void setKeySelectionMap(final Map<String, TreePath> keySelectionMap) {
    _keySelectionMap = keySelectionMap;
  }


  /**
   * refresh selected StoreElement and all StoreElements beneath
   */
  public void refresh() {
    final TreePath selectionPath = getSelectionPath();
    if (selectionPath != null) {
      final Object[] path = selectionPath.getPath();
      for (Object pathElement : path) {
        // find and refresh first GuiStoreRoot in path that has a store element
        if (pathElement instanceof GuiStoreRoot) {
          final GuiStoreRoot root = (GuiStoreRoot) pathElement;
          final IDProvider element = root.getStoreElement();
          if (element != null) {
            // The WAITING status is set before the reload, and the finally block restores RUNNING
            // even if refresh() or a listener throws.
            UIAgent uiAgent = _broker.requireSpecialist(UIAgent.TYPE);
            uiAgent.setStatus(UIAgent.Status.WAITING);
            try {
              element.refresh();
              final TreeModel model = getModel();
              if (model instanceof AggregatingStoreTreeModel) {
                ((AggregatingStoreTreeModel) model).fireNodeStructureChanged(root);
              }
              // A structure-change notification can drop the selection and the expanded state
              // below the root, so the saved path is applied again and re-expanded unless it ends
              // in a leaf.
              setSelectionPath(selectionPath);
              final Object selectee = selectionPath.getLastPathComponent();
              if (!model.isLeaf(selectee)) {
                this.expandPath(selectionPath);
              }
            } finally {
              uiAgent.setStatus(UIAgent.Status.RUNNING);
            }
            // Stops after the first root that has a store element. Roots without one are skipped,
            // and the search moves on to the deeper path elements.
            return;
          }
        }
      }
    }
  }


  /**
   * A listener, which listens to F5 keys and refresh tree accordingly.
   */
  private class RefreshHandler extends KeyAdapter {
    @Override
    public void keyReleased(final KeyEvent e) {
      // Reacts only to a bare F5, with no modifier keys held, and consumes the event so other key
      // listeners do not act on it.
      if (e.getModifiers() == 0 && e.getKeyCode() == KeyEvent.VK_F5) {
        e.consume();
        refresh();
      }
    }
  }


  /**
   * Listener for preloading tree nodes.
   */
  private static class PreloadingTreeWillExpandListener implements TreeWillExpandListener {
    @Override
    public void treeWillExpand(final TreeExpansionEvent event) throws ExpandVetoException {
      preloadTreeNode(event.getPath().getLastPathComponent());
    }

    @Override
    public void treeWillCollapse(final TreeExpansionEvent event) throws ExpandVetoException {
      // Nothing to do
    }
  }
}
