/*
 * Tree model that keeps an id-to-node cache in step with node insertion and removal, and places
 * store root nodes under an invisible root in Store.Type order.
 */
package de.galbevo.firstspirit.client.gui.navigation.ppool;

import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.util.EnumMap;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public abstract class ContentEntryTreeModel extends DefaultTreeModel {

	/**
	 * Cache of nodes by id; a later node with the same id replaces the earlier entry.
	 */
	protected final Map<Long, ContentEntryTreeNode> _nodes;
	private final SpecialistsBroker _broker;

	public ContentEntryTreeModel(final SpecialistsBroker broker) {
		super(new DefaultMutableTreeNode());
		_broker = broker;
		_nodes = new HashMap<Long, ContentEntryTreeNode>();
	}

	/**
	 * Maps each root child by its store type; all root children are cast to StoreRootTreeNode, and
	 * a repeated type keeps the last one found.
	 */
	protected Map<Store.Type, StoreRootTreeNode> collectStoreRoots() {
		final MutableTreeNode rootNode = (MutableTreeNode) getRoot();
		final Map<Store.Type, StoreRootTreeNode> oldRootNodes = new EnumMap<Store.Type, StoreRootTreeNode>(Store.Type.class);
		@SuppressWarnings("unchecked")
		final Enumeration<StoreRootTreeNode> children = (Enumeration<StoreRootTreeNode>)rootNode.children();
		while (children.hasMoreElements()) {
			final StoreRootTreeNode store = children.nextElement();
			oldRootNodes.put(store.getType(), store);
		}
		return oldRootNodes;
	}

	protected int getRootIndex(final Store.Type storeType) {
		final Map<Store.Type, StoreRootTreeNode> existing = collectStoreRoots();

		if (existing.isEmpty()) {
			return 0;
		}
		// Starts from the type's ordinal, subtracts one for each lower type without a root, then
		// caps the result at the root count. Example: for ordinal 3 with roots for ordinals 0 and
		// 2, the index drops to 2, and with two roots the cap leaves 2, which is the end.
		int index = storeType.ordinal();
		for (final Store.Type type : Store.Type.values()) {
			if (type.ordinal() < storeType.ordinal()) {
				if (!existing.containsKey(type)) {
					index--;
				}
			}
		}
		final int count = existing.size();
		return index <= count ? index : count;
	}

	public void insert(final ContentEntryTreeNode insertNode, final ContentEntryTreeNode parent, final int index) {
		add(insertNode);
		parent.insert(insertNode, index);
	}

	public void add(final ContentEntryTreeNode treeNode) {
		_nodes.put(treeNode.getId(), treeNode);
	}

	public void insertNodeInto(final ContentEntryTreeNode newChild, final MutableTreeNode parent, final int index) {
		// An attached parent goes through DefaultTreeModel so listeners are notified; a detached
		// parent is changed directly, without events. Either way the child is cached.
		if (isConnectedToRoot(parent)) {
			add(newChild);
			super.insertNodeInto(newChild, parent, index);
		} else {
			insert(newChild, (ContentEntryTreeNode) parent, index);
		}
	}

	private boolean isConnectedToRoot(TreeNode parent) {
		while (parent != null) {
			if (parent == getRoot()) {
				return true;
			}
			parent = parent.getParent();
		}
		return false;
	}

	public void removeNodeFromParent(final ContentEntryTreeNode node) {
		super.removeNodeFromParent(node);
		removeFromCache(node);
	}

	/**
	 * Uncaches the node and, recursively, all its descendants, which are cast to
	 * ContentEntryTreeNodeImpl.
	 */
	private void removeFromCache(final ContentEntryTreeNode node) {
		remove(node);
		@SuppressWarnings("unchecked")
		final Enumeration<ContentEntryTreeNodeImpl> children = (Enumeration<ContentEntryTreeNodeImpl>)node.children();
		while (children.hasMoreElements()) {
			final ContentEntryTreeNodeImpl treeNode = children.nextElement();
			removeFromCache(treeNode);
		}
	}

	public void remove(final ContentEntryTreeNode treeNode) {
		_nodes.remove(treeNode.getId());
	}

	public SpecialistsBroker getBroker() {
		return _broker;
	}


}
