/*
 * Tree node that carries an iterator of IDProvider elements as its user object; the constructor
 * passes false for allowsChildren, so this node never accepts children.
 */
package de.galbevo.firstspirit.client.gui.navigation.user.bookmarks;

import de.galbevo.firstspirit.access.store.IDProvider;

import java.util.Iterator;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * {@link TreeNode} for an Iterator of child elements.
 *
 */
public class MoreChildrenBookmarkTreeNode extends DefaultMutableTreeNode {
	private static final long serialVersionUID = 0;

	public MoreChildrenBookmarkTreeNode(Iterator<IDProvider> iterator) {
		super(iterator, false);
	}

	@Override
	public Iterator<IDProvider> getUserObject() {
		// Casts back to the iterator type the constructor received.
		return (Iterator<IDProvider>)super.getUserObject();
	}
}
