/*
 * Edge view whose renderer is one static instance shared by all edge views; it wraps JGraph's
 * EdgeRenderer so that failures while computing the label position, paint bounds or bounds come
 * back as null instead of an exception.
 */
package de.galbevo.firstspirit.client.gui.relationgraph.ui.jgraph;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jgraph.graph.CellView;
import org.jgraph.graph.CellViewRenderer;
import org.jgraph.graph.EdgeRenderer;
import org.jgraph.graph.EdgeView;

class RelationEdgeView extends EdgeView
{

  private static final long serialVersionUID = 1L;
  private static CellViewRenderer EdgeRenderer = new RelationEdgeRenderer();

  RelationEdgeView(final Object cell)
  {
    super(cell);
  }

  public CellViewRenderer getRenderer()
  {
    return EdgeRenderer;
  }

  private static class RelationEdgeRenderer extends EdgeRenderer
  {
    @Override
    public Point2D getLabelPosition(EdgeView edgeView)
    {
      // Every exception is caught here, not only geometry errors, so callers of these three
      // methods have to accept a null result.
      try
      {
        return super.getLabelPosition(edgeView);
      }
      catch (Exception e)
      {
        return null;
      }
    }

    @Override
    public Rectangle2D getPaintBounds(EdgeView view)
    {
      try
      {
        return super.getPaintBounds(view);
      }
      catch (Exception e)
      {
        return null;
      }
    }

    @Override
    public Rectangle2D getBounds(CellView value)
    {
      try
      {
        return super.getBounds(value);
      }
      catch (Exception e)
      {
        return null;
      }
    }
  }
}
