/*
 * Scroll pane that passes a mouse-wheel event to its parent when it cannot scroll further in the
 * wheel's direction, so an enclosing scroll pane takes over. processEvent asks
 * isWheelScrollingEnabled, which picks the vertical bar if it is visible, else the horizontal one,
 * and then checks both edge visibility and the bar's model.
 */
package de.galbevo.firstspirit.common.gui;

import java.awt.AWTEvent;
import java.awt.Adjustable;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.BoundedRangeModel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class WheelingScrollPane
	extends JScrollPane {
	public WheelingScrollPane( final Component view ) {
		this( view, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED );
	}

	public WheelingScrollPane( final int vsbPolicy, final int hsbPolicy ) {
		this( null, vsbPolicy, hsbPolicy );
	}

	public WheelingScrollPane() {
		this( null, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED );
	}

	public WheelingScrollPane( final Component view, final int vsbPolicy, final int hsbPolicy ) {
		super( view, vsbPolicy, hsbPolicy );
		// Every constructor ends here, so all instances scroll 15 pixels per unit.
		getHorizontalScrollBar().setUnitIncrement( 15 );
		getVerticalScrollBar().setUnitIncrement( 15 );
	}

	/* (non-Javadoc)
	 * @see java.awt.Component#processEvent(java.awt.AWTEvent)
	 */
	@Override
	protected void processEvent( final AWTEvent e ) {

		if( ( e instanceof MouseEvent ) &&
				e.getID() == MouseEvent.MOUSE_WHEEL &&
				!isWheelScrollingEnabled( (MouseWheelEvent) e ) ) {
			// Re-sourcing the event before dispatching lets the parent handle it as its own.
			e.setSource( getParent() );
			getParent().dispatchEvent( e );
		} else super.processEvent( e );
	}

	private boolean isWheelScrollingEnabled( final MouseWheelEvent e ) {
		if( !isWheelScrollingEnabled() || e.getWheelRotation() == 0 ) return false;

		JScrollBar scroller = getVerticalScrollBar();
		if( scroller == null || !scroller.isVisible() ) {
			scroller = getHorizontalScrollBar();
			if( scroller == null || !scroller.isVisible() ) return false;
		}

		final boolean up = e.getWheelRotation() < 0;
		// The bar's values are checked only when the pane's edge in that direction is visible; at
		// the top (value equals minimum) a wheel-up returns false and goes to the parent.
		if( checkEdgeVisibility( up, scroller.getOrientation() == Adjustable.VERTICAL ) ) {
			final BoundedRangeModel model = scroller.getModel();
			if( up ) return model.getValue() > model.getMinimum();
			else return model.getValue() < ( model.getMaximum() - model.getExtent() );
		}
		return false;
	}

	/**
	 * getVisibleRect is clipped by ancestors, so y of 0 means the top edge is shown, and y plus
	 * height equal to getHeight() means the bottom edge is shown.
	 */
	private boolean checkEdgeVisibility( final boolean up, final boolean vertical ) {
		final Rectangle visibleRect = getVisibleRect();
		if( up ) if( vertical ) return visibleRect.y == 0;
		else return visibleRect.x == 0;
		else if( vertical ) return visibleRect.y + visibleRect.height == getHeight();
		else return visibleRect.x + visibleRect.width == getWidth();
	}
}
