package jalnevia.view;

import jalnevia.Log;

import java.awt.Rectangle;
import java.awt.Shape;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Block view that lays out its inline children in lines.
 */
public class FlowView extends ElementView {
    int m_direction; // Cached text direction, 0 when not yet computed
    int m_innerWidth;
    int m_innerHeight;
    FlowEnd m_flowEnd = new FlowEnd(this);
    public Line m_lines; // First line of contained lines

    /**
     * FlowEnd is a view that is added as last child of a FlowView to create
     * a flow end position after a BREAK.
     */
    public class FlowEnd extends View {
        public FlowEnd(FlowView fv) {
            super(fv);
            set(FLAG_PSEUDO);
        }

        public boolean contains(Position pos) {
            return pos.getNode() == getNode() && pos.getOffset() == 1;
        }

        public Node getNode() {
            return m_parent.getNode();
        }

        public int getOffset() {
            return 1;
        }

        public Position getStartPosition() {
            return getEndPosition();
        }

        public Position viewToModel(int x, int y) {
            return getEndPosition();
        }

        public Rectangle modelToView(Position pos) {
            return new Rectangle(0, 0, 0, getStyle().getTextHeight());
        }

        public Position nextVisiblePosition(Position pos, int dir) {
            return pos == null ? getEndPosition() : null;
        }
    };

    public FlowView(ContainerView parent, Element element, Style style) {
        super(parent, element, style);
    }

    // Direction of the first strongly directed inline, else the style's one
    public int getTextDirection() {
        if(m_direction != 0)
            return m_direction;
        View v = firstChild();
        if(v != null && v != this)
            for(v = v.firstInline(); v != null && v != this;
                v = v.nextInline()) {
                int dir = v.getTextDirection();
                if(Math.abs(dir) > 1)
                    return m_direction = dir;
            }
        return m_direction = getStyle().getTextDirection();
    }

    public boolean ignoreNode(Node n) {
        return false;
    }

    /**
     * Return the largest span for INLINE views.
     */
    public int internalMinimumSpan(int axis) {
        int min = 0;
        View v = firstChild();
        if(v == null)
            return super.minimumSpan(axis);
        else
            for(v = v.firstInline(); v != null; v = v.nextInline()) {
                // Unbreakable run: a view with no trailing spacing followed by one with no leading
                // spacing must sit on one line, so their widths add up; e.g. widths 30 and 20 with
                // no gap give a minimum of 50.
                int s = v.minimumSpan(axis);
                if(axis == AXIS_X)
                    // Inlines without spacing between them can't be broken apart
                    for(View ni; v.getSpacing(1)==0 &&
                            (ni = v.nextInline()) != null &&
                            ni.getSpacing(0) == 0;) {
                        // Advancing v here also makes the outer loop resume after the run, so each
                        // inline is counted once.
                        s += (v = ni).minimumSpan(axis);
                    }
                if(s > min) min = s;
            }
        return min;
    }

    /**
     * Return the largest span needed for a line.
     */
    public int minimumSpan(int axis) {
        return getStyle().addMargin(internalMinimumSpan(axis), axis);
    }

    public int preferredWidth(int preferred) {
        int height = 0;
        // The inner width never goes below the widest unbreakable run, so no inline run overflows
        // a line.
        preferred = Math.max(internalMinimumSpan(AXIS_X),
                             getStyle().removeMargin(preferred, AXIS_X));
        m_innerWidth = preferred;
        m_width = getStyle().addMargin(m_innerWidth, AXIS_X);
        // Each line is relaid at the new width before its height is read; the next line is fetched
        // afterwards because relaying can change the line chain.
        for(Line l = firstLine(), nl; l != null; l = nl) {
            l.getSpan(AXIS_X, preferred);
            height += l.getSpan(AXIS_Y, SPAN_CURRENT);
            nl = l.getNextLine();
        }
        validateLayout();
        // The parent's layout is invalidated only when the total height changed, avoiding needless
        // relayout of ancestors.
        if(height != m_innerHeight) {
            m_innerHeight = height;
            m_height = getStyle().addMargin(m_innerHeight, AXIS_Y);
            invalidateParentLayout(LAYOUT_Y);
        }
        return m_width;
    }

    public int preferredHeight() {
        int height = 0;
        Line l = firstLine();
        // An empty flow still takes one text line of height so the caret has room.
        if(l == null) m_innerHeight = getStyle().getTextHeight();
        else {
            for( ; l != null; l = l.getNextLine())
                height += l.getSpan(AXIS_Y, SPAN_CURRENT);
            m_innerHeight = height;
        }
        m_height = getStyle().addMargin(m_innerHeight, AXIS_Y);
        setLayoutFlags(LAYOUT_Y);
        return m_height;
    }

    public int getSpan(int axis, int preferred) {
        // An empty flow has no lines; its size is the preferred width and one text line height.
        if(isEmpty()) {
            // Recomputed unless that axis is already laid out and no preferred width is given
            // (-1).
            if(!getLayoutAxis(axis) || preferred != SPAN_CURRENT) {
                m_innerWidth = Math.max(0,
                    getStyle().removeMargin(preferred, AXIS_X));
                m_width = getStyle().addMargin(m_innerWidth, AXIS_X);
                m_innerHeight = getStyle().getTextHeight();
                m_height = getStyle().addMargin(m_innerHeight, AXIS_Y);
                validateLayout();
            }
            switch(axis) {
              case AXIS_X: return m_width;
              case AXIS_Y:
              case AXIS_ASCENT: return m_height;
              default: return 0;
            }
        } else {
            switch(axis) {
              case AXIS_X:
                // A cached width is reused only when no new preferred width (-1) is requested.
                if(getLayoutAxis(AXIS_X) && preferred == SPAN_CURRENT)
                    return m_width;
                return preferredWidth(preferred);
              case AXIS_ASCENT:
              case AXIS_Y:
                if(getLayoutAxis(AXIS_Y) && preferred == SPAN_CURRENT)
                    return m_height;
                return preferredHeight();
              default: return 0;
            }
        }
    }

    public void validate() {
        if(getState() != STATE_VALID) invalidateLayout(LAYOUT_MASK);
        super.validate();
        // A flow whose content ends with a break needs a position after it, so m_flowEnd is
        // appended; a pseudo view that has a following sibling is skipped.
        if(m_firstChild != null &&
           m_lastChild != m_flowEnd &&
           (!isPseudo() || m_next == null) &&
           m_lastChild instanceof BreakView) { // Content ends with a break
            // The check on m_lastChild keeps m_flowEnd from being added twice.
            addView(m_flowEnd); // Add 'm_flowEnd' after the break
        }
    }

    // Signal that line delimiters have changed, i.e. add/remove break
    public void invalidateLines() {
        m_direction = 0;
        invalidateLayout(LAYOUT_MASK);
    }

    // Overrided to clear line structure
    public void invalidateLayout(int flags) {
        // Dropping the line list makes firstLine rebuild it lazily from the first inline with the
        // current inner width.
        m_lines = null;
        // Flag 2 is always added, so any invalidation also forces the line layout to be
        // recomputed.
        super.invalidateLayout(LAYOUT_Y | flags);
    }

    public boolean isInline() {
        return false;
    }

    /**
     * Return the first line for an empty or non-empty FlowView
     *  This method implements lazy construction of the first-line structure
     */
    public Line firstLine() {
        if(isEmpty()) return null;
        if(m_lines == null) {
            View v = firstChild();
            if(v == null) return null;
            m_lines = createLine(v.firstInline(), m_innerWidth);
        }
        return m_lines;
    }

    Line createLine(View iv, int width) {
        return new Line(this, iv, width);
    }

    /**
     * Return the line that contains the given view.
     */
    public Line getLine(View v) {
        Line l = firstLine();
        if(l == null) return null;
        View lv = l.m_first;
        int c = l.m_count;
        // Walks inlines in order while counting down the current line's m_count; when it reaches
        // zero the walk moves to the next line.
        for( ; l != null && lv != null; lv = lv.nextInline()) {
            if(lv == v) return l;
            if(--c == 0) {
                if((l = l.getNextLine()) != null) c = l.m_count;
            }
        }
        return null;
    }

    /**
     * Return the line that includes the given position.
     */
    public Line getLine(Position pos) {
        Line l = firstLine();
        // Stops at the last line whose start is not after pos, so a position past every line start
        // maps to the last line.
        for(Line ln; l != null && (ln = l.getNextLine()) != null; l = ln)
            if(pos.before(ln.getStartPosition())) break;
        return l;
    }

    /**
     * Map a point in the FlowView to a text position in the document.
     * This is needed to be able to click in the 'empty' area at the right
     * of a line.
     */
    public Position viewToModel(int x, int y) {
        if(isEmpty()) return getStartPosition();
        y -= getStyle().m_marginTop;
        x -= getStyle().m_marginLeft;
        Line l = firstLine();
        // Subtracts each line's height from y until y falls inside a line; a point below all lines
        // maps to the last line.
        for(Line next; l != null && y > l.getHeight(); y -= l.m_height, l = next) {
                if((next = l.getNextLine()) == null) break;
        }
        return l == null ? null : l.viewToModel(x, y);
    }

    public Rectangle modelToView(Position pos) {
        Line l = firstLine();
        // With no lines the caret x follows the alignment: left or right edge depending on text
        // direction, or the middle when centered.
        if(l == null) { // Empty
            int x = 0;
            switch (getStyle().getTextAlignment()) {
            case ALIGN_LEFT:
                if(!isL2R())
                    x = m_innerWidth;
                break;
            case ALIGN_RIGHT:
                if(isL2R())
                    x = m_innerWidth;
                break;
            case ALIGN_CENTER:
                x = m_innerWidth / 2;
                break;
            default:
            }
            return getStyle().translateMargin(
                       new Rectangle(x, 0, 0, getStyle().getTextHeight()));
        } else if(pos.getNode() == getNode()) {
            int y = 0;
            // Offset 0 on the flow node itself is the start of the first line; any other offset is
            // placed in the last line.
            if(pos.getOffset() == 0)
                return getStyle().translateMargin(
                           new Rectangle(0, 0, 0, l.getHeight()));
            while(l.getNextLine() != null) {
                y += l.getHeight();
                l = l.getNextLine();
            }
            Rectangle r = l.modelToView(pos);
            r.y += y;
            return getStyle().translateMargin(r);
        } else {
            int y = 0;
            for(Line ln; (ln = l.getNextLine()) != null; l = ln) {
                if(pos.before(ln.getStartPosition()))
                    break;
                y += l.getHeight();
            }
            Rectangle r = l.modelToView(pos);
            r.translate(0, y);
            return getStyle().translateMargin(r);
        }
    }

    /**
     * A FlowView is ALWAYS visible
     */
    public boolean isVisible() {
        return true;
    }

    /**
     * Find an inline view from ANY INLINED (!!!!) child position.
     */
    public View getInlinedView(Position pos, int dir) {
        // Handle special FlowEnd case
        View v= this;
        // The flow end position is only resolvable while m_flowEnd is actually the last child.
        if(pos.getNode() == getNode() && pos.getOffset() == 1 &&
           lastChild() == m_flowEnd) return m_flowEnd;
        for(;;) {
            View next = v.positionToView(pos);
            if(next == null)
                switch(dir) {
                  case DIR_UP:
                  case DIR_BACKWARD: return v.lastInline();
                  case DIR_DOWN:
                  case DIR_FORWARD: return v.firstInline();
                  default: return this;
                }
            else if((v = next).isVisible()) return v;
        }
    }

    // Choose between columns on the same line. We refuse to send back
    // spaces on a different line as the line boundary in that case is
    // setup by line structure
    View preferredPosition(View lv, View rv, int dir) {
        // Spacing on either side means the two views may break onto different lines, so no
        // preference is made.
        if(lv == null || rv == null ||
           lv.getSpacing(1) > 0 ||
           rv.getSpacing(0) > 0) return null; // Different lines
        boolean avoidL = !lv.containsText();
        boolean avoidR = !rv.containsText();
        // A text view wins over a non-text one; when both hold text the move direction picks the
        // side.
        if(!avoidL && (avoidR || dir == DIR_BACKWARD)) return lv;
        if(!avoidR && (avoidL || dir == DIR_FORWARD)) return rv;
        return null;
    }

    public Position alignVisiblePosition(Position pos, int dir) {
        if(pos.getNode() == getNode()) {
            if(isEmpty()) {
                /*
                 * Warning: ``pos'' may not be normalized at this point
                 * and thus it is UGLY (but OK) to modify its content here
                 */
                pos.setView(this);
                pos.clear(1);
                return pos;
            } else
                if(pos.getOffset() == 0)
                    return firstChild().nextVisiblePosition(null, DIR_FORWARD);
                else
                    return lastChild().nextVisiblePosition(null, DIR_BACKWARD);
        }
        View v = getInlinedView(pos, translateDirection(dir));
        if(v == null || v == this) return new Position(this, 0);
        // A position at offset 0 that falls before the found view belongs at the end of the
        // previous inline, when one exists.
        if(pos.getOffset() == 0 && v.getOffset() > pos.getOffset()) {
            // Check whether there is something just before
            View prev = v.prevInline();
            return prev == null ? v.getStartPosition() :
                    prev.nextVisiblePosition(null, DIR_BACKWARD);
        }
        boolean dirMatch = v.isL2R() == isL2R();
        View vs;
        if(pos.isPosition(v, dirMatch ? 0 : 1) &&
           (vs = preferredPosition(v.prevInline(), v, DIR_BACKWARD))!=v && vs != null)
            return vs.nextVisiblePosition(null,
                isL2R() == vs.isL2R() ? DIR_BACKWARD : DIR_FORWARD);
        if(pos.isPosition(v, dirMatch ? 1 : 0) &&
           (vs = preferredPosition(v, v.nextInline(), DIR_FORWARD)) != v &&
           vs != null)
            return vs.nextVisiblePosition(null,
                vs.isL2R() == isL2R() ? DIR_FORWARD : DIR_BACKWARD);
        return v.alignVisiblePosition(pos, dir);
    }

    /*
     * Basically we delegate the call to the next/previous inline, but
     * when the next position is on the same line in an adjacent view
     * without spacing, the position is aligned on the ``other'' side
     * of that view. Line to line moves use the line structure.
     */
    public Position nextVisiblePosition(Position pos, int dir) {
        final int cdir = translateDirection(dir);
        if(isEmpty()) {
            if(pos != null) return null;
            return getStartPosition();
        } else if (pos == null)
            // No position aligned, needs to be done using possible view
            switch(cdir) {
              case DIR_BACKWARD:
                return lastChild().nextVisiblePosition(pos, dir);
              case DIR_FORWARD:
                if(isEmpty()) return getStartPosition();
                return firstChild().nextVisiblePosition(pos, dir);
              default: return null;
            }
        View v;
        if(pos.getNode() == getNode()) {
            // Offset 1 on the flow node is the flow end; moving forward from there is impossible.
            if(pos.getOffset() == 1) { // At flow end
                // This is UGLY: Position here is NOT aligned!!
                if(cdir == DIR_FORWARD || cdir == DIR_DOWN) return null;
                v = lastChild();
                // Moving back from m_flowEnd starts from the inline before it.
                if(cdir == DIR_BACKWARD && v == m_flowEnd) v = v.prevInline();
                pos = v.getEndPosition();
            } else { // At start of flow view
                if(cdir == DIR_BACKWARD || cdir == DIR_FORWARD) return null;
                pos = (v = firstChild()).getStartPosition();
            }
        } else v = getInlineView(pos);
        if(v == null || v == this) return null;
        Boolean dirMatch = v.isL2R() == isL2R();
        View vs; // Pair of columns logic
        // Backward across a boundary with no spacing: the caret jumps to the far side of the
        // previous view so the shared boundary isn't visited twice.
        if(cdir == DIR_BACKWARD &&
           pos.isPosition(v, dirMatch ? 0 : 1) &&
           v.getSpacing(dirMatch ? 0 : 1) == 0 &&
           (vs = v.prevInline())!=null &&
           vs.getSpacing((dirMatch=vs.isL2R()==isL2R()) ? 1 : 0) == 0)
           pos = (v = vs).nextVisiblePosition(null,dirMatch?DIR_BACKWARD:DIR_FORWARD);
        // Forward likewise, but never into a break; a space view always hands over to the next
        // inline.
        if(cdir == DIR_FORWARD && pos.isPosition(v, dirMatch ? 1 : 0) &&
           (vs = v.nextInline())!=null &&
           (v instanceof SpaceView ||
            (v.getSpacing(dirMatch ? 1 : 0) == 0 &&
             !(vs instanceof BreakView) &&
             vs.getSpacing((dirMatch = (vs.isL2R() == isL2R())) ? 0 : 1)==0)))
           pos = (v = vs).nextVisiblePosition(null,dirMatch ? DIR_FORWARD : DIR_BACKWARD);
        // Only when the view itself has no further position does the move go to a neighbouring
        // inline or line.
        Position p = v.nextVisiblePosition(pos, dir);
        if(p != null) return p;
        // Go to the neighbouring inline or line
        Line l;
        Rectangle r;
        switch(cdir) {
          case DIR_FORWARD: // Next inline
            if((v = v.nextInline())!=null)
                return v.nextVisiblePosition(null, dir);
            break;
          case DIR_BACKWARD: // Previous inline
            if((v = v.prevInline())!=null)
                return v.nextVisiblePosition(null, dir);
            break;
          case DIR_UP: // To previous line
            l = getLine(pos);
            // Keeps the current x so a vertical move lands in the same column; moving up targets
            // the bottom of the previous line.
            r = l.modelToView(pos);
            if((l = l.getPrevLine()) != null)
                return l.viewToModel(r.x, l.getSpan(AXIS_Y, SPAN_CURRENT));
            break;
          case DIR_DOWN: // To next line
            l = getLine(pos);
            if(l == null) {
                Log.warning("FlowView: no line for " + v);
                break;
            }
            r = l.modelToView(pos);
            if((l = l.getNextLine()) != null) return l.viewToModel(r.x, 0);
        }
        return null;
    }

    /**
     * The FlowView paints out all the lines in sequence
     */
    public void paint(LayeredPainter p, Shape a) {
        Rectangle b = a.getBounds();
        getStyle().removeMargin(b);
        Line l = firstLine();
        p.enter(this, a);
        for( ; l != null; l = l.getNextLine()) {
            b.width = l.getSpan(AXIS_X, SPAN_CURRENT);
            b.height = l.getSpan(AXIS_Y, SPAN_CURRENT);
            if(!p.isClipped(b)) {
                p.enterLine(l, b);
                l.paint(p, b);
                p.leaveLine(l, b);
            }
            // Lines stack vertically; lines outside the clip are skipped but still advance y.
            b.y += b.height;
        }
        p.leave(this, a);
    }

    public View getInlineView(Position pos) {
        View v;
        if((v = pos.getView()) != null) {
            // A position whose view is the flow itself can only mean the flow end at offset 1.
            if(v == this) // m_flowEnd
                return pos.getOffset() == 1 ? m_flowEnd : null;
            // Climbs from the position's view through inline ancestors; the topmost inline
            // directly under this flow is the answer.
            for(View iv = v; iv != null; iv = v) {
                for(v = iv.getParent(); v != null && v.isInline();
                    v = v.getParent());
                if(v == this) return iv;
            }
            return null;
        } else {
            for(v = firstInline(); v != null && !v.contains(pos);
                v = v.nextInline());
        }
        return v;
    }

    // Overriden for text extraction
    public void getText(Position start, Position end, StringBuffer buf) {
        if(isEmpty()) return;
        View v = start != null ? getInlineView(start) : firstChild().firstInline();
        View ev = end != null ? getInlineView(end) : lastChild().lastInline();
        View nv;
        Position sp = start;
        for( ; v != ev; v = nv) {
            v.getText(sp, null, buf);
            sp = null;
            if((nv = v.nextInline()) == null) {
                Log.warning("FlowView: invalid structure");
                break;
            }
            // A single space is inserted wherever spacing separates two inlines, since spacing is
            // not a view of its own.
            if(v.getSpacing(1) > 0 ||
               nv.getSpacing(0) > 0) buf.append(" ");
        }
        // The last view gets the end position so the extraction stops there; a single-view range
        // also gets the start position.
        if(v != null) v.getText(sp, end, buf);
    }
};
