/*
 * Keeps a selection between an anchor and a movable end, with start always ordered before end, and
 * paints it as highlights through the view kit. start() copies and aligns the anchor and collapses
 * all three positions onto it. setEndPosition() aligns the new end, orders it against the anchor
 * into start and end, and calls update(), which rebuilds the highlights and repaints. Listeners
 * are told of each start, change and stop, and the start and end positions are registered with the
 * view kit's position tracker so document edits adjust them.
 */
package jalnevia.view;

import java.awt.Rectangle;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * A Selection is like an extended Highlight with multiple segments.
 */
public class Selection extends Highlighter implements Constants, PositionTracker.Container
{
   public ViewKit m_viewKit;
   Position m_startPos;
   Position m_endPos;
   // "opening" position:
   Position m_anchorPos;
   Position m_secondPos;
   Vector m_listeners;

   static class SelectionHighlight extends Highlight
   {
      public SelectionHighlight(Position start, Position end)
      {
         super(start, end);
      }

      public void doPaintInline(LayeredPainter p, Line l, Rectangle r,
                                Position sp, Position ep)
      {
         super.doPaintInline(p, l, fixupMargin(l, r, sp, ep), sp, ep);
      }

      /**
       * Grows the line rectangle over the style margins: the first line grows up by the top
       * margin, the last line down by the bottom margin, and a side with no start or end on this
       * line (null sp or ep) grows over the left or right margin, mirrored for right-to-left
       * lines; the passed rectangle itself is changed and returned.
       */
      private Rectangle fixupMargin(Line l, Rectangle r, Position sp, Position ep)
      {
         Style s = l.getStyle();

         // an end position at offset 1 of the flow node with a following line
         // is treated as extending to the end of the line:
         if (ep != null && l.getNextLine() != null && ep.getOffset() == 1
             && ep.getNode() == l.getFlow().getNode()) {
            // Nulling ep makes the highlight cover the trailing margin as if the selection ran
            // past this line.
            ep = null;
         }

         if (l.getPrevLine() == null) {
            r.y -= s.m_marginTop;
            r.height += s.m_marginTop;
         }
         if (l.getNextLine() == null) {
            r.height += s.m_marginBottom;
         }
         if (l.isL2R()) {
            if (sp == null) {
               r.x -= s.m_marginLeft;
               r.width += s.m_marginLeft;
            }
            if (ep == null) {
               r.width += s.m_marginRight;
            }
         }
         else {
            if (ep == null) {
               r.x -= s.m_marginLeft;
               r.width += s.m_marginLeft;
            }
            if (sp == null) {
               r.width += s.m_marginRight;
            }
         }
         return r;
      }
   }

   public Selection(ViewKit viewKit)
   {
      m_viewKit = viewKit;
      m_viewKit.addBackgroundLayer(new Highlighter.HighlightPainter());
      m_anchorPos = m_endPos = m_startPos = null;
      m_listeners = new Vector();

      PositionTracker pt = viewKit.getPositionTracker();
      if (pt != null) {
         // The container reads the fields on each call, so the tracker sees the current start and
         // end even after they are reassigned; invalidation notices are ignored.
         pt.addContainer(new PositionTracker.Container() {
               public int positionCount()
               {
                  return 2;
               }

               public Position getPosition(int i)
               {
                  return (i == 0) ? m_startPos : m_endPos;
               }

               public void invalidate(int i, Node n, int start, int len)
               {
               }
            });
      }
   }

   public void addSelectionListener(SelectionListener l)
   {
      if (!m_listeners.contains(l)) {
         m_listeners.add(l);
      }
   }

   public void removeSelectionListener(SelectionListener l)
   {
      if (m_listeners.contains(l)) {
         m_listeners.remove(l);
      }
   }

   public void start(Position pos)
   {
      if (pos == null) {
         return;
      }

      // work on a copy of the passed position
      pos = new Position(pos);
      // Anchor, start and end share one object here, so hasContent() stays false until
      // setEndPosition moves the end.
      Position position = m_viewKit.alignVisiblePosition(pos, DIR_FORWARD);
      m_anchorPos = position;
      m_endPos = position;
      m_startPos = position;

      for (int i = 0; i < m_listeners.size(); i++) {
         ((SelectionListener) m_listeners.get(i)).selectionStarted(m_anchorPos);
      }
   }

   public void stop()
   {
      // Only a selection that existed triggers the repaint and the listeners, so repeated stops
      // stay silent.
      if (m_startPos != null || m_endPos != null || m_anchorPos != null) {
         m_anchorPos = null;
         m_endPos = null;
         m_startPos = null;

         // update changed area
         update();

         for (int i = 0; i < m_listeners.size(); i++) {
            ((SelectionListener) m_listeners.get(i)).selectionStopped();
         }
      }
   }

   public boolean isActive()
   {
      return m_startPos != null && m_endPos != null;
   }

   public boolean hasContent()
   {
      return isActive() && !m_startPos.equals(m_endPos);
   }

   public Document getDocument()
   {
      return m_viewKit.getDocument();
   }

   public Position getStartPosition()
   {
      return m_startPos;
   }

   public Position getEndPosition()
   {
      return m_endPos;
   }

   public Position getAnchorPosition()
   {
      return m_anchorPos;
   }

   public Highlight createHighlight(Position start, Position end)
   {
      return new SelectionHighlight(start, end);
   }

   public void update()
   {
      reset();

      if (!m_viewKit.handleSelection(this, m_startPos, m_endPos)) {
         // Reference comparison: a collapsed selection shares one object and gets no highlight;
         // this is skipped when the view kit handled the selection itself.
         if (m_startPos != m_endPos) {
            addHighlight(m_startPos, m_endPos);
         }
      }

      if (m_viewKit != null) {
         m_viewKit.update(UPDATE_PAINT);
      }
   }

   public void setEndPosition(Position pos)
   {
      // start() must have run first, since m_anchorPos is dereferenced. Example: anchor at offset
      // 5 and pos at offset 2 of the same text node gives before() false, so start becomes pos and
      // end the anchor.
      pos = m_viewKit.alignVisiblePosition(pos, DIR_FORWARD);

      // order positions left to right, handle the case in which the anchor is the
      // end position -> no selection:
      if (m_anchorPos.equals(pos)) {
         m_startPos = m_endPos = m_anchorPos;
      }
      else {
         if (m_anchorPos.before(pos)) {
            m_startPos = m_anchorPos;
            m_endPos = pos;
         }
         else {
            m_startPos = pos;
            m_endPos = m_anchorPos;
         }

         // Only the end is realigned backward, whether it came from the anchor or the new
         // position.
         m_endPos = m_viewKit.alignVisiblePosition(m_endPos, DIR_BACKWARD);
      }

      // do the grunt update work
      update();

      for (int i = 0; i < m_listeners.size(); i++) {
         ((SelectionListener) m_listeners.get(i)).selectionChanged(m_startPos, m_endPos);
      }
   }
}
