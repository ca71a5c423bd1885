/*
 * Edits list structures in the document tree through the engine. Indenting wraps a paragraph or a
 * selection into a list item, joining neighbouring lists of the same editor. Outdenting moves an
 * item's content back out to the enclosing paragraph level, splitting the list when the item sits
 * in its middle. Both paths return the caret position the UI should use next. The two moveContent
 * overloads move a node's children, drop the emptied node, and carry the caret along when it was
 * inside that node.
 */
package jalnevia.list.editor;

import jalnevia.editor.EditorEngine;
import jalnevia.editor.EditorUI;
import jalnevia.editor.ElementEditor;
import jalnevia.editor.ElementEditorUI;
import jalnevia.view.Position;
import jalnevia.view.Util;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ListEditor extends ElementEditor {
  public ListEditor(EditorEngine engine) {
    super(engine);
    inititalizeHTMLImport();
  }

  public ElementEditorUI createUI(EditorUI ui) { return new ListEditorUI(this, ui); }

  /**
   * An item without children is treated as a request to leave the list, so it is outdented instead
   * of being split into a new item.
   */
  public Position newParagraph(Element pe, Position pos) {
    if(pe.getFirstChild() != null)
      return super.newParagraph(pe, pos);
     else
      return splitParagraphTree(pos, pe, (Element) pe.getParentNode());
  }

  /* moves child out of its list parent into the enclosing paragraph level,
     splitting the list if child is in its middle; returns the new position */
  public Position splitParagraphTree(Position pos, Node child, Element parent) {
    Element pp = m_engine.getParagraph(parent);
    // At the document root, or when the paragraph above is not an element, nothing is moved and
    // the caret goes to offset 1 of parent.
    if(parent == m_engine.getRootNode() || pp.getNodeType() != Node.ELEMENT_NODE)
      return new Position(parent, 1);
      
    /* child is the last one in parent */
    if(Util.parentEmptyAfter(child)) {
      // When child is the only item and whitespace separates the list from its neighbours, its
      // content goes straight into the enclosing paragraph in front of the list; otherwise a new
      // paragraph element receives it.
      if((Util.isTrailingWhitespace(child.getFirstChild()) || Util.isHeadingWhitespace(parent.getPreviousSibling()))
           && m_engine.isParagraph(pp)
           && Util.parentEmptyBefore(child)) 
      {
        pos = moveContent(pp, child, parent, pos);
      } else {
        Element npe = addParagraphElement(pp, parent, 1);
        pos = moveContent(npe, child, pos);
      }
      removeElement(parent);                                        
    } else if(Util.parentEmptyBefore(child)) {
      Element npe = addParagraphElement(pp, parent, 0);
      pos = moveContent(npe, child, pos);
    } else { 
      // split the list: everything after child goes into a copy of parent
      Element nl = (Element) parent.cloneNode(false);
      Element lpe = addParagraphElement(pp, parent, 1);
      // If the new paragraph element may hold content, the clone goes inside it; otherwise it goes
      // next to it in its parent.
      if (m_engine.getDocumentStructure().hasContent(lpe))
        m_engine.appendChild(lpe, nl);
      else
        m_engine.appendNode(lpe.getParentNode(), lpe, nl);
      Element npe = addParagraphElement(pp, parent, 1);
      m_engine.moveTail(nl, child.getNextSibling());
      pos = moveContent(npe, child, pos);
    }

    return pos;
  }

  /**
   * Moves pe's children into npe, or in front of npe in npe's parent when npe may not hold
   * content, and then removes pe. A caret inside pe moves to offset 0 of npe. When npe is pe,
   * nothing changes.
   */
  public Position moveContent(Element npe, Node pe, Position pos) {
    if(npe == pe)
      return pos;

    if(pos.getNode() == pe)
      pos = new Position(npe, 0);

    if (m_engine.getDocumentStructure().hasContent(npe))
      m_engine.moveTail(npe, pe.getFirstChild());
    else
      m_engine.moveTail(npe.getParentNode(), pe.getFirstChild(), npe);
    m_engine.removeChild(pe.getParentNode(), pe);

    return pos;
  }

  public Position moveContent(Element npe, Node pe, Node ref, Position pos) {
    if(npe == pe)
      return pos;

    // A caret inside pe is set to offset Util.nodeLength(npe), after npe's existing content, or to
    // 0 when npe has no children.
    if(pos.getNode() == pe) {
      Node n;
      if((n = npe.getLastChild()) != null)
        pos = new Position(npe, Util.nodeLength(npe));
      else
        pos = new Position(npe, 0);
    }
    m_engine.moveTail(npe, pe.getFirstChild(), ref);
    m_engine.removeChild(pe.getParentNode(), pe);

    return pos;
  }

  public Position createListElement(Position pos)
  {
    Element li = m_engine.createElement("li");
    pos = m_engine.insertElement(pos, li);

    return pos;
  }
  
  /* joins the paragraph at pos with neighbouring lists of this editor,
     or creates a new list, and returns where to insert the list item */ 
  private Position mergeParagraphTree(final Position pos) {
    Element list_before, list_after;
    list_before = list_after = null;

    Element pe;
    if((pe = m_engine.getParagraph(pos)) == null) {
      return pos;
    }

    Element prev, next;
    // A list counts as "before" only if it is the last element child of the previous sibling
    // element, is followed by trailing whitespace, and is edited by this editor; the "after" check
    // mirrors this with the first child of the next element.
    if((prev = Util.prevElement(pe.getPreviousSibling())) != null) {
      Element e;
      if((e = Util.lastChildElement(prev)) != null) {
        if(Util.isTrailingWhitespace(e.getNextSibling()) &&
           m_engine.getEditor(e) == this)
        { 
          list_before = e;
        }
      }
    }

    if((next = Util.nextElement(pe.getNextSibling())) != null) {
      Element e;
      if((e = Util.firstChildElement(next)) != null) {
        if(Util.isHeadingWhitespace(e.getPreviousSibling()) &&
           m_engine.getEditor(e) == this)
        {
          list_after = e;
        }
      }
    }
      
    // Because && short-circuits, removeElement(pe) runs only once a neighbouring list has been
    // found; if removal fails, the next case is tried.
    if(list_before != null && removeElement(pe)) 
    {
      // Place cursor at the end
      Position np = new Position(Util.lastChildElement(list_before), 1, 1);
      /* merge list_after into list_before if any */ 
      if(list_after != null) {
        // With lists on both sides, the items of the following list join the preceding one. The
        // emptied following list and its wrapper element are then removed, so one list remains.
        m_engine.moveTail(list_before, list_after.getFirstChild());
        Element parent;
        parent = (Element) list_after.getParentNode(); 
        removeElement(list_after);
        removeElement(parent);
      }

      return np;
    } else if(list_after != null && removeElement(pe)) {
      // Position cursor inside list at beginning
      return new Position(list_after, 0, 0);
    } else if(m_engine.getEditor(pe) == this) {
      // insert a new list of the same type
      Element list = (Element)pe.getParentNode();
      // When pe is itself edited by this editor, a new empty list of its parent's kind is
      // inserted. It goes after prev if pe could be removed, and at pos otherwise.
      if(prev != null && removeElement(pe))
      {
        return m_engine.insertElement(new Position(prev, 1, 0), (Element)list.cloneNode(false));
      } else {
        return m_engine.insertElement(pos, (Element)list.cloneNode(false));
      }
    }

    return pos;
  }

  /**
   * The paragraph's children are taken out first so that it is empty for mergeParagraphTree. They
   * are then put back inside the new li element, at the position that merge chose.
   */
  public Position indent(Position pos) {    
    final Element pe = m_engine.getParagraph(pos);

    DocumentFragment cf = m_engine.createDocumentFragment();
    m_engine.moveTail(cf, pe.getFirstChild());
    Position np = mergeParagraphTree(pos);
    Position newPos = createListElement(np);
    m_engine.insertFragment(newPos, cf.getFirstChild(), cf.getLastChild(), true);
    return newPos;
  }

  public Position indent(Position pos, Position sp, Position ep) {
    /* 1 when the caret is at the selection end */
    int offset = 0;
    // This is a reference comparison, so the caret counts as being at the end only when the very
    // same Position object is passed as ep.
    if(ep == pos)
      offset = 1;

    DocumentFragment cf = m_engine.createDocumentFragment();
    
    final Element pe = m_engine.getParagraph(sp);
    m_engine.cut(sp, ep, cf, true, false);
    m_engine.getUndoManager().setPreviewText(cf);
    
    if(Util.isTrailingWhitespace(pe.getFirstChild()))
      pos = new Position(pe, 0);
    else
      pos = new Position(pe, 1);
    Position newPos = createListElement(pos);
    m_engine.insertFragment(newPos, cf.getFirstChild(), cf.getLastChild(), true);

    if(offset == 0)
      return newPos;
    
    Element e;
    // With the caret at the selection end, the loop skips forward over the following paragraph
    // siblings. For example, an li followed by two paragraphs yields offset 1 of the second
    // paragraph.
    for(e = newPos.getElement(); e.getNextSibling() != null && m_engine.isParagraph(e.getNextSibling()); e = (Element) e.getNextSibling())
      ;
    return new Position(e, 1);
  }
  
  public Position outdent(Position pos) { 
    Element li = m_engine.getParagraph(pos);
    return splitParagraphTree(pos, li, (Element) li.getParentNode()); 
  }

  public Position outdent(Position pos, Position sp, Position ep) {
    Element li = m_engine.getParagraph(sp);
    Element eli = m_engine.getParagraph(ep);
    Element ne;
    while(li != null) {
      // The next item is read before splitting, because splitParagraphTree moves li out of its
      // list. The loop stops after the end item, or when no element follows.
      ne = Util.nextElement(li.getNextSibling());
      pos = splitParagraphTree(pos, li, (Element) li.getParentNode());
      if(li == eli)
        break;
      
      li = ne;
    }
    
    return null;
  }
  
  public void mergeSame(Element top, Element se, Element ee) {
    // ee is handled only when it is neither top nor se. When se is top, ee is removed without its
    // children being moved first.
    if(ee != top && ee != se) {
      if(se != top)
        m_engine.moveTail(se, ee.getFirstChild());
      removeElement(ee);
    }
  }
  
  protected Element mergeParent(Element top, Element e) {
    if(e != null && e != top)
      return (Element) e.getParentNode();
     else
      return top;
  }
  
  /**
   * Only li elements accept content, and only from paragraphs; canGiveContent likewise lets only
   * li elements give up theirs.
   */
  protected boolean canTakeContent(Element source, Element dest) {
    return dest.getTagName().equals("li") && m_engine.isParagraph(source);
  }

  protected boolean canGiveContent(Element e) {
    return e.getTagName().equals("li");
  }

  protected void inititalizeHTMLImport() {
    m_engine.getStyleSheet();
  }
}
