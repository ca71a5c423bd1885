/*
 * Vertex view that paints with the renderer handed in by the factory instead of JGraph's default;
 * the field is transient, so serialization skips it.
 */
package de.galbevo.firstspirit.client.gui.relationgraph.ui.jgraph;

import org.jgraph.graph.CellViewRenderer;
import org.jgraph.graph.VertexView;

class RelationVertexView extends VertexView
{
  private static final long serialVersionUID = 2L;

  private final transient CellViewRenderer _renderer;

  RelationVertexView(final CellViewRenderer renderer, final Object cell)
  {
    super(cell);
    _renderer = renderer;
  }

  public CellViewRenderer getRenderer()
  {
    return _renderer;
  }
}
