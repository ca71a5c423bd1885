/*
 * Keeps highlight ranges in document order, merges overlapping ones, and paints them as a layer of
 * each attached view. attach adds a HighlightPainter to a ViewKit's layers and registers with its
 * PositionTracker, which reads and updates highlight edges through positionCount, getPosition and
 * invalidate. Changes should happen while the update manager is locked. Each add or remove
 * repaints every owning view. Adds and invalidation clear m_valid, so validate later drops empty
 * ranges, merges neighbours and validates each highlight. During a paint pass each painter walks
 * the views in order, crossing highlight starts and ends as it goes.
 */
package jalnevia.view;

import jalnevia.Log;

import java.awt.Shape;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;

public class Highlighter implements PositionTracker.Container, Constants {
  private Object m_lock = new Object();
  private List m_highlights = new ArrayList();
  private List m_painters = new ArrayList();
  private boolean m_valid = false;
  private UpdateManager m_updateMgr;

  public final boolean isValid() {
    return m_valid;
  }

  public void reset() {
    m_highlights.clear();
  }

  public boolean attach(ViewKit vk) {
    // One highlighter serves the views of one update manager: a ViewKit with a different update
    // lock is refused and nothing is added.
    if (m_updateMgr != null && m_updateMgr != vk.getUpdateLock()) {
      // belongs to another view.
      return false;
    }
    m_updateMgr = vk.getUpdateLock();
    HighlightPainter p = createPainter();
    vk.addLayer(p);
    m_painters.add(p);
    if (vk.getPositionTracker()!=null) {
      vk.getPositionTracker().addContainer(this);
    }
    return true;
  }

  public void detach(ViewKit vk) {
    HighlightPainter p;

    for (int i = 0; i < m_painters.size(); i++) {
      if ( ((p = (HighlightPainter) m_painters.get(i)).getOwner()) == vk) {
        m_painters.remove(i);
        vk.removeLayer(p);
      }
    }
    if (vk.getPositionTracker()!=null) {
      vk.getPositionTracker().removeContainer(this);
    }

  }

  public void setUpdateLock(UpdateManager u) {
    m_updateMgr = u;
  }

  public HighlightPainter createPainter() {
    return new HighlightPainter();
  }

  public Highlight getHighlight(Position pos) {
    // Only an exact match gives a highlight, and the search relies on m_highlights staying sorted.
    int i = Collections.binarySearch(m_highlights, pos);
    if (i >= 0) {
      return getHighlight(i);
    }
    return null;
  }

  public void lockUpdate() {
    if (m_updateMgr!=null) {
      m_updateMgr.lockUpdates();
    }
  }

  public void unlockUpdate() {
    if (m_updateMgr!=null) {
      m_updateMgr.unlockUpdates();
    }
  }

  /**
   * A missing lock is only logged with a stack trace; the change still goes ahead.
   */
  protected void checkLocked() {
    if (m_updateMgr!=null && !m_updateMgr.isLocked()) {
      Log.error("Highlighter: must lock before change",
                new Exception("stackTrace"));
    }
  }

  private void repaint() {
    for (int i = m_painters.size(); i-- > 0; ) {
      ( (HighlightPainter) m_painters.get(i)).getOwner().update(UPDATE_PAINT);
    }
  }

  public Highlight createHighlight(Position start, Position end) {
    return new Highlight(start, end);
  }

  public void addHighlight(Position start, Position end) {
    addHighlight(createHighlight(start, end));
  }

  public final int numHighlights() {
    checkLocked();
    return m_highlights.size();
  }

  public Highlight getHighlight(int i) {
    checkLocked();
    synchronized (m_lock) {
      try {
        // An index past the end gives null, not an exception; internalAddHighlight and the
        // painters use that null as the end of the list.
        if (i >= m_highlights.size()) {
          return null;
        }
        return (Highlight) m_highlights.get(i);
      }
      catch (IndexOutOfBoundsException e) {
        Log.error("Highlighter: ", e);
      }
    }
    return null;
  }

  public void addHighlight(Highlight h) {
    checkLocked();
    if (internalAddHighlight(h)) {
      repaint();
    }
  }

  public void removeHighlight(Highlight h) {
    checkLocked();
    synchronized (m_lock) {
      m_highlights.remove(h);
    }
    repaint();
  }

  public void removeHighlight(int i) {
    checkLocked();
    synchronized (m_lock) {
      m_highlights.remove(i);
    }
    repaint();
  }

  /**
   * Returns whether the list changed, so addHighlight repaints only then.
   */
  private boolean internalAddHighlight(Highlight h) {
    synchronized (m_lock) {
      int i;
      Highlight hi;

      for (i = 0;
           ( (hi = getHighlight(i)) != null && hi.before(h)); i++) {
      }

      if (hi != null) {
        // hi lies wholly after h, so h fits in the gap at i with no merge.
        if (hi.after(h)) {
          if (i == m_highlights.size()) {
            m_highlights.add(h);
          }
          else {
            m_highlights.add(i, h);
          }
          m_valid = false;
          return true;
        }

        // merge with all overlapping highlights
        for (;;) {
          // merge returning hi itself means hi already covers h, so the list stays as it is.
          if ( (h = h.merge(hi)) == hi) {
            return false;
          }
          m_highlights.remove(i);
          // A null merge keeps neither range; the removal has already changed the list.
          if (h == null) {
            return true;
          }
          // The removal shifted the next highlight to index i; merging goes on only while it still
          // overlaps.
          if ( (hi = getHighlight(i)) == null || hi.after(h)) {
            break;
          }
        }
        if (i == m_highlights.size()) {
          m_highlights.add(h);
        }
        else {
          m_highlights.add(i, h);
        }
        m_valid = false;
        return true;
      }
      m_highlights.add(h);
      m_valid = false;
      return true;
    }
  }

  public int positionCount() {
    return m_highlights.size() * 2;
  }

  public Position getPosition(int i) {
    // Position i maps to highlight i / 2: even indices give its start and odd ones its end, e.g. i
    // = 5 is the end of highlight 2.
    Highlight h = getHighlight(i / 2);
    if (h == null) {
      return null;
    }
    return ( ( (i & 1) == 0) ? h.m_start : h.m_end);
  }

  /**
   * m_curPos is the next highlight edge to cross and m_nextPos the one after it. m_active tells
   * whether the walk is inside highlight m_activeIdx. m_skipLevel counts the nesting depth below a
   * view after which no edges need checking.
   */
  public class HighlightPainter implements Painter {
    int m_activeIdx;
    Highlight m_current;
    Position m_curPos;
    Position m_nextPos;
    int m_skipLevel;
    boolean m_active;
    LayeredPainter m_parent;

    public HighlightPainter() {
      reset();
    }

    public void setParent(LayeredPainter parent) {
      m_parent = parent;
    }

    public ViewKit getOwner() {
      return m_parent != null ? m_parent.getOwner() : null;
    }

    public LayeredPainter getParent() {
      return m_parent;
    }

    public void removeParent(LayeredPainter parent) {
      m_parent = null;
    }

    /**
     * Runs at the start of each pass, placing the walk before the first highlight's start; with no
     * highlights it starts in skip mode, so nothing is tracked or painted.
     */
    public void reset() {
      m_activeIdx = 0;
      m_active = false;
      if (m_highlights.size() == 0) {
        m_skipLevel = 1;
        m_current = null;
        m_nextPos = m_curPos = null;
      }
      else {
        m_skipLevel = 0;
        m_current = (Highlight) m_highlights.get(0);
        m_curPos = m_current.m_start;
        m_nextPos = m_current.m_end;
      }
    }

    public boolean enter(View v, Shape a, boolean changed) {
      // While skipping, only depth is counted, and the view is repainted only when an earlier
      // layer drew on it.
      if (m_skipLevel > 0) {
        m_skipLevel++;
        return changed ? paint(v, a) : changed;
      }
      Position sp = v.getStartPosition();
      Position ep = v.getEndPosition();

      // Crosses edges behind the view's start: while active, ends before sp; while inactive,
      // starts at or before sp.
      while (m_curPos != null && (m_active && m_curPos.before(sp) ||
             !m_active && !sp.before(m_curPos))) {
        shift();
      }
      // With no edge left, or the active highlight not ending before the view's end, nested views
      // need no checks: skipping starts at this depth and paint fills the view if a highlight is
      // active.
      if (m_curPos == null || !m_active && m_curPos.before(m_curPos) ||
          m_active && !m_curPos.before(ep)) {
        m_skipLevel++;
        changed = paint(v, a);
      }
      return changed;
    }

    public boolean leave(View v, Shape a, boolean changed) {
      // Depth drops as skipped views close; skipping ends at zero.
      if (m_skipLevel > 0) {
        m_skipLevel--;
      }
      return false;
    }

    public boolean enterLine(Line l, Shape a, boolean changed) {
      if (m_skipLevel > 0) {
        m_skipLevel++;
        return paint(l, a);
      }

      Position sp = l.getStartPosition();
      Position ep = l.getEndPosition();

      while (m_curPos != null && m_curPos.before(sp)) {
        shift();
      }

      // A line whose first view is not inline is filled whole, and only when the active highlight
      // reaches its end.
      if (!l.getFirst().isInline()) {
        if (m_active && !m_curPos.before(ep)) {
          m_current.paintInline(m_parent, l, a, null, null);
        }
        return changed;
      }
      int idx = m_activeIdx;
      Highlight h = m_current;
      // Null bounds stand for the line's edges: the active highlight is drawn from the line start
      // to its end, or to the line end if it runs past.
      if (m_active) {
        if (m_curPos.before(ep)) {
          m_current.paintInline(m_parent, l, a, null, m_curPos);
        }
        else {
          m_current.paintInline(m_parent, l, a, null, null);
        }
        if ( (h = getHighlight(++idx)) != null && ep.before(h.m_start)) {
          h = null;
        }
      }

      // Highlights ending within the line are drawn whole; the first one ending beyond it stops
      // the loop and is drawn from its start to the line end if it starts inside.
      for (; h != null; h = getHighlight(++idx)) {
        if (!ep.before(h.m_end)) {
          m_current.paintInline(m_parent, l, a, h.m_start, h.m_end);
        }
        else {
          break;
        }
      }
      if (h != null && !ep.before(h.m_start)) {
        m_current.paintInline(m_parent, l, a, h.m_start, null);
      }
      return true;
    }

    public boolean leaveLine(Line l, Shape a, boolean changed) {
      return leave(l, a, changed);
    }

    /**
     * Crossing an end moves to the next highlight and makes its start the next edge, or clears all
     * state after the last one; crossing a start makes the current end the next edge. With ranges
     * A and B, the edges come as A start, A end, B start, B end, then null.
     */
    protected void shift() {
      m_curPos = m_nextPos;
      if (m_active) {
        m_activeIdx++;
        if (m_activeIdx < m_highlights.size()) {
          m_current = (Highlight) m_highlights.get(m_activeIdx);
          m_curPos = m_current.m_start;
          m_nextPos = m_current.m_end;
        }
        else {
          m_curPos = m_nextPos = null;
          m_current = null;
        }
      }
      else {
        m_curPos = m_nextPos;
      }
      m_active = !m_active;
    }

    protected boolean paint(View v, Shape a) {
      if (m_active && m_current != null) {
        m_current.paint(m_parent, v, a);
        return true;
      }
      return false;
    }

    public void validate(ViewKit vk) {
      Highlighter.this.validate(vk);
    }
  }

  public Painter getPainter() {
    // Returns a painter that is neither added as a layer nor recorded, unlike with attach.
    return new HighlightPainter();
  }

  public void invalidate(int i, Node n, int offset, int len) {
    // Tracker position i belongs to highlight i / 2; the whole list is marked invalid, since the
    // moved edge may now overlap a neighbour.
    Highlight h = getHighlight(i / 2);
    if (h != null) {
      h.invalidate(n, offset, len);
    }
    m_valid = false;
  }

  public void validate(ViewKit vk) {
    if (m_valid) {
      return;
    }
    int i = 0;
    Highlight lh = null, h, mh;
    while (i < m_highlights.size()) {
      h = (Highlight) m_highlights.get(i);
      // Empty ranges are dropped; i stays, as the next entry moved into index i.
      if (h.m_start.equals(h.m_end)) {
        m_highlights.remove(i);
        continue;
      }
      // The previous kept range ends at or after this start, so the two overlap or meet.
      if (lh != null && !lh.m_end.before(h.m_start)) {
        mh = lh.merge(h);
        // Neither range survives: both go, and i steps back to the entry that followed them, with
        // no previous range to compare.
        if (mh == null) {
          m_highlights.remove(i);
          m_highlights.remove(i - 1);
          lh = null;
          i--;
          continue;
        }
        // A merge returning the earlier range drops the later entry, otherwise the earlier one;
        // either way the next entry is now at i.
        if (mh == lh) {
          m_highlights.remove(i);
        }
        else {
          m_highlights.remove(i - 1);
        }
        h = mh;
      }
      else {
        i++;
      }
      h.validate(vk);
      lh = h;
    }
    m_valid = true;
  }

}
