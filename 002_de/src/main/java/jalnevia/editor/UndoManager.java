/*
 * Records the editor engine's edit events as reversible operations, collects them into named
 * groups, and replays those groups backward for undo and forward for redo. The engine's event
 * source calls the listener methods. Between startOperation and endOperation, each event becomes a
 * node, text or normalize operation in the open group, which may fold it into the previous
 * operation. undo pops the newest group, turns recording off, reverses the group, normalizes the
 * touched subtree and moves the group to the redo list; redo does the same in the other direction.
 * Each group also keeps caret positions so that both directions can put carets back.
 */
package jalnevia.editor;

import jalnevia.Log;
import jalnevia.view.EventListener;
import jalnevia.view.NodePath;
import jalnevia.view.Position;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class UndoManager implements EventListener {

  /**
   * Base of a singly linked list of reversible changes: m_next points to the operation recorded
   * before this one, and m_node is the node the change acted on. Subclasses flip their own state
   * in undo, so calling undo a second time reapplies the change.
   */
  public class Operation {
    Node m_node;
    Operation m_next;

    public Operation(Node n) {
      m_node=n;
    }
    public void undo() {
    }
    public boolean isDelete() {
      return false;
    }
    /**
     * Builds at most 10 characters of sample text. Text-like nodes give their value. Elements and
     * fragments join their children's samples, adding a space for each child with no sample once
     * some text exists, and stop reading children once 10 characters are collected. Example:
     * children "abc", a comment and "defghijkl" give "abc", "abc ", "abc defghijkl", cut to "abc
     * defghi". Other node types give null.
     */
    public String getPreviewText(Node n) {
      String val=null;
      String v;
      switch (n.getNodeType()) {
	case Node.ATTRIBUTE_NODE:
	case Node.CDATA_SECTION_NODE:
	case Node.TEXT_NODE:
	  val=n.getNodeValue();
	  break;
	case Node.ELEMENT_NODE:
	case Node.DOCUMENT_FRAGMENT_NODE:
	  Node c=n.getFirstChild();
	  while (c!=null) {
	    v=getPreviewText(c);
	    val=val==null?v:v==null?val+" ":val+v;
	    if (val==null||val.length()<10) c=c.getNextSibling();
	    else c=null;
	  }
	  break;
      }
      if (val!=null) return val.substring(0,Math.min(val.length(),10));
      return null;
    }
    public String getPreviewText() {
      return getPreviewText(m_node);
    }
    public Node changedNode() {
      return m_node;
    }
    /**
     * Returns true when o was absorbed into this operation, in which case the caller does not keep
     * o; the base never absorbs.
     */
    public boolean merge(Operation o) {
      return false;
    }
    public void dumpState(StringBuilder sb) {
    }
  }

  /**
   * Composite operation for one user action: m_ops is newest first, m_node is widened by addNode
   * to cover each changed node, and m_parent links nested groups while they are open.
   */
  public class OperationGroup extends Operation {
    boolean m_merge;
    String m_previewText;
    Operation m_previewOp;
    NodePath m_npath;
    Operation m_ops;
    String m_name;
    SavedCaretPos m_caretPos;
    OperationGroup m_parent;
    public OperationGroup(String name, OperationGroup parent, boolean merge) {
      super(null);
      m_name=name;
      m_parent=parent;
      m_merge=merge;
      m_previewText=null;
      m_previewOp=null;
    }
    public OperationGroup getParent() {
      return m_parent;
    }
    public String getName() {
      return m_name;
    }
    /**
     * A group whose only entry is a normalize operation counts as empty, so it is neither pushed
     * nor added to a parent.
     */
    public boolean isEmpty() {
      if (m_ops==null) return true;
      return m_ops.m_next==null&&(m_ops instanceof NormalizeOperation);
    }
    /**
     * A group counts as a delete when its newest operation does.
     */
    public boolean isDelete() {
      return m_ops!=null&&m_ops.isDelete();
    }
    /**
     * The path is built lazily and is dropped by setNode whenever the node changes.
     */
    public NodePath getNodePath() {
      if (m_npath==null){
	if (m_node==null) return null;
	m_npath=new NodePath(m_node);
      }
      return m_npath;
    }
    public void setNode(Node n) {
      if (n==m_node) return;
      m_node=n;
      m_npath=null;
    }
    /**
     * The first node is taken as is; nodes already on the current path are ignored, and any other
     * node moves the group node to commonNode of the path and n.
     */
    public void addNode(Node n) {
      if (m_node==null) {
	setNode(n);
	return;
      }
      if (getNodePath().contains(n)) return;
      setNode(getNodePath().commonNode(n));
    }
    /**
     * If merging is on and the newest operation absorbs o, o is dropped and the preview is
     * refreshed only when the newest operation supplied it; otherwise o becomes the head and the
     * group node is widened by its changed node.
     */
    public void addOperation(Operation o) {
      boolean merged=false;
      if (m_merge&&m_ops!=null&&(merged=m_ops.merge(o))&&m_ops==m_previewOp) {
	m_previewText=m_ops.getPreviewText();
      }
      if (!merged) {
	addNode(o.changedNode());
	o.m_next=m_ops;
	m_ops=o;
      }
      // An existing preview is kept unless it came from an operation on the same node as the head.
      // A preview set through setPreviewText (m_previewOp null) is never replaced here, and a null
      // text from the head leaves the old preview.
      if (m_previewText!=null&&(m_previewOp==null||m_previewOp.m_node!=m_ops.m_node)) return;
      String text=m_ops.getPreviewText();
      if (text!=null) {
	m_previewText=text;
	m_previewOp=m_ops;
      }
    }
    /**
     * Explicit preview text wins: once set it is kept, and m_previewOp null marks it as explicit;
     * longer text is cut to 10 characters.
     */
    public void setPreviewText(String text) {
      if (m_previewText!=null&&m_previewOp==null) return;
      if (text.length()>10) m_previewText=text.substring(0,10);
      else m_previewText=text;
      m_previewOp=null;
    }
    public void setPreviewText(Node n) {
      String text=getPreviewText(n);
      if (text==null) text="";
      setPreviewText(text);
    }
    /**
     * Undoes from newest to oldest while relinking each operation in front of the rebuilt list,
     * which ends up oldest first. Because each operation flips its own state, calling undo again
     * reapplies the changes in their original order, and redo relies on this.
     */
    public void undo() {
      Operation no;
      Operation o=m_ops;
      m_ops=null;
      while (o!=null) {
	no=o.m_next;
	o.undo();
	o.m_next=m_ops;
	m_ops=o;
	o=no;
      }
    }
    public void addCaretClient(Editor e) {
    }
    public void removeCaretClient(Caret c) {
      if (m_caretPos!=null)
	m_caretPos.removeClient(c);
    }
    public String getPreviewText() {
      return (m_previewText!=null)?m_previewText:"";
    }
    /**
     * Lists the operations newest first inside the group name, e.g. typing(insert text,insert
     * node).
     */
    public void dumpState(StringBuilder sb) {
      sb.append(m_name);
      sb.append("(");
      Operation o=m_ops;
      if (o!=null) {
	o.dumpState(sb);
	while ((o=o.m_next)!=null) {
	  sb.append(",");
	  o.dumpState(sb);
	}
      }
      sb.append(")");
    }
  }

  // if the node is removed while disconnected only the parent and next node
  // is remembered; while the node is connected only the next node is remembered
  // m_delete flag indicates current connect state
  class NodeOperation extends Operation {
    /**
     * m_parent and m_nextNode give where the node goes back. m_prevNode and m_prevLen name a
     * same-type text sibling and the length to cut text back to if normalization merged text
     * across the change. m_denormalized says whether such a merge is possible.
     */
    boolean m_delete;
    Node m_parent;
    Node m_nextNode;
    boolean m_denormalized;
    Text m_prevNode;
    int m_prevLen;

    /**
     * Reads the parent and next sibling, so a non-attribute node must still be attached when the
     * event arrives, otherwise an error is logged; for an attribute only the owner element is
     * kept.
     */
    NodeOperation(Node n,boolean delete) {
      super(n);
      m_delete=delete;
      m_denormalized=false;
      m_prevNode=null;
      if (n.getNodeType()==Node.ATTRIBUTE_NODE) {
	m_parent=((Attr)n).getOwnerElement();
      } else {
	m_parent=n.getParentNode();
	if (m_parent==null) Log.error("UNDO: invalid node");
	m_nextNode=n.getNextSibling();
	checkDenormalization(delete);
      }
    }
    public boolean isDelete() {
      return m_delete;
    }
    /**
     * Reports the parent rather than the node, so the group node covers the place where the node
     * was added or removed.
     */
    public Node changedNode() {
      return m_parent;
    }
    /**
     * When this operation deletes the node and the previous one deleted text from the same node,
     * the preview shows the node text as it was before that text deletion. Example: a node holding
     * "ab" after "cd" was deleted at offset 2 previews "abcd". A node operation just before on the
     * same node gives no preview.
     */
    public String getPreviewText() {
      String text=super.getPreviewText();
      if (m_next!=null&&m_next.m_node==m_node) {
	if (m_next instanceof TextOperation) {
	  if (text!=null&&text.length()<10&&m_delete&&m_next.isDelete()) {
	    TextOperation to=(TextOperation)m_next;
	    text=to.undoText(m_node.getNodeValue());
	    if (text.length()>10)
	      text=text.substring(0,10);
	  }
	} else if (m_next instanceof NodeOperation) {
	  return null;
	}
      }
      return text;
    }
    /**
     * Reads the node's current siblings, so it must be called while the node is still in the tree;
     * the fields are reset first so a stale sibling is never reused.
     */
    public void checkDenormalization(boolean delete) {
      m_prevNode=null;
      m_prevLen=0;
      m_denormalized=false;
      if (delete) {
	// after delete of set to isolated node not a next of another node:
	// if there are possibly merged text nodes with the preceding or
	// next sibling: remember number of characters in preceding sibling
	if (m_nextNode==null) return;
	// Example: deleting <b/> from "ab",<b/>,"cd" leaves two adjacent text nodes, so "ab" and its
	// length 2 are kept.
	int nnt=m_nextNode.getNodeType();
	if (nnt==Node.TEXT_NODE||nnt==Node.CDATA_SECTION_NODE) {
	  Node prevNode=m_node.getPreviousSibling();
	  if (prevNode!=null&&prevNode.getNodeType()==nnt) {
	    m_denormalized=true;
	    m_prevNode=(Text)prevNode;
	    m_prevLen=m_prevNode.getNodeValue().length();
	  }
	}
      } else {
	// after insert of a node it is possibly merged with siblings.
	// remember number of characters in preceding sibling if any.
	// if next sibling of same type mark as denormalized (this operation
	// must not be merged with preceding operation on a sibling node)
	int nt=m_node.getNodeType();
	if (nt==Node.TEXT_NODE||nt==Node.CDATA_SECTION_NODE) {
	  Node prevNode=m_node.getPreviousSibling();
	  if (prevNode!=null&&prevNode.getNodeType()==nt) {
	    m_denormalized=true;
	    m_prevNode=(Text)prevNode;
	    m_prevLen=m_prevNode.getNodeValue().length();
	  } else {
	    // With no same-type previous sibling, the node's own length is the cut point instead.
	    m_prevLen=m_node.getNodeValue().length();
	  }
	  if (m_nextNode!=null&&m_nextNode.getNodeType()==nt) {
	    m_denormalized=true;
	  }
	}
      }
    }
    /**
     * A text insert into a node this operation inserted is dropped, because the node object is
     * removed and put back whole and carries its text with it. A node delete absorbs nothing.
     */
    public boolean merge(Operation o) {
      // merge a text operation of the same kind on the same node
      if (o.m_node==m_node&&o.isDelete()==m_delete&&o instanceof TextOperation) {
	// do not merge into a node delete
	if (m_delete) return false;
	// fixme: handle denormalized nodes while merging node operations
	return true;
      }
      return false;
    }
    /**
     * The sibling fields are copied first because checkDenormalization overwrites them, then
     * m_delete is flipped so it names the state the node is being put into.
     */
    public void undo() {
      Text prevNode=m_prevNode;
      int prevLen=m_prevLen;
      boolean denormalized=m_denormalized;
      m_delete=!m_delete;
      // Attributes are removed from or set back on the owner element and need no sibling
      // bookkeeping.
      if (m_node.getNodeType()==Node.ATTRIBUTE_NODE) {
	if (m_delete) {
	  m_engine.removeAttributeNode((Element)m_parent,(Attr)m_node);
	} else {
	  m_engine.setAttributeNode((Element)m_parent,(Attr)m_node);
	}
      } else
      if (!m_delete) {
	// undo remove node: re-insert node before next node
	if (denormalized&&m_nextNode!=null&&m_nextNode.getParentNode()!=m_parent) {
	  // current next-node crossed a possibly denormalized node that is split.
	  // separate using the old sibling of m_node by:
	  // 1) removing characters of node right of split pos
	  // 2) re-inserting next-node before node
	  // 3) re-inserting m_node after sibling
	  Node next=prevNode.getNextSibling();
	  // len counts the characters merged in after the recorded length, e.g. "abcd" with prevLen 2
	  // gives 2; nothing is cut when it is 0.
	  int len=prevNode.getLength()-prevLen;
	  if (len>0) {
	    m_engine.m_events.textDeleted(prevNode,prevLen,len);
	    prevNode.deleteData(prevLen,len);
	  }
	  // The next node must be back in the parent before m_node can be inserted in front of it.
	  m_engine.insertBefore(m_parent,m_nextNode,next);
	  m_engine.insertBefore(m_parent,m_node,m_nextNode);
	} else {
	  m_engine.insertBefore(m_parent,m_node,m_nextNode);
	}
	// Recomputed for the node now back in the tree, so the following redo of the delete works from
	// the current siblings.
	checkDenormalization(m_delete);
      } else
      // undo insert (remove node): fixup possible denormalisation
      if (denormalized&&(m_node.getParentNode()!=m_parent||
	m_nextNode!=null&&m_nextNode.getParentNode()!=m_parent))
      {
	// current node is split (or completely removed from tree)
	// or new next-node is possibly denormalized with a node.
	// separate using old sibling of m_node (or any preceding sibling)
	// 1) remove characters of preceding node right of split pos
	// 2) if next-node crossed a possibly denormalized node:
	//    re-insert next-node before possibly 'denormalized' node
	Text tn=(Text)m_node;
	if (prevNode!=null) tn=prevNode;
	// The deletion event fires before the data changes so listeners still see the characters being
	// removed; e.g. "abxy" with prevLen 2 reports 2 characters at offset 2 and becomes "ab".
	m_engine.m_events.textDeleted(tn,prevLen,tn.getLength()-prevLen);
	tn.setData(tn.getData().substring(0,prevLen));
	if (m_nextNode!=null&&m_nextNode.getParentNode()!=m_parent) {
	  // The next node goes right after the split text node, which is the preceding sibling if any
	  // and otherwise the node itself.
	  Node next=tn.getNextSibling();
	  m_engine.insertBefore(m_parent,m_nextNode,next);
	}
	checkDenormalization(m_delete);
      } else {
	// undo insert (remove node)
	checkDenormalization(m_delete);
	// checkDenormalization has already read the siblings while the node is attached; the event
	// also fires before removeChild so listeners see the node in place, and a DOM failure is only
	// logged.
	try {
	  m_engine.m_events.nodeDeleted(m_node);
	  m_parent.removeChild(m_node);
	} catch (DOMException e) {
	  Log.error("UNDO: DOM-Exception",e);
	}
      }
    }
    public void dumpState(StringBuilder sb) {
      if (m_delete) {
	sb.append("delete node");
      } else {
	sb.append("insert node");
      }
    }
  }

  /**
   * Reversible text change in one node: m_value holds the removed characters while the change is a
   * deletion and is null while it is an insertion, so each undo swaps between the two.
   */
  class TextOperation extends Operation {
    int m_off;
    int m_len;
    String m_value;

    /**
     * For a delete, the removed text is read from the node, so the event must come before the
     * characters go; an out-of-range span stores an empty string, which still marks the operation
     * as a delete.
     */
    TextOperation(Node n,int off,int len,boolean delete) {
      super(n);
      m_off=off;
      m_len=len;
      if (len<=0) Log.error("UNDO: invalid text length");
      if (delete) {
	String val=n.getNodeValue();
	if (off<val.length()&&off+len<=val.length())
	  m_value=n.getNodeValue().substring(off,off+len);
	else
	  m_value="";
      } else {
	m_value=null;
      }
    }
    /**
     * Returns val with the change reversed: a delete puts m_value back at m_off, and an insert
     * cuts m_len characters there. Example: "abef", offset 2, value "cd" gives "abcdef"; an insert
     * of length 2 at offset 2 on "abcdef" gives "abef".
     */
    public String undoText(String val) {
      // fixme: depends on string data in model
      if (m_value!=null) {
	return val.substring(0, m_off)+m_value+val.substring(m_off);
      } else {
	return val.substring(0, m_off)+val.substring(m_off+m_len);
      }
    }
    public void undo() {
      String val=m_node.getNodeValue();
      // An insert whose span no longer fits in the node is skipped and keeps its current state.
      if (m_value==null&&m_off+m_len>val.length()) {
	Log.error("UNDO: missing normalize?");
	return;
      }
      String nval=undoText(val);
      // Reinsertion sets the value before firing textInserted; removal fires textDeleted first so
      // listeners see the old text, and stores the removed characters so the next undo can put
      // them back.
      if (m_value!=null) {
	m_node.setNodeValue(nval);
	m_engine.m_events.textInserted(m_node,m_off,m_len);
	m_value=null;
      } else {
	m_engine.m_events.textDeleted(m_node,m_off,m_len);
	m_node.setNodeValue(nval);
	m_value=val.substring(m_off,m_off+m_len);
      }
    }
    public boolean isDelete() {
      return m_value!=null;
    }
    public String getPreviewText() {
      String val=m_value;
      if (val==null) {
	val=m_node.getNodeValue();
	if (m_off+m_len>val.length()) return null;
	val=val.substring(m_off,m_off+m_len);
      }
      return val.substring(0,Math.min(val.length(),10));
    }
    /**
     * Inserts merge when the new text starts where this one ends, as in typing forward: offset 5
     * length 1, then offset 6 length 1, gives offset 5 length 2. Deletes merge when the new span
     * starts at the same offset, appending the text, or ends at this offset: "c" at 2, then "b" at
     * 1, gives offset 1 with value "bc".
     */
    public boolean merge(Operation o) {
      if (!(o instanceof TextOperation)) return false;
      TextOperation to=(TextOperation)o;
      if (to.m_node!=m_node) return false;
      // merge delete or insert operations of the same node
      if (m_value==null&&to.m_value==null) {
	if (to.m_off==m_off+m_len) {
	  m_len+=to.m_len;
	  return true;
	}
      } else if (m_value!=null&&to.m_value!=null) {
	if (to.m_off==m_off) {
	  m_len+=to.m_len;
	  m_value+=to.m_value;
	  return true;
	} else if (to.m_off+to.m_len==m_off) {
	  m_off=to.m_off;
	  m_len+=to.m_len;
	  m_value=to.m_value+m_value;
	  return true;
	}
      }
      return false;
    }
    public void dumpState(StringBuilder sb) {
      if (m_value!=null) {
	sb.append("delete text");
      } else {
	sb.append("insert text");
      }
    }
  }

  /**
   * m_normalized starts true. The first undo does not split text back and only clears the flag;
   * the following undo, a redo, normalizes the node again.
   */
  public class NormalizeOperation extends Operation {
    boolean m_normalized;

    NormalizeOperation(Node n) {
      super(n);
      m_normalized=true;
    }
    /**
     * Takes the delete state of the operation recorded before it, so a normalize at the head does
     * not change what the group reports.
     */
    public boolean isDelete() {
      return m_next!=null&&m_next.isDelete();
    }
    public String getPreviewText() {
      return null;
    }
    public void undo() {
      if (!m_normalized)
        m_engine.normalize(m_node);
      m_normalized=!m_normalized;
    }
    public void dumpState(StringBuilder sb) {
      sb.append("normalize");
    }
  }

  /**
   * Singly linked list of caret positions that copies node, offset and flags out of each Position
   * and builds a new Position on restore.
   */
  class SavedCaretPos {
    //save caret client and position
    public Caret m_caret;
    public SavedCaretPos m_next;
    Node m_node;
    int m_offset;
    int m_flags;
    public SavedCaretPos(Caret c,Position pos,SavedCaretPos next) {
      m_caret=c;
      m_node=pos.getNode();
      m_offset=pos.getOffset();
      m_flags=pos.getFlags();
      m_next=next;
    }
    /**
     * A null node restores nothing for this caret; the next entry is returned so callers can walk
     * the list.
     */
    public SavedCaretPos restore() {
      if (m_node!=null)
        m_caret.setCaretPosition(new Position(m_node,m_offset,m_flags));
      return m_next;
    }
    /**
     * Drops the first entry for c and returns the new head, e.g. removing the head returns its
     * successor.
     */
    public SavedCaretPos removeClient(Caret c) {
      if (m_caret==c) return m_next;
      if (m_next!=null) m_next=m_next.removeClient(c);
      return this;
    }
  }

  /**
   * Registers with the engine's event source, so the engine's edit events reach the listener
   * methods below; recording starts enabled.
   */
  public UndoManager(EditorEngine engine) {
    m_engine=engine;
    m_engine.m_events.addEventListener(this);
    m_undoGroups=new ArrayList<OperationGroup>();
    m_redoGroups=new ArrayList<OperationGroup>();
    m_caretClients=new ArrayList();
    m_enabled=true;
  }

  public void addCaretClient(Caret c) {
    if (!m_caretClients.contains(c))
      m_caretClients.add(c);
  }

  /**
   * Also drops the caret from every group's saved caret list, so later undo and redo leave it
   * alone.
   */
  public void removeCaretClient(Caret c) {
    if (m_caretClients.contains(c)) {
      m_caretClients.remove(c);
      Iterator i=m_undoGroups.iterator();
      while (i.hasNext()) ((OperationGroup)i.next()).removeCaretClient(c);
      i=m_redoGroups.iterator();
      while (i.hasNext()) ((OperationGroup)i.next()).removeCaretClient(c);
    }
  }

  public void clear() {
    m_undoGroups.clear();
    m_redoGroups.clear();
    m_currentGroup=null;
  }

  /**
   * Disabling discards all history, and enable does not bring it back.
   */
  public void disable() {
    if (!m_enabled) return;
    clear();
    m_enabled=false;
  }

  public void enable() {
    m_enabled=true;
  }

  /**
   * Trims the oldest groups when the list is longer than depth; pushGroup and pushRedoGroup then
   * drop the oldest group whenever a list reaches this size.
   */
  public void setUndoDepth(int depth) {
    m_maxOps=depth;
    if (m_undoGroups.size()>depth) m_undoGroups=m_undoGroups.subList(0,depth);
  }

  /**
   * Built by prepending, so the list runs in reverse client order; carets without a position are
   * skipped.
   */
  public SavedCaretPos saveCaretPositions() {
    SavedCaretPos sp=null;
    for (int i=0; i<m_caretClients.size(); i++) {
      Caret e=(Caret)m_caretClients.get(i);
      if (e.m_pos!=null)
        sp=new SavedCaretPos(e,e.m_pos,sp);
    }
    return sp;
  }

  /**
   * Stops at the first entry whose caret is no longer a client.
   */
  public void restoreCaretPositions(SavedCaretPos sp) {
    while (sp!=null&&m_caretClients.contains(sp.m_caret))
      sp=sp.restore();
  }

  /**
   * Refused while a group is open. Recording is off during the replay so the engine events it
   * causes are not recorded again. The carets saved with the group are restored, and the current
   * ones are stored in their place for redo. Normalization covers the group's node, or the whole
   * document when the group has none.
   */
  public void undo() {
    if (m_currentGroup!=null) {
      Log.warning("UNDO: in operation");
      return;
    }
    m_engine.lockUpdate();
    try {
      OperationGroup g=popGroup();
      if (g!=null) {
        m_enabled=false;
        // swap saved carets and current carets
        SavedCaretPos cpos=g.m_caretPos;
        g.m_caretPos=saveCaretPositions();
        // undo operations
        g.undo();
        // normalize undo changes
        if (g.m_node!=null)
          m_engine.normalize(g.m_node);
        else
          m_engine.normalize(m_engine.getRootNode());
        // fixup caret now
        if (cpos!=null) {
          restoreCaretPositions(cpos);
        }
        pushRedoGroup(g);
        m_enabled=true;
      }
    } finally {
      m_engine.unlockUpdate();
    }
  }

  /**
   * Mirrors undo: calling the group's undo again reapplies its operations oldest first, then the
   * group returns to the undo list.
   */
  public void redo() {
    if (m_currentGroup!=null) {
      Log.warning("REDO: in operation");
      return;
    }
    m_engine.lockUpdate();
    try {
      OperationGroup g=popRedoGroup();
      if (g!=null) {
        m_enabled=false;
        // swap saved carets and current carets
        SavedCaretPos cpos=g.m_caretPos;
        g.m_caretPos=saveCaretPositions();
        // undo the undo operation
        g.undo();
        // normalize changes now
        if (g.m_node!=null)
          m_engine.normalize(g.m_node);
        else
          m_engine.normalize(m_engine.getRootNode());
        // fixup carets now
        if (cpos!=null) {
          restoreCaretPositions(cpos);
        }
        pushGroup(g);
        m_enabled=true;
      }
    } finally {
      m_engine.unlockUpdate();
    }
  }

  /**
   * Every start clears the redo list. A top-level start with merge on reopens the newest group if
   * that group is also mergeable and has the same name, so repeated actions undo as one;
   * endOperation pushes it back. Otherwise a new group nests under the open one and saves the
   * caret positions.
   */
  public void startOperation(String name,boolean merge) {
    OperationGroup g=firstGroup();
    m_redoGroups.clear();
    if (m_currentGroup==null&&merge&&g!=null&&g.m_merge&&g.m_name.equals(name)) {
      m_currentGroup=popGroup();
      return;
    }
    m_currentGroup=new OperationGroup(name,m_currentGroup,merge);
    m_currentGroup.m_caretPos=saveCaretPositions();
  }

  /**
   * Closing a top-level group pushes it unless it is empty; closing a nested one adds it to its
   * parent as a single operation.
   */
  public void endOperation() {
    OperationGroup g=m_currentGroup;
    if (g!=null) {
      if ((m_currentGroup=g.getParent())==null) {
	if (g.isEmpty()) return;
	pushGroup(g);
      } else {
	if (!g.isEmpty()) {
	  m_currentGroup.addOperation(g);
	}
      }
    }
  }

  public void setPreviewText(Node n) {
    if (m_currentGroup!=null)
      m_currentGroup.setPreviewText(n);
  }

  public void setPreviewText(String text) {
    if (m_currentGroup!=null)
      m_currentGroup.setPreviewText(text);
  }

  /**
   * Stops the open group, or the newest group when none is open, from absorbing further operations
   * or being reopened by startOperation.
   */
  public void disableMerge() {
    OperationGroup g=m_currentGroup;
    if (g==null) g=firstGroup();
    if (g!=null) g.m_merge=false;
  }

  /**
   * Called by the edit listeners: an edit outside any operation is not recorded, but it still
   * clears the redo list.
   */
  public OperationGroup getCurrentGroup() {
    if (m_currentGroup==null) {
      m_redoGroups.clear();
      Log.warning("UNDO: no Operation Group");
    }
    return m_currentGroup;
  }
  
  public Collection undoGroups() {
    return Collections.unmodifiableList(m_undoGroups);
  }

  private OperationGroup firstGroup() {
    if (m_undoGroups.size()==0) return null;
    return (OperationGroup)m_undoGroups.get(0);
  }

  private OperationGroup popGroup() {
    if (m_undoGroups.size()==0) return null;
    OperationGroup g=(OperationGroup)m_undoGroups.get(0);
    m_undoGroups.remove(0);
    return g;
  }

  /**
   * The list is newest first, so once it is full the oldest group at index m_maxOps-1 is dropped
   * before the new one goes to index 0.
   */
  private void pushGroup(OperationGroup g) {
    if (m_undoGroups.size()==m_maxOps)
      m_undoGroups.remove(m_maxOps-1);
    m_undoGroups.add(0,g);
  }

  public Collection redoGroups() {
    return Collections.unmodifiableCollection(m_redoGroups);
  }

  private OperationGroup popRedoGroup() {
    if (m_redoGroups.size()==0) return null;
    OperationGroup g=(OperationGroup)m_redoGroups.get(0);
    m_redoGroups.remove(0);
    return g;
  }

  private void pushRedoGroup(OperationGroup g) {
    if (m_redoGroups.size()==m_maxOps)
      m_redoGroups.remove(m_maxOps-1);
    m_redoGroups.add(0,g);
  }

  /**
   * Unlike the other listeners this skips getCurrentGroup, so a normalization outside an operation
   * neither warns nor clears the redo list.
   */
  public void nodeNormalized(Node n) {
    if (m_enabled&&m_currentGroup!=null)
      m_currentGroup.addOperation(new NormalizeOperation(n));
  }

  public void nodeDeleted(Node n) {
    OperationGroup g;
    if (m_enabled&&(g=getCurrentGroup())!=null)
      g.addOperation(new NodeOperation(n,true));
  }

  public void nodeInserted(Node n) {
    OperationGroup g;
    if (m_enabled&&(g=getCurrentGroup())!=null)
      g.addOperation(new NodeOperation(n,false));
  }

  public void textDeleted(Node n,int offset,int len) {
    OperationGroup g;
    if (m_enabled&&(g=getCurrentGroup())!=null)
      g.addOperation(new TextOperation(n,offset,len,true));
  }

  public void textInserted(Node n,int offset,int len) {
    OperationGroup g;
    if (m_enabled&&(g=getCurrentGroup())!=null)
      g.addOperation(new TextOperation(n,offset,len,false));
  }

  /**
   * Shows the newest undo group as the current operation and the one before it as the last.
   */
  public void dumpState(StringBuilder sb) {
    sb.append("current Operation: ");
    if (m_undoGroups.size()<1) sb.append("none");
    else ((OperationGroup)m_undoGroups.get(0)).dumpState(sb);
    sb.append(",last operation: ");
    if (m_undoGroups.size()<2) sb.append("none");
    else ((OperationGroup)m_undoGroups.get(1)).dumpState(sb);
  }

  /**
   * Size limit for the undo and redo lists, changed by setUndoDepth.
   */
  int m_maxOps=200;
  boolean m_enabled;
  EditorEngine m_engine;
  List m_caretClients;	// all caret client (editors) that enabled undo
  List m_undoGroups;	// undo Operation Groups, most recent first
  /**
   * Undone groups available for redo, most recent first.
   */
  List m_redoGroups;
  OperationGroup m_currentGroup;
}
