package jalnevia.view;

import java.awt.Rectangle;
import java.awt.Shape;

import org.w3c.dom.Node;

public class CDataView extends View implements SpellCheckClient
{
	// use the bits ten and eleven for the spell check flags
	public static final int SPELL_FLAGS_SHIFT = 10;
	public static final int SPELL_FLAGS_MASK = 0xc00;
	
	public CDataView (ContainerView parent, Node n) {
		super (parent);
		m_node = n;
	}

	public Node getNode () {
		return m_node;
	}
	
	public void getText (Position start, Position end, StringBuffer buf) {
		int off = (start != null) ? start.getOffset () : 0;
		// A null start means offset 0 and a null end means the end of the text; e.g. start 2, no
		// end, length 10 gives 8 characters.
		int len = (end != null) ? end.getOffset () - off : m_chars.length - off;
		buf.append (getChars (), off, len);
	}
	
	public final int getOffset () {
		return 0;
	}
	
	public final int getLength () {
		return m_chars.length;
	}
	
	public Position nextVisiblePositon (Position pos, int dir) {
		if (pos != null && pos.getOffset () == m_chars.length) {
			return new Position (this, pos.getOffset () + 1);
		}
		return super.nextVisiblePosition (pos, dir);
	}
	
	public Position viewToModel (int x, int y) {
		int width = 0;
		int lwidth = width;

		// Clicks at or past the right edge map to the end position.
		if (x >= getSpan (AXIS_X, SPAN_CURRENT)) {		
			// get a position closer to the end, if one exists
			return getEndPosition ();
		}
		
		for (int off = 0;  off < m_chars.length;  off++) {
			width = getStyle ().getTextWidth (m_chars, 0, off + 1);
			// A click in the left half of a character returns the offset before it, in the right
			// half the offset after; e.g. edges 10 and 20 put x 15 before and x 16 after.
			if (x <= (width + lwidth) / 2)
				return new Position (this, off);
			else if (x <= width)
				return new Position (this, off + 1);
			lwidth = width;
		}
		return getEndPosition ();
	}
	
	/**
	 * Returns the view bounds for an offset in the text.
	 */
	public Rectangle modelToView (Position pos) {
		int x, width;
		// At the end offset there is no character to measure, so a fixed 5-pixel box sits at the
		// right edge.
		if (pos.getOffset () == m_chars.length) {
			x = getSpan (AXIS_X, SPAN_CURRENT);
			width = 5;
		}
		else {
			int off = pos.getOffset ();
			x = getStyle ().getTextWidth (getChars (), 0, off);
			width = getStyle ().getTextWidth (getChars (), 0, off + 1) - x;
		}
		return new Rectangle (x, 0, width,
				getSpan (AXIS_ASCENT, SPAN_CURRENT) +
				  getSpan (AXIS_DESCENT, SPAN_CURRENT));
	}
	
	public void validate () {
		// The characters are refreshed from the node before layout and spell checking use them.
		m_chars = m_node.getNodeValue ().toCharArray ();
		super.validate ();

		// spell check
		SpellChecker.Highlighter spc = getViewKit ().getSpellHighlighter ();
		if (spc != null) {
			spc.checkSpelling (this);
		}
	}

	/**
	 * Paints the view using the given graphics context at give offset.
	 */
	public void paint (LayeredPainter p, Shape a) {
		getStyle ().drawText (p, getChars (), 0, m_chars.length, a, 0);
	}
	
	public String getTextBefore () {
		return null;
	}

	public char[] getChars () {
		return m_chars;
	}

	public char[] getText () {
		return getChars ();
	}
	
	/**
	 * Sets the spell status for this chunk. This is a special bitfield
	 * that is used by the spell check highlighter to quickly check whether
	 * a chunk contains spelling errors (or no errors). If there are no errors
	 * in the chunk the highlighter can continue summing the spell
	 * check offset without checking the entire chunk.
	 */
	public void setSpellStatus (int status) {
		// State 4 overrides the stored bits: nothing is stored and getSpellStatus reports 4.
		if (getState () == STATE_DELETED) {
			return;
		}
		int oldstat = (m_flags & SPELL_FLAGS_MASK) >> SPELL_FLAGS_SHIFT;
		if (status != oldstat) {
			m_flags &= ~SPELL_FLAGS_MASK;
			// Status must be 0 to 3; larger values spill outside the mask into other flag bits.
			m_flags |= status << SPELL_FLAGS_SHIFT;
		}
	}
	
	public int getSpellStatus () {
		if (getState () == STATE_DELETED) {
			return 4;
		}
		return (m_flags & SPELL_FLAGS_MASK) >> SPELL_FLAGS_SHIFT;
	}

	Node m_node;		
	char[] m_chars;
}
