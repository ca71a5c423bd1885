/*
 * Resize handle for the crop selection. Corner drags ask the host for a fixed-ratio rectangle
 * anchored at the opposite corner, and side drags move one edge, clamped to the image. Handles
 * whose cursors entry is 0 are not painted, which leaves only the four corners when the host has a
 * non-zero ratio. The host's changing-selection flag is raised on press and cleared on release.
 */
package de.galbevo.firstspirit.client.gui.picture;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.GraphContext;
import org.jgraph.graph.VertexView;

public class PictureCropSizeHandle extends VertexView.SizeHandle
{
	private static final long serialVersionUID = -3292950281896457948L;

	private PictureCropHost _host;

	public PictureCropSizeHandle( PictureCropVertexView vertextView, GraphContext context, PictureCropHost host )
	{
		super( vertextView, context );
		_host = host;

		// A ratio of 0 enables all eight handles. Any other ratio keeps only indices 0, 2, 5 and
		// 7, the corners in computeBounds, so dragging a side cannot break the ratio.
		if ( _host.getSelectionRatio() == 0 )
		{
			cursors = new int[]{ 6, 8, 7, 10, 11, 4, 9, 5 };
		}
		else
		{
			//disable stretching per side (Y-axis or X-axis)
			cursors = new int[]{ 6, 0, 7, 0, 0, 4, 0, 5 };
		}
	}

	@Override
	public void paint( Graphics g )
	{
		// Recomputes the handle rectangles in r before they are drawn.
		invalidate();
		g.setColor( Color.WHITE );
		g.setXORMode( Color.BLACK );
		for ( int i = 0; i < r.length; i++ )
		{
			if ( cursors[i] != 0 )
			{
				g.drawRect( (int) r[i].getX(), (int) r[i].getY(), (int) r[i].getWidth(), (int) r[i].getHeight() );
			}
		}
		// Without XOR support, the overlay is painted here directly.
		if ( !graph.isXorEnabled() )
		{
			firstOverlayInvocation = false;
			overlay( g );
		}
	}

	public Object getCell()
	{
		return vertex.getCell();
	}

	@Override
	protected Rectangle2D computeBounds( MouseEvent event )
	{

		// The pointer is snapped in screen space and then converted to model coordinates.
		Point2D p = graph.fromScreen( graph.snap( (Point2D) event.getPoint().clone() ) );
		Point2D startPoint;

		//corner points
		if ( index == 7 || index == 5 || index == 0 || index == 2 )
		{

			// The anchor is the corner opposite the dragged one: index 7 anchors top-left, 5
			// top-right, 0 bottom-right and 2 bottom-left.
			if ( index == 7 )
			{
				startPoint = new AttributeMap.SerializablePoint2D( initialBounds.getX(), initialBounds.getY() );
			}
			else if ( index == 5 )
			{
				startPoint = new AttributeMap.SerializablePoint2D( initialBounds.getX() + initialBounds.getWidth(),
						initialBounds.getY() );
			}
			else if ( index == 0 )
			{
				startPoint = new AttributeMap.SerializablePoint2D( initialBounds.getX() + initialBounds.getWidth(),
						initialBounds.getY() + initialBounds.getHeight() );
			}
			else
			{
				startPoint = new AttributeMap.SerializablePoint2D( initialBounds.getX(),
						initialBounds.getY() + initialBounds.getHeight() );
			}

			double ratio;
			// Shift keeps the shape the selection had when the drag started; for example, 200x100
			// gives ratio 2.
			if ( event.isShiftDown() )
			{
				ratio = initialBounds.getWidth() / initialBounds.getHeight();
			}
			else
			{
				ratio = _host.getSelectionRatio();
			}
			return _host
					.getFixedRatioSelectionBounds( startPoint, p, new Point2D.Double(), ratio );
		}
		else if ( index == 1 || index == 3 || index == 4 || index == 6 )
		{

			double axepos;
			// Indices 3 and 4 move the left or right edge, and 1 and 6 the top or bottom. axepos
			// is the opposite edge, which stays fixed.
			boolean xaxis = ( index == 3 || index == 4 );

			AttributeMap.SerializableRectangle2D resultingBounds = new AttributeMap.SerializableRectangle2D();
			if ( index == 1 )
			{
				axepos = initialBounds.getY() + initialBounds.getHeight();
			}
			else if ( index == 3 )
			{
				axepos = initialBounds.getX() + initialBounds.getWidth();
			}
			else if ( index == 4 )
			{
				axepos = initialBounds.getX();
			}
			else
			{
				axepos = initialBounds.getY();
			}
			Rectangle2D image = _host.getImageBounds();
			if ( xaxis )
			{
				// If the pointer crosses the fixed edge, the rectangle flips to that side. On
				// index 4 with initial x 50 and width 100, axepos is 50, and a pointer at x 500 on
				// an image ending at 400 gives x 50, width 350.
				if ( p.getX() < axepos )
				{
					double x = ( p.getX() < image.getX() ) ? image.getX() : p.getX();
					resultingBounds
							.setFrame( x, initialBounds.getY(), axepos - x, initialBounds.getHeight() );
				}
				else
				{
					double x = ( p.getX() > image.getX() + image.getWidth() ) ? image
							.getX() + image.getWidth() : p.getX();
					resultingBounds
							.setFrame( axepos, initialBounds.getY(), x - axepos, initialBounds.getHeight() );
				}
			}
			else
			{
				if ( p.getY() < axepos )
				{
					double y = p.getY() < image.getY() ? image.getY() : p.getY();
					resultingBounds
							.setFrame( initialBounds.getX(), y, initialBounds.getWidth(), axepos - y );
				}
				else
				{
					double y = ( p.getY() > image.getY() + image.getHeight() )
							? image.getY() + image.getHeight() : p.getY();
					resultingBounds
							.setFrame( initialBounds.getX(), axepos, initialBounds.getWidth(), y - axepos );
				}
			}
			// The host adjusts the side-resized rectangle before it is returned.
			return _host
					.applyFixedBounds( resultingBounds );
		}

		// other handle indices are not handled
		return null;
	}

	@Override
	public void mousePressed( MouseEvent event )
	{
		_host.setChangingSelection( true );
		super.mousePressed( event );
	}

	@Override
	public void mouseReleased( MouseEvent e )
	{
		super.mouseReleased( e );
		_host.setChangingSelection( false );
	}
}
