package de.galbevo.firstspirit.client.gui.imagemap.graph;

import de.galbevo.firstspirit.access.editor.value.imagemap.AbstractArea;
import de.galbevo.firstspirit.access.editor.value.imagemap.Area;
import de.galbevo.firstspirit.access.editor.value.imagemap.CircleArea;
import de.galbevo.firstspirit.access.editor.value.imagemap.CircleAreaImpl;
import de.galbevo.firstspirit.access.editor.value.imagemap.PolyArea;
import de.galbevo.firstspirit.access.editor.value.imagemap.PolyAreaImpl;
import de.galbevo.firstspirit.access.editor.value.imagemap.RectArea;
import de.galbevo.firstspirit.access.editor.value.imagemap.RectAreaImpl;

import java.awt.Image;
import java.awt.Point;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.GraphConstants;

/**
 * The <code>ImageMapGraphModel</code> class is a subclass of
 * <code>DefaultGraphModel</code> and is the model data of an
 * image map (an image and the areas).
 *
 * @see DefaultGraphModel
 */
public class ImageMapGraphModel extends DefaultGraphModel {

  /**
   * AREA_PROPERTY and SYNC_PROPERTY are fired by this model. IMAGE_PROPERTY is tested by
   * ImageMapGraph, while setImage fires the literal "image".
   */
  public static final String IMAGE_PROPERTY = "image";
  public static final String AREA_PROPERTY = "area";
  public static final String SYNC_PROPERTY = "sync";

  private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport( this );

  private String _name = "";
  private transient Image _image;

  /**
   * Identity keys are used so that areas which compare as equal by value still map to their own
   * cells. The iteration order is unspecified, so getAreas() has no defined order.
   */
  private final Map<AbstractArea, DefaultGraphCell> _areaToCell = new IdentityHashMap<AbstractArea, DefaultGraphCell>();

  private DefaultGraphCell currentPolygonCell;

  /**
   * This boolean is used to indicate whether of synchronization cell data to area data (here) or to secure that no
   * synchronization happens out of the thread that is doing a synchronization
   */
  private final AtomicBoolean _synchronizing = new AtomicBoolean( false );

  /**
   * Returns the <code>PropertyChangeSupport</code> which might be used to register propertyChange Listeners for image and area changes.
   *
   * @return the <code>PropertyChangeSupport</code>
   */
  public PropertyChangeSupport getPropertyChangeSupport() {
    return propertyChangeSupport;
  }

  /**
   * Returns the name of the imagemap.
   *
   * @return the name of the image map
   */
  public String getName() {
    return _name;
  }

  /**
   * Sets the name of the image map (used to identify the image map by their name).
   *
   * @param name the name of the image map
   */
  public void setName( String name ) {
    _name = name;
  }


  /**
   * Returns the current image.
   *
   * @return the current <code>Image</code> object
   */
  public Image getImage() {
    return _image;
  }

  /**
   * Changes the image of this model.
   * @param image The new image.
   */
  public void setImage( Image image ) {
    final Image oldImage = getImage();
    this._image = image;
    // PropertyChangeSupport does not fire an event when the old and new image are equal and
    // non-null.
    propertyChangeSupport.firePropertyChange( "image", oldImage, image );
  }

  /**
   * Returns the image map areas.
   *
   * @return a <code>List</code> of all areas
   * @see #setAreas for setting the areas of
   */
  public List<AbstractArea> getAreas() {
    // Cells are copied back into the areas first, so the returned areas reflect edits made in the
    // graph. This also fires a SYNC event. Polygons with fewer than two points are left out but
    // stay in the model.
    synchronizeImageMap();
    final List<AbstractArea> areas = new ArrayList<AbstractArea>();
    for( AbstractArea area : _areaToCell.keySet() ) {
      if( area instanceof PolyArea ) {
        if( ( (PolyArea) area ).getPoints().size() > 1 ) {
          areas.add( area );
        }
      }
      else {
        areas.add( area );
      }
    }
    return areas;
  }

  /**
   * Sets the areas of the image map.
   *
   * @param areas a collection of <code>Area</code>-implementations to be displayed in this image map
   */
  public void setAreas( Collection<AbstractArea> areas ) {
    // Every existing cell is removed before the new areas are inserted, so this replaces the areas
    // rather than adding to them.
    remove( DefaultGraphModel.getRoots( this ) );
    _areaToCell.clear();
    for( AbstractArea area : areas ) {
      insertArea( area );
    }
  }

  /**
   * Creates a <code>RectArea</code>
   *
   * @param x      the initial x-position of the <code>RectArea</code>
   * @param y      the initial y-position of the <code>RectArea</code>
   * @param width  the initial a width of the <code>RectArea</code>
   * @param height the initial height of the <code>RectArea</code>
   * @return the new <code>RectArea</code>
   */
  public RectArea createRectArea( int x, int y, int width, int height ) {
    final RectAreaImpl rect = new RectAreaImpl();
    rect.setLeftTop( x, y );
    // The area stores corners. For x=50, y=50, width=100 and height=100 the corners are 50,50 and
    // 150,150.
    rect.setRightBottom( x + width, y + height );
    insertArea( rect );
    return rect;
  }

  /**
   * Creates a <code>CircleArea</code>
   *
   * @param x      the initial x-position of the <code>CircleArea</code>
   * @param y      the initial y-position of the <code>CircleArea</code>
   * @param radius the initial radius of the <code>CircleArea</code>
   * @return the new <code>CircleArea</code>
   */
  public CircleArea createCircleArea( int x, int y, int radius ) {
    final CircleAreaImpl circle = new CircleAreaImpl();
    // x and y are the bounding box origin. For x=50, y=50 and radius 40 the centre is 90,90.
    circle.setCenter( x + radius, y + radius );
    circle.setRadius( radius );
    insertArea( circle );
    return circle;
  }

  /**
   * Creates a new <code>PolyArea</code> with an single initial point.
   *
   * @param startPoint the initial point of the <code>PolyArea</code>
   * @return the new <code>PolyArea</code>
   * @see #getCurrentPolygonCell() for getting the internal <code>DefaultGraphCell</code>
   */
  public PolyArea createPolyArea( Point startPoint ) {
    final PolyAreaImpl poly = new PolyAreaImpl();
    poly.addPoint( startPoint.x, startPoint.y );
    insertArea( poly );
    // Only one polygon can be under construction at a time. A second call replaces the current
    // cell without finishing the previous one.
    this.currentPolygonCell = getCell( poly );
    return poly;
  }

  /**
   *  Returns the current {@link DefaultGraphCell}, if a <code>PolyArea</code> is under construction.
   *
   * @return the current <code>DefaultGraphCell</code> or <code>null</code> when there is none.
   */
  public DefaultGraphCell getCurrentPolygonCell() {
    return this.currentPolygonCell;
  }

  /**
   * Adds a point to an existing <code>PolyArea</code>. If the poly
   * area should be finished it should be called {@link #finishPolygon()}.
   *
   * @param point The point to add to the current polygon.
   */
  public void addPolygonPoint( Point point ) {
    // This requires a polygon under construction, otherwise it throws a NullPointerException. The
    // point is inserted before the last point, which keeps the last entry as the closing point
    // that duplicates the start.
    final AttributeMap cellAttributes = currentPolygonCell.getAttributes();
    List points = GraphConstants.getPoints( cellAttributes );
    points.add( points.size() - 1, point );
    GraphConstants.setPoints( cellAttributes, points );
    super.fireGraphChanged( this, new GraphModelEdit( null, null, cellAttributes, null, null ) );
  }

  /**
   * The construction of an currently under construction <code>PolyArea</code>
   * will be finished
   */
  public void finishPolygon() {
    if( currentPolygonCell == null ) {
      return;
    }
    List<?> points = GraphConstants.getPoints( currentPolygonCell.getAttributes() );
    // Because of the closing point, two stored points mean fewer than two real corners, and such a
    // polygon is dropped.
    if( ( points.size() ) <= 2 ) {
      removeArea( (Area) currentPolygonCell.getUserObject() );
    }
    this.currentPolygonCell = null;
  }

  /**
   * Creates a new <code>PolyArea</code> without an initial point.
   * 
   * @return the new <code>PolyArea</code>
   */
  public PolyArea createPolyArea() {
    final PolyAreaImpl poly = new PolyAreaImpl();
    insertArea( poly );
    return poly;
  }

  /**
   * Removes an <code>Area</code> from the <code>ImageMapGraphModel</code>.
   *
   * @param area the <code>Area</code> to be removed
   */
  public void removeArea( Area area ) {
    // An area that is not in the model gives a null cell to remove, but the AREA event is still
    // fired.
    remove( new Object[]{ getCell( area ) } );
    _areaToCell.remove( area );
    propertyChangeSupport.firePropertyChange( AREA_PROPERTY, area, null );
  }

  /**
   * Returns the <code>DefaultGraphCell</code> for a given <code>Area</code>
   * in this model.
   *
   * @param area The <code>Area</code> to get the default graph cell.
   * @return <code>DefaultGraphCell</code> for a given <code>Area</code>
   *         or <code>null</code>.
   */
  public DefaultGraphCell getCell( Area area ) {
    return _areaToCell.get( area );
  }

  /**
   * Copies the current data of all cells to their <code>AbstractArea</code> counterparts.
   */
  private void synchronizeImageMap() {
    // secures that no synchronization happens twice at the same time
    if( _synchronizing.compareAndSet( false, true ) ) {
      for( Map.Entry<AbstractArea, DefaultGraphCell> entry : _areaToCell.entrySet() ) {
        AbstractArea area = entry.getKey();
        DefaultGraphCell cell = entry.getValue();
        area.receive( new UpdateFromCellVisitor( cell ) );
      }
      // The flag is cleared after the event, so listeners that read the areas do not trigger
      // another sync. If a visitor throws, the flag stays set and later syncs are skipped.
      propertyChangeSupport.firePropertyChange( SYNC_PROPERTY, null, null );
      _synchronizing.set( false );
    }
  }

  private void insertArea( AbstractArea area ) {
    // The cell is registered in the map before insertion, so getCell works for listeners reacting
    // to the insert.
    final DefaultGraphCell cell = area.receive( CreateGraphCellVisitor.INSTANCE );
    _areaToCell.put( area, cell );
    insert( new Object[]{ cell }, null, null, null, null );
    propertyChangeSupport.firePropertyChange( AREA_PROPERTY, null, area );
  }

  private static class UpdateFromCellVisitor implements Area.Visitor<Void> {

    private final DefaultGraphCell _cell;

    UpdateFromCellVisitor( final DefaultGraphCell cell ) {
      _cell = cell;
    }

    @Override
    public Void visit( final RectArea rectArea ) {
      ( (RectAreaImpl) rectArea ).setBounds( GraphConstants.getBounds( _cell.getAttributes() ) );
      return null;
    }

    @Override
    public Void visit( final CircleArea circleArea ) {
      ( (CircleAreaImpl) circleArea ).setBounds( GraphConstants.getBounds( _cell.getAttributes() ) );
      return null;
    }

    @Override
    public Void visit( final PolyArea polyArea ) {
      ( (PolyAreaImpl) polyArea ).setPoints( GraphConstants.getPoints( _cell.getAttributes() ) );
      return null;
    }

  }
}
