package de.galbevo.firstspirit.client.datatransfer.navigate;

import javax.swing.tree.TreePath;

/**
 * A tree that handles drag navigation to one of its paths itself.
 */
public interface TreePathNavigating {

  /**
   * How the path is reached or shown is left to the implementing tree.
   */
  void navigate(TreePath path);
}
