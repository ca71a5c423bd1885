/*
 * Lays out a run of inline views as one line of a FlowView, starting at m_first and following
 * nextInline() to m_last, then draws it, hit-tests it and maps positions to it. Layout is lazy:
 * while m_count is zero the line is unmeasured, and most accessors first call update(), which
 * fills the line up to its width and hands the leftover views to the next line. Lines form a chain
 * through m_next and m_prev, which update() extends or truncates. Painting, viewToModel,
 * modelToView and getBounds all walk views in visual left-to-right order via
 * firstViewL2R/nextViewL2R. The gap between two views is the larger of their facing spacings, and
 * block alignment spreads the spare width over m_spaces gaps.
 */
package jalnevia.view;

import jalnevia.Log;

import java.awt.Rectangle;
import java.awt.Shape;

/**
 * Represents one line in FlowView. Line contains at least one view.
 * It can't be empty because of architecture reasons: position in empty
 * views can't be set.
 */
public class Line extends View {
    /**
     * Heights of line components and preferred width. Actually
     * m_height is not a member because this property widely used
     * in view building phase and placed in the base class.
     */
    public int m_internalWidth, m_internalHeight;
    /**
     * Ascent and descent are maxima over the hosted views, seeded by reset() from the style's text
     * metrics when the first view is inline; update() sets m_internalHeight to their sum.
     */
    public int m_ascent, m_descent;
    /**
     * Non spacing and spacing count and counters.
     */
    public short m_spaces, m_count, m_nsp;
    /**
     * Line text direction. Cached for quick reference.
     */
    public int m_direction;
    /**
     * Start and end caches.
     */
    Position m_startPos;
    /**
     * m_startPos is cached from m_first and dropped by setFirst; m_endPos is cached from m_last
     * and dropped at the start of every update().
     */
    Position m_endPos;
    /**
     * First and last views hosted by this line.
     */
    View m_first, m_last;

    /**
     * Construct line
     */
    public Line(FlowView parent, View first, int width) {
        super(parent);
        m_first = first;
        m_width = width;
        // Leaves m_count at zero, so the first query lays out the line with the given width as its
        // limit.
        reset();
    };

    /**
     * Access host flow view.
     */
    final public FlowView getFlow() {
        return(FlowView)getParent();
    }

    /**
     * Set the first view of this line
     */
    public void setFirst(View first) {
        // The same first view keeps the measured layout; only a real change clears it.
        if(m_first == first)
            return;
        m_first = first;
        // The start position comes from the first view, so it must be refetched; reset() zeroes
        // m_count so the next accessor re-lays out the line.
        m_startPos = null;
        reset();
    }
    /**
     * Return the first view of this line
     */
    public View getFirst() {
        return m_first;
    }
    /**
     * Return the last view of this line
     */
    public View getLast() {
        // A zero count means the line is unmeasured; update() is what assigns m_last.
        if(m_count == 0)
            update(m_first,m_width);
        return m_last;
    }
    /**
     * Reset line. Called when first view pointer changed
     */
    public void reset() {
        m_nsp = 0;
        m_count = 0;
        m_spaces = 0;
        m_direction = 0;
        m_internalWidth = 0;
        m_internalHeight = 0;
        m_height = 0;
        // Seeding from the style text metrics makes an inline line at least as tall as the style's
        // text, because update() only takes maxima on top of these values.
        if(m_first != null && m_first.isInline()) {
            m_ascent = getStyle().getTextAscent();
            m_descent = getStyle().getTextDescent();
        } else
            m_descent = m_ascent = 0;
        m_last = null;
    }
    /**
     * Return the count of views on this line
     */
    public int getCount() {
        if(m_count == 0)
            update(m_first,m_width);
        return m_count;
    }
    /**
     * Return line height
     */
    public int getHeight() {
        if(m_count == 0)
            update(m_first,m_width);
        return m_height;
    }
    /**
     * Return the next line in the array
     */
    final public Line getNextLine() {
        if(m_count == 0)
            update(m_first,m_width);
        // m_next is assigned only by update(), so the line must be measured before the chain can
        // be followed. m_prev needs no update because the preceding line sets it when it creates
        // this one.
        return(Line)m_next;
    }
    /**
     * Return the previous line in the array
     */
    final public Line getPrevLine() {
        return(Line)m_prev;
    }
    /**
     * Return the start position of this view, taken from the first
     * view of the line.
     */
    public Position getStartPosition() {
        if (m_startPos == null)
            m_startPos = m_first.getStartPosition();
        return m_startPos;
    }
    /**
     * Return the end position of this view, taken from the last
     * view of the line.
     */
    public Position getEndPosition() {
        if(m_count == 0)
            update(m_first,m_width);
        if (m_endPos == null)
            m_endPos = m_last.getEndPosition();
        return m_endPos;
    }
    /**
     * Check if view located in this line
     */
    public boolean contains(View child) {
        if(m_count == 0)
            update(m_first,m_width);
        // Walks in logical order and stops at m_last, so views that belong to later lines are not
        // reported.
        for(View v = m_first;v != null;v = v.nextInline()) {
            if(v == child)
                return true;
            if(v == m_last)
                break;
        }
        return false;
    }
    /**
     * Convert view to model is determined by left to right view order
     */
    public Position viewToModel(int x, int y) {
        int space = 0,spmod = 0;
        View v = firstViewL2R();
        // The last line of a flow (no m_next) is never justified. For example, with m_width 100,
        // m_internalWidth 90 and 3 spaces, space is 3 and spmod is 1, so the first gap gets 4
        // pixels and the others 3, which adds up to 10.
        if((getStyle().getTextAlignment() == ALIGN_BLOCK) &&
                (m_next != null) && (m_spaces > 0)) {
            space = (m_width - m_internalWidth)/m_spaces;
            spmod = (m_width - m_internalWidth - m_spaces*space);
        }
        // Makes x relative to the left edge of the first visual view.
        x -= alignmentOffset(m_width);
        while(v != null) {
            int width = v.getSpan(AXIS_X,SPAN_CURRENT);
            if(x < width)
                break;
            int nsp = v.getSpacing(v.isL2R() ? 1 : 0);
            View next;
            if((next = nextViewL2R(v)) == null)
                break;
            // The gap is the larger of v's trailing spacing and next's leading spacing; which side
            // counts as trailing depends on each view's own direction.
            nsp = Math.max(nsp,next.getSpacing(next.isL2R() ? 0 : 1));
            // A hit in the first half of a gap stays with v, a hit in the second half goes to
            // next. For example, with width 40 and nsp 6, x of 42 is below 43, so the hit stays
            // with v.
            if(x < width + (nsp/2))
                break;
            v = next;
            x -= width;
            // Removes the gap together with its justification share, which matches what paint()
            // adds.
            if(nsp > 0) {
                x -= nsp + space;
                if(spmod > 0) {
                    x--;
                    spmod--;
                }
            }
        }
        // v can only be null here when firstViewL2R returned null, since the loop breaks while v
        // is still set.
        if(v == null) {
            Log.warning("Line: invalid structure");
            return null;
        }
        // The y value becomes relative to the view's top, which sits m_ascent minus the view's
        // ascent below the line top.
        return v.viewToModel(x,y - (m_ascent - v.getSpan(AXIS_ASCENT,SPAN_CURRENT)));
    }
    /**
     * Returns line direction
     */
    public int getTextDirection() {
        // Zero means not cached; reset() and update() clear it.
        if(m_direction == 0)
            m_direction = getParent().getTextDirection();
        return m_direction;
    }
    /**
     * Calculate alignment offset
     */
    protected int alignmentOffset(int width) {
        // Returns the x shift of the content. For example, with a width of 100 and content of 70,
        // centering gives 15, and left alignment on a right-to-left line gives 30. Block and other
        // alignments give 0.
        Style s = getStyle();
        switch(s.getTextAlignment()) {
        case ALIGN_LEFT:
            if(!isL2R())
                return width - m_internalWidth;
            break;
        case ALIGN_RIGHT:
            if(isL2R())
                return width - m_internalWidth;
            break;
        case ALIGN_CENTER:
            return (width - m_internalWidth)/2;
        default:
            break;
        }
        return 0;
    }
    /**
     * Convert model to view is determined by left to right view order
     */
    public Rectangle modelToView(Position pos) {
        int space = 0,spmod = 0;
        int x = alignmentOffset(m_width);
        View v = firstViewL2R();
        if ((getStyle().getTextAlignment() == ALIGN_BLOCK) ) {
            if ((m_next != null) && (m_spaces > 0)) {
                space = (m_width - m_internalWidth)/m_spaces;
                spmod = (m_width - m_internalWidth - m_spaces*space);
            }
        }
        while(v != null) {
            // This uses the first visual view whose range contains pos, and makes its rectangle
            // relative to the line.
            if(v.contains(pos)) {
                int av = v.getSpan(AXIS_ASCENT,SPAN_CURRENT);
                int dv = v.getSpan(AXIS_DESCENT,SPAN_CURRENT);
                int ta = getStyle().getTextAscent();
                int td = getStyle().getTextDescent();
                Rectangle r = v.modelToView(pos);
                r.x += x;
                // When pos belongs to this view and the view is shorter than the text ascent, the
                // caret is stretched up to the text ascent so it is never shorter than text.
                if(pos.getView() == v && av < ta) {
                    r.y += m_ascent - ta;
                    r.height += ta - av;
                } else
                    r.y += m_ascent - av;
                if(pos.getView() == v && dv < td)
                    r.height += td - dv;
                return r;
            }
            int width = v.getSpan(AXIS_X,SPAN_CURRENT);
            int nsp = v.getSpacing(v.isL2R() ? 1 : 0);
            // When the walk passes the last view, x is set to the line width and the end caret
            // below is used.
            if((v = nextViewL2R(v)) == null) {
                x = m_width;
                break;
            }
            nsp = Math.max(nsp,v.getSpacing(v.isL2R() ? 0 : 1));
            x += width;
            int sp = nsp;
            // A spacing of 32767 receives no justification share.
            if(sp > 0 && sp != 32767) {
                sp += space;
                if(spmod > 0) {
                    sp++;
                    spmod--;
                }
            }
            x += sp;
        }
        // The fallback caret has the style's text height and its bottom sits at the bottom of the
        // line content.
        return new Rectangle(x,m_internalHeight - getStyle().getTextHeight(),0,getStyle().getTextHeight());
    }
    /**
     * Determines whether pos in range
     */
    public boolean contains(Position pos) {
        // Both bounds are inclusive.
        return !pos.before(getStartPosition()) &&
                ! getEndPosition().before(pos);
    }
    /**
     * Update internal width. Called when line width reaches specified one.
     */
    public void updateWidth(int preferred) {
        // Recomputes only the content width of the views already on the line, without moving any
        // of them to another line; getSpan uses this when the line widens without taking new
        // views.
        int width = 0;
        View v = getFirst();
        View lv = getLast();
        View nv;
        for(;;) {
            // Each view is offered the width that remains as its preferred span.
            width += v.getSpan(AXIS_X,preferred - width);
            nv = v.nextInline();
            // Adds no gap after the last view; the spacing sides follow whether the view's
            // direction matches the line's.
            if(v != lv && nv != null) {
                boolean dm = (isL2R() == v.isL2R());
                width += Math.max(v.getSpacing(dm ? 1 : 0),
                                  nv.getSpacing(dm ? 0 : 1));
            }
            if(v == lv)
                break;
            if((v = nv) == null)
                break;
        }
        m_internalWidth = width;
    }
    /**
     * Update span according a given width
     */
    public int getSpan(int axis, int preferred) {
        switch(axis) {
        default:
            return 0;
        case AXIS_X:
            // A measured line reports its stored width; an unmeasured one is laid out at its
            // current width.
            if(preferred == SPAN_CURRENT) {
                if(m_count > 0)
                    return m_width;
                preferred = m_width;
            }
            View vc = m_first;
            if(m_count > 0) {
                if(preferred == m_width)
                    return m_width;
                if(preferred >= m_internalWidth) {
                    // Widening a line that is the last one, or that ended on spacing 32767, cannot
                    // pull in more views, so only the width is recomputed.
                    if(m_next == null || m_nsp == 32767) {
                        updateWidth(preferred);
                        m_width = preferred;
                        return preferred;
                    }
                    // Otherwise the line keeps its accumulated state and update() appends views
                    // starting from the next line's first view.
                    vc = ((Line)m_next).m_first;
                } else
                    reset();
            } else
                reset();
            update(vc,preferred);
            // The result is never less than the content width, so an unbreakable view that is
            // wider than preferred widens the line.
            m_width = Math.max(m_internalWidth,preferred);
            return m_width;
        case AXIS_Y:
            if(m_count == 0) {
                reset();
                update(m_first,m_width);
            }
            return m_height;
        case AXIS_ASCENT:
            if(m_count == 0) {
                reset();
                update(m_first,m_width);
            }
            return m_ascent;
        case AXIS_DESCENT:
            if(m_count == 0) {
                reset();
                update(m_first,m_width);
            }
            return m_descent;
        }
    }
    /**
     * This method does line update. It calculates width, ascent and
     * descent of line according to real views contained by it. This
     * information may be used to calculate y offset of line in stream
     * and so on.
     */
    void update(View vc,int max_width) {
        View v = vc;
        // Resumes from the committed state: width includes m_nsp, the trailing gap of the last
        // committed view, so appended views continue after it.
        int width = m_internalWidth + m_nsp;
        int nsp = m_nsp;
        int spaces = m_spaces;
        int ascent = m_ascent,descent = m_descent;
        int count = m_count;
        m_endPos = null;
        m_direction = 0;
        while(v != null) {
            int span = v.getSpan(AXIS_X,max_width - width);
            width += span;
            // Until the first break point commits, m_count stays zero and views are accepted
            // regardless of width, which keeps a line from being empty.
            if(m_count > 0) {
                if(width > max_width)
                    break;
                // A gap counts for justification only when a positive spacing comes before a view
                // of nonzero width; zero-width views pass on the larger spacing.
                if(span > 0) {
                    if(nsp > 0)
                        spaces++;
                    nsp = v.getSpacing(isL2R() == v.isL2R() ? 1 : 0);
                } else
                    nsp = Math.max(nsp,v.getSpacing(isL2R() == v.isL2R() ? 1 : 0));
            } else
                nsp = v.getSpacing(isL2R() == v.isL2R() ? 1 : 0);
            ascent = Math.max(ascent,v.getSpan(AXIS_ASCENT,SPAN_CURRENT));
            descent = Math.max(descent,v.getSpan(AXIS_DESCENT,SPAN_CURRENT));
            count++;
            View last = v;
            if((v = v.nextInline()) != null)
                nsp = Math.max(nsp,v.getSpacing(isL2R() == v.isL2R() ? 0 : 1));
            // A break point follows last when spacing to the next view is positive or no view
            // remains. For example, with views A(30, spacing 0), B(30, spacing 5) and C(50) at a
            // limit of 100, B commits a count of 2 and a width of 60, then C reaches 115 and
            // breaks, so C starts the next line.
            if(nsp > 0 || v == null) {
                m_internalWidth = width;
                m_count = (short)count;
                m_spaces = (short)spaces;
                m_ascent = Math.max(m_ascent,ascent);
                m_descent = Math.max(m_descent,descent);
                m_nsp = (short)nsp;
                m_last = last;
                vc = v;
                // Spacing 32767 ends the line even if more views would fit.
                if(nsp == 32767)
                    break;
                width += nsp;
            }
        }
        m_internalHeight = m_ascent + m_descent;
        // Leftover views move to the existing next line or to a new one that gets this line's
        // width; with none left, the chain ends here.
        if(vc != null)
            if(m_next != null)
                ((Line)m_next).setFirst(vc);
            else {
                m_next = getFlow().createLine(vc,m_width);
                ((Line)m_next).m_prev = this;
            }
        else
            m_next = null;
        // Line spacing is added only between lines, not after the last one.
        m_height = m_next != null ? m_internalHeight + getStyle().getLineSpacing() : m_internalHeight;
    }
    /**
     * Return the bounds of given span in shape.
     */
    public Rectangle getBounds(Shape a,Position spos,Position epos) {
        int space = 0,spmod = 0;
        Rectangle b = a.getBounds();
        int x = alignmentOffset(b.width);
        View v = firstViewL2R();
        int x1,x2;
        // On right-to-left lines the end position lies visually left, so the two positions swap
        // for the left-to-right walk.
        if(!isL2R()) {
            Position pos = spos;
            spos = epos;
            epos = pos;
        }
        if ((getStyle().getTextAlignment() == ALIGN_BLOCK) &&
                (m_next != null) && (m_spaces > 0)) {
            space = (b.width - m_internalWidth)/m_spaces;
            spmod = (b.width - m_internalWidth - m_spaces*space);
        }
        x1 = 0;
        x2 = b.width;
        // A null spos means the range starts at the left edge of the shape.
        if(spos != null) {
            while(v != null) {
                if(v.contains(spos)) {
                    Rectangle r = v.modelToView(spos);
                    x1 = x + r.x;
                    break;
                }
                int width = v.getSpan(AXIS_X,SPAN_CURRENT);
                int nsp = v.getSpacing(v.isL2R() ? 1 : 0);
                if((v = nextViewL2R(v)) == null) {
                    // If spos lies past every view, v is null, so the second loop is skipped and
                    // the width collapses to zero at the right edge.
                    x1 = b.width;
                    break;
                }
                nsp = Math.max(nsp,v.getSpacing(v.isL2R() ? 0 : 1));
                x += width;
                int sp = nsp;
                if(sp > 0 && sp != 32767) {
                    sp += space;
                    if(spmod > 0) {
                        sp++;
                        spmod--;
                    }
                }
                x += sp;
            }
        }
        // This search continues from the view and x where the first loop stopped instead of
        // restarting.
        if(epos != null) {
            while(v != null) {
                if(v.contains(epos)) {
                    Rectangle r = v.modelToView(epos);
                    x2 = x + r.x;
                    break;
                }
                int width = v.getSpan(AXIS_X,SPAN_CURRENT);
                int nsp = v.getSpacing(v.isL2R() ? 1 : 0);
                if((v = nextViewL2R(v)) == null)
                    break;
                nsp = Math.max(nsp,v.getSpacing(v.isL2R() ? 0 : 1));
                x += width;
                int sp = nsp;
                if(sp > 0 && sp != 32767) {
                    sp += space;
                    if(spmod > 0) {
                        sp++;
                        spmod--;
                    }
                }
                x += sp;
            }
        }
        // Normalizes the order so the width is never negative.
        if(x1 <= x2) {
            b.x += x1;
            b.width = x2 - x1;
        } else {
            b.x += x2;
            b.width = x1 - x2;
        }
        return b;
    }
    /**
     * Return first view that laid out from left to right
     */
    final protected View firstViewL2R() {
        // A non-negative direction starts at m_first; otherwise the visual walk starts at m_last
        // and goes back through prevInline.
        return getTextDirection() >= 0 ? m_first : m_last;
    }

    /**
     * Return next view that laid out from left to right, or
     * null if there are no more views on this line
     */
    final protected View nextViewL2R(View v) {
        if(getTextDirection() >= 0) {
            if(v == m_last)
                return null;
            return v.nextInline();
        }
        if(v == m_first)
            return null;
        return v.prevInline();
    }
    /**
     * Paint line
     */
    public void paint(LayeredPainter p,Shape a) {
        Rectangle b = a.getBounds();
        int space = 0,spmod = 0;
        int y = b.y,height = b.height;
        View v = firstViewL2R();
        if (getStyle().getTextAlignment() == ALIGN_BLOCK)
            if ((m_next != null) && (m_spaces > 0)) {
                space = (m_width - m_internalWidth)/m_spaces;
                spmod = (m_width - m_internalWidth - m_spaces*space);
            }
        b.x += alignmentOffset(b.width);
        while(v != null) {
            // Views share one baseline: each is drawn m_ascent minus its own ascent below the line
            // top. For example, with a line ascent of 12 and a view ascent of 9, the view is drawn
            // 3 pixels lower.
            int vspace = m_ascent - v.getSpan(AXIS_ASCENT,SPAN_CURRENT);
            int dspace = m_descent - v.getSpan(AXIS_DESCENT,SPAN_CURRENT);
            b.width = v.getSpan(AXIS_X,SPAN_CURRENT);
            b.y = y + vspace;
            b.height = height - (vspace + dspace);
            v.paint(p,b);
            int nsp = v.getSpacing(v.isL2R() ? 1 : 0);
            if((v = nextViewL2R(v)) == null)
                break;
            nsp = Math.max(nsp,v.getSpacing(v.isL2R() ? 0 : 1));
            b.x += b.width;
            if(nsp > 0) {
                // Adds the same gap and justification share that viewToModel subtracts, so hit
                // testing matches what is drawn.
                b.x += nsp + space;
                if(spmod > 0) {
                    b.x++;
                    spmod--;
                }
            }
        }
    }
}
