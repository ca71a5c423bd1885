package de.galbevo.firstspirit.service.treedata.editor;

import de.galbevo.firstspirit.access.editor.EditorValue;
import de.galbevo.firstspirit.service.treedata.TNode;
import de.galbevo.firstspirit.service.treedata.TNodeProvider;

/**
 * TNodesEditorValue is used for the selection of arbitrary nodes over a specific NodeProvider service.
 * In {@link TNodesEditorValue#getValue()} a collection of {@link TNode} ids and their assigned selection value
 * will be returned.
 */
public interface TNodesEditorValue extends EditorValue<TNodes> {

  /**
   * The EditorValue parameter key (value is a string)
   */
  String NODESET_KEY = "NODESET";

  /**
   * Searches the {@link TNode} with the given id.
   * @param id The id of the node
   * @return The {@link TNode} or null if no node for the id was found.
   */
	TNode getNode(String id);

  /**
   * Returns this {@link TNodesEditorValue}s {@link TNode} tree root, either the one returned by the {@link TNodeProvider} or the explicitly configured one
   * @return This {@link TNodesEditorValue}s {@link TNode} tree root, either the one returned by the {@link TNodeProvider} or the explicitly configured one
   */
	TNode getRoot();

 /**
   * Returns the matching {@link de.galbevo.firstspirit.service.treedata.TNodeProvider} for this {@link TNodesEditorValue}
   * If no provider was found, <b>null</b> will be return
  * @return The {@link TNodeProvider} implementation or {@code null} if none was found
  */
	TNodeProvider getProvider();

  /**
   * Returns a custom filter request, depends on the used {@link TNodeProvider}
   *
   * @return A custom filter request, depends on the used {@link TNodeProvider}
   */
  Object getProviderRequest();

  /**
   * Returns the explicit set or the default maximum {@link TNodes} selected entries of this {@link TNodesEditorValue}
   * @return The explicit set or the default maximum {@link TNodes} selected entries of this {@link TNodesEditorValue}
   */
	int getMaxEntries();
}
