/*
 * Darkens the image outside the crop selection and supplies a root handle that moves the selected
 * crop cell while keeping it inside the image. Both parts read the image and selection bounds from
 * the PictureCropHost passed to the constructor. The handle sets the host's changing-selection
 * flag on press and clears it on release. During a drag, screen deltas are clamped twice, first
 * against the image rectangle and then in model coordinates against the image size. Only then are
 * the views translated and the changed region repainted.
 */
package de.galbevo.firstspirit.client.gui.picture;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jgraph.graph.AbstractCellView;
import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.CellHandle;
import org.jgraph.graph.CellView;
import org.jgraph.graph.GraphCell;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphContext;
import org.jgraph.graph.GraphLayoutCache;
import org.jgraph.plaf.basic.BasicGraphUI;

public class PictureCropGraphUI extends BasicGraphUI
{
	private static final long serialVersionUID = -5971823255746535249L;

	/**
	 * Shared with the inner handle; supplies the bounds for painting and clamping, and receives
	 * the changing-selection flag.
	 */
	private PictureCropHost _parent;

	public PictureCropGraphUI( PictureCropHost parent )
	{
		this._parent = parent;
	}

	/**
	 * Covers the image outside the selection with four bands: full-width strips above and below,
	 * and left and right strips only as tall as the selection. With image 0,0,400x300 and
	 * selection 100,50,200x100 it fills 0,0,400x50, 0,50,100x100, 300,50,100x100 and
	 * 0,150,400x150.
	 */
	@Override
	protected void paintForeground( Graphics g )
	{
		Rectangle2D workspace = _parent.getImageBounds();
		int wx1 = (int) workspace.getX();
		int wy1 = (int) workspace.getY();
		int wx2 = (int) ( wx1 + workspace.getWidth() );
		int wy2 = (int) ( wy1 + workspace.getHeight() );
		Rectangle2D selection = _parent.getSelectionBounds();
		// The selection is clipped to the image. Its start corner is pushed to at least the image
		// origin, and each end reduces to the smaller of the selection's far edge and the image's
		// far edge, all truncated to int.
		int sx1 = (int) Math.max( selection.getX(), wx1 );
		int sy1 = (int) Math.max( selection.getY(), wy1 );
		int sx2 = (int) Math.min( sx1 + selection.getWidth(), sx1 + ( wx2 - sx1 ) );
		int sy2 = (int) Math.min( sy1 + selection.getHeight(), sy1 + ( wy2 - sy1 ) );

		// Black at alpha 100 of 255, so the image stays visible under the mask.
		g.setColor( new Color( 0, 0, 0, 100 ) );
		// A band is skipped when the selection touches that image edge, so no empty rectangle is
		// filled.
		if ( sy1 > wy1 )
		{
			g.fillRect( wx1, wy1, wx2 - wx1, sy1 - wy1 );
		}
		if ( sx1 > wx1 )
		{
			g.fillRect( wx1, sy1, sx1 - wx1, sy2 - sy1 );
		}
		if ( sx2 < wx2 )
		{
			g.fillRect( sx2, sy1, wx2 - sx2, sy2 - sy1 );
		}
		if ( sy2 < wy2 )
		{
			g.fillRect( wx1, sy2, wx2 - wx1, wy2 - sy2 );
		}
	}

	/**
	 * Returns the crop root handle only for a non-empty context on an enabled graph; otherwise the
	 * graph gets no root handle.
	 */
	@Override
	public CellHandle createHandle( GraphContext context )
	{
		if ( context != null && !context.isEmpty() && graph.isEnabled() )
		{
			return new CropRootHandle( context );
		}
		else
		{
			return null;
		}
	}

	@Override
	public void paintCell( Graphics g, CellView view, Rectangle2D bounds, boolean preview )
	{
		super.paintCell( g, view, bounds, preview );
	}

	/**
	 * Moves the selection cell like the base root handle, but clamps the move to the image and
	 * brackets the gesture with the host's changing-selection flag.
	 */
	public class CropRootHandle extends BasicGraphUI.RootHandle
	{
		private static final long serialVersionUID = -4947500387092056788L;

		private CropRootHandle( GraphContext context )
		{
			super( context );
		}

		/**
		 * Falls back to the origin when the base finds no location, so the edge clamping in
		 * mouseDragged has a location to measure from.
		 */
		@Override
		protected Point2D getInitialLocation( Object[] cells )
		{
			Point2D point2D = super.getInitialLocation( cells );
			if ( point2D != null )
			{
				return point2D;
			}

			return new AttributeMap.SerializablePoint2D( 0, 0 );
		}

		/**
		 * The flag is raised before the base handling, so the host already sees the change while
		 * the press is processed.
		 */
		@Override
		public void mousePressed( MouseEvent event )
		{
			_parent.setChangingSelection( true );
			super.mousePressed( event );
		}

		/**
		 * The flag is cleared only after the base has finished handling the release.
		 */
		@Override
		public void mouseReleased( MouseEvent event )
		{
			super.mouseReleased( event );
			_parent.setChangingSelection( false );
		}

		@Override
		public void mouseDragged( MouseEvent event )
		{
			// On the first drag of a double-buffered graph without cached bounds, the offscreen
			// buffer is set up once.
			if ( firstDrag && graph.isDoubleBuffered() && cachedBounds == null )
			{
				initOffscreen();
				firstDrag = false;
			}
			// A null event only repaints, and a consumed event is ignored.
			if ( event == null || event.isConsumed() )
			{
				if ( event == null )
				{
					graph.repaint();
				}
			}
			else
			{
				// Checks if a Handle is Active
				if ( activeHandle != null )
				{
					activeHandle.mouseDragged( event );
				}
				else if ( start != null )
				{
					// Fetches the Graphics from the Offscreen Buffer
					Graphics g = ( offgraphics != null ) ? offgraphics : graph.getGraphics();
					Point ep = event.getPoint();
					// Pointer position minus the offset held in _mouseToViewDelta_x and
					// _mouseToViewDelta_y, then snapped to the grid.
					Point2D point = new AttributeMap.SerializablePoint2D( ep.getX() - _mouseToViewDelta_x,
							ep.getY() - _mouseToViewDelta_y );
					Point2D snapCurrent = graph.snap( point );
					current = snapCurrent;
					int thresh = graph.getMinimumMove();
					double dx = current.getX() - start.getX();
					double dy = current.getY() - start.getY();
					// Checks if the Mouse was moved at Least thresh
					if ( isMoving || ( Math.abs( dx ) > thresh || Math.abs( dy ) > thresh ) )
					{
						// Once the threshold is passed, isMoving stays set, so later small steps
						// are not filtered out.
						isMoving = true;
						double totDx = current.getX() - start.getX();
						double totDy = current.getY() - start.getY();
						// Lazy Consolidates Initial and Delta Move
						dx = current.getX() - last.getX();
						dy = current.getY() - last.getY();
						// Keeps the moved selection within the image bounds
						if ( !graph.isMoveBelowZero() && initialLocation != null )
						{
							Rectangle2D bounds = _parent.getImageBounds();
							GraphCell cell = (GraphCell) graph.getSelectionCell();

							if ( initialLocation.getX() + totDx < bounds.getX() )
							{
								// Example: initialLocation.x 20, image x 10, start.x 100, last.x
								// 95 and current.x 80 give totDx -20. Since 0 < 10, dx becomes 100
								// - 95 - 20 + 10 = -5, and the total move of -10 stops the cell at
								// x 10.
								dx = start.getX() - last.getX() - initialLocation.getX() + bounds.getX();
							}
							else if ( cell != null && initialLocation.getX() + totDx
									+ GraphConstants.getBounds( cell.getAttributes() ).getWidth() > bounds.getX() +
									bounds.getWidth() )
							{
								// The right and bottom edges use the selection cell's size: its
								// left side is placed at the image's right edge minus the cell
								// width.
								dx = start.getX() - last.getX() - initialLocation.getX() + bounds.getX()
										+ bounds.getWidth()
										- GraphConstants.getBounds( cell.getAttributes() ).getWidth();
							}

							if ( initialLocation.getY() + totDy < bounds.getY() )
							{
								dy = start.getY() - last.getY() - initialLocation.getY() + bounds.getY();
							}
							else if ( cell != null && initialLocation.getY() + totDy
									+ GraphConstants.getBounds( cell.getAttributes() ).getHeight() > bounds.getY() +
									bounds.getHeight() )
							{
								dy = start.getY() - last.getY() - initialLocation.getY() + bounds.getY()
										+ bounds.getHeight()
										- GraphConstants.getBounds( cell.getAttributes() ).getHeight();
							}

						}
						double scale = graph.getScale();
						// Snaps To Integer Granularity
						dx = (int) ( dx / scale );
						dy = (int) ( dy / scale );
						// Iterates Over All Selected Cells
						for ( CellView view : views )
						{
							// Second clamp in model coordinates: each view must stay between 0 and
							// the image width and height, so the delta is cut for any view that
							// would cross.
							Rectangle2D bounds = view.getBounds();
							if ( bounds.getX() + dx < 0 )
							{
								dx = -bounds.getX();
							}
							else if ( bounds.getX() + bounds.getWidth() + dx > _parent.getImageBounds().getWidth() )
							{
								dx = _parent.getImageBounds().getWidth() - ( bounds.getX() + bounds.getWidth() );
							}
							if ( bounds.getY() + dy < 0 )
							{
								dy = -bounds.getY();
							}
							else if ( bounds.getY() + bounds.getHeight() + dy > _parent.getImageBounds()
									.getHeight() )
							{
								dy = _parent.getImageBounds().getHeight() - ( bounds.getY() + bounds.getHeight() );
							}
						}
						// Dragging starts once, on the first event that actually moves, and only
						// if drag is enabled.
						if ( graph.isDragEnabled() && !isDragging )
						{
							startDragging( event );
						}

						// When both clamped deltas are zero, nothing is moved or repainted.
						if ( dx != 0 || dy != 0 )
						{
							Rectangle2D dirty = null;
							// The dirty area starts with the bounds of the moved and context views
							// before translation. The new bounds are added afterwards, so one
							// repaint covers both old and new places.
							if ( graph.getOffscreen() != null || !graph.isXorEnabled() )
							{
								// Computes the dirty region of the moved cells
								dirty = graph.toScreen(
										AbstractCellView.getBounds( views ) );
								Rectangle2D t = graph
										.toScreen( AbstractCellView.getBounds( contextViews ) );
								if ( t != null )
								{
									dirty.add( t );
								}
							}
							// Draws Move Image
							if ( graph.isXorEnabled() )
							{
								g.setColor( graph.getForeground() );
								g.setXORMode( graph.getBackground().darker() );
							}

							// Paints Marker If No Offscreen
							if ( !snapLast.equals( snapStart ) && ( graph.getOffscreen() != null || !blockPaint ) )
							{
								overlay( g );
							}

							// Context views are shown only when ctrl-cloning is not active and
							// there are fewer than MAXCELLS of them.
							isContextVisible = ( !( event.isControlDown() && graph.isCloneable() ) &&
									contextViews != null && contextViews.length < MAXCELLS );
							blockPaint = false;

							// Views are shifted by the model deltas, and the layout cache is
							// updated so the cells take their new bounds.
							GraphLayoutCache.translateViews( views, dx, dy );

							if ( views != null )
							{
								graphLayoutCache.update( views );
							}
							if ( contextViews != null )
							{
								graphLayoutCache.update( contextViews );
							}

							targetGroup = null;

							// Repaints the old and new region of the moved cells
							if ( dirty != null )
							{
								Rectangle2D moved = graph.toScreen( AbstractCellView.getBounds( views ) );
								if ( moved != null )
								{
									dirty.add( moved );
								}
								graph.repaint( dirty.getBounds() );
							}

							// Paints Marker If No Offscreen
							if ( !snapCurrent.equals( snapStart ) && ( graph.getOffscreen() != null || !blockPaint ) )
							{
								overlay( g );
							}

							// Resets the last Vertex Pointer (Consolidation)
							last.setLocation( last.getX() + dx * scale, last.getY() + dy * scale );
							snapLast = snapCurrent;
						}
					}
				}
			}
		}

		@Override
		public void overlay( Graphics graphics )
		{
			try
			{
				super.overlay( graphics );
			}
			catch ( InternalError e )
			{
				// Rendering errors while the crop area is moved are ignored
			}
		}
	}
}
