/*
 * Rearranges an editable, movable schema graph with a hierarchical layout and animates the cells
 * into their new places. layout builds a configured facade over the graph, then hands a task to
 * GuiUtil.execute that runs the layout on the facade, turns the result into a nested attribute map
 * relative to the graph origin, and passes it to the shared MorphingManager.
 */
package de.galbevo.firstspirit.ui.views.swing.templatestore.schema;

import com.jgraph.layout.JGraphFacade;
import com.jgraph.layout.JGraphLayout;
import com.jgraph.layout.hierarchical.JGraphHierarchicalLayout;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.gui.util.GuiUtil;
import de.galbevo.firstspirit.ui.views.swing.templatestore.SchemaGraph;

import java.util.Map;

import org.jgraph.JGraph;

public class SchemaLayouter {

  private final MorphingManager _morphingManager = new MorphingManager();

  public void layout(final SchemaGraph graph) {
    // Null, read-only or fixed graphs are left as they are and no task is started.
    if(graph != null && graph.isEditable() && graph.isMoveable()) {
      final JGraphLayout layout = new JGraphHierarchicalLayout();
      final JGraphFacade facade = createFacade(graph);

      GuiUtil.execute(new Runnable() {
        public void run() {
          synchronized(this) {
            try {
              layout.run(facade);
              final Map nested = facade.createNestedMap(false, facade.getGraphOrigin());
              _morphingManager.morph(graph, nested);
              graph.requestFocus();
            } catch (final Exception e) {
              Logging.logDebug(e.getMessage(), e, SchemaLayouter.class);
            }
          }
        }
      });
    }
  }

  private JGraphFacade createFacade(final JGraph graph) {
    final JGraphFacade facade = new JGraphFacade(graph);
    // Unconnected cells take part in the layout, while cells inside groups and hidden cells are
    // skipped, and existing edge control points are reset before the layout runs.
    facade.setIgnoresUnconnectedCells(false);
    facade.setIgnoresCellsInGroups(true);
    facade.setIgnoresHiddenCells(true);
    facade.setDirected(true);
    facade.resetControlPoints();
    return facade;
  }
}
