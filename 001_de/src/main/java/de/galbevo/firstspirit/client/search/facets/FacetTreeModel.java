package de.galbevo.firstspirit.client.search.facets;

import de.galbevo.firstspirit.server.search.FacetValue;

import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * Tree model of a facet tree.
 */
public class FacetTreeModel extends DefaultTreeModel {

  public FacetTreeModel(final TreeNode root) {
    super(root);
  }

  /**
   * @return the first node, breadth first from the root, holding the given facet value, or null
   */
  public DefaultMutableTreeNode searchBreadthFirst(final FacetValue facetValue) {
    // Other root types cannot be enumerated breadth first, so nothing is found.
    if (!(getRoot() instanceof DefaultMutableTreeNode)) {
      return null;
    }
    // The root is checked first, then level by level, so the shallowest match wins; facetValue
    // must not be null.
    for (Enumeration<?> e = ((DefaultMutableTreeNode) getRoot()).breadthFirstEnumeration(); e.hasMoreElements(); ) {
      final DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.nextElement();
      if (facetValue.equals(node.getUserObject())) {
        return node;
      }
    }
    return null;
  }
}
