package de.galbevo.firstspirit.client.datatransfer.ui.clipboard;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * Tree model of the clipboard: below the root one {@link ClipboardTreeNode} per clipboard entry.
 */
public class ClipboardTreeModel extends DefaultTreeModel {

  /**
   * DefaultTreeModel is Serializable; change this when the serialized form changes.
   */
  private static final long serialVersionUID = 1L;

  public ClipboardTreeModel(final TreeNode root) {
    super(root);
  }
}
