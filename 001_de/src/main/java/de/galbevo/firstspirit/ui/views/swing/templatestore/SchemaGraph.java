/*
 * Swing graph component that draws a schema graph model, built on JGraph. The constructor fixes
 * how users can work with it: cells cannot be edited, resized, disconnected or moved below zero,
 * edges can be bent, and tooltips are turned on. The display flags fire a property change and are
 * forwarded to the model only when their value really changes. The selection helpers map entity
 * types and composed attributes to their cells or edges through the model, and the nested factory
 * lets each cell build its own view.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.client.print.view.PrintableGraph;
import de.galbevo.firstspirit.ui.common.graph.DefaultGraphUI;
import de.galbevo.firstspirit.ui.common.graph.EdgeViewFactory;
import de.galbevo.firstspirit.ui.common.graph.VertexViewFactory;
import de.galbevo.firstspirit.ui.views.swing.templatestore.schema.SchemaGraphConstants;
import de.galbevo.firstspirit.ui.views.swing.templatestore.schema.cells.EntityCell;
import de.galbevo.firstspirit.ui.views.swing.templatestore.schema.cells.RelationEdge;
import de.galbevo.or.schema.ComposedAttribute;
import de.galbevo.or.schema.EntityType;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.ToolTipManager;

import org.jgraph.graph.BasicMarqueeHandler;
import org.jgraph.graph.DefaultCellViewFactory;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.EdgeView;
import org.jgraph.graph.GraphCell;
import org.jgraph.graph.VertexView;

/**
 * Graph component for schema.
 */
public class SchemaGraph extends PrintableGraph {
  public final static String ELEMENT = "SCHEMAGRAPH";
  public static final String SCALE_ATTRIBUTE = "scale";
  private boolean _usableAttributesOnly;
  private boolean _collapseLanguageDependentColumnNames;

  public SchemaGraph(SpecialistsBroker broker, SchemaGraphModel model) {
    super(model, new SchemaCellViewFactory());
    // A drag must cover at least 5 pixels before it counts as a move.
    setMinimumMove(5);
    
    // A grid size is set, but the grid is invisible and disabled, so cells do not snap to it.
    setGridSize(10.0d);
    setGridVisible(false);
    setGridEnabled(false);
    
    setAntiAliased(true);
    setPortsVisible(false);
    setEdgeLabelsMovable(false);
    setBendable(true);
    // Through the override below, this also turns off moving cells.
    setEditable(false);
    setSizeable(false);
    setTolerance(1);
    setDoubleBuffered(true);
    setDisconnectable(false);
    setMoveBelowZero(false);
    // A null transfer handler turns off the component's built-in drag-and-drop and clipboard
    // transfer.
    setTransferHandler(null);
    setMarqueeHandler(new SchemaMarqueeHandler());
    // Registering with the ToolTipManager is what makes Swing call getToolTipText(MouseEvent)
    // below.
    ToolTipManager.sharedInstance().registerComponent(this);
  }
  
  /**
   * Moveability is tied to editability, so making the graph non-editable also makes it impossible
   * to move cells.
   */
  public final void setEditable(boolean b) {
    super.setEditable(b);
    setMoveable(b);
  }
  
  /**
   * No cell can be edited in place, whatever the editable flag says.
   */
  public boolean isCellEditable(Object o) {
    return false;
  }

  @Override
  public SchemaGraphModel getModel() {
    return (SchemaGraphModel)super.getModel();
  }
  
  public String getToolTipText(MouseEvent evt) {
    if (evt != null) {
      // Get cell under mouse
      Point p = evt.getPoint();
      // The topmost cell at the mouse point supplies the tooltip; if there is no event or no cell,
      // no tooltip is shown.
      DefaultGraphCell c = (DefaultGraphCell)getFirstCellForLocation(p.x, p.y);
      if (c != null)
        return SchemaGraphConstants.getToolTip(c.getAttributes());
    }
    return null;  
  }

  public void setShowUsableAttributesOnly(boolean showUsableAttributesOnly) {
    // The flag is updated only on a real change, so the old value fired with the event is always
    // the opposite of the new one.
    if (_usableAttributesOnly ^ showUsableAttributesOnly) {
      _usableAttributesOnly = showUsableAttributesOnly;
      firePropertyChange("showOnlyWriteableAttributes", !_usableAttributesOnly, _usableAttributesOnly);
      getModel().setShowUsableAttributesOnly(_usableAttributesOnly);
    }
  }

  public void setCollapseLanguageDependentColumnNames(final boolean collapse) {
    if (_collapseLanguageDependentColumnNames ^ collapse) {
      _collapseLanguageDependentColumnNames = collapse;
      firePropertyChange("collapseLanguageDependentColumnNames", !_collapseLanguageDependentColumnNames, _collapseLanguageDependentColumnNames);
      getModel().setCollapseLanguageDependentColumnNames(_collapseLanguageDependentColumnNames);
      // The component is revalidated and repainted after the model is updated, so the changed
      // column names are shown.
      revalidate();
      repaint();
    }
  }

  public void updateCell(GraphCell cell) {
    getModel().updateCell(cell);
  }

  public void updateEntityType(final EntityType entityType) {
    final EntityCell entityCell = getModel().getCell(entityType);
    updateCell(entityCell);
  }

  public void select(EntityType entity) {
    final EntityCell entityCell = getModel().getCell(entity);
    setSelectionCell(entityCell);
  }

  public void select(ComposedAttribute<?> fk) {
    final RelationEdge relationEdge = getModel().getEdge(fk);
    setSelectionCell(relationEdge);
  }


  public void addSelection(final Object e) {
    GraphCell cell;
    // ComposedAttribute is tested first, so an object that is both becomes an edge selection; any
    // other type is ignored.
    if (e instanceof ComposedAttribute) {
      cell = getModel().getEdge((ComposedAttribute<?>)e);
    }
    else if (e instanceof EntityType) {
      cell = getModel().getCell((EntityType)e);
    }
    else {
      return;
    }
    addSelectionCell(cell);
  }


  @Override
  public void updateUI() {
    // DefaultGraphUI is installed whatever the current look and feel is.
    setUI(new DefaultGraphUI());
    invalidate();
  }

  private static class SchemaCellViewFactory extends DefaultCellViewFactory {

    private static final long serialVersionUID = 1L;

    /**
     * Cells that implement VertexViewFactory or EdgeViewFactory build their own views; all other
     * cells get the default JGraph views.
     */
    public VertexView createVertexView(Object cell) {
      if (cell instanceof VertexViewFactory) {
        return ((VertexViewFactory)cell).createVertexView();
      }
      else {
        return super.createVertexView(cell);
      }
    }

    protected EdgeView createEdgeView(Object cell) {
      if (cell instanceof EdgeViewFactory) {
        return ((EdgeViewFactory)cell).createEdgeView();
      }
      else {
        return super.createEdgeView(cell);
      }
    }
  }

  private static class SchemaMarqueeHandler extends BasicMarqueeHandler {

    /**
     * Marquee handling is never forced, so mouse events go through the graph's normal handling
     * first.
     */
    public boolean isForceMarqueeEvent(MouseEvent mouseevent) {
      return false;
    }
  }
}
