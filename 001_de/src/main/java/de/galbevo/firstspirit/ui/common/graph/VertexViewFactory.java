package de.galbevo.firstspirit.ui.common.graph;

import org.jgraph.graph.VertexView;

/**
 * <p>Factory interface for creating vertex views.</p>
 */
public interface VertexViewFactory {
    /**
     * <p>Method for creating a new vertex view.</p>
     *
     * @return A new vertex view
     */
    VertexView createVertexView();
}
