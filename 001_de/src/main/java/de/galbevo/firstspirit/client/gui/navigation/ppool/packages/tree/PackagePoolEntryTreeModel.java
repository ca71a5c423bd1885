/*
 * Keeps the top level of this tree in step with a package model, with one root node per store type
 * that holds start node ids. update stores the model, reads its minimized start node ids per store
 * type, and reconciles the store roots against them. The roots already in the tree are collected
 * first. Each store type with ids then gets a new root or has its existing root refreshed. Any
 * root still left in the collected map at the end is removed from the tree.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool.packages.tree;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.navigation.ppool.ContentEntryTreeModel;
import de.galbevo.firstspirit.client.gui.navigation.ppool.StoreRootTreeNode;
import de.galbevo.firstspirit.client.gui.navigation.ppool.packages.PackagePoolCreationModel;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.MutableTreeNode;

/**
 * Tree model that exclusively displays the elements which are part of the current package.
 */
public class PackagePoolEntryTreeModel extends ContentEntryTreeModel {

    /**
     * Set by update and handed to every store root's update, so it is null until update has run
     * once.
     */
    private PackagePoolCreationModel _packageModel;
    private final UserService _userService;

    public PackagePoolEntryTreeModel(final UserService userService,
                                     SpecialistsBroker broker) {
        super(broker);
        _userService = userService;
    }

    public void update(PackagePoolCreationModel packageModel) {
        _packageModel = packageModel;
        final EnumMap<Store.Type, Set<Long>> minimizedStartNodeIds = _packageModel.getMinimizedStartNodeIds();
        createUpdateStores(minimizedStartNodeIds);
    }

    /**
     * Creates a hierarchy of disconnected store root nodes, which act as starting points for the hierarchy.
     *
     * @param minimizedStartNodeIds contains the start or root nodes of currently contained elements
     */
    private void createUpdateStores(final EnumMap<Store.Type, Set<Long>> minimizedStartNodeIds) {
        // Used as a to-remove list: a root taken out with remove is kept, and every root still in
        // the map after the loop is removed.
        final Map<Store.Type, StoreRootTreeNode> existingStoreRoots = collectStoreRoots();
        final MutableTreeNode rootNode = (MutableTreeNode) getRoot();

        for (Map.Entry<Store.Type, Set<Long>> storeEntry : minimizedStartNodeIds.entrySet()) {
            final Store.Type storeType = storeEntry.getKey();
            final Set<Long> startNodeIds = storeEntry.getValue();

            // A store type with an empty id set is skipped, so its existing root stays in the map
            // and is removed at the end.
            if (!startNodeIds.isEmpty()) {
                final PackagePoolStoreRootTreeNode existingRoot =
                        (PackagePoolStoreRootTreeNode) existingStoreRoots.remove(storeType);
                if (existingRoot == null) {
                    final PackagePoolStoreRootTreeNode newRoot = new PackagePoolStoreRootTreeNode(
                            _userService.getStore(storeType, false), this);
                    newRoot.update(startNodeIds, _packageModel);
                    // If none of the start ids resolve to an element, the new root gets no
                    // children and is never inserted.
                    if (newRoot.getChildCount() > 0) {
                        insertNodeInto(newRoot, rootNode, getRootIndex(storeType));
                    }
                } else {
                    existingRoot.update(startNodeIds, _packageModel);
                    // a root without children is removed below
                    if (existingRoot.getChildCount() == 0) {
                        existingStoreRoots.put(storeType, existingRoot);
                    }
                }
            }
        }

        // remove roots that are no longer needed
        for (StoreRootTreeNode toRemove : existingStoreRoots.values()) {
            removeNodeFromParent(toRemove);
        }
    }
}
