package de.galbevo.firstspirit.ui.common.graph;

import org.jgraph.graph.EdgeView;

/**
 * <p>Factory interface for creating edge views.</p>
 */
public interface EdgeViewFactory {
    /**
     * <p>Method for creating a new edge view.</p>
     *
     * @return A new edge view
     */
    EdgeView createEdgeView();
}
