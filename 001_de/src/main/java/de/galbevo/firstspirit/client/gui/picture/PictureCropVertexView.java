/*
 * Vertex view for the crop selection cell; it paints with its own crop renderer and hands out a
 * PictureCropSizeHandle tied to the host.
 */
package de.galbevo.firstspirit.client.gui.picture;

import org.jgraph.graph.CellHandle;
import org.jgraph.graph.CellViewRenderer;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphContext;
import org.jgraph.graph.VertexView;

public class PictureCropVertexView extends VertexView
{
	private static final long serialVersionUID = -6623590031071943605L;
	private PictureCropHost _host;
	/**
	 * One renderer per view, created in the constructor and returned by every getRenderer call.
	 */
	private PictureCropVertexRenderer _vertexRenderer;

	public PictureCropVertexView( Object cell, PictureCropHost host )
	{
		super( cell );
		_host = host;
		_vertexRenderer = new PictureCropVertexRenderer();
	}

	@Override
	public CellViewRenderer getRenderer()
	{
		return _vertexRenderer;
	}

	@Override
	public CellHandle getHandle( GraphContext context )
	{
		// A resize handle is offered only when the cell is sizeable, not auto-sized, and the graph
		// allows sizing; otherwise the selection shows no resize handles.
		if ( GraphConstants.isSizeable( getAllAttributes() ) && !GraphConstants.isAutoSize( getAllAttributes() )
				&& context.getGraph().isSizeable() )
		{
			return new PictureCropSizeHandle( this, context, _host );
		}
		else
		{
			return null;
		}
	}
}
