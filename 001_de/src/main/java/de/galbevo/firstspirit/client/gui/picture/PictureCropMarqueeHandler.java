/*
 * Draws a new crop rectangle with the mouse. The press point is clamped into the image, each drag
 * asks the host for a ratio-constrained rectangle, and the release replaces the selection when the
 * rectangle has area. Holding shift forces a ratio of 1. The host's changing-selection flag is
 * raised while dragging and cleared on release.
 */
package de.galbevo.firstspirit.client.gui.picture;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jgraph.JGraph;
import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.BasicMarqueeHandler;

public class PictureCropMarqueeHandler extends BasicMarqueeHandler
{

	private PictureCropHost _parent;

	public PictureCropMarqueeHandler( PictureCropHost parent )
	{
		_parent = parent;
	}

	@Override
	public void mousePressed( MouseEvent e )
	{
		super.mousePressed( e );
		Rectangle2D imageBounds = _parent.getImageBounds();
		// The base has set startPoint; it is clamped into the image so the rectangle never starts
		// outside it. For example, image 0,0,400x300 and a press at -15,320 give 0,300 and a
		// zero-size marquee.
		double x = Math.min( imageBounds.getX() + imageBounds.getWidth(),
				Math.max( imageBounds.getX(), startPoint.getX() ) );
		double y = Math.min( imageBounds.getY() + imageBounds.getHeight(),
				Math.max( imageBounds.getY(), startPoint.getY() ) );
		startPoint = new AttributeMap.SerializablePoint2D( x, y );
		marqueeBounds = new AttributeMap.SerializableRectangle2D( x, y, 0, 0 );
	}

	@Override
	public void mouseReleased( MouseEvent e )
	{

		if ( e != null && marqueeBounds != null )
		{
			// A click without a drag leaves a zero-size marquee, so the existing selection is
			// kept.
			if ( marqueeBounds.getWidth() > 0 && marqueeBounds.getHeight() > 0 )
			{
				_parent.removeSelection();
				_parent.getFixedRatioSelectionBounds( startPoint, e.getPoint(), currentPoint,
						e.isShiftDown() ? 1d : _parent.getSelectionRatio() );
				_parent.insertSelection();
			}
		}
		// Reselection and the flag reset run on every release, even when no new selection is made.
		super.mouseReleased( e );
		_parent.reselectSelection();
		_parent.setChangingSelection( false );
	}

	protected void processMouseDraggedEvent( MouseEvent e )
	{
		_parent.setChangingSelection( true );
		// currentPoint is created on the first drag and is passed to the host with every later
		// call.
		if ( currentPoint == null )
		{
			currentPoint = new Point2D.Double();
		}

		marqueeBounds = _parent.getFixedRatioSelectionBounds( startPoint, e.getPoint(), currentPoint,
				e.isShiftDown() ? 1d : _parent.getSelectionRatio() );
	}

	/**
	 * Draws in XOR white over black, so drawing the same outline twice removes it again.
	 */
	public void overlay( JGraph graph, Graphics g, boolean clear )
	{
		if ( marqueeBounds != null )
		{
			g.setColor( Color.WHITE );
			g.setXORMode( Color.BLACK );
			g.drawRect( (int) marqueeBounds.getX(), (int) marqueeBounds.getY(), (int) marqueeBounds.getWidth(),
					(int) marqueeBounds.getHeight() );
		}
	}

	/**
	 * Returns false, so no mouse event forces marquee handling.
	 */
	@Override
	public boolean isForceMarqueeEvent( MouseEvent event )
	{
		return false;
	}
}
