package de.galbevo.firstspirit.client.gui.picture;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;

import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.VertexRenderer;

/**
 * Renderer that ignores InternalError during paint and draws the selection border in XOR mode.
 */
public class PictureCropVertexRenderer extends VertexRenderer
{
	@Override
	public void paint( Graphics g )
	{
		try
		{
			super.paint( g );
		}
		catch ( InternalError e )
		{
			// Rendering errors while the crop area is moved are ignored
		}
	}

	@Override
	protected void paintSelectionBorder( Graphics g )
	{
		Graphics2D g2 = (Graphics2D) g;
		// The previous stroke is restored after drawing so the wider selection stroke does not
		// reach later painting.
		Stroke previousStroke = g2.getStroke();
		// Wider Stroke For Selection Border
		g2.setStroke( GraphConstants.SELECTION_STROKE );
		// Draws the selection border in XOR mode
		if ( childrenSelected || selected )
		{
			Dimension d = getSize();
			double currentWidth = d.getWidth();
			double currentHeight = d.getHeight();
			g.setColor( Color.WHITE );
			g.setXORMode( Color.BLACK );
			// One pixel less in each direction so the right and bottom lines fall inside the
			// component.
			g.drawRect( 0, 0, (int) ( currentWidth - 1 ), (int) ( currentHeight - 1 ) );
		}
		g2.setStroke( previousStroke );
	}
}
