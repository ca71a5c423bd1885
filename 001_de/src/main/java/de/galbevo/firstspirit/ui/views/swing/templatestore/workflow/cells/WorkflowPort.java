package de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells;

import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.GraphConstants;

/**
 * <p>JGraph-Port representation for a {@link de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells.StateCell}.</p>
 * <p>Ports are used to connect {@link de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells.TransitionEdge}s to
 * {@link de.galbevo.firstspirit.ui.views.swing.templatestore.workflow.cells.StateCell}s.</p>
 */
public class WorkflowPort extends DefaultPort {

  /**
   * The -1 is replaced in the constructor.
   */
  private int _orientation = -1;

  public WorkflowPort(final int orientation) {
    super();
    _orientation = orientation;
    // Absolute mode means the port offset is taken as a fixed position and not as a fraction of
    // the cell size.
    GraphConstants.setAbsolute(attributes, true);
  }

  public int getOrientation() {
    return _orientation;
  }

  private static final long serialVersionUID = 1L;
}
