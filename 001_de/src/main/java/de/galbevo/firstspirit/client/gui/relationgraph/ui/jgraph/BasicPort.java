/*
 * A JGraph port that keeps the edges attached to it in insertion order. The adapter gives each
 * vertex one port for incoming edges and one for outgoing edges, and reads their edges to find
 * neighbours.
 */
package de.galbevo.firstspirit.client.gui.relationgraph.ui.jgraph;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.Port;

class BasicPort
extends DefaultGraphCell
    implements Port
{
	private static final long serialVersionUID = 1L;
    // ----------------------------------------------------------------------
    // Instance Fields
    // ----------------------------------------------------------------------

    private final LinkedHashSet<Object> _edges = new LinkedHashSet<Object>();

    /**
     * Transient, so it is null after deserialization.
     */
    private transient Port _anchor;

    // ----------------------------------------------------------------------
    // Methods
    // ----------------------------------------------------------------------

    public Iterator<?> edges()
    {
        return _edges.iterator();
    }

    public Set<?> getEdges()
    {
        // Returns a copy, so callers can iterate while edges are added or removed. Being a
        // HashSet, the copy does not keep insertion order.
        return new HashSet<Object>(_edges);
    }

    public boolean addEdge(final Object edge)
    {
        return _edges.add(edge);
    }

    public boolean removeEdge(final Object edge)
    {
        return _edges.remove(edge);
    }

    public Port getAnchor()
    {
        return _anchor;
    }

    public void setAnchor(final Port anchor)
    {
        _anchor = anchor;
    }

    @Override
    public BasicVertex<?> getParent()
    {
        // Ports are added as children of a BasicVertex, so the parent is that vertex. A port
        // without a parent gives null.
        return (BasicVertex<?>)super.getParent();
    }
}
