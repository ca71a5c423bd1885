package de.galbevo.firstspirit.client.gui.navigation.ppool.packages.tree;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.gui.navigation.ppool.ContentEntryTreeNode;
import de.galbevo.firstspirit.client.gui.navigation.ppool.StoreRootTreeNode;
import de.galbevo.firstspirit.client.gui.navigation.ppool.packages.PackagePoolCreationModel;

import java.util.Map;
import java.util.Set;

/**
 * TreeNode representation of a store root.
 */
public class PackagePoolStoreRootTreeNode extends PackagePoolTreeNode implements StoreRootTreeNode {

    public PackagePoolStoreRootTreeNode(final Store store, final PackagePoolEntryTreeModel treeModel) {
        super(store, treeModel);
    }

    @Override
    public Store.Type getType() {
        return _store.getType();
    }

    // shows all given start nodes of this store as children
    public void update(final Set<Long> storeStartNodeIds, final PackagePoolCreationModel packageModel) {
        // remember all available content entries
        final Map<Long, ContentEntryTreeNode> id2ExistingChild = collectExistingChildren();

        for (Long startNodeId : storeStartNodeIds) {
            // Children taken from the map are kept; whatever is still in the map after the loop is
            // removed.
            final ContentEntryTreeNode existing = id2ExistingChild.remove(startNodeId);
            if (existing == null) {
                final IDProvider element = getElementById(startNodeId);
                if (element != null) {
                    // Start nodes are marked as pool roots, which gives them the remove popup.
                    final PackagePoolTreeNode treeNode = new PackagePoolTreeNode(element, getTreeModel(), true);
                    // The insertion index comes from getInsertionIndex, so new start nodes are not
                    // simply appended.
                    getTreeModel().insertNodeInto(treeNode, this, getInsertionIndex(treeNode, this));
                }
            } else {
                // Check for removal and refill!
                final IDProvider node = existing.getElement();
                // An existing child whose element is gone is handed back to the map and removed
                // below.
                if (node != null) {
                    // Drops the loaded children and signals that this subtree changed, so it is
                    // rebuilt from the element's current children.
                    ((PackagePoolTreeNode) existing).removeAllChildren();
                    getTreeModel().nodeStructureChanged(existing);
                } else {
                    id2ExistingChild.put(startNodeId, existing);
                }
            }
        }

        // remove all remaining nodes, as they are no longer start nodes of this store
        for (ContentEntryTreeNode node : id2ExistingChild.values()) {
            getTreeModel().removeNodeFromParent(node);
        }
    }

    @Override
    public int getChildCount() {
        // The children list is null until the first child is added, and that case counts as zero.
        if (children == null) {
            return 0;
        }

        return children.size();
    }
}
