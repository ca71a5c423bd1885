package de.galbevo.firstspirit.client.gui.imagemap.graph;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.List;

import org.jgraph.JGraph;
import org.jgraph.graph.CellHandle;
import org.jgraph.graph.CellViewRenderer;
import org.jgraph.graph.EdgeRenderer;
import org.jgraph.graph.EdgeView;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphContext;

/**
 * The <code>PolyAreaView</code> class is a <code>CellView</code> for <code>PolyArea</code> - Objects.
 *
 * @see CellView
 */
class PolyAreaView extends EdgeView {

  private static final long serialVersionUID = 1L;

  /**
   * Renderer for this view.
   */
  private static final CellViewRenderer RENDERER = new Renderer();

  //~ Constructors -----------------------------------------------------------------------------------------------------

  /**
   * Construct the view for the specified edge.
   */
  public PolyAreaView(Object cell) {
    super(cell);
  }

  //~ Methods ----------------------------------------------------------------------------------------------------------

  /**
   * The renderer for <code>PolyAreaView</code>'s.
   *
   * @see #RENDERER
   */
  public CellViewRenderer getRenderer() {
    return RENDERER;
  }

  /**
   * Returns a PolyHandle in order to provide specific handles for poly areas.
   *
   * @param ctx the graph context
   * @return a <code>PolyHandle</code> of this
   * @see PolyHandle
   */
  public CellHandle getHandle(GraphContext ctx) {
    return new PolyHandle( this, ctx );
  }

  @Override
  public Shape getShape() {
    return super.getShape();
  }


  @Override
  public Rectangle2D getBounds() {
    // Without points there are no bounds, and callers must handle null.
    final List<?> points = getPoints();
    if( points == null || points.isEmpty() ) {
      return null;
    }
    double x1 = Double.MAX_VALUE;
    // Double.MIN_VALUE is the smallest positive double, not the most negative one. Maxima
    // therefore never drop below about 0, which matches the drag clamp to zero.
    double x2 = Double.MIN_VALUE;
    double y1 = Double.MAX_VALUE;
    double y2 = Double.MIN_VALUE;
    for( Object p : points ) {
      final Point2D point = (Point2D) p;
      final double x = point.getX();
      final double y = point.getY();
      x1 = Math.min( x, x1 );
      x2 = Math.max( x, x2 );
      y1 = Math.min( y, y1 );
      y2 = Math.max( y, y2 );
    }
    return new Rectangle2D.Double( x1, y1, x2 - x1, y2 - y1 );
  }

  public Polygon getPolygon() {
    Polygon poly = new Polygon();
    // Coordinates are truncated to int. For example 10.9 becomes 10, so hits within under one
    // pixel of the edge may differ.
    final Iterator<?> i = getPoints().iterator();
    while( i.hasNext() ) {
      Point2D point = (Point2D) i.next();
      poly.addPoint( (int) point.getX(), (int) point.getY() );
    }
    return poly;
  }


  /**
   * The renderer for a <code>PolyAreaView</code>.
   *
   * @see #RENDERER
   */
  static class Renderer extends EdgeRenderer {

    /**
     * Paint this polymap area (draw the polymap area with the highlighted area).
     *
     * The drawing of special highlighting is skipped when the class has just been used for preview
     */
    @Override
    public void paint( Graphics g ) {
      final Graphics2D g2 = (Graphics2D) g.create();
      final Stroke stroke = g2.getStroke();
      final Shape edgeShape = view.getShape();

      if( edgeShape != null ) {
        translateGraphics( g2 );
        final Color colorForState = CellViewRenderers.getColorForState( view );

        // The interior is filled at 30% opacity in the state colour, so the image stays visible.
        // In preview the fill is skipped and only the outline is drawn.
        if( !preview && view.lineShape != null && colorForState != null ) {
          Color color = g2.getColor();
          Composite composite = g2.getComposite();
          g2.setColor( colorForState );
          g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 0.3f ) );
          g2.fill( view.lineShape );
          g2.setColor( color );
          g2.setComposite( composite );
        }

        // The XOR outline stays visible on any image colours. The paint mode is not restored, so
        // the selection drawing below is also done in XOR.
        g2.setXORMode( Color.RED.brighter() );
        g2.setStroke( GraphConstants.SELECTION_STROKE );

        if( view.lineShape != null ) {
          g2.draw( view.lineShape );
        }
        g2.setStroke( stroke );
      }

      if( selected ) {
        g2.setStroke( GraphConstants.SELECTION_STROKE );
        g2.setColor( ( (JGraph) graph.get() ).getHighlightColor() );
        if( view.lineShape != null ) {
          g2.draw( view.lineShape );
        }
        g2.setStroke( stroke );
      }
      paintSelectionBorder( g2 );
      // The Graphics copy from create() is disposed so the caller's graphics state is left
      // unchanged.
      g2.dispose();
    }

  }

  /**
   * Provides a specific EdgeHandler implementation for <code>PolyArea</code>s.
   *
   * @see PolyAreaView
   * @see EdgeView
   * @see PolyAreaView#getHandle(GraphContext) 
   */
  private static class PolyHandle extends EdgeHandle {

    /**
     * Constructs a new <code>PolyHandle</code> for this <code>PolyAreaView</code>.
     *
     * @param edge the <code>PolyAreaView</code>
     * @param ctx  the current <code>GraphContext</code>s
     */
    public PolyHandle(EdgeView edge, GraphContext ctx) {
      super( edge, ctx );
    }


    @Override
    public void mouseDragged(MouseEvent event) {
      if( isEditing() && currentPoint != null ) {
        edgeModified = true;
        overlay( graph.getGraphics() ); // Show Old State
        Point2D p = graph.fromScreen( new Point( event.getPoint() ) );
        // Points are clamped to non-negative coordinates so they cannot be dragged off the top or
        // left of the image.
        p.setLocation( Math.max(0, p.getX()), Math.max(0, p.getY()) );
        // The first and last points are the same corner of the closed polygon, so both must move
        // together to keep the outline closed.
        if( source || target ) {
          edge.setPoint( 0, p );
          edge.setPoint( edge.getPointCount() - 1, p );
        }
        else {
          currentPoint.setLocation( p );
        }
        edge.update( graph.getGraphLayoutCache() );
        overlay( graph.getGraphics() ); // Show New State
      }
      else {
        super.mouseDragged( event );
      }
    }

    @Override
    public void mousePressed(MouseEvent event) {
      final Point point = event.getPoint();
      for( int index = 0; index < r.length; index++ ) {
        if( r[index].contains( point ) ) {
          currentPoint = edge.getPoint( index );
          currentIndex = index;
          source = ( index == 0 );
          target = ( index == r.length - 1 );
          break;
        }
      }
      int pointCount = edge.getPointCount();
      // A polygon stored with three points, which is two corners plus the closing point, must keep
      // every point.
      if( isRemovePointEvent( event ) && currentPoint != null
          && pointCount <= 3 ) { // with three points or fewer no point may be removed
        return;
      }

      // shift the points by one so the grabbed point is no longer the first and last point
      if( source || target ) {
        // The points are rotated left by one and then the new first point is repeated at the end.
        // For A,B,C,A this gives B,C,A,B, so the grabbed corner A becomes an inner point that can
        // be moved or removed on its own.
        for( int i = 0, last = pointCount - 1; i < last; ) {
          edge.setPoint( i, edge.getPoint( ++i ) );
        }
        edge.setPoint( pointCount - 1, edge.getPoint( 0 ) );
        // The handle rectangles are rebuilt to match the new point order before the superclass
        // handles the press.
        reloadPoints( edge );
      }
      super.mousePressed( event );

      // a point was removed: no context menu for this click
      if( pointCount != edge.getPointCount() ) {
        graph.putClientProperty( ImageMapGraph.PREVENT_CONTEXTMENU, point );
      }
    }
  }
}
