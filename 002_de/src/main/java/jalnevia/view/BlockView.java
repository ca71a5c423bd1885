/*
 * Lays out a block element's children stacked top to bottom. Inline children are collected into
 * flow views, reusing the last child when it is this block's own flow and otherwise adding a new
 * pseudo flow. Sizes are cached in m_width and m_height, guarded by layout flags, with margins
 * added and removed through the style. Hit testing, caret rectangles and painting walk the
 * children and sum their current heights to find each child's offset. Caret movement first asks
 * the child that holds the position and only moves to a neighbouring child when that child returns
 * null.
 */
package jalnevia.view;

import jalnevia.Log;

import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BlockView extends ElementView
{
	public BlockView (ContainerView parent, Element e, Style s) {
		super (parent, e, s);
	}
	
	/**
	 * True only for a FlowView built on this block's own element, a paragraph created here for
	 * loose inline content rather than a nested paragraph element.
	 */
	private boolean isOwnFlow (View child) {
		return (child != null && (child instanceof FlowView)
		         && child.getNode() == getNode ());
	}
	
	/**
	 * When block text is extracted, the text of its children is joined with newlines.
	 */
	public void getTextSeparator (View v, View nv, StringBuffer buf) {
		buf.append ("\n");
	}

	public int getTextDirection () {
		return getStyle ().getTextDirection ();
	}
	
	/**
	 * Adds a view as a child. Starts a paragraph of none
	 * already started, and adds to it. All inline elements
	 * are added to a paragraph.
	 */
	public void addView (View child) {
		// Consecutive inline children share one flow; a block child in between ends it, so the
		// next inline child opens a new pseudo flow.
		if (child.isInline ()) {
			FlowView flow;
			
			// add to the last flow
			if (isOwnFlow (m_lastChild)) {
				flow = (FlowView) m_lastChild;
			}
			// otherwise add a new pseudo element paragraph
			else {
				flow = new FlowView (this, getElement (), getStyle ());
				flow.setState (STATE_VALID);
				flow.set (FLAG_PSEUDO);
				super.addView (flow);
			}
			
			// add the child to the paragraph
			flow.addView (child);
		}
		else {
			super.addView (child);
		}
	}
	
	public void validate () {
		// After the base validation, the pseudo flows in m_pseudoViews are validated explicitly,
		// and then layout on both axes is dropped so that spans are recomputed.
		super.validate ();
		
		// make sure the pseudo paragraphs are validated
		if (m_pseudoViews != null) {
			for (int i = 0;  i < m_pseudoViews.size ();  i++) {
				((FlowView) m_pseudoViews.get (i)).validate ();
			}
		}

		// invalidate the layout on both axes
		invalidateLayout (LAYOUT_MASK);
	}
	
	public boolean isInline () {
		return false;
	}
	
	/**
	 * Subtracts the margins, then steps through children, removing each child's current height
	 * until y falls inside one; the last child takes any y left over. Example: heights 20 and 30
	 * with y 45 gives 45 > 20, so y becomes 25, and 25 <= 30 sends (x, 25) to the second child.
	 */
	public Position viewToModel (int x, int y) {
		View child = firstChild ();
		y -= m_style.m_marginTop;
		x -= m_style.m_marginLeft;

		if (isEmpty ()) {
			return new Position (this, 0);
		}
		
		while (child != null && y >= 0) {
			int height = child.getSpan (AXIS_Y, SPAN_CURRENT);
			if (y <= height) {
				break;
			}
			View next = child.getNext ();
			if (next == null) {
				break;
			}
			y -= height;
			child = next;
		}

		if (child != null) {
			return child.viewToModel (x, y);
		}
		return null;
	}
	
	public Rectangle modelToView (Position pos) {
		int y = 0;
		
		// A position on the block itself, whether the block is empty or the position has the end
		// flag, maps to the content box. The box shrinks to a zero-width caret at the right edge
		// for offset > 0 in left-to-right text or offset 0 in right-to-left text, and at the left
		// edge otherwise.
		if (pos.getNode () == getNode () &&
		      (isEmpty () || pos.isSet (POS_END))) {
			Rectangle r = new Rectangle (0, 0, m_width, m_height);
			getStyle ().removeMargin (r);
			if (isL2R () && pos.getOffset () > 0
			      || !isL2R () && pos.getOffset () == 0) {
				r.x += r.width;
				r.width = 0;
			}
			return r;
		}
		
		View v = getChildView (pos);
		if (v == null || v == this) {
			// shouldn't happen
			return new Rectangle (0, 0, m_width, m_height);
		}
		// The child's top is the sum of the current heights of the children before it. The child's
		// rectangle is shifted by that amount and then by the margins.
		for (View child = firstChild ();  child != v;
		      child = child.getNext ()) {
			if (child == null) {
				Log.warning ("BlockView: null Child?");
				break;
			}
			y += child.getSpan (AXIS_Y, SPAN_CURRENT);
		}
		Rectangle r = v.modelToView (pos);
		r.y += y;
		m_style.translateMargin (r);
		return r;
	}
	
	public int minimumSpan (int axis) {
		return getStyle ().addMargin (internalMinimumSpan (axis), axis);
	}
	
	/**
	 * Minimum content size without margins. On X it is the widest child's minimum, on Y and ascent
	 * it is the sum of the children's minimums, and on any other axis it is 0 for a non-empty
	 * block.
	 */
	public int internalMinimumSpan (int axis) {
		View v = firstChild ();
		if (v == null || v == this) {
			return super.minimumSpan (axis);
		}
		
		int min = 0;
		int s;
		switch (axis) {
			case AXIS_X:
				for (;  v != null;  v = v.getNext ()) {
					s = v.minimumSpan (axis);
					if (s > min) {
						min = s;
					}
				}
				break;
			
			case AXIS_Y:
			case AXIS_ASCENT:
				for (;  v != null;  v = v.getNext ()) {
					min += v.minimumSpan (axis);
				}
				break;
		}

		return min;
	}
	
	public int getSpan (int axis, int preferred) {
		int span = 0;

		// return the cached value
		if (preferred == SPAN_CURRENT && getLayoutAxis (axis)) {
			switch (axis) {
				case AXIS_X:
					return m_width;
				
				case AXIS_Y:
				case AXIS_ASCENT:
					return m_height;
				
				default:
					// shouldn't happen
					break;
			}
			return 0;
		}
		
		preferred = Math.max (internalMinimumSpan (axis),
		                      getStyle ().removeMargin (preferred, axis));
		switch (axis) {
			case AXIS_X:
				// The width is the largest of the requested width and the children's preferred
				// widths. A wider child also raises the width offered to the children after it, so
				// 300 requested with children at 250 and 320 gives 320. Heights are summed at the
				// same time, and a change in inner height invalidates the parent's Y layout.
				int height = 0;
				if (isEmpty ()) {
					height = internalMinimumSpan (AXIS_Y);
				}
				else {
					for (View child = firstChild ();  child != null;
					      child = child.getNext ()) {
						if ((span = child.getSpan (AXIS_X, preferred))
						      > preferred) {
							preferred = span;
						}
						height += child.getSpan (AXIS_Y, SPAN_CURRENT);
					}
				}
				m_innerWidth = preferred;
				m_width = preferred = m_style.addMargin (m_innerWidth, axis);
				setLayoutFlags (LAYOUT_X | LAYOUT_Y);
				if (height != m_innerHeight) {
					m_innerHeight = height;
					m_height = m_style.addMargin (height, AXIS_Y);
					invalidateParentLayout (LAYOUT_Y);
				}
				break;
			
			// The height is the sum of the children's spans on this axis. Only the Y flag is set,
			// because width is unaffected.
			case AXIS_Y:
			case AXIS_ASCENT:
				if (isEmpty ()) {
					m_innerHeight = internalMinimumSpan (axis);
				}
				else {
					for (View child = firstChild ();  child != null;
					      child = child.getNext ()) {
						span += child.getSpan (axis, preferred);
					}
					m_innerHeight = span;
				}
				m_height = preferred = m_style.addMargin (m_innerHeight, axis);
				setLayoutFlags (LAYOUT_Y);
				break;
				
			case AXIS_DESCENT:
				// A block has no descent.
				preferred = 0;
				break;
		}
		
		return preferred;
	}
	
	/**
	 * Each child is painted in a strip of its current height inside the bounds with margins
	 * removed. A clipped strip is skipped, but y still advances, so later children keep their
	 * place.
	 */
	public void paint (LayeredPainter p, Shape a) {
		Rectangle r = a.getBounds ();
		
		p.enter (this, a);

		m_style.removeMargin (r);
		
		for (View child = firstChild ();  child != null;
		      child = child.getNext ()) {
			r.height = child.getSpan (AXIS_Y, SPAN_CURRENT);
			if (!p.isClipped (r)) {
				child.paint (p, r);
			}
			r.y += r.height;
		}

		p.leave (this, a);
	}
	
	public boolean isVisible () {
		return true;
	}
	
	/**
	 * When this block's element changes, children built on the same node, such as its own flows,
	 * are invalidated too, and the vertical layout is dropped.
	 */
	public void invalidate (Node n, int state) {
		if (n == getNode ()) {
			for (View v = firstChild ();  v != null;  v = v.getNext ()) {
				if (v.getNode () == n) {
					v.invalidate (n, state);
				}
			}
			invalidateLayout (LAYOUT_Y);
		}
		super.invalidate (n, state);
	}
	
	/**
	 * A position on the block itself is moved into content: offset start goes to the first child's
	 * first visible position, and any other offset goes to the last child's last one.
	 */
	public Position alignVisiblePosition (Position pos, int dir) {
		if (pos.getNode () == getNode ()) {
			if (isEmpty ()) {
				return new Position (this, OFFSET_START, 2);
			}
			else if (pos.getOffset () == OFFSET_START) {
				return firstChild ().nextVisiblePosition (null, DIR_FORWARD);
			}
			else {
				return lastChild ().nextVisiblePosition (null, DIR_BACKWARD);
			}
		}
		return super.alignVisiblePosition (pos, dir);
	}
	
	public Position nextVisiblePosition (Position pos, int dir) {
		if (pos == null) {
			return super.nextVisiblePosition (null, dir);
		}
		
		// modify the direction to compare with local directions
		int cdir = translateDirection (dir);

		// An end-flagged position on the block enters the first child at offset start going
		// forward, or the last child at offset 1 going backward; every other case returns null.
		if (pos.getNode () == getNode () && pos.isSet (POS_END)) {
			if (isEmpty ()) {
				return null;
			}
			if (pos.getOffset () == OFFSET_START && cdir == DIR_FORWARD) {
				return firstChild ().nextVisiblePosition (null, DIR_FORWARD);
			}
			else if (pos.getOffset () == 1 && cdir == DIR_BACKWARD) {
				return lastChild ().nextVisiblePosition (null, DIR_BACKWARD);
			}
			return null;
		}
		
		View v = getChildView (pos);
		if (v == null || v == this) {
			return null;
		}
		Position p = v.nextVisiblePosition (pos, dir);
		if (p != null) {
			return p;
		}
		
		Rectangle r;
		// The position leaves the child. Up hits the previous child at the same x along its bottom
		// edge, down hits the next child at y 0, and backward or forward takes the neighbour's
		// first visible position. Left and right fall through to null.
		switch (cdir) {
			case DIR_UP:
				r = v.modelToView (pos);
				v = v.getPrev ();
				if (v != null) {
					return v.viewToModel (r.x, v.getSpan (AXIS_Y, SPAN_CURRENT));
				}
				break;
			
			case DIR_DOWN:
				r = v.modelToView (pos);
				v = v.getNext ();
				if (v != null) {
					return v.viewToModel (r.x, 0);
				}
				break;
			
			case DIR_BACKWARD:
				v = v.getPrev ();
				if (v != null) {
					return v.nextVisiblePosition (null, dir);
				}
				break;
			
			case DIR_FORWARD:
				v = v.getNext ();
				if (v != null) {
					return v.nextVisiblePosition (null, dir);
				}
				break;
		}
		
		return null;
	}
	
	public void reset () {
		super.reset ();
		// Pseudo flows are dropped together with the children; addPseudoView creates the list
		// again when it is needed.
		m_pseudoViews = null;
	}
	
	/**
	 * Gets whether the block view contains any pseudo views.
	 */
	public boolean hasPseudoViews () {
		return (m_pseudoViews != null && !m_pseudoViews.isEmpty ());
	}
	
	/**
	 * Adds a pseudo view, a pseudo flow view which contains
	 * inline content that is not contained within the document.
	 */
	public void addPseudoView (View v) {
		// add the pseudo paragraph
		if (m_pseudoViews == null) {
			m_pseudoViews = new Vector ();
		}
		m_pseudoViews.add (v);
	}
	
	/**
	 * Removes a pseudo view.
	 */
	public void removePseudoView (View v) {
		if (m_pseudoViews != null) {
			m_pseudoViews.remove (v);
		}
	}
	
	/**
	 * Content size without margins. m_innerHeight is compared during X layout to tell whether the
	 * parent must lay out again.
	 */
	public int m_innerWidth = 0;
	public int m_innerHeight = 0;
	/**
	 * Created lazily by addPseudoView and null until the first pseudo view is added.
	 */
	public Vector m_pseudoViews = null;
}
