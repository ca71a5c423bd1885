package jalnevia.view;

import java.awt.Rectangle;
import java.awt.Shape;

/**
 * Draw colored text. This corresponds to a a tokenized substring of
 * the parent TextView.
 */
public class TextRun extends View {

	public static final int START_SPACE = 0x100;

	public static final int END_SPACE = 0x200;

	/**
	 * Create text run
	 * @param off the offset from the parent
	 * @param len the length of the box
	 */
	public TextRun(TextView parent, int off, int len, int flags, int direction) {
		super(parent);
		m_flags = flags;
		m_off = off;
		m_len = len;
		m_direction = direction;
		m_width = -1;
		m_height = -1;
		m_chars = parent.getChars();
	}
	// Direction of this text view, L2R/R2L.
	public int getTextDirection() {
		return m_direction;
	}
	public boolean contains(Position pos) {
		if (pos.getNode() != getNode()) {
			return false;
		}
		int off = pos.getOffset();
		if (off < m_off || off > m_off + m_len) {
			return false;
		} else if (off == m_off) {
			// At a boundary offset the run claims the position only at the text start, after a
			// space, or when flag bit 8 is clear, so a position between two adjacent runs belongs
			// to one of them.
			return off == 0 || (m_flags & START_SPACE) != 0 || !pos.isSet(8);
		} else if (off == m_off + m_len) {
			// At the end offset the run claims the position at text end, before a space, or when
			// flag bit 8 is set.
			return off == m_chars.length || (m_flags & END_SPACE) != 0  || pos.isSet(8);
		} else {
			return true;
		}
	}
	public final TextView getTextView() {
		return (TextView)m_parent;
	}
	public short getSpacing(int direction) {
		// Bits START_SPACE (0x100) and END_SPACE (0x200) are read as direction 0 and 1 shifted by
		// 8; a set bit adds 5 units of spacing.
		if ((m_flags & (1 << (direction+8))) != 0) {
			return 5;
		} else {
			return 0;
		}
	}
	
	public int minimumSpan(int axis) {
		return getSpan(axis, 0);
	}

	public int getSpan(int axis, int axisSize) {
		if (axis == AXIS_X) {
			// TBD allow cross axis layout 
			if (m_width < 0) {
				// The width is measured once and cached; -1 from the constructor marks it as not
				// yet measured.
				m_width = getStyle().getTextWidth(getChars(), m_off, m_len);
			}
			return m_width;
		} else  {
			return getStyle().getTextSpan(axis);
		}
	}
	public final char[] getChars() {
		return m_chars;
	}
	public void getText(Position start, Position end, StringBuffer str) {
		int off = (start != null) ? start.getOffset() : m_off;
		// Offsets are absolute in the parent text; with no end, length runs to the end of this
		// run, e.g. m_off 10, m_len 5, start 12 gives 3.
		int len = (end != null) ? end.getOffset() - off : m_len - off + m_off;
		str.append(getChars(), off, len);
	}
	public final int getOffset() {
		return m_off;
	}
	public final int getLength() {
		return m_len;
	}

	// This code's need to be moved to Style
	public Position viewToModel(int x, int y) {
		int l, pos;
		l = pos = 0;
		Position rpos;
		if (isL2R()) {
			if (x <= getSpan(AXIS_X, SPAN_CURRENT)) {
				for (int i = 0; i < m_len; i++) {
					pos = getStyle().getTextWidth(getChars(), m_off, i + 1);
					// A hit in the left half of character i maps before it, the right half after
					// it; l holds the previous cumulative width.
					if (x <= (pos + l) / 2) {
						return new Position(this, m_off + i);
					} else if (x <= pos) {
						return new Position(this, m_off + i + 1);
					}
					l = pos;
				}
			}
			rpos = getEndPosition();
		} else {
			if (x <= getSpan(AXIS_X, SPAN_CURRENT)) {
				for (int i = m_len; i-- > 0;) {
					pos = getStyle().getTextWidth(getChars(), m_off+i, m_len - i);
					if (x <= (pos + l) / 2) {
						return new Position(this, m_off + i + 1);
					} else if (x <= pos) {
						return new Position(this, m_off + i);
					}
					l = pos;
				}
			}
			rpos = getStartPosition();
		}
	    // A point beyond the text maps to the run's end (start for R2L) with flag 1 set on the
	    // position.
	    rpos.set(1);
	    return rpos;
	}
	public Rectangle modelToView(Position pos) {
		int x;
		if (pos.getOffset() <= m_off) {
			x = (isL2R() ? 0 : getSpan(AXIS_X, SPAN_CURRENT));
		} else if (pos.getOffset() == m_off + m_len) {
			x = (isL2R() ? getSpan(AXIS_X, SPAN_CURRENT) : 0);
		} else {
			int len = pos.getOffset() - m_off; 
			if (isL2R()) {
				x = getStyle().getTextWidth(getChars(), m_off, len);
			} else  {
				x = getStyle().getTextWidth(getChars(), pos.getOffset(), m_len - len);
			}
		}
		// Height is the sum of the spans along axes 3 and 4 of the style.
		return new Rectangle(x, 0, 1, getSpan(AXIS_ASCENT, SPAN_CURRENT) + getSpan(AXIS_DESCENT, SPAN_CURRENT));
	}
	/** Visualization/printing. Format the text attributes into the style and
	 * show the spring of text, possibly offset by superscript/subscript.
	 */
	public void paint(LayeredPainter painter, Shape a) {
		Style style = getStyle();
		style.drawText(painter, getChars(), m_off, m_len, a, 0);
	}
	public String toString() {
		return "TextRun: '" + 
		(new String(getChars(), m_off, m_len)) + "'";
	}

	/**
	 * Character data shared with the parent text view.
	 */
	public char[] m_chars;
	/**
	 * Text direction of this run.
	 */
	public int m_direction;
	/**
	 * Starting offset within the parent
	 */
	public int m_off;
	/**
	 * The lengths the text run. Symmetric for both L2R and R2L.
	 */
	public int m_len;
}
