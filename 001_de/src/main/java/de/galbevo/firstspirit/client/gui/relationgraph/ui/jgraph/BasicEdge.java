/*
 * A JGraph edge that carries a typed user object and reports its two ends as BasicPort instances,
 * which is how the adapter steps from an edge back to the vertices it joins.
 */
package de.galbevo.firstspirit.client.gui.relationgraph.ui.jgraph;

import org.jgraph.graph.DefaultEdge;

class BasicEdge<T>
extends DefaultEdge
{
    // ----------------------------------------------------------------------
    // Constants
    // ----------------------------------------------------------------------

    private static final long serialVersionUID = 1L;
    
    // ----------------------------------------------------------------------
    // Constructor
    // ----------------------------------------------------------------------

    BasicEdge(final T object)
    {
        super(object);
    }

    // ----------------------------------------------------------------------
    // Methods
    // ----------------------------------------------------------------------

    @Override
    @SuppressWarnings("unchecked")
    public T getUserObject()
    {
        // Unchecked cast of whatever user object the cell holds, so a wrong T shows up only where
        // the result is used.
        return (T)super.getUserObject();
    }

    @Override
    public BasicPort getTarget()
    {
        // The adapter connects edges only to BasicPort instances, so this cast holds for them. An
        // end with no port gives null.
        return (BasicPort)super.getTarget();
    }

    @Override
    public BasicPort getSource()
    {
        return (BasicPort)super.getSource();
    }

    @Override
    public String toString()
    {
        // Empty text, so edges show no label when JGraph renders the cell's string value.
        return "";
    }
}
