/*
 * A zero-width inline view standing for a run of whitespace in a node, from offset m_off for m_len
 * characters. m_pos tells which edge the space attaches to: 0 means its neighbour follows it, 1
 * means its neighbour precedes it. contains, alignVisiblePosition and nextVisiblePosition pass
 * caret positions at its edges over to the adjacent inline views. getSpan and getSpacing give it
 * room only when it stands alone or when its neighbour does not supply spacing.
 */
package jalnevia.view;

public class SpaceView extends View
{
	int     m_off;
	int     m_len;
	int     m_pos;

	public    SpaceView(ContainerView parent, int off, int len, int pos)
	{
		super(parent);
		m_off = off;
		m_len = len;
		m_pos = pos;
		// Width starts at 0; getSpan raises it to 5 only when the space has no inline neighbours.
		m_width = 0;
		m_height = getStyle().getTextHeight();
	}
	public boolean isL2R()
	{
		return getInlineParent().isL2R();
	}
	public int             getOffset()
	{
		return m_off;
	}
	public int             getLength()
	{
		return m_len;
	}
	public boolean           contains(Position pos)
	{
		if(getNode() != pos.getNode())
		{
			return false;
		}
		int off;
		if((off = pos.getOffset()) < m_off)
		{
			return false;
		}
		View ni;
		// An offset at or after m_off counts as inside when no inline view of the same node
		// follows; otherwise it must lie before m_off + m_len, so the end offset belongs to the
		// next view. With m_off 3 and m_len 2, offset 5 is contained only when no same-node view
		// follows.
		return (ni = nextInline()) == null || ni.getNode() != getNode() || (off < m_off + m_len);
	}
	public Position  alignVisiblePosition(Position pos, int dir)
	{
		dir = translateDirection(dir);
		View nv;
		// A backward move from the start edge hands the caret to the end of the previous inline
		// view, so it does not stop inside the space.
		if(dir == DIR_BACKWARD && pos.getOffset() == m_off && (nv = prevInline()) != null)
		{
			return nv.getEndPosition();
		}
		View nv1;
		if(dir == DIR_FORWARD && pos.getOffset() == m_off + m_len && (nv1 = nextInline()) != null)
		{
			return nv1.getStartPosition();
		}
		pos.setView(this);
		return pos;
	}
	public Position  nextVisiblePosition(Position pos, int dir)
	{
		if(pos == null)
		{
			// With no position to move from, m_pos picks the entry edge: 0 enters at the start, 1
			// at the end.
			switch(m_pos)
			{
				case 0:
					return getStartPosition();
				case 1:
					return getEndPosition();
			}
		}
		dir = translateDirection(dir);
		// A forward step from the start jumps to the end only when this is the last inline view. A
		// backward step from the end of a non-empty space jumps to the start only when it is the
		// first. Every other case returns null.
		if(pos.getOffset() == m_off && dir == DIR_FORWARD)
		{
			if(nextInline() == null)
			{
				return getEndPosition();
			}
		}
		else
			if(m_len != 0 && pos.getOffset() == m_off + m_len && dir == DIR_BACKWARD)
			{
				if(prevInline() == null)
				{
					return getStartPosition();
				}
			}
		return null;
	}
	public int  getSpan(int axis, int preferred)
	{
		if(axis == AXIS_X)
		{
			// a space standing alone on its line still takes some width
			if(prevInline() == null && nextInline() == null)
			{
				return m_width = 5;
			}
			return 0;
		}
		return getStyle().getTextSpan(axis);
	}
	public short getSpacing(int where)
	{
		View v;
		// On the m_pos side, spacing is 0 when the adjacent view (the next one for 0, the previous
		// one for 1) reports leading spacing other than Short.MAX_VALUE; in every other case it is
		// 5.
		if(where == m_pos && (v = (m_pos == 0) ? nextInline() : prevInline()) != null && v.getSpacing(0) != Short.MAX_VALUE)
		{
			return 0;
		}
		return 5;
	}
}
