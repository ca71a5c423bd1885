package de.galbevo.firstspirit.service.permission.gui;

import de.galbevo.firstspirit.service.permission.groups.GroupRoot;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Die Wurzel aller Gruppen.
 * 
 */
public class GroupTreeRoot extends GroupTreeNode {

    /**
     * Erzeugt eine neue GroupTreeRoot.
     * 
     * @param activities Die in diesem Knoten veraenderbaren Namen
     * @param root Die Wurzel aller Gruppen
     */
    public GroupTreeRoot(final List<String> activities, final GroupRoot root) {
        // The root has no parent, so ancestor walks and getTreePath stop here.
        super(activities, null, root);
    }

    /**
     * Returnt alle Knoten ausgehend von diesem, inklusive sich selbst.
     * 
     * @return Alle Knoten
     */
    public GroupTreeNode[] getAllNodes() {
        final List<GroupTreeNode> result = new ArrayList<GroupTreeNode>();
        // The root comes first, followed by all descendants in preorder.
        result.add(this);
        result.addAll(getAllChildren());
        return result.toArray(new GroupTreeNode[result.size()]);
    }

    /**
     * Returnt den Pfad zu einem bestimmten Knoten dieses Baumes (mit gegebener Id).
     * 
     * @param id Die Id des gesuchten Knotens
     * 
     * @return Der Treepath, der dieser Id entspricht oder <code>null</code>
     */
    public TreePath getTreePath(final String id) {
        final GroupTreeNode leaf = findNode(id);
        if (leaf != null) {
            // Walks up to the root and prepends each node, so the path runs root-first, as
            // TreePath expects.
            final LinkedList<TreeNode> path = new LinkedList<TreeNode>();
            TreeNode node = leaf;
            while (node != null) {
                path.addFirst(node);
                node = node.getParent();
            }
            final TreePath treePath = new TreePath(path.toArray(new TreeNode[path.size()]));
            return treePath;
        } else {
            return null;
        }
    }

    /**
     * Findet einen bestimmten Knoten dieses Baumes (mit gegebener Id).
     * 
     * @param id Die Id des gesuchten Knotens
     * 
     * @return Der Knoten oder <code>null</code>
     */
	protected GroupTreeNode findNode(final String id) {
        if (id != null) {
            // Searches descendants only, so the root itself is never found; the first preorder
            // match wins.
            for (final GroupTreeNode node : getAllChildren()) {
                if (node.hasId() && id.equals(node.getGroup().getId())) {
                    return node;
                }
            }
        }
        return null;
    }
}
