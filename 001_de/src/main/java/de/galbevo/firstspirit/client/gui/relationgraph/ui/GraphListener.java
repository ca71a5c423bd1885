/*
 * Callbacks for selection, double-clicks on nodes or groups, and context menus at x/y positions in
 * the graph.
 */
package de.galbevo.firstspirit.client.gui.relationgraph.ui;

import java.util.List;

public interface GraphListener<T>
{
  void onSelect(final List<GraphNode<T>> vertices);

  void onDoubleClick(GraphNode<T> vertex);

  void onDoubleClick(GraphGroup<T> vertex);

  void onContextMenu(final List<GraphNode<T>> vertices, int x, int y);
}
