package jalnevia.richtext.editor;

import jalnevia.editor.EditorEngine;
import jalnevia.editor.EditorUI;
import jalnevia.editor.ElementEditor;
import jalnevia.editor.ElementEditorUI;
import jalnevia.editor.NodeRange;
import jalnevia.view.Position;
import jalnevia.view.Util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * RichTextEditor Document editor for rich-text documents Provides processing
 * for inline styles
 */
public class RichTextEditor extends ElementEditor {

   /**
    * Constructor
    * 
    * @param e -
    *           editor's engine
    */
   public RichTextEditor(EditorEngine e) {
      super(e);
   }

   /**
    * Creates UI for editor
    * 
    * @param ui -
    *           editor's UI
    */
   public ElementEditorUI createUI(EditorUI ui) {
      return new RichTextEditorUI(this, ui);
   }    

   /**
    * Requests element to can give content for others
    * 
    * @param e -
    *           element to give its content
    */
   protected boolean canGiveContent(Element e) {
      // Both content-transfer hooks refuse, so rich-text elements are never merged by giving or
      // taking content.
      return false;
   }

   /**
    * Checks the destination element to can take content of source element
    * 
    * @param source -
    *           source element for absorbing
    * @param dest -
    *           destination element to absorb source
    */
   protected boolean canTakeContent(Element source, Element dest) {
      return false;
   }

   /**
    * Merges sources from parent of <b>e</b> as a resource from parents
    * 
    * @param top -
    *           top-level element
    * @param e -
    *           source element
    * 
    * @return absorbing element for merging
    */
   protected Element mergeParent(Element top, Element e) {
      if (e == null || e == top) {
         return e;
      }
      // The loop climbs at least once, then stops at top, at a paragraph, at an element owned by
      // another editor, or at null.
      do {
         e = (Element) e.getParentNode();
      } while (e != null && e != top && !m_engine.isParagraph(e)
            && m_engine.getEditor(e) == this);
      return e;
   }

   /**
    * Merges sources from the same element
    * 
    * @param top -
    *           top-level element
    * @param se -
    *           first element
    * @param ee -
    *           last element
    */
   public void mergeSame(Element top, Element se, Element ee) {
      Element pse, pee;
      // When ee is top there is nothing to merge. When only se is top, ee is removed if empty.
      if (ee == top) {
         return;
      } else if (se == top) {
         removeEmptyElement(ee);
         return;
      }
      pse = (Element) se.getParentNode();
      pee = (Element) ee.getParentNode();
      // The two elements are merged only when they are siblings or both sit directly in
      // paragraphs, and ee can be presented as se's tag. The assignment to ee happens only when
      // the first test passes.
      if ((pse == pee || m_engine.isParagraph(pse) && m_engine.isParagraph(pee))
            && (ee = getFormattingAsTag(ee, se.getTagName())) != null) {
         m_engine.moveTail(se, ee.getFirstChild());
         m_engine.removeElement(ee);
      }
   }

   /**
    * =============================================== Range formatting
    * operations ===============================================
    */

   /**
    * Sets formatting to range of text
    * 
    * @param parent -
    *           parent node of range
    * @param fn -
    *           first node of range
    * @param ln -
    *           last node of range
    * @param tag -
    *           name of formatting tag (b, u, i)
    */
   private void setNodeRangeFormatting(Node parent, Node fn, Node ln, String tag) {
      Node nn;
      Element ne;
      // Starting from fn's previous sibling lets the new range join an adjacent same-tag element
      // instead of creating a second one.
      ne = createOrMerge(parent, fn != null ? fn.getPreviousSibling() : null,
            tag);
      // This moves nodes one at a time up to and including ln. The next sibling is read first
      // because appendChild detaches n.
      for (Node n = fn; n != null; n = nn) {
         nn = n.getNextSibling();
         m_engine.appendChild(ne, n);
         if (n == ln) {
            break;
         }
      }
      mergeFollowing(ne, tag);
      // split existing tag
      removeNodeRangeFormatting(ne, ne.getFirstChild(), ne.getLastChild(), tag);
      // normalize
      m_engine.normalize(parent);
   }

   /**
    * Join tail of formatting tag with subsequent element
    * 
    * @param ne -
    *           new element
    * @param tag -
    *           name of formatting tag (b, u, i)
    */
   private void mergeFollowing(Element ne, String tag) {
      Element fe;
      // Only a following element separated by whitespace alone is joined. The whitespace between
      // is moved into ne so that it stays in order.
      if ((fe = Util.nextElement(ne.getNextSibling())) != null
            && Util.whitespaceBetween(ne, fe)
            && (fe = getFormattingAsTag(fe, tag)) != null) {
         for (Node n = ne.getNextSibling(), next; n != fe; n = next) {
            next = n.getNextSibling();
            m_engine.appendChild(ne, n);
         }
         m_engine.moveTail(ne, fe.getFirstChild());
         m_engine.removeChild(fe.getParentNode(), fe);
      }
   }

   /**
    * Returns element, which representing a subtree with needed formatting
    * 
    * @param e -
    *           subtree
    * @param tag -
    *           name of formatting tag (b, u, i)
    */
   private Element getFormattingAsTag(Element e, String tag) {
      if (e.getTagName().equals(tag)) {
         return e;
      }
      Element ce;
      // A wrapper whose only child element has the wanted tag, with only whitespace around that
      // child, is turned inside out so that the tag is outermost. Example: <i><b>x</b></i> becomes
      // <b><i>x</i></b>.
      if ((ce = Util.firstChildElement(e)) == Util.lastChildElement(e)
            && ce != null && ce.getTagName().equals(tag)
            && Util.isHeadingWhitespace(ce.getPreviousSibling())
            && Util.isTrailingWhitespace(ce.getNextSibling())) {
         // switch elements <b><i> => <i><b>
         replaceElement(ce, e.getTagName());
         return replaceElement(e, tag);
      }
      return null;
   }

   /**
    * Creates element with needed tag during parent having range between left and
    * right ends. Also tries to merge with previous sibling element, if it
    * satisfies all needed restrictions
    * 
    * @param parent -
    *           parent of range
    * @param prev -
    *           before node for inserting element
    * @param tag -
    *           name of formatting tag
    * 
    * @return new element for given tag
    */
   private Element createOrMerge(Node parent, Node prev, String tag) {
      Node until, next;
      Element ne;
      // prev is non-null whenever prevElement returns an element, which makes reading its next
      // sibling valid. The nodes between the merged element and until are pulled inside it.
      if ((ne = Util.prevElement(prev)) != null
            && Util.whitespaceBetween(ne, until = prev.getNextSibling())
            && m_engine.getEditor(ne) == this
            && (ne = getFormattingAsTag(ne, tag)) != null) {
         for (Node n = ne.getNextSibling(); n != null && n != until; n = next) {
            next = n.getNextSibling();
            m_engine.appendChild(ne, n);
         }
      } else {
         // create element
         ne = m_engine.createElement(tag);
         // With no previous node, the new element is placed first in the parent.
         if (prev != null) {
            m_engine.appendNode(parent, prev, ne);
         } else {
            m_engine.prependNode(parent, prev, ne);
         }
      }
      return ne;
   }

   /**
    * Applies tag formatting at position <b>pos</b>
    * 
    * @param pos -
    *           position
    * @param tag -
    *           name of formatting tag
    * 
    * return modified position
    */
   public Position setFormatting(Position pos, String tag) {
      Node pn = pos.getElement();
      Element top = null;
      // find starting level
      while (pn != null && pn.getNodeType() == Node.ELEMENT_NODE
            && pn != m_engine.getRootNode()) {
         top = (Element) pn;
         if (m_engine.getEditor(top) == this || m_engine.isParagraph(top)) {
            break;
         }
         pn = top.getParentNode();
      }
      if (top == null) {
         return null;
      }
      // check if to split node
      Node cur, prev;
      cur = pos.getChild(top);
      prev = null;
      // A position on the element itself with flag 1 set means a cursor between children: offset 0
      // inserts before cur, any other offset inserts after it.
      if (cur == pos.getNode() && cur.getNodeType() == Node.ELEMENT_NODE
            && pos.isSet(1)) {
         if (pos.getOffset() == 0) {
            prev = cur.getPreviousSibling();
         } else {
            prev = cur;
         }
         cur = null;
      }
      // if to split node before cur
      if (cur != null && cur != top) {
         // A whole element under the cursor is wrapped as it is, and the method returns null,
         // meaning no new caret position.
         if (cur.getNodeType() == Node.ELEMENT_NODE) {
            Element ne = createOrMerge(top, cur.getPreviousSibling(), tag);
            m_engine.appendChild(ne, cur);
            mergeFollowing(ne, tag);
            m_engine.normalize(top);
            return null;
         } else if (cur.getNodeType() == Node.TEXT_NODE
               || cur.getNodeType() == Node.CDATA_SECTION_NODE) {
            if (pos.getOffset() == 0) {
               prev = cur.getPreviousSibling();
            } else if (pos.getOffset() == Util.nodeLength(cur)) {
               prev = cur;
            } else {
               // A text node is split at the offset: the head becomes a new node inserted before
               // cur, so the new element goes between the two halves.
               prev = m_engine.createTextNode(cur.getTextContent().substring(0,
                     pos.getOffset()));
               m_engine.removeText(cur, 0, pos.getOffset());
               m_engine.prependNode(cur.getParentNode(), cur, prev);
            }
         }
      } else if (cur == null && prev == null && pos.getOffset() == 1) {
         prev = top.getLastChild();
      }
      Element ne = createOrMerge(top, prev, tag);
      m_engine.normalize(ne);
      // The caret goes to the end of the new element's content, or into the element when it is
      // empty.
      if (ne.getLastChild() != null) {
         pos = new Position(ne.getLastChild(), Util
               .nodeLength(ne.getLastChild()), 1);
      } else {
         pos = new Position((Node) ne, 0);
      }
      // normalize everything after new element
      mergeFollowing(ne, tag);
      // normalize all top-level
      m_engine.normalize(top);
      return pos;
   }

   /**
    * =============================================== Splitting methods
    * ===============================================
    */

   /**
    * Splits range between <b>fn</b> and <b>ln</b> and excludes whitespaces
    * from range
    * 
    * @param top -
    *           top-level node
    * @param sp -
    *           starting position
    * @param ep -
    *           end position
    * @param expand -
    *           indicate to include whitespace into range, if <b>expand</b>
    *           is true
    */
   public NodeRange splitNodeRange(Node top, Position sp, Position ep,
         boolean expand) {
      // The positions are ordered first, so sp is never after ep.
      if (!sp.before(ep)) {
         Position tp = sp;
         sp = ep;
         ep = tp;
      }
      // With expand false, both ends move inward past whitespace, so the formatting does not cover
      // leading or trailing blanks. With expand true, both ends move outward.
      sp = trimPosition(sp, expand);
      ep = trimPosition(ep, !expand);
      int eo = ep.getOffset();
      int so = sp.getOffset();
      if (sp.getNode() == ep.getNode()) {
         // The ends crossed while trimming, for example when the selection is only whitespace, so
         // there is no range.
         if (eo < so) {
            return null;
         }
         // In the same node, the split before so shifts the text, so the end offset is taken
         // relative to the new start. Example: so 3 and eo 8 become eo 5.
         ep = new Position(ep, eo -= so);
      }
      Node fn = sp.getChild(top);
      Node ln = ep.getChild(top);
      Node nn;
      if (fn != null) {
         if (fn.getNodeType() == Node.TEXT_NODE
               || fn.getNodeType() == Node.CDATA_SECTION_NODE) {
            nn = m_engine.splitTextBefore((Text) fn, so);
            if (nn == null) {
               // If no split happened, the range starts at this node when the offset is 0, and
               // otherwise at the next one.
               fn = so == 0 ? fn : fn.getNextSibling();
            }
         } else {
            m_engine.recursiveSplitNode(fn, sp, false);
         }
      } else {
         fn = top.getFirstChild();
      }
      if (ln != null) {
         if (ln.getNodeType() == Node.TEXT_NODE
               || ln.getNodeType() == Node.CDATA_SECTION_NODE) {
            nn = m_engine.splitTextAfter((Text) ln, eo);
            if (nn == null) {
               // If no split happened at offset 0, the range ends before ln.
               ln = eo == 0 ? ln.getPreviousSibling() : ln;
            }
         } else {
            m_engine.recursiveSplitNode(ln, ep, true);
         }
      } else {
         ln = top.getLastChild();
      }
      return new NodeRange(top, fn, ln);
   }

   /**
    * Returns new position by trimming given position
    * 
    * @param pos -
    *           given position
    * @param backward -
    *           split direction
    */
   private Position trimPosition(Position pos, boolean backward) {
      Node n = pos.getNode();
      if (n.getNodeType() != Node.TEXT_NODE
            && n.getNodeType() != Node.CDATA_SECTION_NODE) {
         return pos;
      }
      int off = pos.getOffset();
      String text = n.getTextContent();
      if (backward) {
         // backward moves left past whitespace and forward moves right. A new Position is built
         // only when the offset changed.
         while (off > 0 && Character.isWhitespace(text.charAt(off - 1))) {
            off--;
         }
      } else {
         while (off < text.length() && Character.isWhitespace(text.charAt(off))) {
            off++;
         }
      }
      if (off != pos.getOffset()) {
         pos = new Position(pos, off);
      }
      return pos;
   }

   /**
    * =============================================== Other processing methods
    * ===============================================
    */

   /**
    * Applies tag formatting to range <b>sp</b> <b>ep</b>
    * 
    * @param sp -
    *           starting position
    * @param ep -
    *           ending position
    * @param tag -
    *           name of formatting tag
    */
   public void setSelectionFormatting(Position sp, Position ep, String tag) {
      Node n, common, top;
      common = sp.commonElement(ep);
      // calculate top-level
      top = common;
      // top rises to the nearest paragraph or the root.
      while (top != null && top != m_engine.getRootNode()
            && !m_engine.isParagraph(top)) {
         top = top.getParentNode();
      }
      // top then descends through this editor's formatting elements on sp's path. When one already
      // has the tag, the selection is already formatted and nothing changes.
      while (top != common && tag != null
            && m_engine.getEditor(n = sp.getChild(top)) == this) {
         if (((Element) n).getTagName().equals(tag)) {
            return;
         }
         top = n;
      }
      NodeRange r;
      if ((r = splitNodeRange(top, sp, ep, false)) != null) {
         setNodeRangeFormatting(top, r.m_first, r.m_last, tag);
      }
   }

   /**
    * Removes tag formatting from range <b>fn</b> <b>ln</b>
    * 
    * @param parent -
    *           parent of range
    * @param n - 
    *           first node of range
    * @param ln - 
    *           last node of range
    * @param tag -
    *           name of formatting tag
    */
   private void removeNodeRangeFormatting(Node parent, Node n, Node ln, String tag) {
      Node nn;
      while (n != null) {
         nn = n.getNextSibling();
         if (n.getNodeType() == Node.ELEMENT_NODE
               && m_engine.getEditor(n) == this) {
            // Children are handled first, so nested matches are unwrapped before their parent is
            // unwrapped. A null tag removes every rich-text element.
            removeNodeRangeFormatting(n, n.getFirstChild(), n.getLastChild(), tag);
            if (tag == null || ((Element) n).getTagName().equals(tag)) {
               // move tail of element
               m_engine.moveTail(parent, n.getFirstChild(), n);
               m_engine.removeChild(parent, n);
            }
         }
         if (n == ln) {
            break;
         }
         n = nn;
      }
   }

   /**
    * Removes elements, which have <b>edit</b> same tag,
    * and parent of which has not <b>edit</b> same tag
    * 
    * @param pos- 
    *           starting position 
    * @param tag - 
    *           name of formatting tag
    * if <b>tag</b> is null, then removes all formatting elements
    * 
    * returns modified position
    */
   public Position removeFormatting(Position pos, String tag) {
      Element e = pos.getElement();
      Element fe = null, ie = null, oe = null;
      // find starting level
      while (e != null && e != m_engine.getRootNode()
            && !m_engine.isParagraph(e) && m_engine.getEditor(e) != this) {
         e = (Element) e.getParentNode();
      }
      // When the cursor is inside an element that this editor does not own, the formatting is
      // removed from the whole child of the starting level instead, and null is returned.
      if (e != pos.getElement()) {
         Node cn = pos.getChild(e);
         removeSelectionFormatting(new Position(cn, 0, 1),
               new Position(cn, 1, 1), tag);
         return null;
      }
      // find formatting tag for
      while (!m_engine.isParagraph(e)
            && m_engine.getEditor(e) == this) {
         fe = e;
         e = (Element) fe.getParentNode();
         if (fe.getTagName().equals(tag)) {
            break;
         }
         // create new element sibling
         if (tag != null) {
            Element ne;
            if (m_engine.getDocumentStructure().nodeEmpty(fe)) {
               ne = fe;
               m_engine.removeChild(e, ne);
            } else {
               ne = m_engine.createElement(fe.getTagName());
            }
            if (ie == null) {
               ie = ne;
               oe = ne;
            } else {
               m_engine.appendNode(ne, null, oe);
               oe = ne;
            }
         }
      }
      if (fe == null) {
         return null;
      }
      // split formatting element
      Node parent = fe.getParentNode();
      Node ne;
      int noff;
      // An empty target element is just removed. Otherwise it is split at the caret, and ne/noff
      // say where the caret lands.
      if (m_engine.getDocumentStructure().nodeEmpty(fe)) {
         ne = fe.getPreviousSibling();
         noff = ne != null ? Util.nodeLength(ne) : 0;
         m_engine.removeElement(fe);
      } else {
         if (pos.getNode() != fe) {
            if ((ne = m_engine.recursiveSplitNode(fe, pos,
                  pos.getOffset() != 0)) != null) {
               noff = pos.getOffset() == 0 ? Util.nodeLength(ne) : 0;
            } else {
               noff = pos.getOffset() == 0 ? 0 : 1;
            }
         } else {
            ne = fe;
            noff = pos.getOffset();
         }
      }
      // The rebuilt chain of other formats is inserted at the split point, and the caret goes
      // inside its innermost element.
      if (ie != null) {
         if (ne != null) {
            if (noff > 0) {
               m_engine.appendNode(parent, ne, oe);
            } else {
               m_engine.prependNode(parent, ne, oe);
            }
         } else if (noff > 0) {
            m_engine.appendChild(parent, oe);
         } else {
            m_engine.prependNode(parent, null, oe);
         }
         pos = new Position((Node) ie, 0);
      } else if (ne != null) {
         pos = new Position(ne, noff, 1);
      } else {
         pos = new Position(parent, noff);
      }
      return pos;
   }

   /**
    * Finds nearest formatting element enclosing <b>pos</b>.
    * 
    * @param top -
    *           element where the search stops
    * @param pos -
    *           position to start search from
    * @param tag -
    *           name of formatting tag
    * 
    * @return result of search if successful
    */
   public Element getFormattingElement(Node top, Position pos, String tag) {
      Element e = pos.getElement();
      // The search stops at top, the root, a paragraph or an element owned by another editor.
      while (e != null && e != top && e != m_engine.getRootNode()
            && !m_engine.isParagraph(e) && m_engine.getEditor(e) == this) {
         if (e.getTagName().equals(tag)) {
            return e;
         }
         e = (Element) e.getParentNode();
      }
      return null;
   }

   /**
    * Removes elements, which have <b>edit</b> same tag
    * 
    * @param sp -
    *           starting position of interval
    * @param ep -
    *           ending position of interval
    * @param tag -
    *           name of formatting tag. if <b>tag</b> is null,
    *           then removes all formatting elements
    */
   public void removeSelectionFormatting(Position sp, Position ep, String tag) {
      Node n, fn, ln, top, common;
      boolean inside = false;
      common = sp.commonElement(ep);
      // find top-level
      top = common;
      while (top != null && top != m_engine.getRootNode()
            && !m_engine.isParagraph(top)) {
         top = top.getParentNode();
      }
      // find nested formatting root
      while (top != common && tag != null
            && m_engine.getEditor(n = sp.getChild(top)) == this) {
         if (((Element) n).getTagName().equals(tag)) {
            inside = true;
            break;
         }
         top = n;
      }
      NodeRange r;
      // When the selection lies inside a matching element, the range is split, with whitespace
      // included, and the formatting is removed across it.
      if (inside) {
         if ((r = splitNodeRange(top, sp, ep, true)) != null) {
            // remove formatting in whole range
            removeNodeRangeFormatting(top, r.m_first, r.m_last, tag);
            m_engine.normalize(top);
         }
      } else {
         // remove formatting in children
         fn = sp.getChild(top);
         ln = ep.getChild(top);
         // Otherwise, a range end inside a matching element splits that element's parents at the
         // end first, so that only the selected part loses the tag.
         if (getFormattingElement(top, sp, tag) != null) {
            // split all parents
            sp = trimPosition(sp, false);
            m_engine.recursiveSplitNode(fn, sp, false);
         }
         if (getFormattingElement(top, ep, tag) != null) {
            ep = trimPosition(ep, true);
            m_engine.recursiveSplitNode(ln, ep, true);
         }
         // remove formatting from children
         removeNodeRangeFormatting(top, fn, ln, tag);
         m_engine.normalize(top);
      }
   }
}
