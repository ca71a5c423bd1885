/*
 * Graph cell that keeps the crop selection rectangle in its attribute map. It is created
 * transparent, not editable and sizeable.
 */
package de.galbevo.firstspirit.client.gui.picture;

import java.awt.geom.Rectangle2D;

import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphConstants;

public class PictureCropSelectionCell extends DefaultGraphCell
{
	private static final long serialVersionUID = 3430049060567708100L;

	PictureCropSelectionCell( Rectangle2D bounds )
	{
		setBounds( bounds );

		GraphConstants.setOpaque( getAttributes(), false );
		GraphConstants.setEditable( getAttributes(), false );
		GraphConstants.setSizeableAxis( getAttributes(), 0 );
		GraphConstants.setSizeable( getAttributes(), true );
	}

	public void setBounds( Rectangle2D bounds )
	{
		GraphConstants.setBounds( getAttributes(), bounds );
	}

	/**
	 * Returns the bounds entry of the attribute map, the same entry setBounds replaces.
	 */
	public Rectangle2D getBounds()
	{
		return GraphConstants.getBounds( getAttributes() );
	}

}
