package de.galbevo.firstspirit.store.gui;

import java.util.List;

import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * This specialized tree model can be used as a child model within a {@link MultiTreeModel}.
 *
 */
@SuppressWarnings("rawtypes")
public interface ChildTreeModel
	extends TreeModel
{
	/**
	 * Establishes the support for the extended methods {@code #getParent}
	 * and {@code #getPath}.
	 *
	 * @param parentModel the parent model this model belongs to.
	 */
	void setParentModel(MultiTreeModel parentModel);

	/**
	 * Checks if a node is contained in this model.
	 *
	 * @param node checks the existence of this node.
	 *
	 * @return whether this model contains the node.
	 */
	boolean containsNode(Object node);

	/**
	 * Returns the path to a given node.
	 *
	 * @param child the child node
	 *
	 * @return path to the node in this model.
	 */
	TreePath getPath(Object child);

	/**
	 * Returns the path to a given node.
	 *
	 * @param child the child node
	 *
	 * @return path to the node in this model.
	 */
	List getPathList(Object child);

	/**
	 * Returns the parent of a given node.
	 *
	 * @param childNode the children whose parent is returned.
	 *
	 * @return the parent of a given node.
	 */
	Object getParent(Object childNode);

	/**
	 * Controls whether this model shall become visible within the tree or not.
	 *
	 * @return whether this model shall be visible within the tree or not.
	 */
	boolean isVisible();
}
