package de.galbevo.firstspirit.client.gui.navigation.ppool.transport;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.client.gui.navigation.ppool.StoreRootTreeNode;
import de.galbevo.firstspirit.feature.FeatureCreationModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * {@link StoreRootTreeNode} implementation for feature store entries.
 * <p>
 * Supports explicitly/implicitly included store entries.
 * </p>
 */
class FeatureStoreRootTreeNode extends FeatureEntryTreeNode implements StoreRootTreeNode {

	/**
	 * @param storeType the store type
	 * @param nodeId2ExplicitState the node ids and states of directly referenced store elements by their ids
	 * @param userService the {@link UserService} to be used
	 * @param featureCreationModel the associated {@link FeatureCreationModel}
	 * @param treeModel the {@link FeatureEntryTreeModel} used by this node.
	 */
	FeatureStoreRootTreeNode(final Store.Type storeType,
									   final Map<Long, Boolean> nodeId2ExplicitState,
									   final UserService userService,
									   final FeatureCreationModel featureCreationModel,
									   final FeatureEntryTreeModel treeModel) {
		// The store is the release or current variant according to the model, and this node is
		// always in the ROOT state.
		super(userService.getStore(storeType, featureCreationModel.getRelease()), State.ROOT, treeModel);
		update(nodeId2ExplicitState, featureCreationModel);
	}

	@Override
	public Store.Type getType() {
		return _store.getType();
	}

	/**
	 * Updates the visibility states/paths according to the given model by parsing the given nodes2visibilityStates.
	 * @param nodes2visibilityStates Visibility states per displayed element
	 * @param featureCreationModel the associated {@link FeatureCreationModel}
	 */
	public void update(Map<Long, Boolean> nodes2visibilityStates, FeatureCreationModel featureCreationModel) {
		// tree structure as list paths
		List<List<Long>> rootToEntryPathes = new ArrayList<List<Long>>();
		for (Long elementId : nodes2visibilityStates.keySet()) {
			IDProvider element = getElementById(elementId);
			List<Long> parentPath = getParentPath(element);
			rootToEntryPathes.add(parentPath);
		}
		update(nodes2visibilityStates, rootToEntryPathes, featureCreationModel);
	}

	private List<Long> getParentPath(IDProvider element) {
		List<Long> parentPath = new ArrayList<Long>();
		// The walk stops at the Store, so the store root itself is never part of a path; a null
		// element yields an empty path.
		for (IDProvider parent = element; parent != null && !(parent instanceof Store); parent = parent.getParent()) {
			// Inserting at index 0 turns the upward walk into root-first order, e.g. child 7 under
			// folder 3 gives [3, 7].
			parentPath.add(0, parent.getId());
		}
		return parentPath;
	}
}
