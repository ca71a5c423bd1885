/*
 * Graph component for workflows that lets each cell build its own vertex or edge view and starts
 * out with a hidden grid and editing turned off. Tooltips are built as HTML from the display name
 * and description the UIAgent supplies for the workflow element under the mouse. As an Observer it
 * takes a changed workflow element, finds its cell through the model, and pushes the cell's
 * attributes back through the layout cache so the view redraws. Turning editing on or off also
 * turns moving and visible ports on or off.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.workflow;

import de.galbevo.firstspirit.agency.SpecialistsBroker;
import de.galbevo.firstspirit.agency.UIAgent;
import de.galbevo.firstspirit.client.print.view.PrintableGraph;
import de.galbevo.firstspirit.ui.common.Updateable;
import de.galbevo.firstspirit.ui.common.graph.DefaultGraphUI;
import de.galbevo.firstspirit.ui.common.graph.EdgeViewFactory;
import de.galbevo.firstspirit.ui.common.graph.VertexViewFactory;
import de.galbevo.firstspirit.workflow.model.WorkflowElement;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

import javax.swing.ToolTipManager;

import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.DefaultCellViewFactory;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.EdgeView;
import org.jgraph.graph.GraphCell;
import org.jgraph.graph.VertexView;

public class WorkflowGraph extends PrintableGraph implements Observer {
  /**
   * Supplies the display names and descriptions used only by getToolTipText.
   */
  private final UIAgent _uiAgent;

  public WorkflowGraph(SpecialistsBroker broker, WorkflowGraphModel model) {
    super(model, new WorkflowCellViewFactory());

    // Fails fast through requireSpecialist if the broker has no UIAgent.
    _uiAgent = broker.requireSpecialist(UIAgent.TYPE);

    setMinimumMove(5);
    setGridSize(10);
    setGridVisible(false);
    setGridEnabled(false);
    setAntiAliased(true);
    setPortsVisible(true);
    // This runs the final override below, so the graph also starts unmovable with ports hidden.
    setEditable(false);
    setSizeable(false);
    setTolerance(1);
    setDoubleBuffered(true);
    setDisconnectable(true);
    setMoveBelowZero(false);

    // Registration makes Swing ask getToolTipText on mouse hover.
    ToolTipManager.sharedInstance().registerComponent(this);
  }

  @Override
  public WorkflowGraphModel getModel() {
    // The constructor receives a WorkflowGraphModel, so the cast matches the model it installed.
    return (WorkflowGraphModel)super.getModel();
  }

  /**
   * Final so the call in the constructor cannot reach a subclass override before that subclass is
   * initialized.
   */
  @Override
  public final void setEditable(boolean editable) {
    super.setEditable(editable);
    setMoveable(editable);
    setPortsVisible(editable);
  }


  /**
   * In-place label editing stays off even while the graph itself is editable.
   */
  @Override
  public boolean isCellEditable(Object cell) {
    return false;
  }

  @SuppressWarnings("AccessingNonPublicFieldOfAnotherObject")
  @Override
  public String getToolTipText(MouseEvent e) {
    if(e != null) {
      Point p = e.getPoint();
      DefaultGraphCell cell = (DefaultGraphCell)getFirstCellForLocation(p.x, p.y);
      if(cell != null) {
        final String header = _uiAgent.getDisplayName((WorkflowElement)cell.getUserObject());
        final String desc = _uiAgent.getDescription((WorkflowElement)cell.getUserObject());
        if(desc == null || desc.trim().length() == 0)
          return null;
        StringBuilder sb = new StringBuilder("<html>");
        if(header.length() != 0) {
          sb.append("<h3>");
          StringTokenizer st = new StringTokenizer(header, "-", false);
          while(st.hasMoreTokens()) {
            sb.append(st.nextToken());
          }
          sb.append("</h3>");
        }
        sb.append("<i>");
        final char[] chars = desc.toCharArray();
        for(int i = 0; i < chars.length; i++) {
          if(chars[i] == '\n') {
            sb.append(i != chars.length - 1 ? "<br>" : "");
          } else {
            sb.append(chars[i]);
          }
        }
        sb.append("</i></html>");
        return sb.toString();
      }
    }
    return null;
  }

  /**
   * arg must be a WorkflowElement; the cell may refresh itself first, then its view is updated and
   * its attributes are re-applied so the change is redrawn.
   */
  public void update(Observable observable, Object arg) {
    GraphCell cell = getModel().getCellForWorkflowElement((WorkflowElement)arg);
    if(cell instanceof Updateable) {
      ((Updateable)cell).update();
    }
    if(cell != null) {
      Map<GraphCell, AttributeMap> map = new HashMap<GraphCell, AttributeMap>();
      map.put(cell, cell.getAttributes());
      // getMapping with create true builds a view for the cell if none exists yet.
      graphLayoutCache.update(graphLayoutCache.getMapping(cell, true));

      graphLayoutCache.edit(map, null, null, null);
    }
  }

  /**
   * Anything other than a WorkflowElement is ignored; the matching cell is added to the current
   * selection.
   */
  public void addSelection(final Object element) {
    if(element instanceof WorkflowElement) {
      GraphCell cell = getModel().getCellForWorkflowElement((WorkflowElement)element);
      addSelectionCell(cell);
    } else {
      return;
    }
  }

  @Override
  public void updateUI() {
    // Always installs DefaultGraphUI, whatever the look and feel supplies.
    setUI(new DefaultGraphUI());
    invalidate();
  }

  /**
   * Cells that implement the view-factory interfaces create their own views, and all other cells
   * get JGraph's default views.
   */
  private static class WorkflowCellViewFactory extends DefaultCellViewFactory {

    private static final long serialVersionUID = 1L;

    @Override
    protected VertexView createVertexView(Object cell) {
      if(cell instanceof VertexViewFactory) {
        return ((VertexViewFactory)cell).createVertexView();
      } else {
        return super.createVertexView(cell);
      }
    }

    @Override
    protected EdgeView createEdgeView(Object cell) {
      if(cell instanceof EdgeViewFactory) {
        return ((EdgeViewFactory)cell).createEdgeView();
      } else {
        return super.createEdgeView(cell);
      }
    }

  }

}
