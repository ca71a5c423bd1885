/*
 * A JGraph vertex that carries a typed user object and owns two child ports. Incoming edges attach
 * at the middle of its left side and outgoing edges at the middle of its right side. An optional
 * label replaces the user object's text in toString.
 */
package de.galbevo.firstspirit.client.gui.relationgraph.ui.jgraph;

import java.awt.Point;

import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphConstants;

class BasicVertex<T>
extends DefaultGraphCell
{
	private static final long serialVersionUID = 1L;
    // ----------------------------------------------------------------------
    // Instance Fields
    // ----------------------------------------------------------------------

    private final BasicPort _inPort;

    private final BasicPort _outPort;

    private String _label;

    // ----------------------------------------------------------------------
    // Constructor
    // ----------------------------------------------------------------------

    BasicVertex(T object)
    {
        super(object);
        
        // Initialize the In Port
        _inPort = new BasicPort();
        // JGraph relative offsets are in thousandths of the vertex size, so y = 500 is the
        // vertical middle. Here x is absolute, so x = 0 puts the port on the left edge.
        AttributeMap attributes = _inPort.getAttributes();
        GraphConstants.setOffset(attributes,new Point(0, 500));
        GraphConstants.setAbsoluteX(attributes,true);
        GraphConstants.setAbsoluteY(attributes,false);
        // Adding the port as a child makes this vertex its parent, which BasicPort.getParent
        // relies on.
        add(_inPort);

        // Initialize the Out Port
        _outPort = new BasicPort();
        attributes = _outPort.getAttributes();
        // Both axes are relative here: x = 1000 is the full width, which is the right edge, and y
        // = 500 is the middle.
        GraphConstants.setOffset(attributes,new Point(1000, 500));
        GraphConstants.setAbsoluteX(attributes,false);
        GraphConstants.setAbsoluteY(attributes,false);
        add(_outPort);
    }

    public void setLabel(String label)
    {
        this._label = label;
    }

    // ----------------------------------------------------------------------
    // Properties
    // ----------------------------------------------------------------------

    public BasicPort getInPort()
    {
        return this._inPort;
    }

    public BasicPort getOutPort()
    {
        return this._outPort;
    }

    // ----------------------------------------------------------------------
    // Methods
    // ----------------------------------------------------------------------

    @Override
    @SuppressWarnings("unchecked")
    public T getUserObject()
    {
        return (T)super.getUserObject();
    }

    @Override
    public String toString()
    {
    	if (this._label != null)
    	{
    		return this._label;
    	}
    		
    	// With neither a label nor a user object, this yields the text "null".
    	return String.valueOf(this.getUserObject());
    }
}
