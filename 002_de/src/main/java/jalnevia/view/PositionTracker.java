package jalnevia.view;

import jalnevia.editor.Events;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Listens to document events and keeps the positions of registered
 * containers up to date. Positions inside a deleted node are resolved
 * lazily on their next access; other changes are handled immediately.
 */
public class PositionTracker implements EventListener {

   /**
    * A Container is able to register the position values it is using.
    */
   public interface Container {
      /** Return the number of registered positions. */
      public int positionCount();
      /** Return the position of index @c i. */
      public Position getPosition(int i);
      /** Notify container that a position has been invalidated.*/
      public void invalidate(int i, Node n, int startOffset, int byteCount);
   }

   /**
    * Single position wrapper.
    */
   public static class SimpleContainer implements Container {
      /**
       * Single registered position; index and invalidation details are ignored.
       */
      private Position m_pos;

      public SimpleContainer(Position pos)
      {
         m_pos = pos;
      }

      public int positionCount()
      {
         return 1;
      }

      public Position getPosition(int i)
      {
         return m_pos;
      }

      public void invalidate(int i, Node n, int start, int len)
      {
      }
   }

   /** Registered containers. */
   protected List m_containers;
   /** Positions waiting for a deferred deletion update. */
   protected List m_deferredUpdateList;
   /**
    * Deletion context is kept so deferred positions can be resolved later. It holds only the most
    * recent deletion, and update clears it.
    */
   protected Node m_deletedNode;
   protected Node m_deletedParent;
   protected Node m_deletedPrev;
   protected Events m_events;

   public PositionTracker(Events events)
   {
      m_containers = new ArrayList();
      m_deferredUpdateList = new ArrayList();
      events.addEventListener(this);
      m_events = events;
   }

   /** Drop the list of positions waiting for a deferred update. */
   public void clear()
   {
      m_deferredUpdateList.clear();
   }

   public void addContainer(Container c)
   {
      m_containers.add(c);
   }

   public void removeContainer(Container c)
   {
      m_containers.remove(c);
   }

   protected boolean inside(Node n, Node parent)
   {
      while (n != null) {
         if (n == parent) {
            return true;
         }

         // attributes continue with their owner element
         if (n.getNodeType() == Node.ATTRIBUTE_NODE) {
            n = ((Attr) n).getOwnerElement();
         }
         else {
            n = n.getParentNode();
         }
      }
      return false;
   }

   private void handleDelete(Position p)
   {
      // Cleared first so that accessors called while relocating do not call back into update.
      p.clear(Position.FLAG_TRACKED_UPDATE);

      // special case of deletion of an attribute:
      if (m_deletedNode.getNodeType() == Node.ATTRIBUTE_NODE) {
         Attr a = (Attr) m_deletedNode;
         Element e = (Element) m_deletedParent;
         // Deleting an attribute other than "text" puts the position at the end of the owner's
         // "text" attribute when one exists.
         if (!a.getName().equals("text")
             && e.hasAttribute("text")) {
            // deleted attribute that isn't the text attribute itself:
            // move to the end of the element's text attribute
            p.m_node = e.getAttributeNode("text");
            p.m_offset = Util.nodeLength(p.m_node);
            return;
         }
      }
      p.handleDelete(m_deletedParent, m_deletedPrev);
   }

   /** Resolve the deferred deletion updates. */
   protected synchronized void update()
   {
      // Runs before every event handler, so earlier deferred deletions are resolved before new
      // changes arrive.
      for (int i = 0; i < m_deferredUpdateList.size(); i++) {
         handleDelete((Position) m_deferredUpdateList.get(i));
      }

      m_deferredUpdateList.clear();
      m_deletedPrev = null;
      m_deletedParent = null;
      m_deletedNode = null;
   }

   // Events interface
   public void nodeNormalized(Node n)
   {
      update();

      int generation = m_events.getGeneration();
      for (int c = m_containers.size(); --c >= 0;) {
         Container cont = (Container) m_containers.get(c);
         for (int i = cont.positionCount(); --i >= 0;) {
            Position p = cont.getPosition(i);
            // The generation stamp keeps a position shared by several containers from being
            // adjusted twice for one event.
            if (p == null || p.m_generation == generation) continue;
            p.m_generation = generation;

            // positions in text nodes inside the normalized node
            if (p.m_node.getNodeType() == Node.TEXT_NODE && p.inside(n)) {
               p.invalidate();
               cont.invalidate(i, n, 0, 0);

               // "rewind" the position to the first previous text node
               for (Node prev = p.m_node.getPreviousSibling();
                    prev != null && (prev.getNodeType() == Node.TEXT_NODE
                                  || prev.getNodeType() == Node.CDATA_SECTION_NODE);
                    prev = p.m_node.getPreviousSibling()) {
                  p.m_node = prev;
                  p.m_offset += ((Text) p.m_node).getLength();
               }
            }
         }
      }
   }

   private void setDeferredUpdate(Position pos)
   {
      pos.set(Position.FLAG_TRACKED_UPDATE);
      pos.m_tracker = this;
   }

   public void nodeDeleted(Node n)
   {
      update();

      int generation = m_events.getGeneration();
      for (int c = m_containers.size(); --c >= 0;) {
         Container cont = (Container) m_containers.get(c);
         for (int i = cont.positionCount(); --i >= 0;) {
            Position p = cont.getPosition(i);
            if (p == null
                || p.isSet(Position.FLAG_TRACKED_UPDATE)
                || p.m_generation == generation) continue;

            if (p.inside(n)) {
               p.invalidate();

               // notify the container before the position is moved
               cont.invalidate(i, n, 0, Util.nodeLength(n));

               // Deleted positions are relocated lazily. If the same node is reinserted before any
               // access, nodeInserted cancels the move.
               m_deferredUpdateList.add(p);
            }
            else {
               p.invalidateContent(n.getParentNode());
               p.m_generation = generation;
            }
         }

         if (m_deferredUpdateList.size() > 0) {
            for (int i = 0; i < m_deferredUpdateList.size(); i++) {
               setDeferredUpdate((Position) m_deferredUpdateList.get(i));
            }
            // delay processing of this node
            m_deletedNode = n;
            m_deletedParent = Util.getParentNode(n);
            m_deletedPrev = n.getPreviousSibling();

         }
      }
   }

   public void nodeInserted(Node n)
   {
      int generation = m_events.getGeneration();

      // Reinserting the node that was just deleted keeps deferred positions where they were, as in
      // a move.
      if (n == m_deletedNode) {
         for (int i = 0; i < m_deferredUpdateList.size(); i++) {
            Position p = (Position) m_deferredUpdateList.get(i);
            p.clear(Position.FLAG_TRACKED_UPDATE);
            p.m_generation = generation;
         }

         m_deferredUpdateList.clear();
         m_deletedPrev = null;
         m_deletedParent = null;
         m_deletedNode = null;
      }

      for (int c = m_containers.size(); --c >= 0;) {
         Container cont = (Container) m_containers.get(c);
         for (int i = cont.positionCount(); --i >= 0;) {
            Position p = cont.getPosition(i);
            if (p == null || p.m_generation == generation) continue;

            p.invalidateContent(n.getParentNode());
            p.m_generation = generation;

            // An insertion into the position's own node moves a position at offset 0 into the
            // inserted first child, or a position at the end into the inserted last child.
            if (n.getParentNode() == p.m_node && !p.isSet(Position.FLAG_OUTSIDE)) {
               p.invalidate();

               cont.invalidate(i, n, 0, Util.nodeLength(n));

               // relocate to first/last child with offset 0/length:
               if (p.m_offset == 0) {
                  if (n == p.m_node.getFirstChild()) {
                     p.m_node = n;
                     p.m_offset = 0;
                  }
               }
               else {
                  if (n == p.m_node.getLastChild()) {
                     p.m_node = n;
                     p.m_offset = Util.nodeLength(n);
                  }
               }
            }
         }
      }
   }

   public void textDeleted(Node n, int offset, int len)
   {
      int generation = m_events.getGeneration();
      for (int c = m_containers.size(); --c >= 0;) {
         Container cont = (Container) m_containers.get(c);
         for (int i = cont.positionCount(); --i >= 0;) {
            Position p = cont.getPosition(i);
            if (p == null || p.m_generation == generation) continue;
            p.m_generation = generation;

            // text of an attribute changed whose owner element contains the position
            if (n.getNodeType() == Node.ATTRIBUTE_NODE
                && inside(p.m_node, ((Attr) n).getOwnerElement())) {
               p.invalidate();
               cont.invalidate(i, n, offset, len);
            }
            if (n == p.m_node) {
               p.invalidate();
               cont.invalidate(i, n, offset, len);
               // in-node positions are modified
               if (p.m_offset > offset) {
                  // E.g. deleting 3 chars at offset 2: a position at 4 goes to 2, and one at 7
                  // goes to 4. A position at or before offset stays.
                  if (p.m_offset < offset + len) {
                     // position inside deleted segment, jump to first deleted char
                     p.m_offset = offset;
                  }
                  else {
                     // position after deleted segment, jump back
                     p.m_offset -= len;
                  }
               }
            }
         }
      }
   }

   public void textInserted(Node n, int offset, int len)
   {
      int generation = m_events.getGeneration();
      for (int c = m_containers.size(); --c >= 0;) {
         Container cont = (Container) m_containers.get(c);
         for (int i = cont.positionCount(); --i >= 0;) {
            Position p = cont.getPosition(i);
            if (p == null || p.m_generation == generation) continue;
            p.m_generation = generation;

            // positions in the modified node
            if (n == p.m_node) {
               p.invalidate();
               cont.invalidate(i, n, offset, len);
               // in-node positions are modified
               if (p.m_offset > offset) {
                  p.m_offset += len;
               }
            }
         }
      }
   }
}
