/*
 * Provides the editing operations for a DOM document: inserting text, elements, paragraphs and
 * pasted fragments, splitting and merging nodes, cutting ranges, and changing attributes. Nearly
 * every tree or text change goes through the wrapper methods near the end (appendChild,
 * insertBefore, removeChild, replaceText and similar), which report to Events alongside the DOM
 * change. Listeners such as views and the position tracker rely on those reports to stay in step.
 * Per-element behaviour is handed to an ElementEditor, chosen by the element's "editor" style
 * attribute or falling back to a default. The caret, undo, update and position-tracking helpers
 * are created lazily on first use and shared by all callers.
 */
package jalnevia.editor;

import jalnevia.Log;
import jalnevia.Module;
import jalnevia.view.DocumentStructure;
import jalnevia.view.ElementDesc;
import jalnevia.view.EventListener;
import jalnevia.view.Position;
import jalnevia.view.PositionTracker;
import jalnevia.view.StyleDesc;
import jalnevia.view.StyleSheet;
import jalnevia.view.UpdateManager;
import jalnevia.view.Util;
import jalnevia.view.ViewKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class EditorEngine {
  // comment markers delimiting the start and end of a pasted fragment
  static final String FRAGMENT_START = "StartFragment ";
  static final String FRAGMENT_END   = "EndFragment ";

  /**
   * Module initialization runs last, so modules already see the events object and default editor,
   * and can call registerEditor because m_editors is filled in by its field initializer before
   * this body runs.
   */
  public  EditorEngine(Document doc,StyleSheet styles) {
    m_document     = doc;
    // m_ds and m_stylesheet hold the same object, so structure queries and style lookups always
    // agree.
    m_ds            = styles;
    m_stylesheet   = styles;
    m_events       = new Events(m_document);
    m_defaultEditor= new ElementEditor(this);
    m_rootNode     = null;
    m_updateMgr    = null;
    m_undo         = null;
    m_tracker      = null;
    m_caret        = null;
    m_clients      = null;
    initializeModules();
  }

  private void initializeModules() {
    // Each module of the style sheet gets one call with this engine, in the order the iterator
    // yields them.
    Iterator i=m_stylesheet.modules();
    while(i.hasNext()) {
      Module m=(Module)i.next();
      m.initializeEditor(this);
    }
  }

  public TextLimits getTextLimits() {
     return m_textLimits;
  }

  /**
   * The previous limits object is cleared before it is dropped, so it stops acting on this
   * engine's document.
   */
  public void setTextLimits(TextLimits l) {
    if(m_textLimits!=null)
      m_textLimits.clear();
    m_textLimits=l;
  }

  /**
   * Creates limits on first use; later calls only change the limit on the existing object.
   */
  public void setTextLimit(int limit) {
    if(m_textLimits==null)
      m_textLimits=new TextLimits(this,limit);
    else
      m_textLimits.setLimit(limit);
  }

  /**
   * Passing the current document does nothing. Otherwise the cached root is dropped, undo history
   * and caret are cleared, and every client view is reset, because their state refers to nodes of
   * the old document.
   */
  public void setDocument(Document doc) {
    if(doc!=m_document) {
      m_document     = doc;
      if(m_textLimits!=null)
        m_textLimits.setDocument(doc);
      m_events.setDocument(doc);
      m_rootNode     = null;
      if(m_undo!=null)
        m_undo.clear();
      if(m_caret!=null)
        m_caret.clear();
      if(m_clients!=null) {
        for(int i=0;i<m_clients.size();i++) {
          ViewKit vk=(ViewKit)m_clients.get(i);
          vk.reset();
        }
      }
    }
  }

  public Document getDocument() {
    return m_document;
  }

  public StyleSheet getStyleSheet() {
    return m_stylesheet;
  }

  public Caret  getCaret() {
    if(m_caret==null)
      m_caret=new Caret(this);
    return m_caret;
  }

  public StyleSheet getDocumentStructure() {
    return m_stylesheet;
  }

  /**
   * Cached after the first call and cleared by setDocument.
   */
  public Element getRootNode() {
    if(m_rootNode==null) {
      m_rootNode=m_document.getDocumentElement();
    }
    return m_rootNode;
  }

  public UpdateManager getUpdateManager() {
    if(m_updateMgr==null)
      m_updateMgr=new UpdateManager();
    return m_updateMgr;
  }

  /**
   * A second registration under the same id replaces the first editor.
   */
  public void registerEditor(String id,ElementEditor e) {
    m_editors.put(id,e);
  }

  public ElementDesc getElementDesc(Element e) {
    return m_stylesheet.getStyleDesc(e);
  }

  public ElementEditor getEditor(Node n) {
    return getEditor(m_stylesheet.getStyleDesc(n));
  }

  /**
   * Returns the editor registered under the description's "editor" attribute. A null description,
   * a missing attribute or an unregistered name all give the default editor.
   */
  public ElementEditor getEditor(ElementDesc ed) {
    ElementEditor e;
    String n;
    if(ed!=null && (n=ed.getAttrValue("editor"))!=null &&
       null!= (e=(ElementEditor)m_editors.get(n))) {
      return e;
    }
    return m_defaultEditor;
  }

  /**
   * Adding a view twice has no effect. A new view becomes an event listener, gets UI set up by
   * every editor when its host is an EditorUI, and shares this engine's update manager as its
   * lock.
   */
  public void addClient(ViewKit v) {
    if(m_clients==null)
      m_clients=new ArrayList();
    if(m_clients.contains(v))
      return;
    m_clients.add(v);
    m_events.addEventListener(v);
    if(v.getHost() instanceof EditorUI)
      initializeUI((EditorUI)v.getHost());
    v.setUpdateLock(getUpdateManager());
  }

  public void removeClient(ViewKit v) {
    if(m_clients==null || !m_clients.contains(v))
      return;
    m_clients.remove(v);
    m_events.removeEventListener(v);
    if(v.getHost() instanceof EditorUI)
      deinitializeUI((EditorUI)v.getHost());
  }

  /**
   * The default editor is set up first, then each registered editor in the map's iteration order,
   * which a HashMap does not define.
   */
  public void initializeUI(EditorUI ui) {
    m_defaultEditor.initializeUI(ui);
    Iterator i=m_editors.keySet().iterator();
    while(i.hasNext())
      ((ElementEditor)m_editors.get(i.next())).initializeUI(ui);
  }

  public void deinitializeUI(EditorUI ui) {
  }

  public void addEventListener(EventListener l) {
    m_events.addEventListener(l);
  }

  public void removeEventListener(EventListener l) {
    m_events.removeEventListener(l);
  }

  public PositionTracker getPositionTracker() {
    if(m_tracker==null)
      m_tracker=new PositionTracker(m_events);
    return m_tracker;
  }

  public void lockUpdate() {
    getUpdateManager().lockUpdates();
  }

  /**
   * Uses the manager directly, so it expects an earlier lockUpdate or getUpdateManager call to
   * have created it.
   */
  public void unlockUpdate() {
    m_updateMgr.unlockUpdates();
  }

  public Events getEvents() {
     return m_events;
  }

  public UndoManager getUndoManager() {
    if(m_undo==null)
      m_undo=new UndoManager(this);
    return m_undo;
  }

  /**
   * The merge flag is passed on to the undo manager with the operation name.
   */
  public void startOperation(String op,boolean merge) {
    getUndoManager().startOperation(op,merge);
  }

  public void endOperation() {
    getUndoManager().endOperation();
  }

  public void undo() {
    getUndoManager().undo();
  }

  public void redo() {
    getUndoManager().redo();
  }

  public void endUndoMerge() {
    getUndoManager().disableMerge();
  }

  public boolean elementContains(Element e,String tn) {
    return m_ds.contains(e,tn);
  }

  public boolean elementContains(Element e,Node n) {
    return m_ds.contains(e,n);
  }

  public boolean isInline(Node n) {
    return m_ds.isInline(n);
  }

  public boolean isParagraph(Node n) {
    return m_ds.isParagraph(n);
  }

  public boolean isBlock(Node n) {
    return m_ds.isBlock(n);
  }

  public String getParagraphTag(Element e) {
    return getEditor(e).getParagraphTag(e);
  }

  public Position setParagraphStyle(Position pos,StyleDesc sd) {
    return setParagraphStyle(pos,sd.getTagName());
  }

  /**
   * Walks up from the position's element. A block that can hold the tag gets the inline run around
   * the position wrapped in a new element, or an empty one appended when there is no child at the
   * position. A paragraph whose parent can hold the tag is replaced by a new element that takes
   * all its children. Reaching the root leaves the document unchanged.
   */
  public Position setParagraphStyle(Position pos,String tagname) {
    Element e=pos.getElement();
    Element ne=createElement(tagname);
    Node node=pos.getNode();
    int offset=pos.getOffset();
    for(;;) {
      if(isBlock(e) && elementContains(e,tagname)) {
        Node child;
        if(e.hasChildNodes() && (child=pos.getChild(e))!=null)
          moveParagraph(e,child,ne);
        else
          appendChild(e,ne);
        break;
      }

      if(e==getRootNode()) {
        return pos;
      }
      Node p=e.getParentNode();
      if(isParagraph(e) && elementContains((Element)p,tagname)) {
        insertBefore(e.getParentNode(),ne,e);
        moveTail(ne,e.getFirstChild());
        removeChild(e.getParentNode(),e);
        break;
      }
      e=(Element)p;
    }
    // Only a position that sat on the replaced element itself needs rebasing; a position inside
    // moved with the children and is still valid.
    if(node==e)
      return new Position(ne,offset);
    return new Position(node,offset);
  }

  /**
   * Elements with no content model are inserted like any other element. Otherwise the nearest
   * ancestor that can contain the paragraph is found and its editor does the insert; climbing past
   * the element tree gives null.
   */
  public Position insertParagraph(Position pos,Element pe) {
    if(!m_ds.hasContent(pe)) {
      return insertElement(pos,pe);
    }
    // Uses m_undo directly, so an undo manager must already exist.
    m_undo.setPreviewText(pe);
    Element parent=pos.getElement();
    while(parent!=null && !elementContains(parent,pe)) {
      Node pn=parent.getParentNode();
      if(pn.getNodeType()!=Node.ELEMENT_NODE)
        return null;
      parent=(Element)pn;
    }
    if(parent==null)
      return null;
    return getEditor(parent).insertParagraph(pos,parent,pe);
  }

  /**
   * getParagraph may restyle the document to make a paragraph. The insert is then done by the
   * editor of the position's element, not of the paragraph.
   */
  public Position newParagraph(Position pos) {
    Element e=getParagraph(pos);
    if(e!=null)
      return getEditor(pos.getElement()).newParagraph(e,pos);
    return pos;
  }

  /**
   * Builds the shortest chain of wrapper tags that lets pe hold ne, asking the structure for one
   * intermediate tag per level. Example: itags[0]="a", intermediate gives "b", and pe contains
   * "b", so d=1 and the result is <b><a/></b>. If no chain is found within maxdepth-1 steps, or a
   * step has no intermediate, the result is null.
   */
  public Element getIntermediate(Element pe,Element ne,int maxdepth) {
    int d=1;
    String itags[]=new String[maxdepth];

    itags[0]=ne.getTagName();
    for(;d<maxdepth;d++) {
      if((itags[d]=m_ds.intermediateElement(pe,itags[d-1]))==null)
        break;
      if(elementContains(pe,itags[d]))
        break;
    }
    if(d==maxdepth || itags[d]==null)
      return null;
    // Wraps from the inside out, so itags[d], the tag pe accepts, becomes the outermost element
    // returned.
    for(int i=1;i<=d;i++) {
      Element e=createElement(itags[i]);
      e.appendChild(ne);
      ne=e;
    }
    return ne;
  }

  /**
   * An attribute position becomes offset 1 on its owner element. For an element position, the
   * insert code treats a nonzero offset as the end and 0 as the start.
   */
  public Position splitText(Position pos) {
    Node n=pos.getNode();

    if(n.getNodeType()==Node.ATTRIBUTE_NODE)
      return new Position(((Attr)n).getOwnerElement(),1);

    if(n.getNodeType()==Node.TEXT_NODE ||
       n.getNodeType()==Node.CDATA_SECTION_NODE) {
      Text t=(Text)n;
      int off=pos.getOffset();
      // Offsets at either end need no split, and the position comes back unchanged. Example:
      // "hello" at offset 2 keeps "he" and gets a new next sibling "llo".
      if(off<=0 || off>=t.getLength())
        return pos;
      if(off<t.getLength()) {
        // The tail is reported as deleted from the old node before the new node holding it is
        // reported as inserted, so listeners see the text move in the right order.
        m_events.textDeleted(t,off,t.getLength()-off);
        m_events.nodeInserted(t.splitText(off));
      }
    }
    return pos;
  }

  public Position splitNode(Node top,Position pos) {
    return splitNode(top,pos,null);
  }

  /**
   * Splits every ancestor from the position up to top, so the position ends up on a boundary
   * between top's children. mark, when given, receives the two sides of the first split made.
   */
  public Position splitNode(Node top,Position pos,Position mark[]) {
    if(pos.getNode().getNodeType()!=Node.ELEMENT_NODE) {
      Position p=splitText(pos);
      if(mark!=null && p!=pos) {
        mark[0]=pos;
        mark[1]=p;
        mark=null;
      }
      pos=p;
    }
    Node n=pos.getNode();
    int off=pos.getOffset();
    // When top is the root, the split stops at the root's child that contains the position, so the
    // root itself is never cloned.
    if(top==getRootNode()) {
      if(n==top)
        return pos;
      top=pos.getChild(top);
    }
    while(n!=top) {
      Node tail=n;
      if((n=Util.getParentNode(n))==null) {
        return pos;
      }
      // A nonzero offset splits after the current node. An offset of 0 splits before it, unless it
      // is already the first child, in which case there is nothing to split at this level and the
      // offset stays 0.
      if(off!=0)
        tail=tail.getNextSibling();
      else if(tail.getPreviousSibling()==null) {
        continue;
      }
      off=1;
      if(tail!=null) {
        // The shallow clone copies the parent without its children. It is placed right after the
        // parent, and the tail and every following sibling move into it.
        Node nn=n.cloneNode(false);
        appendNode(n.getParentNode(),n,nn);
        moveTail(nn,tail);
        if(mark!=null) {
          mark[0]=pos;
          mark[1]=new Position(nn,0);
          mark=null;
        }
      }
    }
    Position p=new Position(top,off,1);
    // If no split was recorded, mark tells whether the position was at the start (offset 0:
    // {null,pos}) or the end ({pos,null}).
    if(mark!=null) {
      if(off==0) {
        mark[0]=null;
        mark[1]=pos;
      }
      else {
        mark[0]=pos;
        mark[1]=null;
      }
    }
    return p;
  }

  /**
   * Returns a new node of the same kind (text or CDATA) holding the first off characters, placed
   * before tn, which keeps the rest. Offsets at either end give null.
   */
  public Node splitTextBefore(Text tn,int off) {
    if(off<=0 || off>=tn.getLength())
      return null;
    Node nn;
    if(tn.getNodeType()==Node.TEXT_NODE)
      nn=createTextNode(tn.getTextContent().substring(0,off));
    else
      nn=createCDATASection(tn.getTextContent().substring(0,off));
    removeText(tn,0,off);
    // The parent argument is not used when a reference node is given; the new node goes into tn's
    // own parent.
    prependNode(nn.getParentNode(),tn,nn);
    return nn;
  }

  /**
   * Returns the new trailing node created by the DOM split, and tn keeps the head. Offsets at
   * either end give null.
   */
  public Node splitTextAfter(Text tn,int off) {
    if(off<=0 || off>=tn.getLength())
      return null;
    Node nn;
    m_events.textDeleted(tn,off,tn.getLength()-off);
    m_events.nodeInserted(nn=tn.splitText(off));
    return nn;
  }

  /**
   * When rt is true the split keeps the right-hand part as the new node, otherwise the left. If no
   * split happens, the sibling on that side is returned instead, which may be null.
   */
  public Node recursiveSplitNode(Node n,Position pos,boolean rt) {
    Node nn=null;
    if(n.getNodeType()==Node.ELEMENT_NODE)
      nn=getEditor(n).splitElement((Element)n,pos,rt);
    else if(n.getNodeType()==Node.TEXT_NODE ||
       n.getNodeType()==Node.CDATA_SECTION_NODE) {
      Text tn=(Text)n;
      int off=pos.getOffset();
      if(rt)
        nn=splitTextAfter(tn,off);
      else
        nn=splitTextBefore(tn,off);
    }
    if(nn==null)
      nn=(rt ? n.getNextSibling():n.getPreviousSibling());
    return nn;
  }

  /**
   * Text limits may replace or reject the element; a rejection returns null.
   */
  public Position insertElement(Position pos,Element ne) {
    if(m_textLimits!=null) {
      if((ne=m_textLimits.applyLimits(ne))==null)
        return null;
    }
    m_undo.setPreviewText(ne);
    Element ie=ne;
    Node n=pos.getNode();
    Element pe=pos.getElement();

    if(n.getNodeType()!=Node.ELEMENT_NODE)
      pos=splitText(pos);

    // Climbs until an ancestor can hold the element directly or through at most three intermediate
    // wrappers, splitting each ancestor it leaves. Reaching the root without a fit gives null.
    while(true) {
      if(elementContains(pe,ne)) {
        break;
      }
      if(m_ds.hasContent(pe)) {
        Element e=getIntermediate(pe,ne,4);
        if(e!=null) {
          ie=e;
          break;
        }
      }
      if(pe==getRootNode()) {
        return null;
      }
      pos=splitNode(pe,pos);
      pe=pos.getElement();
      n=pos.getNode();
    }
    // When the position is on pe itself, offset 0 means its first child and anything else means
    // its end. Otherwise the insert goes before or after pe's child that contains the position.
    if(n==pe) {
      if(pos.getOffset()==0)
        insertBefore(pe,ie,pe.getFirstChild());
      else
        insertBefore(pe,ie,null);
    }
    else {
      if(pos.getOffset()==0)
        prependNode(pe,pos.getChild(pe),ie);
      else
        appendNode(pe,pos.getChild(pe),ie);
    }
    // The result is on ne, not on the wrapper that may have been inserted around it.
    return new Position(ne,1);
  }

  /**
   * The root is never replaced, and a detached element is ignored.
   */
  public void replaceElement(Node newChild,Element oldChild) {
    if(oldChild!=getRootNode()) {
      Node p=oldChild.getParentNode();
      if(p==null)
        return;
      m_events.nodeDeleted(oldChild);
      p.replaceChild(newChild,oldChild);
      m_events.nodeInserted(newChild);
    }
  }

  public void removeElement(Element e) {
    if(e==getRootNode())
      return;
    Node parent=e.getParentNode();
    getEditor(parent).removeElement((Element)parent,e);
  }

  /**
   * Equal positions mean an empty range, so nothing is cut. For elements, the return value is
   * whatever the editor reports, and a whole-element cut passes del back unchanged.
   */
  protected boolean cutNode(Node n,Position sp,Position ep,
                            Node store,boolean del) {
    if(sp!=null && ep!=null && sp.equals(ep))
      return false;
    switch(n.getNodeType()) {
      case Node.ELEMENT_NODE:
        ElementEditor ee=getEditor(n);
        if(n!=getRootNode() && ee.isWholeElement((Element)n,sp,ep))
          cutWholeElement((Element)n,sp,ep,store,del);
        else
          del=ee.cutElement((Element)n,sp,ep,store,del,this);
        return del;
      case Node.ATTRIBUTE_NODE:
        return getEditor(n).cutAttribute((Attr)n,sp,ep,store,del);
      case Node.CDATA_SECTION_NODE:
      case Node.TEXT_NODE:
        return getEditor(n).cutText((CharacterData)n,sp,ep,store,del);
    }
    return false;
  }

  public void cutContent(Element e,Position sp,Position ep,Node store,boolean del) {
    getEditor(e).cutContent(e,sp,ep,store,del);
  }

  /**
   * Follows the first-child chain through elements to the first non-element node. Only a comment
   * whose text exactly equals FRAGMENT_START, trailing space included, counts as a marker. With
   * del it is removed, and the result is offset 0 in its parent element.
   */
  protected Position findStartMarker(Node n,boolean del) {
    Node child;
    if(n==null || n.getNodeType()!=Node.ELEMENT_NODE)
      return null;

    while((child=n.getFirstChild())!=null && child.getNodeType()==Node.ELEMENT_NODE)
      n=child;
    if(child!=null && child.getNodeType()==Node.COMMENT_NODE &&
       child.getNodeValue().equals(FRAGMENT_START)) {
      if(del)
        removeChild(n,child);
      return new Position(n,0);
    }
    return null;
  }

  /**
   * Mirrors findStartMarker along last children and returns offset 1 in the parent. Unlike it,
   * this method does not accept a null node.
   */
  protected Position findEndMarker(Node n,boolean del) {
    Node child;
    if(n.getNodeType()!=Node.ELEMENT_NODE)
      return null;

    while((child=n.getLastChild())!=null && child.getNodeType()==Node.ELEMENT_NODE)
      n=child;
    if(child!=null && child.getNodeType()==Node.COMMENT_NODE &&
       child.getNodeValue().equals(FRAGMENT_END)) {
      if(del)
        removeChild(n,child);
      return new Position(n,1);
    }
    return null;
  }

  /**
   * The same tag name is enough without checking children; otherwise every child of e must be
   * allowed in dest. An empty e always passes.
   */
  protected boolean canMoveContent(Element e,Element dest) {
    if(dest.getTagName().equals(e.getTagName()))
      return true;
    Node cn=e.getFirstChild();
    while(cn!=null) {
      if(!elementContains(dest,cn))
        return false;
      cn=cn.getNextSibling();
    }
    return true;
  }

  /**
   * Joins the structure that lies between two positions under their closest common element.
   */
  public void merge(Position sp,Position ep) {
    Node tn;
    if(sp.equals(ep))
      return;
    if((tn=sp.commonNode(ep))==null)
      return;
    if(tn.getNodeType()!=Node.ELEMENT_NODE)
      return;
    if(tn!=getRootNode()) {
      // A position on the common element with flag 1 set is dropped. If both are dropped nothing
      // is merged; if only one is dropped, the merge moves up to the parent.
      if(tn==sp.getNode() && sp.isSet(1))
        sp=null;
      if(tn==ep.getNode() && ep.isSet(1))
        ep=null;
      if(ep==null || sp==null) {
        if(sp==ep)
          return;
        tn=tn.getParentNode();
      }
    }
    merge((Element)tn,sp,ep);
  }

  /**
   * Missing positions default to te. The merge is skipped when either side's element is te's
   * parent or both are te.
   */
  public void merge(Element te,Position sp,Position ep) {
    Element se=(sp!=null ? sp.getElement():te),ee=(ep!=null ? ep.getElement():te);
    if(se==te.getParentNode() || ee==te.getParentNode() || (se==te && ee==te)) {
      return;
    }
    merge(te,se,ee);
  }

  /**
   * Climbs both sides toward top one level per pass. At each level the end element's content moves
   * into the start element when the editors allow it, the editor merges two elements of the same
   * kind, or an empty end element is removed.
   */
  protected void merge(Element top,Element se,Element ee) {
   while(se!=top || ee!=top) {
      ElementEditor sed=getEditor(se),eed=getEditor(ee);
      // Next-level parents are found before anything moves, because removing ee would otherwise
      // lose its place in the tree.
      Element sp=(se!=top ? sed.mergeParent(top,se):top),ep=(ee!=top ? eed.mergeParent(top,ee):top);
      if(eed.canGiveContent(ee) && sed.canTakeContent(ee,se)) {
        if(se==top) {
          Node child=Util.getChildNode(se,ee);
          if(child!=null)
            mergeTail(se,ee.getFirstChild(),child);
        }
        else if(ee==top) {
          Node child=Util.getChildNode(ee,se);
          if(child!=null)
           mergeTail(se,child.getNextSibling());
        }
        else
          mergeTail(se,ee.getFirstChild());
        if(ee!=top) {
          eed.removeEmptyElement(ee);
        }
      }
      else if(sed==eed) {
        sed.mergeSame(top,se,ee);
      }
      else if(ee!=top) {
        eed.removeEmptyElement(ee);
      }
      se=sp;
      ee=ep;
    }
  }

  /**
   * Skips the move when n is already a child of e. When e is a paragraph, moving stops at the
   * first block node, so blocks are never pulled into it.
   */
  private void mergeTail(Node e,Node n) {
    if(n!=null && n.getParentNode()==e)
      return;
    boolean paragraph=isParagraph(e);
    while(n!=null && (!paragraph||!isBlock(n))) {
      Node next=n.getNextSibling();
      appendChild(e,n);
      n=next;
    }
  }

  /**
   * Same paragraph rule as mergeTail above, but inserts before ref.
   */
  private void mergeTail(Node e,Node n,Node ref) {
    boolean paragraph=isParagraph(e);
    while(n!=null && (!paragraph||!isBlock(n))) {
      Node next=n.getNextSibling();
      insertBefore(e,n,ref);
      n=next;
    }
  }

  public boolean cut(Position sp,Position ep,Node store,boolean del) {
    return cut(sp,ep,store,del,true);
  }

  /**
   * If the structure widens the range to a single node, that node is cut whole. A start at offset
   * 0 or an end at the node's length on the common node (with flag 1) becomes null, meaning the
   * range is open on that side.
   */
  public boolean cut(Position sp,Position ep,Node store,boolean del,boolean expand) {
    Node n;

    if(expand && (n=m_ds.expandToNode(sp,ep))!=null) {
      return cut(n,null,null,store,del);
    }
    if((n=sp.commonNode(ep))==null)
      return false;
    if(n==sp.getNode() && sp.isSet(1) && sp.getOffset()==0)
      sp=null;
    else if(del)
      sp=new Position(sp);
    if(n==ep.getNode() && ep.isSet(1) && ep.getOffset()==Util.nodeLength(n))
      ep=null;
    else if(del)
      ep=new Position(ep);
   return cut(n,sp,ep,store,del);
  }

  public boolean cut(Node n,Position sp,Position ep,Node store,boolean del) {
    if(n.getNodeType()==Node.ELEMENT_NODE) {
      Element e=(Element)n;
      // An open side on a non-root element moves the merge and normalization target up to the
      // parent. With both sides open, the element is cut whole.
      if((sp==null || ep==null) && e!=getRootNode()) {
        n=Util.getParentNode(e);
        if(sp==ep) {
          cutWholeElement(e,sp,ep,store,del);
          if(del)
            normalize(n);
          return del;
        }
      }
      cutContent(e,sp,ep,store,del);
      if(del)
        merge((Element)n,sp,ep);
      if(del)
        normalize(n);
      return false;
    }
    return cutNode(n,sp,ep,store,del);
  }

  /**
   * The deep clone goes to the store before any removal. Positions are adjusted using the parent
   * and previous sibling captured before the element is detached.
   */
  private void cutWholeElement(Element e,Position sp,Position ep,Node store,boolean del) {
    if(store!=null)
      appendChild(store,e.cloneNode(true));
    if(del) {
      Node prev=e.getPreviousSibling();
      Node parent=e.getParentNode();
      removeChild(parent,e);
      if(sp!=null)
        sp.handleDelete(parent,prev);
      if(ep!=null)
        ep.handleDelete(parent,prev);
    }
  }

  /**
   * A paragraph its parent cannot hold is replaced by a new element with the parent's paragraph
   * tag. Children move only if that tag has content. The new element is returned unattached.
   */
  public Element adjustParagraph(Element parent,Element e) {
    if(isParagraph(e) && !elementContains(parent,e)) {
      String ptag=getParagraphTag(parent);
      if(!e.getTagName().equals(ptag)) {
        Element ne=createElement(ptag);
        if(m_ds.hasContent(ptag))
          moveTail(ne,e.getFirstChild());
        return ne;
      }
    }
    return e;
  }

  /**
   * For a fragment carrying start or end markers, picks the ancestor of the insertion point to
   * split, so pasted paragraphs and blocks land at block level. sp receives the split edges that
   * insertFragment later merges with the markers.
   */
  Position prepareFragmentInsert(Position pos,Node fn,Node ln,Position sp[]) {
    Position mark=findStartMarker(fn,false);
    if(mark==null)
      mark=findEndMarker(ln,false);
    if(mark==null)
      return pos;
    Element parent=pos.getElement(),se=null,pe=mark.getElement();
    Node root=getRootNode();
    for(;;) {
      if(parent==root)
        break;
      // The search stops at the root, at a "td" element, or when the marker's ancestors run out.
      if(parent.getTagName().equals("td") || pe==null)
        break;
      if(isParagraph(pe)) {
        while(!isBlock(parent) && parent!=root) {
          se=parent;
          parent=(Element)se.getParentNode();
        }
      }
      if(isBlock(pe))
        while(parent!=root && (se==null || !isBlock(se))) {
          se=parent;
          parent=(Element)se.getParentNode();
        }
      pe=(Element)Util.getParentNode(pe);
    }
    if(se==null)
      return pos;
    return splitNode(se,pos,sp);
  }

  public Position insertFragment(Position pos,Node fn,Node ln) {
    return insertFragment(pos,fn,ln,true);
  }

  /**
   * Inserts fn through ln, or through the last sibling if ln is never reached. Elements are
   * deep-cloned, so the source nodes are not moved.
   */
  public Position insertFragment(Position pos,Node fn,Node ln,boolean merge) {
    Node n=fn;
    Position splitpos[]=null,sMergePos=null,eMergePos=null;

    if(pos==null || fn==null || ln==null)
      return null;

    if(merge) {
      splitpos=new Position[2];
      pos=prepareFragmentInsert(pos,fn,ln,splitpos);
    }

    while(n!=null) {
      if(n.getNodeType()==Node.TEXT_NODE ||
         n.getNodeType()==Node.CDATA_SECTION_NODE) {
        Position p;
        if((p=insertText(pos,n.getNodeValue()))!=null)
          pos=p;
      }
      else if(n.getNodeType()==Node.ELEMENT_NODE) {
        Position p;
        Element ne=(Element)n.cloneNode(true);
        ElementDesc ed=getElementDesc(ne);
        String ptag=ed.getParent();
        // An element whose description names a parent different from the current one gets that
        // parent inserted first, and is then placed inside it.
        if(ptag!=null && !ptag.equals(pos.getElement().getTagName()))
          pos=insertElement(pos,createElement(ed.getParent()));
        if(isParagraph(ne)) {
          Element npe=adjustParagraph(pos.getElement(),ne);
          p=insertElement(pos,npe);
          // If a fresh paragraph element without content model replaced one with children, those
          // children are pasted into it recursively. Otherwise markers on the first and last nodes
          // are found and removed.
          if(npe==ne || ne.getFirstChild()==null || m_ds.hasContent(npe)) {
            if(merge) {
              if(n==fn)
                sMergePos=findStartMarker(npe,true);
              if(n==ln)
                eMergePos=findEndMarker(npe,true);
            }
          }
          else if(p!=null) {
           p=insertFragment(p,ne.getFirstChild(),ne.getLastChild(),merge);
          }
        }
        else {
          p=insertElement(pos,ne);
          if(merge) {
            if(n==fn)
              sMergePos=findStartMarker(ne,true);
            if(n==ln)
              eMergePos=findEndMarker(ne,true);
          }
        }
        if(p!=null) {
          pos=p;
          pos.set(1);
        }
      }
      if(n==ln)
        break;
      n=n.getNextSibling();
    }
    // The tracker container keeps pos updated while the merges move nodes. The end side is merged
    // before the start side.
    if(merge) {
      PositionTracker.Container pc=new PositionTracker.SimpleContainer(pos);
      getPositionTracker().addContainer(pc);
      if(eMergePos!=null && splitpos[1]!=null)
        merge(eMergePos,splitpos[1]);
      if(sMergePos!=null && splitpos[0]!=null)
        merge(splitpos[0],sMergePos);
      getPositionTracker().removeContainer(pc);
    }
    return pos;
  }

  /**
   * With no reference node, n goes at the start of parent. Otherwise n goes before ref in ref's
   * own parent, and the parent argument is unused.
   */
  public void prependNode(Node parent,Node ref,Node n) {
    if(n==null)
      return;
    if(ref==null) {
      if(parent.getFirstChild()!=null)
        insertBefore(parent,n,parent.getFirstChild());
      else
        appendChild(parent,n);
    }
    else
      insertBefore(ref.getParentNode(),n,ref);
  }

  /**
   * With no reference node, n is appended to parent. Otherwise n goes right after ref in ref's
   * parent.
   */
  public void appendNode(Node parent,Node ref,Node n) {
    if(n==null)
      return;
    if(ref==null)
      appendChild(parent,n);
    else
    if(ref.getNextSibling()!=null)
      insertBefore(ref.getParentNode(),n,ref.getNextSibling());
    else
      appendChild(ref.getParentNode(),n);
  }

  /**
   * Places text before n, defaulting to the parent's first child. It prefers extending an adjacent
   * text or attribute node over creating one, and returns the position just after the new text.
   * Example: "abc" with "xy" gives "xyabc" at offset 2.
   */
  public Position prependText(Element parent,Node n,String value) {
    if(n==null)
      n=parent.getFirstChild();

    if(n!=null) {
      if(n.getNodeType()==Node.TEXT_NODE ||
         n.getNodeType()==Node.CDATA_SECTION_NODE) {
        Text t=(Text)n;
        t.insertData(0,value);
        m_events.textInserted(t,0,value.length());
        return new Position(t,value.length());
      }

      if(n.getNodeType()==Node.ATTRIBUTE_NODE) {
        Attr a=(Attr)n;
        a.setValue(value+a.getValue());
        m_events.textInserted(a,0,value.length());
        return new Position(a,value.length());
      }
      if(n.getNodeType()==Node.ELEMENT_NODE) {
        Node prev=n.getPreviousSibling();
        if(prev!=null && (prev.getNodeType()==Node.TEXT_NODE ||
           prev.getNodeType()==Node.CDATA_SECTION_NODE)) {
          Text t=(Text)prev;
          int off=t.getLength();
          t.appendData(value);
          m_events.textInserted(t,off,value.length());
          return new Position(t,off+value.length());
        }
      }
    }
    // A new text node is only announced by the node insertion done in prependNode.
    Text t=m_document.createTextNode(value);

    prependNode(parent,n,t);
    return new Position(t,value.length());
  }

  /**
   * Mirror of prependText that places text after n. Example: "abc" with "xy" gives "abcxy" at
   * offset 5.
   */
  public Position appendText(Element parent,Node n,String value) {
    if(n==null)
      n=parent.getLastChild();

    if(n!=null) {
      if(n.getNodeType()==Node.TEXT_NODE ||
         n.getNodeType()==Node.CDATA_SECTION_NODE) {
        Text t=(Text)n;
        int off=t.getLength();
        t.appendData(value);
        m_events.textInserted(t,off,value.length());
        return new Position(t,off+value.length());
      }
      if(n.getNodeType()==Node.ATTRIBUTE_NODE) {
        Attr a=(Attr)n;
        String cv=a.getValue();
        int off=cv.length();
        a.setValue(cv+value);
        m_events.textInserted(a,off,value.length());
        return new Position(a,off+value.length());
      }
      if(n.getNodeType()==Node.ELEMENT_NODE) {
        Node next=n.getNextSibling();
        if(next!=null && (next.getNodeType()==Node.TEXT_NODE ||
           next.getNodeType()==Node.CDATA_SECTION_NODE)) {
          Text t=(Text)next;
          t.insertData(0,value);
          m_events.textInserted(t,0,value.length());
          return new Position(t,value.length());
        }
      }
    }

    Text t=m_document.createTextNode(value);

    appendNode(parent,n,t);
    return new Position(t,value.length());
  }

  /**
   * The root never counts as a paragraph; the result is null when none is found below it.
   */
  public Element getParagraph(Element e) {
    while(e!=null && e!=getRootNode()) {
      if(isParagraph(e))
        return e;
      e=(Element)e.getParentNode();
    }
    return null;
  }

  /**
   * Finds the paragraph around the position. If a block is reached first, the content there is
   * wrapped with that block's paragraph tag, so this call can change the document.
   */
  public Element getParagraph(Position pos) {
    Node n=pos.getNode();
    Element e;
    while(n!=null && n.getNodeType()!=Node.ELEMENT_NODE)
      n=Util.getParentNode(n);
    e=(Element)n;
    while(e!=null && !isBlock(e)) {
      if(isParagraph(e))
        return e;
      if(e==getRootNode()) {
        return null;
      }
      e=(Element)e.getParentNode();
    }
    if(e==null)
      return null;
    pos=setParagraphStyle(pos,getParagraphTag(e));
    e=pos.getElement();
    // Searches again from the restyled position; meeting a block before a paragraph gives null.
    while(e!=null) {
      if(isParagraph(e))
        break;
      if(isBlock(e)) {
        e=null;
        break;
      }
      e=(Element)e.getParentNode();
    }
    return e;
  }

  /**
   * Limits may shorten the value or reject it with null. Text nodes are edited in place, for
   * example "abc" at offset 1 with "XY" gives "aXYbc" at offset 3.
   */
  public Position insertText(Position pos,String value) {
    if(m_textLimits!=null) {
      if((value=m_textLimits.applyLimits(value))==null)
        return null;
    }
    Node n=pos.getNode();
    int off=pos.getOffset();
    if(n.getNodeType()==Node.TEXT_NODE ||
       n.getNodeType()==Node.CDATA_SECTION_NODE) {
      Text t=(Text)n;
      t.insertData(off,value);
      m_events.textInserted(t,off,value.length());
      return new Position(t,off+value.length());
    }
    else if(n.getNodeType()==Node.ATTRIBUTE_NODE) {
      Attr a=(Attr)n;
      if(m_ds.isTextAttribute((Attr)n)) {
        String old=a.getValue();
        String prefix=old.substring(0,off);
        String postfix=old.substring(off);
        a.setValue(prefix+value+postfix);
        m_events.textInserted(a,off,value.length());
        return new Position(a,off+value.length());
      }
      // A non-text attribute cannot take text, so the insert moves to the end of its owner
      // element.
      n=a.getOwnerElement();
      off=1;
      pos=new Position(n,off);
    }
    if(n.getNodeType()!=Node.ELEMENT_NODE)
      return null;
    Element e=pos.getElement();
    if(e==null)
      return pos;
    return getEditor(e).insertText(e,pos,value);
  }

  /**
   * Wraps the maximal run of inline siblings around node in ne. ne is placed before the run first,
   * because sn leaves the parent once moved.
   */
  public void moveParagraph(Node parent,Node node,Element ne) {
    Node sn=node,en=node,n;
    while((n=sn.getPreviousSibling())!=null && isInline(n)) {
      sn=n;
    }
    while((n=en.getNextSibling())!=null && isInline(n)) {
      en=n;
    }
    insertBefore(parent,ne,sn);
    moveNodes(ne,sn,en);
  }

  /**
   * Does nothing when n is already a child of e; otherwise moves n and every later sibling to e's
   * end.
   */
  public void moveTail(Node e,Node n) {
    if(n!=null && n.getParentNode()==e)
      return;
    while(n!=null) {
      Node next=n.getNextSibling();
      appendChild(e,n);
      n=next;
    }
  }

  /**
   * Moves n and its earlier siblings to the front of e in their original order. Example: siblings
   * a,b,c with n=c puts c first, then b before c, then a before b.
   */
  public void moveHead(Node e,Node n) {
    if(n!=null && n.getParentNode()==e)
      return;
    Node first=e.getFirstChild();
    while(n!=null) {
      Node prev=n.getPreviousSibling();
      insertBefore(e,n,first);
      first=n;
      n=prev;
    }
  }

  public void moveTail(Node e,Node n,Node ref) {
    while(n!=null) {
      Node next=n.getNextSibling();
      insertBefore(e,n,ref);
      n=next;
    }
  }

  /**
   * The range includes en, which must follow sn among the same siblings.
   */
  private void moveNodes(Node ne,Node sn,Node en) {
    Node n=sn;
    while(n!=en) {
      Node next=n.getNextSibling();
      appendChild(ne,n);
      n=next;
    }
    appendChild(ne,n);
  }

  /**
   * A node that is still attached is reported deleted before the DOM call moves it, so listeners
   * see both steps of the move.
   */
  public void appendChild(Node parent,Node n) {
    if(n.getParentNode()!=null)
      m_events.nodeDeleted(n);
    parent.appendChild(n);
    m_events.nodeInserted(n);
  }

  /**
   * A null reference means append. DOM insertion failures are logged rather than thrown.
   */
  public void insertBefore(Node parent,Node n,Node ref) {
    if(ref==null) {
      appendChild(parent,n);
      return;
    }
    try {
      if(n.getParentNode()!=null)
        m_events.nodeDeleted(n);
      parent.insertBefore(n,ref);
    }
    catch(DOMException e) {
      Log.error("insert failed",e);
    }
    m_events.nodeInserted(n);
  }

  /**
   * Reported before removal, while listeners can still find the node in the tree.
   */
  public void removeChild(Node parent,Node en) {
    m_events.nodeDeleted(en);
    parent.removeChild(en);
  }

  /**
   * An unchanged value sends no event. A changed value is reported as its full text replaced, and
   * a new attribute as an inserted node.
   */
  public void setAttribute(Element e,String name,String value) {
    if(e.hasAttribute(name)) {
      Attr a=e.getAttributeNode(name);
      if(!a.getNodeValue().equals(value)) {
        m_events.textDeleted(a,0,Util.nodeLength(a));
        a.setNodeValue(value);
        m_events.textInserted(a,0,value.length());
      }
    }
    else {
      e.setAttribute(name,value);
      m_events.nodeInserted(e.getAttributeNode(name));
    }
  }

  /**
   * Does nothing when e already owns the node.
   */
  public void setAttributeNode(Element e,Attr a) {
    if(a.getOwnerElement()!=e) {
      e.setAttributeNode(a);
      m_events.nodeInserted(a);
    }
  }

  public void removeAttribute(Element e,String name) {
    if(e.hasAttribute(name)) {
      m_events.nodeDeleted(e.getAttributeNode(name));
      e.removeAttribute(name);
    }
  }

  public void removeAttributeNode(Element e,Attr a) {
    if(a.getOwnerElement()==e) {
      m_events.nodeDeleted(a);
      e.removeAttributeNode(a);
    }
  }

  /**
   * Replaces the range from so up to eo, exclusive. The deletion is reported before the insertion.
   */
  public void replaceText(Node n,int so,int eo,String value) {
    // An empty value only deletes the range.
    if(value.length()==0) {
      removeText(n,so,eo);
      return;
    }

    if(so!=eo)
      m_events.textDeleted(n,so,eo-so);

    switch(n.getNodeType()) {
      case Node.CDATA_SECTION_NODE:
      case Node.TEXT_NODE:
        ((Text)n).replaceData(so,eo-so,value);
        break;
      case Node.ATTRIBUTE_NODE:
        String val=((Attr)n).getValue();
        ((Attr)n).setValue(val.substring(0,so)+value+val.substring(eo));
      default:
     }
    m_events.textInserted(n,so,value.length());
  }

  /**
   * The range runs from s up to e, exclusive; an empty range does nothing.
   */
  public void removeText(Node n,int s,int e) {
    if(s==e) return;
    m_events.textDeleted(n,s,e-s);
    switch(n.getNodeType()) {
      case Node.CDATA_SECTION_NODE:
      case Node.TEXT_NODE:
        ((Text)n).deleteData(s,e-s);
        break;
      case Node.ATTRIBUTE_NODE:
        String val=((Attr)n).getValue();
        ((Attr)n).setValue(val.substring(0,s)+val.substring(e));
      default:
     }
  }

  /**
   * Nodes come from the current document, so after setDocument they belong to the new one.
   */
  public final Element createElement(String tagName) {
    return m_document.createElement(tagName);
  }

  public final DocumentFragment createDocumentFragment() {
    return m_document.createDocumentFragment();
  }

  public final Text createTextNode(String value) {
    return m_document.createTextNode(value);
  }

  public final Text createCDATASection(String value) {
    return m_document.createCDATASection(value);
  }

  public final Comment createComment(String value) {
    return m_document.createComment(value);
  }

  public final Attr createAttr(String name,String value) {
    Attr a=m_document.createAttribute(name);
    a.setValue(value);
    return a;
  }

  /**
   * Listeners hear of it before adjacent text nodes under n are merged.
   */
  public synchronized void normalize(Node n) {
    if(n==null)
      return;
    m_events.nodeNormalized(n);
    n.normalize();
  }

  /**
   * Climbs to the node whose parent is the document. A broken chain means the position is on a
   * detached node: a warning with undo state is logged and null is returned.
   */
  public Position checkPosition(Position pos) {
    if(pos==null || pos.getNode()==m_document)
      return pos;
    Node n=pos.getNode();
    while(n!=null && n.getParentNode()!=m_document)
      n=Util.getParentNode(n);
    if(n==null) {
      StringBuilder sb=new StringBuilder("position " + pos + " on deleted node. ");
      if(m_undo!=null)
        m_undo.dumpState(sb);
      Log.warning(sb.toString());
      return null;
    }
    return pos;
  }

  /**
   * Each client view invalidates its display of n.
   */
  public synchronized void nodeChanged(Node n) {
    if(n==null || m_clients==null)
      return;
    for(int i=0;i<m_clients.size();i++) {
      ViewKit vk=(ViewKit)m_clients.get(i);
      vk.invalidate(n);
    }
  }

  public boolean isChanged() {
     return m_events.isChanged();
  }

  public void resetChanged() {
     m_events.resetChanged();
  }

  protected TextLimits      m_textLimits=null;
  protected StyleSheet      m_stylesheet;
  /**
   * Same object as m_stylesheet, seen through its structure interface.
   */
  protected DocumentStructure m_ds;
  protected List m_clients;
  protected Events m_events;
  protected UndoManager m_undo;
  protected PositionTracker m_tracker;
  protected UpdateManager m_updateMgr;
  protected Caret m_caret;
  protected ElementEditor m_defaultEditor;
  /**
   * Maps "editor" attribute values to editors registered by modules.
   */
  protected Map m_editors=new HashMap();
  Document      m_document;
  /**
   * Cache for getRootNode, cleared by setDocument.
   */
  Element       m_rootNode;
}
