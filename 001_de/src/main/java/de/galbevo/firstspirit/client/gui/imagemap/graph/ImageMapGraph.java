package de.galbevo.firstspirit.client.gui.imagemap.graph;

import de.galbevo.firstspirit.access.editor.value.imagemap.AbstractArea;
import de.galbevo.firstspirit.access.editor.value.imagemap.Area;
import de.galbevo.firstspirit.access.editor.value.imagemap.CircleArea;
import de.galbevo.firstspirit.access.editor.value.imagemap.CoordinatesVisitor;
import de.galbevo.firstspirit.access.editor.value.imagemap.PolyArea;
import de.galbevo.firstspirit.access.editor.value.imagemap.RectArea;
import de.galbevo.firstspirit.access.link.Link;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ToolTipManager;

import org.jgraph.JGraph;
import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.CellView;
import org.jgraph.graph.DefaultCellViewFactory;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphLayoutCache;
import org.jgraph.graph.GraphModel;

/**
 * The <code>ImageMapGraph</code> class is a subclass of <code>JGraph</code>
 * to use as interactive graphical editor for image maps.
 */
public class ImageMapGraph extends JGraph implements PropertyChangeListener {
  //~ Static fields/initializers ---------------------------------------------------------------------------------------

  /**
   * The abstract size for a default area (in the range from 0 to 100).
   */
  private static final int DEFAULT_AREA_SIZE = 100;

  /**
   * The abstract position for a default area (in the range from 0 to 100).
   */
  private static final int DEFAULT_AREA_POSITION = 50;

  /**
   * The clientProperty used to prevent the context menu to appear
   * after a right click action.
   *
   * It holds the mouse position of a click that must not open the context menu.
   * mouseClicked removes the client property when the click happens at that position
   * and does not show the context menu then.
   */
  public static final String PREVENT_CONTEXTMENU = "preventContextMenu";

  /**
   * The property that indicates, that the model of the graph has changed.
   */
  public static final String MODEL_PROPERTY = "model";
  /**
   * The property that indicates, that the link has changed.
   */
  public static final String LINK_PROPERTY = "link";

  //~ Instance fields --------------------------------------------------------------------------------------------------

  /**
   * The LinkEditor to be used for starting the link editing dialog.
   */
  private LinkEditorInterface linkEditor;

  /**
   * The contextmenu to be shown on right-click. Can be <code>null</code>
   */
  private ContextMenuInterface contextMenu;

  /**
   * Listeners that receive this graph's own change events and every event forwarded from the
   * model. Duplicates are ignored on add, and listeners are notified in registration order.
   */
  private final List<PropertyChangeListener> _imageMapListeners = new ArrayList<PropertyChangeListener>(3);

  //~ Constructors -----------------------------------------------------------------------------------------------------

  /**
   * Constructs an <code>ImageMapGraph</code> with a new, empty model.
   */
  public ImageMapGraph() {
    this( new ImageMapGraphModel() );
  }

  /**
   * Construct the image map graph using the specified model instance as the
   * graph data source.
   * @param   model     the <code>GraphModel</code> that serves as the
   *                    data source for the component
   */
  public ImageMapGraph(ImageMapGraphModel model) {
    // The layout cache is built here with the custom view factory so that rect, circle and poly
    // areas get their own views. The superclass cannot be given the model directly, because the
    // factory must be in place before any view is created.
    super( new GraphLayoutCache( model, new CellViewFactory() ) );

    // This call also registers this graph as a listener on the model and computes the preferred
    // size from the model's image.
    setGraphModel( model );

    addMouseListener( new MouseHandler() );

    // Registration is needed because getToolTipText(MouseEvent) is consulted only for components
    // that are registered with the ToolTipManager.
    ToolTipManager.sharedInstance().registerComponent( this );
    // The image is painted by paintComponent itself, so the component must not fill its own
    // background over it.
    setOpaque( false );
    setBackground( null );
    setDoubleBuffered(false);
  }

  //~ Methods ----------------------------------------------------------------------------------------------------------

  /**
   * Sets the <code>ImageMapGraphModel</code> to use; the image of the
   * model will be displayed in the graph.
   * 
   * @param model the <code>ImageMapGraphModel</code> to use
   * @see #getGraphModel for getting the currently used <code>ImageMapGraphModel</code>
   */
  public void setGraphModel(ImageMapGraphModel model) {

    if( model == null ) {
      throw new IllegalArgumentException( "Model must not be null!" );
    }

    // During construction getModel() already returns the same model, because super() received it
    // through the layout cache. In that case the listener is removed and then added again, so it
    // is never registered twice.
    ImageMapGraphModel oldModel = getGraphModel();

    if( oldModel != null ) {
      oldModel.getPropertyChangeSupport().removePropertyChangeListener( this );
    }

    this.setModel( model );

    model.getPropertyChangeSupport().addPropertyChangeListener( this );
    updatePreferredSize();
    this.repaint();
    // Fired last, so listeners see the new model with its listener and preferred size already in
    // place.
    fireChanged( new PropertyChangeEvent( this, MODEL_PROPERTY, oldModel, model ) );
  }

  /**
   * Returns the <code>ImageMapGraphModel</code> that was set before;
   * the image of the model is displayed in the graph.
   * @return the <code>ImageMapGraphModel</code> to use
   * @see #setGraphModel for setting the <code>ImageMapGraphModel</code>
   */
  public ImageMapGraphModel getGraphModel() {
    return (ImageMapGraphModel) getModel();
  }

  //---------------------------------------------------------------------------
  // Stuff for menu actions!
  /**
   * Register a <code>LinkEditor</code> to use for editing {@link Link}'s.
   *
   * @param linkEditor the <code>LinkEditor</code> implementation to be used
   */
  public void setLinkEditor(LinkEditorInterface linkEditor) {
    this.linkEditor = linkEditor;
  }

  /**
   * Returns the currently configured <code>LinkEditor</code>.
   *
   * @return the <code>LinkEditor</code> implementation used
   */
  public LinkEditorInterface getLinkEditor() {
    return this.linkEditor;
  }

  /**
   * Register a <code>ContextMenuInterface</code> to use for showing a
   * context menu. If <code>null</code> is passed, the context menu is
   * disabled.
   *
   * @param contextMenu the <code>ContextMenuInterface</code> implementation to be used
   */
  public void setContextMenu(ContextMenuInterface contextMenu) {
    this.contextMenu = contextMenu;
  }

  /**
   * Returns the currently configured <code>ContextMenuInterface</code>.
   * Can be <code>null</code>.
   *
   * @return the <code>ContextMenuInterface</code> implementation used
   */
  public ContextMenuInterface getContextMenu() {
    return this.contextMenu;
  }

  /**
   * Adding a listener that is already registered has no effect, so it is never notified twice.
   */
  public void addChangeListener(PropertyChangeListener listener) {
    if (!_imageMapListeners.contains(listener)) {
      _imageMapListeners.add(listener);
    }
  }

  public void removeChangeListener(PropertyChangeListener listener) {
    _imageMapListeners.remove(listener);
  }

  /**
   * Notification is synchronous and in registration order. If a listener adds or removes listeners
   * from inside its callback, the list iterator throws a ConcurrentModificationException.
   */
  public void fireChanged(PropertyChangeEvent evt) {
    for (PropertyChangeListener element : _imageMapListeners) {
      element.propertyChange(evt);
    }
  }

  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    String propertyName = evt.getPropertyName();
    // Only an image change affects the size. Every model event, including area and sync events, is
    // still passed on to this graph's listeners.
    if (propertyName.equals(ImageMapGraphModel.IMAGE_PROPERTY)) {
      updatePreferredSize();
    }
    fireChanged( evt );
  }

  /**
   * The component takes the image's pixel size, for example a 640x480 image gives a preferred size
   * of 640x480. Without an image it falls back to the scrollable viewport default. An image that
   * is not fully loaded can report -1 for width and height.
   */
  public void updatePreferredSize() {
    final Image image = getImage();

    final Dimension pref;
    if (image != null) {
      pref = new Dimension(image.getWidth(this), image.getHeight(this));
    }
    else {
      pref = super.getPreferredScrollableViewportSize();
    }
    // Setting the size only when it differs avoids needless revalidation.
    if (!getPreferredSize().equals(pref)) {
      setPreferredSize(pref);
    }
  }

  /**
   * Gets the tip text for a mouse event at a particular location.
   *
   * @param   e   the mouse event
   * @return  the tooltip string
   */
  @Override
  public String getToolTipText(MouseEvent e) {
    if( e == null ) {
      return null;
    }
    // This assumes every cell is a DefaultGraphCell whose user object is an Area. Any other cell
    // type causes a ClassCastException here.
    final DefaultGraphCell cell = (DefaultGraphCell) getFirstCellForLocation( e.getX(), e.getY() );
    if( cell == null ) {
      return null;
    }
    final Area area = (Area) cell.getUserObject();
    StringBuffer tooltip = new StringBuffer("<html>" );
    tooltip.append( "coords='" ).append(area.receive(CoordinatesVisitor.INSTANCE) ).append( '\'' );
    return tooltip.toString();
  }

  /**
   * Starts editing at the specified cell.
   *
   * @param   cell the cell to start the editor
   */
  public void startEditingAtCell(Object cell) {
    // linkEditor must be set before a cell is edited while the graph is enabled, otherwise this
    // throws a NullPointerException. Editing is cancelled in every case, so JGraph's in-place
    // editor never stays open.
    if( isEnabled() ) {
      final AbstractArea area = (AbstractArea) ( (DefaultGraphCell) cell ).getUserObject();
      final Link oldLink = area.getLink();
      if (linkEditor.startEditing(area)) {
        fireChanged( new PropertyChangeEvent( this, LINK_PROPERTY, oldLink, area.getLink() ) );
      }
    }
    cancelEditing();
  }

  /**
   * Overrides <code>getNextViewAt</code> in <code>JGraph</code> to
   * try to detect clicks in areas.
   */
  @Override
  public CellView getNextViewAt(CellView[] toIgnore, CellView root, double x, double y, boolean leafOnly) {

    // The standard hit test misses the inside of polygons, because PolyAreaView is an EdgeView and
    // edges hit only near their line. The polygon interior is therefore tested as a fallback.
    final CellView view = super.getNextViewAt(toIgnore, root, x, y, leafOnly);
    if( view != null ) {
      return view;
    }
    
    // Mouse coordinates are converted to model coordinates so they can be compared with the
    // polygon points under scaling.
    Point2D point = fromScreen(new AttributeMap.SerializablePoint2D(x, y));
    final CellView[] views = getGraphLayoutCache().getRoots();
    for (int i = 0; i < views.length; i++) {
      if (views[i] instanceof PolyAreaView 
       && ((PolyAreaView)views[i]).getPolygon().contains(point)) {
        return views[i]; 
      }
    }
    return null;
  }

  @Override
  public void updateUI() {
    // The custom UI is always installed, because the polygon hit testing in its RootHandle depends
    // on it.
    setUI( new ImageMapGraphUI() );
    invalidate();
  }

  @Override
  protected void paintComponent(Graphics g) {
    // The image is drawn at its natural size at the origin before the cells, so the areas appear
    // on top of it.
    final Image image = getImage();
    if( image != null ) {
      final int w = image.getWidth( this );
      final int h = image.getHeight( this );
      g.drawImage(image, 0, 0,  w, h, this);
    }
    super.paintComponent( g );
  }

  /**
   * Creates a <code>RectArea</code> with default coordinates and size.
   *
   * @return a new <code>RectArea</code>
   */
  public Object createRectArea() {
    // The area is clamped to the component. On a 60x200 component this gives width 60, x =
    // max(min(50, 0), 0) = 0, height 100 and y 50. A zero-size component produces a 0x0 area at
    // 0,0.
    final int width = Math.min( DEFAULT_AREA_SIZE, getWidth() );
    final int height = Math.min( DEFAULT_AREA_SIZE, getHeight() );
    final int x = Math.max( Math.min( DEFAULT_AREA_POSITION, getWidth() - width ), 0 );
    final int y = Math.max( Math.min( DEFAULT_AREA_POSITION, getHeight() - height ), 0 );
    return getGraphModel().createRectArea( x, y, width, height );
  }

  /**
   * Creates a <code>CircleArea</code> with default coordinates and size.
   *
   * @return a new <code>CircleArea</code>
   */
  public Object createCircleArea() {
    // The radius is capped at half the shorter edge. On an 80x300 component the radius is 40, the
    // diameter 80, x is 0 and y is 50. The model takes x and y as the top-left of the bounding
    // box, not as the centre.
    final int shortEdge = Math.min( getWidth(), getHeight() );
    final int radius = Math.min( DEFAULT_AREA_POSITION, shortEdge / 2 );
    final int diameter = radius * 2;
    final int x = Math.max( Math.min( DEFAULT_AREA_POSITION, getWidth() - diameter ), 0 );
    final int y = Math.max( Math.min( DEFAULT_AREA_POSITION, getHeight() - diameter ), 0 );
    return getGraphModel().createCircleArea( x, y, radius );
  }

  /**
   * Instruct the graph model to begin a <code>PolyArea</code>. The
   * current <code>PolyArea</code> can be retrieved using
   *
   * @param startPoint the initial point of the new polygon
   * @return the new <code>PolyArea</code>
   * @see ImageMapGraphModel#getCurrentPolygonCell()
   */
  public Object createPolygon(Point startPoint) {
    ImageMapGraphModel model = getGraphModel();
    model.createPolyArea( startPoint );
    // The new polygon is selected so that its PolyHandle becomes active for placing further
    // points.
    this.setSelectionCell( model.getCurrentPolygonCell() );
    return model.getCurrentPolygonCell();
  }

  /**
   * Returns the current {@link DefaultGraphCell}, if a <code>PolyArea</code> has an underlying polygon.
   * @return  the current <code>DefaultGraphCell</code> or <code>null</code> when there is none.
   */
  public DefaultGraphCell getCurrentPolygonCell() {
    return this.getGraphModel().getCurrentPolygonCell();
  }

  /**
   * Adds a point to an existing <code>PolyArea</code>. If the poly
   * area should be finished it should be called {@link #finishPolygon}.
   *
   * @param point The point to add to the current polygon.
   */
  public void addPolygonPoint(Point point) {
    final ImageMapGraphModel model = getGraphModel();
    model.addPolygonPoint( point );

    Object polyCell = model.getCurrentPolygonCell();

    GraphLayoutCache glc = getGraphLayoutCache();
    // The view must be refreshed from the updated cell attributes, otherwise the added point is
    // not drawn.
    glc.refresh( glc.getMapping( polyCell, true ), true);

    setSelectionCell( model.getCurrentPolygonCell() );
  }

  public void finishPolygon() {
    getGraphModel().finishPolygon();
  }

  public void editLink() {
    // Only the single primary selection is edited. getLinkEditor() must not be null at this point.
    final Object cell = getSelectionCell();
    if( cell == null ) {
      return;
    }
    final AbstractArea area = (AbstractArea) ( (DefaultGraphCell) cell ).getUserObject();
    final Link oldLink = area.getLink();
    if( getLinkEditor().startEditing( area )) {
      fireChanged( new PropertyChangeEvent( this, LINK_PROPERTY, oldLink, area.getLink() ) );
    }
  }

  public void removeLink() {
    final Object[] sel = getSelectionCells();
    // A change event is fired for each selected area, even when that area had no link.
    for (int i = 0; i < sel.length; i++) {
      final AbstractArea area = (AbstractArea) ( (DefaultGraphCell) sel[i] ).getUserObject();
      final Link link = area.getLink();
      area.setLink( null );
      fireChanged( new PropertyChangeEvent( this, LINK_PROPERTY, link, null ) );
    }
  }

  private Image getImage() {
    return getGraphModel().getImage();
  }

  /**
   * A mouse handler that shows the context menu on right clicks
   * and starts link editing on edit clicks.
   */
  protected class MouseHandler extends MouseAdapter {

    @Override
    public void mouseClicked(MouseEvent e) {
      // A right click that matches the recorded position of a point removal is swallowed only
      // once, and the marker is cleared. Any other right click shows the menu, and without a menu
      // right clicks fall through to nothing.
      if( GuiUtil.isRightMouseButton( e ) && getContextMenu() != null) {
        final Point prevent = (Point) getClientProperty( PREVENT_CONTEXTMENU );
        if (prevent != null && e.getPoint().equals(prevent)) {
          putClientProperty( PREVENT_CONTEXTMENU, null );
        }
        else {
          getContextMenu().showContextMenu( ImageMapGraph.this, e.getX(), e.getY() );
        }
        return;
      }
      else if( e.getClickCount() >= getEditClickCount() ) {
        final Object cell = getFirstCellForLocation( e.getX(), e.getY() );
        if( cell != null ) {
          startEditingAtCell( cell );
        }
        e.consume();
        return;
      }
    }
  }


  /**
   * A <code>CellViewFactory</code> to provide <code>CellView</code>'s
   * for <code>RectArea</code>, <code>CircleArea</code> and <code>PolyArea</code>.
   */
  protected static class CellViewFactory extends DefaultCellViewFactory {

    @Override
    public CellView createView(GraphModel model, Object cell) {
      // Cells with no area or an unknown area type get JGraph's default views.
      final Object area = ( (DefaultGraphCell) cell ).getUserObject();
      if (area == null) {
        return super.createView( model, cell );
      }
      else if( area instanceof RectArea ) {
          return new RectAreaView( cell );
      }
      else if( area instanceof CircleArea ) {
          return new CircleAreaView( cell );
      }
      else if( area instanceof PolyArea ) {
        return new PolyAreaView( cell );
      }
      return super.createView( model, cell );
    }
  }
}
