package jalnevia.view;

import java.util.StringTokenizer;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Position represents a location in a document: a Node and an offset into
 * that node: either a character offset for text nodes, or an index for
 * elements and other non-text nodes, where 0 is before the first child and
 * 1 is after the first child, etc.
 * <p>
 * The node path of the position is computed on demand, and the position
 * may be aligned to a View.
 */
public class Position implements Constants {

   /**
    * Places the position just outside its node instead of at an offset within it; offset 0 is then
    * before the node and any nonzero offset is after it.
    */
   public static final int FLAG_OUTSIDE = 1;
   public static final int FLAG_ALIGNED = 2;

   // mask to mask direction bits (to test if position has any direction)
   public static final int FLAG_DIR_MASK = 12;
   /**
    * Direction bits share FLAG_DIR_MASK, so a position with both bits set also reads as having a
    * direction.
    */
   public static final int FLAG_DIR_FORWARD = 4;
   public static final int FLAG_DIR_BACKWARD = 8;
   // mask for public flags
   public static final int FLAGS_PUBLIC_MASK = 15;

   /** If set, a deferred update by the tracker is pending. */
   public static final int FLAG_TRACKED_UPDATE = 256;

   /** Tracker that resolves a pending deferred update. */
   protected PositionTracker m_tracker;
   /** Generation used to prevent multiple updates. */
   protected int m_generation;
   /** View that this position represents. */
   protected View m_view;
   /** FLAG_ flags. */
   protected int m_flags;
   /** The node where the position is. */
   protected Node m_node;
   /** The offset within the node. */
   protected int m_offset;

   /**
    * Cached path of m_node. Every setValues or invalidate drops it, so it is never stale relative
    * to m_node after those calls.
    */
   protected NodePath m_npath;  // the np is computed on demand

   public Position(Node node, int offset, int flags)
   {
      setValues(node, offset, flags);
   }

   /** Helper copy ctor. */
   public Position(Position pos)
   {
      // This constructor chain calls the getters, which resolve any pending tracker update on the
      // source before its values are copied.
      this(pos.getNode(), pos.getOffset(), pos.getFlags());
      // for speed, share the node path if already set
      m_view = pos.m_view;
      m_npath = pos.m_npath;
   }

   public Position(Node node, int offset)
   {
      this(node, offset, 0);
   }

   public Position(View v, int offset)
   {
      this(v.getNode(), offset);
      m_view = v;
      // Assignment, not OR: flags set by the chained constructor are replaced here.
      m_flags = FLAG_ALIGNED;
   }

   public Position(View v, int offset, int flags)
   {
      this(v, offset);
      m_flags |= flags;
   }

   /**
    * Copy of a position on the same node with a different offset.
    */
   public Position(Position pos, int offset)
   {
      this(pos.getNode(), offset);
      m_view = pos.m_view;
      m_npath = pos.m_npath;
   }

   public void handleDelete(Node parent, Node prev)
   {
      if (prev != null && prev != m_node) {
         // After a deletion the position moves just past the previous sibling, e.g. a text sibling
         // of length 5 gives (prev, 5, OUTSIDE). If the previous sibling is the position's own
         // node, it falls back to the start of the parent.
         setValues(prev, Util.nodeLength(prev), FLAG_OUTSIDE);
      }
      else {
         setValues(parent, 0, 0);
      }
   }

   private void update()
   {
      // Every public accessor calls this first, so a position inside a deleted node is relocated
      // before any value is read.
      if ((m_flags & FLAG_TRACKED_UPDATE) != 0) {
         m_tracker.update();
      }
   }

   private void setValues(Node n, int offset, int flags)
   {
      invalidate();

      m_node = n;
      m_offset = offset;
      // Internal bits such as FLAG_TRACKED_UPDATE are dropped here, so a fresh value never
      // inherits a pending tracker update.
      m_flags = flags & Position.FLAGS_PUBLIC_MASK;
   }

   /** Mark position as invalid if the ancestor is the node that was modified. */
   void invalidateContent(Node parent)
   {
      // Only drops the view when the cached path reports that the modified parent affects it;
      // without a cached path there is nothing to invalidate.
      if (m_npath != null && m_npath.invalidateContent(parent)) {
         m_view = null;
         clear(FLAG_ALIGNED);
      }
   }

   /** Mark position as invalid. */
   public void invalidate()
   {
      m_npath = null;
      m_view = null;
      clear(FLAG_ALIGNED);
   }

   public Node getNode()
   {
      update();

      return m_node;
   }

   public View getView()
   {
      update();

      return m_view;
   }

   public void setView(View v)
   {
      m_view = v;
      set(FLAG_ALIGNED);
   }

   public boolean isAligned(ViewKit vk)
   {
      update();

      return isSet(FLAG_ALIGNED)
         && m_view != null
         && m_view.getViewKit() == vk;
   }

   public Element getElement()
   {
      update();

      Node n = m_node;
      // if node itself is outside, start the element search
      // with the parent instead.
      if (isSet(FLAG_OUTSIDE)) {
         // An outside position belongs to the node's container, so an element being outside of
         // does not count as its own element.
         n = Util.getParentNode(n);
      }
      while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
         n = Util.getParentNode(n);
      }

      return (Element) n;
   }

   public Element getElement(String tag)
   {
      update();

      for (Node n = m_node; n != null;) {
         if (n.getNodeType() == Node.ELEMENT_NODE
             && ((Element) n).getTagName().equals(tag))
            return (Element) n;

         n = Util.getParentNode(n);
      }
      return null;
   }

   public int getOffset()
   {
      update();

      return m_offset;
   }

   public final int getFlags()
   {
      update();

      return m_flags & Position.FLAGS_PUBLIC_MASK;
   }

   public final boolean isSet(int flag)
   {
      // All bits of flag must be set, so passing a mask like FLAG_DIR_MASK tests for both
      // directions at once.
      return (m_flags & flag) == flag;
   }

   public final void set(int flag)
   {
      m_flags |= flag;
   }

   /**
    * Return true if the position points to the first node position, with offset 0.
    */
   public final boolean isStartPosition(Node n)
   {
      update();

      return m_node == n && m_offset == 0;
   }
   /**
    * Return true if the position points to the last node position,
    * with an offset equal to the node length.
    */
   public boolean isEndPosition(Node n)
   {
      update();

      return m_node == n && m_offset == Util.nodeLength(m_node);
   }

   /**
    * Return true if the outside flag is set.
    */
   public final boolean isOutside()
   {
      return (m_flags & FLAG_OUTSIDE) != 0;
   }

   /**
    * Return true if the position is exactly described by the view and
    * the given side (0 = start, 1 = end).
    */
   public boolean isPosition(View v, int where)
   {
      update();

      if (v != null && v.getNode() == getNode()) {
         if (v.isPseudo()) {
            if (where == 0) {
               // For a pseudo view, the start side is (offset 0, outside) or (nonzero offset,
               // inside); the end side is the opposite pairing.
               return m_offset == 0 ? isSet(FLAG_OUTSIDE) : !isSet(FLAG_OUTSIDE);
            }
            else {
               return m_offset == 0 ? !isSet(FLAG_OUTSIDE) : isSet(FLAG_OUTSIDE);
            }
         }
         return (where == 0 && m_offset == v.getOffset())
            || (where == 1 && m_offset == v.getEndOffset());
      }
      return false;
   }

   /**
    * Return true if the position is exactly described by its own view and the given side.
    */
   public boolean isPosition(int where)
   {
      return isPosition(m_view, where);
   }

   public void clear(int flag)
   {
      m_flags &= (~flag);
   }

   public NodePath getNodePath()
   {
      update();

      if (m_npath == null) {
         m_npath = new NodePath(m_node);
      }

      return m_npath;
   }

   protected int countText(Node prev)
   {
      int len = 0;
      for (; prev != null; prev = prev.getPreviousSibling()) {
         if (prev.getNodeType() == Node.TEXT_NODE || prev.getNodeType() == Node.CDATA_SECTION_NODE) {
            len += ((Text) prev).getLength();
         }
      }

      return len;
   }

   protected int countElements(String tag, Node prev)
   {
      int count = 0;
      for (; prev != null; prev = prev.getPreviousSibling()) {
         if (prev.getNodeType() == Node.ELEMENT_NODE
             && tag.equals(((Element) prev).getTagName())) {
            count++;
         }
      }

      return count;
   }

   /**
    * Get the external document path to describe this position.
    * The path describes each path component skipping the first two nodes
    * of the NodePath.
    * The format used is: /element[[<index>]]:<offset>/#TEXT:<offset>
    *                   | /element[[<index>]]/#ATTR[<name>]:<offset>
    * i.e. paths separated by '/'. If an element has preceding siblings
    * of the same tag, this is indicated by an index included in a
    * separate [] after the element (0 being implied).
    * Finally, the last path component has a :<offset> attached,
    * which for elements is a child index, and for text or attributes
    * a character offset.
    */
   public String getExternalPath()
   {
      StringBuffer buf = new StringBuffer();
      // Components 0 and 1 of the node path are skipped, so the string starts below them;
      // fromExternalPath starts at the document element to match.
      Node[] np = getNodePath().getPath();

      // Only the text or attribute component, or a final element component, consumes the offset;
      // for text it grows by preceding sibling text.
      int offset = getOffset();
      for (int i = 2; i < np.length; i++) {
         switch (np[i].getNodeType()) {
            case Node.ELEMENT_NODE: {
               buf.append("/");

               String tag = ((Element) np[i]).getTagName();
               buf.append(tag);
               // count number of previous tags in order to see if we
               // have to encode an index
               int ecount = countElements(tag, np[i].getPreviousSibling());
               if (ecount > 0) {
                  buf.append("[");
                  buf.append(ecount);
                  buf.append("]");
               }

               // if last component, also write the offset within the element
               if (i == np.length - 1) {
                  buf.append(":");
                  buf.append(offset);
               }
               break;
            }
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE: {
               buf.append("/#TEXT:");

               // need to accommodate for all previous text characters
               offset += countText(np[i].getPreviousSibling());
               buf.append(Integer.toString(offset));
               break;
            }
            case Node.ATTRIBUTE_NODE: {
               buf.append("/#ATTR[");
               buf.append(((Attr) np[i]).getName());
               buf.append("]:");
               buf.append(Integer.toString(offset));
               break;
            }
         }
      }

      return buf.toString();
   }

   /** Rebuild a position from a path created by getExternalPath(). */
   public static Position fromExternalPath(Document doc, String path)
   {
      int offset = 0;
      Node current = doc.getDocumentElement();

      int idx;
      // the offset is always the last component, tag names may contain ':'
      if ((idx = path.lastIndexOf(':')) >= 0) {
         // Only the last ':' is taken as the offset separator, so a ':' inside a tag name is left
         // in the path. A non-numeric suffix throws NumberFormatException.
         offset = Integer.valueOf(path.substring(idx + 1));
         path = path.substring(0, idx);
      }

      StringTokenizer tok = new StringTokenizer(path, "/", false);
      while (tok.hasMoreTokens()) {
         String iname = null;

         String tag = tok.nextToken();
         // The '[' is only treated as an index when it is not the first character; the last
         // character is assumed to be the closing ']'.
         if ((idx = tag.indexOf('[')) > 0) {
            iname = tag.substring(idx + 1, tag.length() - 1);
            tag = tag.substring(0, idx);
         }
         if (tag.equals("#TEXT")) {
            // cycle through the text children until offset characters are consumed
            int to = 0;
            for (Node n = current.getFirstChild(); n != null; n = n.getNextSibling()) {
               // in accord with Util.nodeLength():
               if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                  current = n;
                  int tlen = ((Text) n).getLength();
                  // Consumes text nodes until the remaining offset fits. E.g. offset 6 over
                  // lengths 4 and 3 ends at the second node with offset 2. If the text is too
                  // short, it ends on the last text node at its full length.
                  to = offset;
                  if (offset <= tlen) {
                     break;
                  }

                  to = tlen;
                  offset -= tlen;
               }
            }
            offset = to;
         }
         else if (tag.equals("#ATTR")) {
            if (iname != null) {
               // The element lookup assumes current is an Element at this point, and an unknown
               // name leaves current null.
               current = ((Element) current).getAttributeNode(iname);
            }
            else {
               offset = 0;
            }
         }
         else {     // element
            int index = iname != null ? Integer.valueOf(iname) : 0;

            boolean found = false;
            for (Node n = current.getFirstChild(); n != null; n = n.getNextSibling()) {
               if (n.getNodeType() != Node.ELEMENT_NODE) continue;
               if (!tag.equals(((Element) n).getTagName())) continue;

               // decrement index for every element with the tag and select if 0
               if (index-- == 0) {
                  current = n;
                  found = true;
                  break;
               }
            }
            // if the index was not found, use offset 1 and stop
            if (!found) {
               // An unmatched element stops parsing and returns the deepest found node with offset
               // 1, discarding any remaining components.
               offset = 1;
               break;
            }
         }
      }

      return new Position(current, offset);
   }

   //
   // Delegate NodePath methods, updating when needed:
   //

   public int getDepth()
   {
      return getNodePath().getDepth();
   }

   public Node[] getPath()
   {
      return getNodePath().getPath();
   }

   public int getIndex(int depth)
   {
      return getNodePath().getIndex(depth);
   }

   public Node commonNode(Position pos)
   {
      return getNodePath().commonNode(pos.getNodePath());
   }

   /** Return child of parent on the path of this position. */
   public Node getChild(Node parent)
   {
      return getNodePath().getChild(parent);
   }

   public Element commonElement(Position pos)
   {
      Node n = getNodePath().commonNode(pos.getNodePath());
      if (n == null) return null;

      // if the common node is the element this position is outside of,
      // select the parent as selection element.
      if (n.getNodeType() == Node.ELEMENT_NODE
          && (!isSet(FLAG_OUTSIDE) || n != m_node)) {
         return (Element) n;
      }

      n = Util.getParentNode(n);
      // Assumes the common node has a parent; a null parent would throw here.
      if (n.getNodeType() == Node.ELEMENT_NODE) {
         return (Element) n;
      }

      return null;
   }

   /** Call this when extending a selection forward. */
   public Node getForwardNode()
   {
      Node n = getNode();
      // At the end of its node, extending forward continues with the next sibling, or the parent
      // after the last child.
      if (n != null && m_offset == Util.nodeLength(n)) {
         Node next = n.getNextSibling();
         // if this is the last child, return the parent
         if (next == null) {
            return n.getParentNode();
         }
         return next;
      }
      return n;
   }

   /** Call this when extending a selection backward. */
   public Node getBackwardNode()
   {
      Node n = getNode();
      if (n != null && m_offset == 0) {
         Node prev = n.getPreviousSibling();
         // if this is the first child, return the parent
         if (prev == null) {
            return n.getParentNode();
         }
         return prev;
      }
      return n;
   }

   /** Return child of parent occurring after position. */
   public Node getForwardChild(Node parent)
   {
      Node n = getNodePath().getChild(parent);
      if (n != null
          && n.getNodeType() == Node.ELEMENT_NODE
          && isSet(FLAG_OUTSIDE)
          && n == m_node
          && m_offset != 0) {
         return n.getNextSibling();
      }
      return n;
   }

   /** Return child of parent occurring before position. */
   public Node getBackwardChild(Node parent)
   {
      Node n = getNodePath().getChild(parent);
      if (n != null
          && n.getNodeType() == Node.ELEMENT_NODE
          && isSet(FLAG_OUTSIDE)
          && n == m_node
          && m_offset == 0) {
         return n.getPreviousSibling();
      }
      return n;
   }

   /** Return true if n is on the node path of this position. */
   public boolean inside(Node n)
   {
      return n != null && getNodePath().inside(n);
   }

   /** Return true if arg position describes the same position as this. */
   public boolean equals(Position pos)
   {
      update();

      return pos != null
          && m_node == pos.getNode()
          && m_offset == pos.m_offset
          // require the outside flag to have the same setting since outside nodes
          // cannot be compared by (node, offset)
          && isSet(FLAG_OUTSIDE) == pos.isSet(FLAG_OUTSIDE);
   }

   public boolean before(Position pos)
   {
      update();

      // shortcut
      if (pos.m_node == m_node) {
         // Same node: only offsets decide, and equal offsets are not before. The outside flag is
         // ignored here.
         return pos.m_offset > m_offset;
      }

      Node[] path1 = getPath();
      Node[] path2 = pos.getPath();

      // cycle until we find something not common:
      int i = 0;
      for (; i < path1.length && i < path2.length && path1[i] == path2[i]; i++) {
      }

      // following conditions also ensure we don't index past array
      if (i == path2.length) {
         // the other node is on this path, so consider this 'before'
         // if and only if the other offset is not at its beginning:
         return pos.m_offset > 0;
      }
      else if (i == path1.length) {
         // symmetry
         return m_offset == 0;
      }
      // compare indices of concurrent position:
      return getIndex(i) < pos.getIndex(i);
   }

   @Override
   public String toString()
   {
      String str;

      if (m_node == null) {
         str = "(null)";
      }
      else {
         str = m_node.toString();
      }

      str = ("Position: " + str + " " + Integer.toString(m_offset));

      if ((m_flags & FLAG_OUTSIDE) != 0) {
         str += " (Outside)";
      }

      return str;
   }
}
