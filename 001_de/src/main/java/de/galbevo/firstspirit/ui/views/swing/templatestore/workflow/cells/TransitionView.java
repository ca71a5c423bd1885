/*
 * Draws a TransitionEdge using one shared EdgeRenderer. On each update it sets the line color from
 * the transition's endpoints before EdgeView recomputes the view.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells;

import de.galbevo.firstspirit.workflow.model.Transition;

import java.awt.Color;

import org.jgraph.graph.CellViewRenderer;
import org.jgraph.graph.EdgeRenderer;
import org.jgraph.graph.EdgeView;
import org.jgraph.graph.GraphConstants;

/**
 * <p>Represents a transition on the workflow-diagram.</p>
 * <p>The line is drawn black when source and target are set, otherwise in a dark red.</p>
 */
public class TransitionView extends EdgeView {

  public TransitionView(final TransitionEdge transitionEdge) {
    super(transitionEdge);
  }

  @Override
  public CellViewRenderer getRenderer() {
    return RENDERER;
  }

  @Override
  public void update(final org.jgraph.graph.GraphLayoutCache cache) {
    // The color is set before super.update so that the recomputed view already carries it. Black
    // requires both source and target; if either is missing, the other color is used.
    final Transition t = ((TransitionEdge) cell).getTransition();
    GraphConstants.setLineColor(getAttributes(),
        (t.getSource() != null && t.getTarget() != null)
            ? Color.BLACK
            : new Color(0x70, 0x11, 0x3e));
    super.update(cache);
  }

  /**
   * A single static renderer instance serves every TransitionView.
   */
  private static final TransitionRenderer RENDERER = new TransitionRenderer();

  private static class TransitionRenderer extends EdgeRenderer {}

  private static final long serialVersionUID = 1L;
}
