package de.galbevo.firstspirit.service.treedata.editor;

import de.galbevo.firstspirit.service.treedata.TNode;

import java.util.Collection;
import java.util.Map;

/**
 * Represents possible set of selected {@link TNode}s per {@link TNodeProvider}
 * 
 * @see TNodesEditorValue#getValue()
 */
public interface  TNodes extends Map<TNode, Integer> {
	
  /** Means, the {@link TNode} selection is unselected 0 **/
  final int UNSELECTED = 0;

  /** Means, only the current {@link TNode} is selected 1 **/
  final int SINGLE = 1;

  /** Means, beside the current {@link TNode} also all its children are selected (can include also nested childrens 2 **/
  final int RECURSIVE = 2;
	
  /**
   * Returns a unmodifiable collection of ordered {@link TNode} ids. 
   * @return a unmodifiable collection of ordered TNode ids
   */
  Collection<String> getIds();

  /**
   * Returns a unmodifiable collection with ordered entries, consisting of the {@link TNode} ids and its selection values
   * @return a unmodifiable collection with ordered entries, consisting of the TNode ids and its selection values
   */
  Collection<Map.Entry<String, Integer>> getEntries();
	
}
