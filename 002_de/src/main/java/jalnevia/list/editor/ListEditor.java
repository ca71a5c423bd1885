/*
 * Edits list structure in the DOM: new paragraphs inside items, splitting a list around an item,
 * and turning paragraphs into items and back. Indenting moves a paragraph's content aside, uses
 * mergeParagraphTree to join a neighbouring list or open a nested one, and then inserts a new li
 * holding that content. Outdenting and Enter in an empty item both go through splitParagraphTree.
 * That method moves an item's content out into a paragraph and splits off the following items into
 * a shallow copy of the list. Every change goes through the engine, and each method returns where
 * the caret should end up.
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

  public ElementEditorUI createUI(EditorUI ui) {
    return new ListEditorUI(this,ui);
  }

  /**
   * Enter in an empty item leaves or splits the list instead of adding another item.
   */
  public Position newParagraph(Element pe,Position pos) {
    if(pe.getFirstChild()!=null)
      return super.newParagraph(pe,pos);
    return splitParagraphTree(pos,pe,
			      (Element)pe.getParentNode());
  }

  public Position splitParagraphTree(Position pos,
				     Node child,Element parent) {

    // pp is the paragraph enclosing the list, used as the model for the paragraph the item's
    // content turns into.
    Element pp = m_engine.getParagraph(parent);

    // not in the list or paragraph is not element => position after parent
    if(parent==m_engine.getRootNode()||pp.getNodeType()!=Node.ELEMENT_NODE) {
      return new Position(parent, 1);
    }

    // The item is the last in the list: its content is moved out, and the list is removed if that
    // leaves it empty.
    if(Util.parentEmptyAfter(child)) {
      // if child is whitespace && paragraph empty
      if((Util.isTrailingWhitespace(child.getFirstChild())||
	  Util.isHeadingWhitespace(parent.getPreviousSibling()))&&
	 m_engine.isParagraph(pp)&&Util.parentEmptyBefore(child)) {
	// Whitespace next to the list and an empty enclosing paragraph let the content go into pp
	// itself, ahead of the list.
	pos = moveContent(pp,child,parent,pos);
      } else {
	Element npe = addParagraphElement(pp,parent,
					  1);
	pos = moveContent(npe,child,pos);
      }
      removeEmptyElement(parent);
    } else if(Util.parentEmptyBefore(child)) {
      Element npe = addParagraphElement(pp,parent,
					0);
      pos = moveContent(npe,child,pos);
    } else {
      // The item is in the middle, so the list is split in three. Earlier items stay, the item's
      // content becomes the paragraph npe, and later items move into the shallow copy nl.
      Element nl = (Element)parent.cloneNode(false);
      Element lpe = addParagraphElement(pp,parent,
					1);
      // nl goes inside lpe if that element can hold content, otherwise directly beside it.
      if(m_engine.getDocumentStructure().hasContent(lpe))
	m_engine.appendChild(lpe,nl);
      else
	m_engine.appendNode(lpe.getParentNode(),lpe,nl);
      Element npe = addParagraphElement(pp,parent,
					1);
      m_engine.moveTail(nl,child.getNextSibling());
      pos = moveContent(npe,child,pos);
    }

    return pos;
  }

  public Position moveContent(Element npe,Node pe,Position pos) {
    // Moves pe's children into npe, or in front of npe when npe holds no content, then removes pe.
    // A caret on pe moves to the start of npe.
    if(npe!=pe) {
      if(pos.getNode()==pe)
	pos = new Position(npe, 0);
      if(m_engine.getDocumentStructure().hasContent(npe))
	m_engine.moveTail(npe,pe.getFirstChild());
      else
	m_engine.moveTail(npe.getParentNode(),pe.getFirstChild(),npe);
      m_engine.removeChild(pe.getParentNode(),pe);
    }
    return pos;
  }

  /**
   * Like the method above, but the children go into npe before ref, and a caret on pe moves to the
   * end of npe's existing content.
   */
  public Position moveContent(Element npe,Node pe,Node ref,Position pos) {
    if(npe!=pe) {
      if(pos.getNode()==pe) {
	Node n;
	if((n = npe.getLastChild())!=null)
	  pos = new Position(npe, Util.nodeLength(npe));
	else
	  pos = new Position(npe, 0);
      }
      m_engine.moveTail(npe,pe.getFirstChild(),ref);
      m_engine.removeChild(pe.getParentNode(),pe);
    }
    return pos;
  }

  public Position createListElement(Position pos) {
    Element li = m_engine.createElement("li");
    pos = m_engine.insertElement(pos, li);
    return pos;
  }

  /**
   * Looks for a list item right before the paragraph (followed only by trailing whitespace) and
   * one right after it (preceded only by leading whitespace), both owned by this editor. If the
   * emptied paragraph can be removed, the caret goes to the neighbouring item, and two neighbours
   * are joined. Otherwise a paragraph already inside a list gets a shallow copy of its list
   * inserted at the caret, which nests it one level deeper. With no paragraph at the caret, the
   * position is returned unchanged.
   */
  private Position mergeParagraphTree(Position pos) {
    Element list_before = null;
    Element list_after = null;

    Element pe;
    if((pe = m_engine.getParagraph(pos))==null)
      return pos;

    Element prev,e;
    // if previous sibling is list before and has whitespace => append content
    if((prev = Util.prevElement(pe.getPreviousSibling()))!=null&&
       (e = Util.lastChildElement(prev))!=null&&
       Util.isTrailingWhitespace(e.getNextSibling())&&
       m_engine.getEditor(e)==this) {
      list_before = e;
    }

    Element next,e1;
    if((next = Util.nextElement(pe.getNextSibling()))!=null&&
       (e1 = Util.firstChildElement(next))!=null&&
       Util.isHeadingWhitespace(e1.getPreviousSibling())&&
       m_engine.getEditor(e1)==this) {
      list_after = e1;
    }

    if(list_before != null&&
       removeEmptyElement(pe)) {
      pos = new Position(Util.lastChildElement(list_before),
			 1, 1);
      if(list_after != null) {
	// The following item's children move into the preceding one, then the following item and its
	// list are removed if they are empty.
	m_engine.moveTail(list_before,list_after.getFirstChild());
	Element parent = (Element)list_after.getParentNode();
	removeEmptyElement(list_after);
	removeEmptyElement(parent);
      }
    } else if(list_after != null&&
	      removeEmptyElement(pe)) {
      pos = new Position(list_after, 0, 0);
    } else {
      if(m_engine.getEditor(pe)==this) {
	Element list = (Element)pe.getParentNode();
	if(prev != null&&removeEmptyElement(pe))
	  pos = new Position(prev, 1, 0);
	pos = m_engine.insertElement(pos, (Element)list.cloneNode(false));
      }
    }
    return pos;
  }

  public Position indent(Position pos) {
    Element pe = m_engine.getParagraph(pos);
    DocumentFragment cf = m_engine.createDocumentFragment();
    // The paragraph is emptied first so that mergeParagraphTree can remove it; the moved content
    // goes back into the new li afterwards.
    m_engine.moveTail(cf,pe.getFirstChild());
    pos = createListElement(mergeParagraphTree(pos));
    m_engine.insertFragment(pos, cf.getFirstChild(), cf.getLastChild(), true);
    return pos;
  }

  public Position indent(Position pos,Position sp,Position ep) {
    boolean offset = false;
    // Identity check: true only when the caret is the very object used as the selection end.
    if(ep == pos)
      offset = true;

    DocumentFragment cf = m_engine.createDocumentFragment();
    Element pe = m_engine.getParagraph(sp);
    m_engine.cut(sp,ep,cf,true,false);

    m_engine.getUndoManager().setPreviewText(cf);

    // The new item is placed at offset 0 or 1 inside pe, depending on whether its first child is
    // trailing whitespace.
    if(Util.isTrailingWhitespace(pe.getFirstChild())) {
      pos = new Position(pe, 0);
    } else {
      pos = new Position(pe, 1);
    }
    pos = createListElement(pos);

    m_engine.insertFragment(pos, cf.getFirstChild(), cf.getLastChild(), true);

    if(offset == false)
      return pos;

    // if end offset and there is next paragraph => adjust end position
    Element e = pos.getElement();
    // When the caret was at the selection end, it moves to the last paragraph sibling following
    // the new item.
    while(e.getNextSibling()!=null&&
	  m_engine.isParagraph(e.getNextSibling()))
      e = (Element)e.getNextSibling();

    return new Position(e,1);
  }

  public Position outdent(Position pos) {
    Element li = m_engine.getParagraph(pos);
    return splitParagraphTree(pos,li,(Element)li.getParentNode());
  }

  public Position outdent(Position pos,Position sp,Position ep) {
    Element li = m_engine.getParagraph(sp);
    Element eli = m_engine.getParagraph(ep);
    while(li != null) {
      // The next item is read before splitting, because splitting removes li from the list.
      Element ne = Util.nextElement(li.getNextSibling());
      pos = splitParagraphTree(pos,li,(Element)li.getParentNode());
      if(li == eli) break;
      li = ne;
    }
    return null;
  }

  /**
   * Moves ee's children into se unless either is top, then removes ee if it is empty.
   */
  public void mergeSame(Element top,Element se,Element ee) {
    if(ee != top) {
      if(se != top)
	m_engine.moveTail(se,ee.getFirstChild());
      removeEmptyElement(ee);
    }
  }

  /**
   * Climbs one level per call and stops at top; null also gives top.
   */
  protected Element mergeParent(Element top, Element e) {
    if(e == null||e == top)
      return top;
    return (Element)e.getParentNode();
  }

  /**
   * Content can only be merged into an li, and only from an element the engine counts as a
   * paragraph.
   */
  protected boolean canTakeContent(Element source,Element dest) {
    return dest.getTagName().equals("li")&&m_engine.isParagraph(source);
  }

  protected boolean canGiveContent(Element e) {
    return e.getTagName().equals("li");
  }

  protected void inititalizeHTMLImport() {
    m_engine.getStyleSheet();
  }

}
