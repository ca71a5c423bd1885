package de.galbevo.firstspirit.ui.views.swing.templatestore.schema;

import java.util.Map;

import org.jgraph.JGraph;

/**
 * Moves the cells of a graph to the positions computed by a layout.
 */
class MorphingManager {

  /**
   * Applies the given nested attribute map (cell to attributes, e.g. bounds) to the graph in one
   * undoable edit.
   *
   * @param graph  the graph
   * @param nested the new attributes per cell
   */
  void morph(final JGraph graph, final Map<?, ?> nested) {
    // Only the attribute map is applied; no connection set, parent map or extra edits are passed.
    graph.getGraphLayoutCache().edit(nested, null, null, null);
  }
}
