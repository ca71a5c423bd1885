/*
 * Represents a line-break element as a zero-width view one text line high, which yields a newline
 * as its text and characters. Its start and end positions both carry the POS_END flag, and
 * getSpacing reports SPACE_NEWLINE at the end. That value is what the caret logic of neighbouring
 * inline views checks when it steps across the break.
 */
package jalnevia.view;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BreakView extends View
{
	static final char[] BREAK_DATA = {'\n',};
	
	public BreakView (ContainerView parent, Element element, Style style) {
		super (parent);
		m_element = element;
		m_width = 0;
		// The height of one text line gives an empty line a caret height.
		m_height = getStyle ().getTextHeight ();
	}
	
	public Node getNode () {
		return m_element;
	}
	
	public boolean containsText () {
		return false;
	}

	public Position viewToModel (int x, int y)  {
		return getStartPosition ();
	}
	
	public Position alignVisiblePosition (Position pos, int dir) {
		// An offset equal to POS_END moves to the start of the next inline view when there is one;
		// otherwise the position stays on this break.
		if (pos.getOffset () == POS_END) {
			View next = nextInline ();
			if (next != null) {
				return next.alignVisiblePosition (next.getStartPosition (), dir);
			}
		}
		return new Position (this, POS_START, POS_END);
	}
	
	public Position nextVisiblePosition (Position pos, int dir) {
		dir = translateDirection (dir);
		if (pos != null) {
			return super.nextVisiblePosition (pos, dir);
		}
		// Going backward, the caret stays on this break if there is no previous inline view or
		// that view ends with spacing. Going forward, the start is used only when the break opens
		// the line, and the end otherwise.
		if (dir == DIR_BACKWARD) {
			View prev = prevInline ();
			if (prev == null || prev.getSpacing (POS_END) != 0) {
				return getStartPosition ();
			}
			return prev.nextVisiblePosition (null, dir);
		}
		else if (dir == DIR_FORWARD) {
			View prev = prevInline ();
			if (prev == null) {
				return getStartPosition ();
			}
			return getEndPosition ();
		}
		return null;
	}
	
	public Position getStartPosition () {
		Position pos = super.getStartPosition ();
		// The end flag is set on the start position too, so every position on a break carries it.
		pos.set (POS_END);
		return pos;
	}
	
	public Position getEndPosition () {
		Position pos = super.getEndPosition ();
		pos.set (POS_END);
		return pos;
	}
	
	public short getSpacing (int pos) {
		if (pos == POS_END) {
			return SPACE_NEWLINE;
		}
		return SPACE_NONE;
	}
	
	public void getText (Position start, Position end, StringBuffer buf) {
		buf.append ("\n");
	}
	
	public char[] getChars () {
		return BREAK_DATA;
	}
	
	public Element m_element;
}
