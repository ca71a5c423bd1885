/*
 * Replaces the graph's default UI so that a click inside a polygon area still finds that area's
 * view. createHandle builds the root handle only for a non-empty context on an enabled graph, and
 * the handle falls back to a polygon containment test when the base lookup finds no view.
 */
package de.galbevo.firstspirit.client.gui.imagemap.graph;

import java.awt.geom.Point2D;

import org.jgraph.graph.CellHandle;
import org.jgraph.graph.CellView;
import org.jgraph.graph.GraphContext;
import org.jgraph.plaf.basic.BasicGraphUI;

/**
 * The <code>ImageMapGraphUI</code> class replaces the default
 * graph ui to handle clicks inside polygon areas properly
 * (overridden findViewForPoint(..) of the root handle).
 */
public class ImageMapGraphUI extends BasicGraphUI {

  @Override
  public CellHandle createHandle(GraphContext context) {
    if( context != null && !context.isEmpty() && graph.isEnabled() ) {
      // A NullPointerException while building the handle yields no handle instead of reaching the
      // caller.
      try {
        return new RootHandle( context );
      }
      catch( NullPointerException ignore ) {
        return null;
      }
    }
    return null;
  }

  public class RootHandle extends BasicGraphUI.RootHandle {

    public RootHandle(GraphContext context) {
      super(context);
    }

    @Override
    protected CellView findViewForPoint(Point2D pt) {
      CellView view = super.findViewForPoint(pt);
      if (view != null) {
        return view;
      }
      // Only polygon views are tested; the first one in the handle's views array whose polygon
      // contains pt is returned.
      for (int i = 0; i < views.length; i++) {
        if (views[i] instanceof PolyAreaView 
         && ((PolyAreaView)views[i]).getPolygon().contains(pt)) {
          return views[i]; 
        }
      }
      return null;
    }
  }

}
