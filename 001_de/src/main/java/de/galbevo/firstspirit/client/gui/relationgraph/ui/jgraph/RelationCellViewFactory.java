/*
 * Supplies the JGraph cell views: every vertex view shares one renderer, which asks the given
 * RelationRenderer for a component per node object, while each edge gets a RelationEdgeView with
 * its shared edge renderer.
 */
package de.galbevo.firstspirit.client.gui.relationgraph.ui.jgraph;

import de.galbevo.firstspirit.client.gui.relationgraph.RelationRenderer;

import java.awt.Component;

import org.jgraph.JGraph;
import org.jgraph.graph.CellView;
import org.jgraph.graph.DefaultCellViewFactory;
import org.jgraph.graph.EdgeView;
import org.jgraph.graph.VertexRenderer;
import org.jgraph.graph.VertexView;

/**
 * Erstellt für Kanten und Knoten die jeweiligen Views für den JGraph.
 *
 */
class RelationCellViewFactory<T> extends DefaultCellViewFactory
{
  private static final long serialVersionUID = 1L;

  private final RelationCellViewRenderer<T> _renderer;

  RelationCellViewFactory(final RelationRenderer<T> renderer)
  {
    // A null renderer is rejected at construction rather than when the first vertex is painted.
    if (renderer == null)
    {
      throw new NullPointerException();
    }

    _renderer = new RelationCellViewRenderer<T>(renderer);
  }

  @Override
  protected EdgeView createEdgeView(final Object cell)
  {
    return new RelationEdgeView(cell);
  }

  @Override
  protected VertexView createVertexView(final Object cell)
  {
    // The same renderer instance is passed to every vertex view this factory creates.
    return new RelationVertexView(_renderer, cell);
  }

  static class RelationCellViewRenderer<T> extends VertexRenderer
  {
    private final RelationRenderer<T> _renderer;

    RelationCellViewRenderer(final RelationRenderer<T> renderer)
    {
      _renderer = renderer;
    }

    @Override
    public Component getRendererComponent(final JGraph graph, final CellView view, final boolean sel, final boolean focus, final boolean preview)
    {
      final Object cell = view.getCell();
      // Only JGraphNode cells go to the RelationRenderer; group vertices and any other cells fall
      // back to the default VertexRenderer, drawn from their attributes.
      if (cell instanceof JGraphNode)
      {
        final JGraphNode<T> node = (JGraphNode<T>) cell;
        final T t = node.getObject();
        return _renderer.getComponent(t, sel);
      }

      return super.getRendererComponent(graph, view, sel, focus, preview);
    }
  }
}
