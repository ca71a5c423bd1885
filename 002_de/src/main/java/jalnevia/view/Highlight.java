/*
 * Holds a highlighted range between two Positions with an optional fill colour. The positions are
 * aligned to visible positions lazily: invalidate clears the valid flag, and the next validate
 * call realigns them through the ViewKit. before, after and compareTo order highlights against
 * each other or against a single Position, and merge grows one range to cover another. Painting
 * fills the given area with the colour, or draws a selection through the view's style when no
 * colour is set.
 */
package jalnevia.view;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import org.w3c.dom.Node;

public class Highlight implements Comparable {
    Position m_start, m_end;
    Color m_color;
    /**
     * False after construction and after invalidate, so validate only realigns when needed.
     */
    boolean m_valid;

    public Highlight(Position start, Position end) {
        m_start = start; m_end = end; m_valid = false;
    }

    public boolean isValid() {
        return m_valid;
    }

    public Highlight(Position start, Position end, Color c) {
        this(start, end); m_color = c;
    }

    public final Position getStartPos() {
        return m_start;
    }

    public final Position getEndPos() {
        return m_end;
    }

    public void invalidate(Node n, int off, int len) {
        m_valid = false;
    }

    /**
     * The start is aligned forward and the end backward.
     */
    protected void alignPositions(ViewKit vk) {
        if(!m_start.isAligned(vk))
            m_start = vk.alignVisiblePosition(m_start, Constants.DIR_FORWARD);
        if(!m_end.isAligned(vk))
            m_end = vk.alignVisiblePosition(m_end, Constants.DIR_BACKWARD);
    }

    public void validate(ViewKit vk) {
        if(m_valid) return;
        alignPositions(vk);
        m_valid = true;
    }

    public boolean before(Highlight h) {
        return m_end.before(h.m_start);
    }

    public boolean after(Highlight h) {
        return h.m_end.before(m_start);
    }

    /**
     * Takes the earliest start and latest end, so any gap between two disjoint ranges is covered
     * too.
     */
    public Highlight merge(Highlight h) { // Does not handle holes...
        if(h.m_start.before(m_start)) m_start = h.m_start;
        if(m_end.before(h.m_end)) m_end = h.m_end;
        return this;
    }

    public void paint(LayeredPainter p, View v, Shape a) {
        Rectangle r = a.getBounds();
        // A null colour marks the selection, which the view's style draws.
        if(m_color == null) // SELECTION
            v.getStyle().drawSelection(p, r);
        else {
            Graphics g = p.m_g;
            g.setColor(m_color);
            g.fillRect(r.x, r.y, r.width, r.height);
        }
    }

    protected void doPaintInline(LayeredPainter p, Line l, Rectangle r,
                                 Position sp, Position ep) {
        paint(p, l, r);
    }

    public void paintInline(LayeredPainter p, Line l, Shape a,
                            Position sp, Position ep) {
        doPaintInline(p, l, l.getBounds(a, sp, ep), sp, ep);
    }

    /**
     * The argument is cast to Position, not Highlight.
     */
    public final int compareTo(Object o) {
        return compareTo((Position) o);
    }

    /**
     * Returns 0 when p lies between start and end, 1 when p is before the start, and -1 when p is
     * after the end.
     */
    public final int compareTo(Position p) {
        if(p.before(m_start)) return 1;
        if(m_end.before(p)) return -1;
        return 0;
    }
};
