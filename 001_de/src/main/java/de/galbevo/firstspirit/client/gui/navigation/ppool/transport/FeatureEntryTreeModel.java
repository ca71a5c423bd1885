/*
 * Tree model for the feature transport view that rebuilds its store root nodes from a
 * FeatureCreationModel. update first turns the model into a map from store type to node id to a
 * flag. The flag is true for ids the feature lists explicitly, and false for datasets that only
 * carry entity GIDs and for the schemas of those datasets, which are added so they appear in the
 * tree. The map then drives the roots: existing roots are updated, missing ones are inserted, and
 * roots whose store type no longer appears are removed.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool.transport;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Content2;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.gui.navigation.ppool.ContentEntryTreeModel;
import de.galbevo.firstspirit.client.gui.navigation.ppool.StoreRootTreeNode;
import de.galbevo.firstspirit.feature.FeatureCreationModel;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.swing.tree.MutableTreeNode;

public class FeatureEntryTreeModel extends ContentEntryTreeModel {

    private final UserService _userService;
    /**
     * The model from the last update; createNodeModel reads its release flag.
     */
    private FeatureCreationModel _featureCreationModel;

    FeatureEntryTreeModel(final UserService userService, final SpecialistsBroker broker) {
        super(broker);
        _userService = userService;
    }

    public void update(final FeatureCreationModel featureCreationModel) {
        // Must be assigned before createNodeModel runs, because that method takes the release from
        // this field rather than from its parameter.
        _featureCreationModel = featureCreationModel;
        createUpdateStores(createNodeModel(featureCreationModel), _featureCreationModel);
    }

    private EnumMap<Store.Type, Map<Long, Boolean>> createNodeModel(final FeatureCreationModel featureCreationModel) {
        final EnumMap<Store.Type, Map<Long, Boolean>> nodeModel = new EnumMap<>(Store.Type.class);

        // Every id the feature lists explicitly for a store is marked true.
        for (final Map.Entry<Store.Type, Collection<Long>> storeTypeEntry : featureCreationModel.getStoreEntries().entrySet()) {
            Map<Long, Boolean> nodeEntries = nodeModel.get(storeTypeEntry.getKey());
            if (nodeEntries == null) {
                nodeEntries = new HashMap<>();
                nodeModel.put(storeTypeEntry.getKey(), nodeEntries);
            }
            for (final Long id : storeTypeEntry.getValue()) {
                nodeEntries.put(id, true);
            }
        }

        // and add additionally-needed nodes into the model click-nothing-nodes:
        final Map<Long, Collection<UUID>> content2EntityGids = featureCreationModel.getContent2EntityGids();
        if (!content2EntityGids.isEmpty()) {
            Map<Long, Boolean> csEntries = nodeModel.get(Store.Type.CONTENTSTORE);
            if (csEntries == null) {
                csEntries = new HashMap<>();
                nodeModel.put(Store.Type.CONTENTSTORE, csEntries);
            }
            Map<Long, Boolean> tsEntries = nodeModel.get(Store.Type.TEMPLATESTORE);
            if (tsEntries == null) {
                tsEntries = new HashMap<>();
                nodeModel.put(Store.Type.TEMPLATESTORE, tsEntries);
            }

            final Store contentStore = _userService.getStore(Store.Type.CONTENTSTORE, _featureCreationModel.getRelease());

            // The null checks keep explicit entries true. For example, with id 17 listed in the
            // feature and id 23 only in the GID map, 17 stays true and 23 is added as false.
            for (final Long csId : content2EntityGids.keySet()) {
                final Boolean existing = csEntries.get(csId);
                if (existing == null) {
                    csEntries.put(csId, false);
                }

                // Each dataset is loaded from the content store of the feature's release to find
                // its schema. The schema id is added to the template store map as false unless it
                // is already present.
                final Content2 content2 = (Content2) contentStore.getStoreElement(csId);
                final Schema schema = content2.getSchema();
                final Boolean existingSchema = tsEntries.get(schema.getId());
                if (existingSchema == null) {
                    tsEntries.put(schema.getId(), false);
                }
            }
        }
        return nodeModel;
    }

    private void createUpdateStores(
        final EnumMap<Store.Type, Map<Long, Boolean>> store2nodeId2VisibilityState,
        final FeatureCreationModel featureCreationModel) {

        // Roots still left in this map after the loop belong to store types that are not in the
        // new map.
        final Map<Store.Type, StoreRootTreeNode> existingStoreRoots = collectStoreRoots();

        final MutableTreeNode rootNode = ((MutableTreeNode) getRoot());

        for (final Map.Entry<Store.Type, Map<Long, Boolean>> store2Entries : store2nodeId2VisibilityState.entrySet()) {
            final Store.Type storeType = store2Entries.getKey();
            // Removing the root from the map marks it as still needed; the cast requires it to be
            // a FeatureStoreRootTreeNode.
            final FeatureStoreRootTreeNode existingRoot = (FeatureStoreRootTreeNode) existingStoreRoots.remove(storeType);
            if (existingRoot != null) {
                existingRoot.update(store2nodeId2VisibilityState.get(storeType), featureCreationModel);
            } else {
                final FeatureStoreRootTreeNode newRoot =
                    new FeatureStoreRootTreeNode(storeType, store2Entries.getValue(), _userService, featureCreationModel, this);
                // New roots are placed at the index that getRootIndex gives for their store type.
                insertNodeInto(newRoot, rootNode, getRootIndex(storeType));
            }
        }

        for (final StoreRootTreeNode toRemove : existingStoreRoots.values()) {
            // An empty node map removes all roots.
            removeNodeFromParent(toRemove);
        }
    }

}
