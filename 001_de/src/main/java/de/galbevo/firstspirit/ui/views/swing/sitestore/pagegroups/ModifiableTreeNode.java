/*
 * Extends the Swing tree node with adding and removing children and with listeners told of each
 * add and of each removal with its former index.
 */
package de.galbevo.firstspirit.ui.views.swing.sitestore.pagegroups;

import javax.swing.tree.TreeNode;

public interface ModifiableTreeNode extends TreeNode {

  void add(final TreeNode node);

  void remove(final TreeNode node);

  void addListener(final ModificationListener listener);

  void removeListener(final ModificationListener listener);

  public static interface ModificationListener {
    void onAdd(final TreeNode node);

    void onRemove(final TreeNode node, final int formerIndex);
  }
}
