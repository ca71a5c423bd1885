package de.galbevo.firstspirit.client.gui.picture;

import org.jgraph.graph.CellView;
import org.jgraph.graph.DefaultCellViewFactory;
import org.jgraph.graph.GraphModel;

/**
 * Creates the views of the crop graph: the selection cell is shown by a {@link PictureCropVertexView}.
 */
public class PictureCropCellViewFactory extends DefaultCellViewFactory
{
	private static final long serialVersionUID = 1L;

	private final PictureCropHost _host;

	public PictureCropCellViewFactory( PictureCropHost host )
	{
		_host = host;
	}

	@Override
	public CellView createView( GraphModel model, Object cell )
	{
		// Only the selection cell gets the custom view, which needs the host. Every other cell
		// keeps the default view of the factory.
		if ( cell instanceof PictureCropSelectionCell )
		{
			return new PictureCropVertexView( cell, _host );
		}
		return super.createView( model, cell );
	}
}
