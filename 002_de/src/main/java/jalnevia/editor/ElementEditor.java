package jalnevia.editor;

import jalnevia.view.Position;
import jalnevia.view.Util;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ElementEditor {
	/**
	 * Contructor receives the engine pointer which can be used
	 * to access engine's services.
	 * @param engine the engine.
	 */
	public ElementEditor(EditorEngine engine) {
		m_engine = engine;
	}
	
	/**
	 * Gets the engine pointer.
	 * @return the engine pointer.
	 */
	public EditorEngine getEngine() {
		return m_engine;
	}
	
	/**
	 * Creates the UI class for the element editor. This method is invoked for each
	 * editor initialization. This method can be overriden in order that editor
	 * can provide more specific UI.
	 * @param ui the pointer to base UI class instance.
	 * @return the element editor UI or <code>null</code>.
	 */
	public ElementEditorUI createUI(EditorUI ui) {
		return new ElementEditorUI(this, ui);
	}
	
	/**
	 * Creates the element editor UI for the editor of the given UI and
	 * stores it, if one was created.
	 * @param ui the base UI class instance.
	 */
	public void initializeUI(EditorUI ui) {
		ElementEditorUI eeui;
		
		if ((eeui = createUI(ui)) != null) {
			m_uis.put(ui.getEditor(), eeui);
		}
	}
	
	/**
	 * Gets the element editor UI.
	 * @param ed the editor.
	 * @return the element editor UI or <code>null</code>.
	 */
	public ElementEditorUI getEditorUI(Editor ed) {
		return (ElementEditorUI) m_uis.get(ed);
	}
	
	/**
	 * Handles the Mouse event. The default implementation
	 * doesn't handle any of the Mouse events. This method can be
	 * overriden in order that editor implement event handling 
	 * logic.
	 * @param pos the position where event occurred.
	 * @param e the element where event occurred.
	 * @param x the x coordinate.
	 * @param y the y coordinate.
	 * @param clickCount the number of click associated with this event.
	 * @param modifiers the event modifiers.
	 * @return <code>true</code> if event was handled and processing stops.
	 */
	public boolean handleMouseAction(Position pos, Element e, int x, int y, int clickCount, int modifiers) {
		return false;
	}
	
	/**
	 * Cuts/deletes/extracts the text data between two positions, depending the parameter
	 * settings.
	 * @param t the text node.
	 * @param sp the start position.
	 * @param ep the end position.
	 * @param store if not <code>null</code>, fragment content will be copied to store node.
	 * @param delete if <code>true</code>, the fragment will be deleted from the DOM.
	 * @return always <code>false</code>.
	 */
	protected boolean cutText(CharacterData t, Position sp, Position ep, Node store, boolean delete) {
		// A null start means offset 0 and a null end means the end of the data, so a null pair
		// covers the whole node; for data "hello", sp null and ep offset 3 gives "hel".
		int s = (sp != null) ? sp.getOffset() : 0;
		int e = (ep != null) ? ep.getOffset() : t.getLength();
		
		// An empty range changes nothing, so neither the store nor the node is touched.
		if (s == e) {
			return false;
		}
		if (store != null) {
			CharacterData n;
			
			// The clone keeps the node type (text, comment, CDATA) so the stored fragment has the
			// same kind of node; only its data is replaced by the selected substring.
			n = (CharacterData) t.cloneNode(true);
			n.setData(t.substringData(s, e-s));
			m_engine.appendChild(store, n);
		}
		if (delete) {
			// Deleting less than the whole data trims the node; deleting all of it removes the
			// node, so no empty text node is left behind.
			if ((e - s) < t.getLength()) {
				m_engine.removeText(t, s, e);
			} else {
				// Parent and previous sibling are read before removal, because afterwards the node
				// is detached and the positions need them to re-anchor.
				Node parent = t.getParentNode();
				Node prev = t.getPreviousSibling();
				
				m_engine.removeChild(parent, t);
				if (sp != null) {
					sp.handleDelete(parent, prev);
				}
				if (ep != null) {
					ep.handleDelete(parent, prev);
				}
			}
		}
		return false;
	}	

	/**
	 * Cuts the part of the attribute value string between two 
	 * positions.
	 * @param attr the attribute.
	 * @param sp the start position.
	 * @param ep the end position.
	 * @param store store content to the given node, if not <code>null</code>.
	 * @param delete if <code>true</code>, delete content.
	 * @return always <code>false</code>.
	 */
	protected boolean cutAttribute(Attr attr, Position sp, Position ep, Node store, boolean delete) {
		String value = attr.getValue();
		// Null positions default to the whole value; for value "abcdef", sp offset 2 and ep null
		// cuts "cdef".
		int s = (sp != null) ? sp.getOffset() : 0;
		int e = (ep != null) ? ep.getOffset() : value.length();
		
		if (s == e) {
			return false;
		}
		if (store != null) { 
			// Attribute text is stored as a plain text node, since an attribute cannot be appended
			// to an element as a child.
			m_engine.appendChild(store, m_engine.createTextNode(value.substring(s, e)));
		}
		if (delete) {
			m_engine.removeText(attr, s, e);
		}
		return false;
	}
	
	/**
	 * Cuts the fragment from the list of child nodes of the element, between
	 * start cursor position and end cursor position.
	 * @param e the element.
	 * @param sp the cursor position.
	 * @param ep the cursor position.
	 * @param store if not <code>null</code> store the content. 
	 * @param delete if <code>true</code> delete the content.
	 */
	protected void cutContent(Element e, Position sp, Position ep, Node store, boolean delete) {
		Node sn = null;
		Node en = null;
		
		if (sp != null) {
			// A start position at the end of the element leaves nothing to cut.
			if (sp.isEndPosition(e)) {
				return;
			}
			if ((sn = sp.getChild(e)) != e) {
				// A start that sits at the end of a child means the cut really begins at the next
				// sibling, which is then taken whole, so sp is cleared.
				if (sp.isEndPosition(sn)) {
					sp = null;
					if ((sn = sn.getNextSibling()) == null) {
						return;
					}
				}
			}
		}
		if (ep != null) {
			// An end position at the start of the element leaves nothing to cut.
			if (ep.isStartPosition(e)) {
				return;
			}
			if ((en = ep.getChild(e)) != e) {
				// An end at the start of a child means the cut stops after the previous sibling,
				// taken whole; if that child is also the start child, the range is empty.
				if (ep.isStartPosition(en)) {
					ep = null;
					if ((en == sn) || ((en = en.getPreviousSibling()) == null)) {
						return;
					}
				}
			}
		}
		{
			Node n = sn;
			
			// With no start child the loop begins at the first child; when start and end children
			// differ, the start child is cut partially first and only the siblings after it are
			// copied or removed whole.
			if (sn == null) {
				n = e.getFirstChild();
			} else if (sn != en) {
				n = sn.getNextSibling();
				m_engine.cutNode(sn, sp, null, store, delete);
				// sp is consumed by the start child, so the final cut of the end child must not
				// apply it again.
				sp = null;
			}
			while ((n != null) && (n != en)) {
				// The next sibling is read before removal, because a removed node no longer links
				// to its siblings.
				Node nn = n.getNextSibling();
				
				if (store != null) {
					m_engine.appendChild(store, n.cloneNode(true));
				}
				if (delete) {
					m_engine.removeChild(e, n);
				}
				n = nn;
			}
		}
		// The end child is cut last; when it equals the start child, it receives both positions
		// and is cut in a single call.
		if (en != null) {
			m_engine.cutNode(en, sp, ep, store, delete);
		}
	}

	/**
	 * Finds the parent element to merge with. This method goes up the tree of 
	 * ancestor elements skipping non-block ones and returns the first block one,
	 * the <code>top</code> element or <code>null</code>.
	 * @param top the top-most element.
	 * @param e the child element.
	 * @return the first block ancestor, <code>top</code>, <code>null</code>, or
	 * <code>e</code> itself if it is <code>null</code> or <code>top</code>.
	 */
	protected Element mergeParent(Element top, Element e) {
		if (e != null) {
			if (e != top) {
				// Climbs at least one level, then stops at the first block ancestor, at top, or at
				// null when the tree ends.
				do {
					e = (Element) e.getParentNode();
				} while ((e != null) && (e != top) && !m_engine.isBlock(e));
			}
		}
		return e;
	}

	/**
	 * Determines whether source element can give it's content
	 * to the destination element. An inline destination only takes content
	 * from an element with the same tag name.
	 * @param source the source element.
	 * @param dest the destination element.
	 * @return <code>true</code> if source can give the content to the destination.
	 */
	protected boolean canTakeContent(Element source, Element dest) {
		if (m_engine.isInline(dest)) {
			// Tag names are compared by value, so equal names match even when they are distinct
			// string instances.
			return m_engine.isInline(dest) && dest.getTagName().equals(source.getTagName()) && 
				   m_engine.canMoveContent(source, dest);
		} else {
			return m_engine.canMoveContent(source, dest);
		}
	}
	
	/**
	 * Determines whether the element can give the content to it's parent. By
	 * default only paragraphs can.
	 * @param e the element.
	 * @return <code>true</code> if this element can give it's content to the parent.
	 */
	protected boolean canGiveContent(Element e) {
		return m_engine.isParagraph(e);
	}
	
	/**
	 * Merge two elements. The default implementation removes the end element
	 * (<code>ee</code>) if it is empty, unless it is the top element.
	 * @param top the top-most element.
	 * @param se the start element.
	 * @param ee the end element.
	 */
	public void mergeSame(Element top, Element se, Element ee) {
		// The top element is never removed, even when empty.
		if (ee != top) {
			removeEmptyElement(ee);
		}
	}
	
	/**
	 * Split a  element at a specified position.
	 * @param e the element to be split.
	 * @param pos the position where to split the element.
	 * @param forward if <code>true</code> split the right part, otherwise split the left part.
	 * @return the element with splitted content which is inserted into the document 
	 * after (if <code>forward</code> is <code>true</code>) or before (if <code>forward</code> is <code>false</code>) 
	 * the <code>e</code> element, or <code>null</code> if nothing was moved.
	 */
	public Element splitElement(Element e, Position pos, boolean forward) {
		Node child = pos.getChild(e);
		Node move = null;
		
		// A position inside a child splits that child recursively and the returned node starts the
		// part to move; a position on the element itself moves either all children or none.
		if ((child != null) && (child != e)) {
			move = m_engine.recursiveSplitNode(child, pos, forward);
		} else if (forward && (pos.getOffset() == 0)) {
			move = e.getFirstChild();
		} else if (!forward && (pos.getOffset() > 0)){
			move = e.getLastChild();
		}
		if (move != null) {
			// A shallow clone keeps the tag and attributes but no children, which are then moved
			// in.
			Element ne = (Element) e.cloneNode(false);
			
			if (forward) {
				m_engine.appendNode(e.getParentNode(), e, ne);
				m_engine.moveTail(ne, move);
			} else {
				m_engine.prependNode(e.getParentNode(), e, ne);
				m_engine.moveHead(ne, move);
			}
			return ne;
		}
		return null;
	}
	
	/**
	 * Inserts new paragraph at the specified position. The rules are:
	 * - find the matching child node inside the parent (the child node of parent element that
	 *   is ancestor of <code>pos.getNode()</code> node).
	 * - if there is no matching child node, the new paragraph is appended to the parent.
	 * - if matching child node is paragraph, the new paragraph is inserted after that child
	 *   and the content of the child after the position is moved into it.
	 * - otherwise (the matching child node is not paragraph), the new paragraph is inserted
	 *   after the child node, the child node is cut at the position into it and the following
	 *   non-paragraph siblings are moved to it.
	 * @param pos the position where to insert a paragraph.
	 * @param parent the parent node.
	 * @param pe the element node.
	 * @return the start of new paragraph or of one of it's descendants.
	 */
	public Position insertParagraph(Position pos, Element parent, Element pe) {
		Node child = pos.getChild(parent);
		Node n;
		int depth = 0;
		
		// depth counts the steps from the position's node up to the matching child, and is used to
		// find a matching descendant in the new paragraph.
		for (n = pos.getNode(); n != child; n = Util.getParentNode(n)) {
			depth += 1;
		}
		if (child == null) {
			m_engine.appendNode(parent, child, pe);
		} else if (m_engine.isParagraph(child)) {
			Element e = (Element) child;
			
			m_engine.appendNode(parent, child, pe);
			m_engine.cutContent(e, pos, null, pe, true);
			// depth is decremented twice per step, so the walk descends at most half of the
			// counted levels, and stops early at a node with no children.
			for (n = pe; (depth-- > 0) && n.hasChildNodes();) {
				if (depth-- > 0) {
					n = n.getFirstChild();
				} else {
					return new Position(n, 0); 
				}
			}
			return new Position(n, 0);
		} else {
			Node nn;
			Node cn = child.getNextSibling();
			boolean removed;
			
			m_engine.appendNode(parent, child, pe);
			// The child is first placed after the new paragraph's anchor, then cut at the position
			// into it; the following non-paragraph siblings move in after it.
			removed = m_engine.cutNode(child, pos, null, pe, true);
			while ((cn != null) && !m_engine.isParagraph(cn)) {
				nn = cn.getNextSibling();
				
				m_engine.appendChild(pe, cn);
				cn = nn; 
			}
			// If the cut removed the original child, an empty element with the same tag is put
			// before the new paragraph.
			if (removed) {
				m_engine.prependNode(parent, pe, m_engine.createElement(pe.getTagName()));
			}
		}
		return new Position(pe, 0);
	}

	/**
	 * Gets the tag name of the paragraph for this element, as defined by the
	 * document style.
	 * @param e the element.
	 * @return the paragraph tag name.
	 */
	public String getParagraphTag(Element e) {
		return m_engine.m_ds.getParagraphTag(e);
	}
	
	/**
	 * Inserts the new paragraph in the document at the specified position. If the
	 * element is handled by another element editor, the call is passed to that editor.
	 * Otherwise a new paragraph element is inserted into the parent of <code>pe</code>.
	 * @param pe the current paragraph element.
	 * @param pos the position in current paragraph.
	 * @return the position in the new paragraph or it's descendant nodes.
	 */
	public Position newParagraph(Element pe, Position pos) {
		ElementEditor ed;
		
		// Delegation lets the editor registered for pe decide how its paragraphs split.
		if ((ed = m_engine.getEditor(pe)) != this) {
			return ed.newParagraph(pe, pos);
		}
		return ed.insertParagraph(pos, (Element) pe.getParentNode(), 
							      m_engine.createElement(m_engine.getParagraphTag(pe)));
	}
	
	/**
	 * Cuts/deletes/extracts the xml element content between two positions depending on parameter
	 * config. When storing outside the document, start and end fragment marks are added.
	 * @param e the element.
	 * @param sp the start position.
	 * @param ep the end position.
	 * @param store if not <code>null</code> store the content.
	 * @param delete if <code>true</code> delete the content.
	 * @param m_engine the engine.
	 * @return always <code>false</code>.
	 */
	protected boolean cutElement(Element e, Position sp, Position ep, Node store, boolean delete, EditorEngine m_engine) {
		// The root is never copied, so its content is stored directly without a wrapper.
		if ((store != null) && (e != m_engine.getRootNode())) {
			Node n = e.cloneNode(false);
			
			m_engine.appendChild(store, n);
			store = n;
			// Fragment marks are only added when storing outside the document, such as in a
			// clipboard fragment, and only around the element that holds the start or end
			// position.
			if ((sp != null) && (sp.getElement() == e) && !inDocument(store)) {
				m_engine.appendChild(store, createMark("StartFragment "));
			}
		}
		m_engine.cutContent(e, sp, ep, store, delete);
		if ((store != null) && (ep != null) && (ep.getElement() == e) && !inDocument(store)) {
			m_engine.appendChild(store, createMark("EndFragment "));
		}
		return false;
	}

	/**
	 * Tests whether the whole element is selected. This means that
	 * start cursor position is at the element at offset 0 and 
	 * end postion is at the element at offset 1.
	 * @param e the root element of the selection.
	 * @param sp the start position.
	 * @param ep the end postion.
	 * @return <code>true</code> if the whole element is selected.
	 */
	protected boolean isWholeElement(Element e, Position sp, Position ep) {
		// A whole element requires both positions to be on e, with offsets 0 and 1 and flag 1 set;
		// a null position counts as unbounded on that side.
		return ((sp == null) || ((sp.getNode() == e) && (sp.getOffset() == 0) && sp.isSet(1)))
			 &&	((ep == null) || ((ep.getNode() == e) && (ep.getOffset() == 1) && ep.isSet(1)));
	}
	
	/**
	 * Changes the element's tag to the specified one by replacing
	 * the element with a new one that takes its content.
	 * @param e the element to change the tag name.
	 * @param tag the new tag name.
	 * @return the new element.
	 */
	public Element replaceElement(Element e, String tag) {
		Node parent = e.getParentNode();
		Element ne = m_engine.createElement(tag);
		
		m_engine.insertBefore(parent, ne, e);
		m_engine.moveTail(ne, e.getFirstChild());
		m_engine.removeChild(parent, e);
		return ne;
	}
	
	/**
	 * Removes element wrapper. Element becomes it's content.
	 * @param parent the element's parent element.
	 * @param e the element.
	 */
	public void removeElement(Element parent, Element e) {
		// The children move to the parent before the wrapper is removed; normalize then merges
		// adjacent text nodes that may now touch.
		m_engine.moveTail(parent, e.getFirstChild(), e);
		m_engine.removeChild(parent, e);
		m_engine.normalize(parent);
	}
	
	/**
	 * Removes the element if empty. The element must be empty as
	 * defined by the doc style for empty node. The <code>e</code> element
	 * cannot be root element.
	 * @param e the element.
	 * @return <code>true</code> if element is deleted, <code>false</code> otherwise.
	 */
	protected boolean removeEmptyElement(Element e) {
		// The root element is never removed, even when empty.
		if ((e != null) && (e != m_engine.getRootNode())) {
			if (m_engine.m_ds.nodeEmpty(e)) {
				m_engine.removeChild(e.getParentNode(), e);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Creates the document fragment mark as a comment.
	 * @param name the mark text.
	 * @return the mark.
	 */
	private Comment createMark(String name) {
		return m_engine.createComment(name);
	}
	
	/**
	 * Checks whether the node is inside the document.
	 * @param n the node.
	 * @return <code>true</code> if node is inside the document.
	 */
	private boolean inDocument(Node n) {
		Node root = m_engine.getRootNode();

		// An attribute has no parent node, so its owner element is walked instead.
		if (n.getNodeType() == Node.ATTRIBUTE_NODE) {
			n = ((Attr) n).getOwnerElement();
		}
		while (n != null) {
			if (n == root) {
				return true;
			} else if (n.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
				return false; 
			}
			n = n.getParentNode();
		}
		return false;
	}

	/**
	 * Inserts text at the given position. Goes up to the first ancestor that
	 * can have content; if that element can't take text, the text is inserted
	 * into the paragraph at the position instead.
	 * @param e the element.
	 * @param pos the position.
	 * @param value the text.
	 * @return the position after insertion, or <code>pos</code> if nothing was inserted.
	 */
	public Position insertText(Element e, Position pos, String value) {
		Node n = pos.getNode();
		int off = pos.getOffset();
		
		// Climbs to the first ancestor that can have content and stops at the root with nothing
		// inserted.
		while (!m_engine.m_ds.hasContent(e)) {
			if (e == m_engine.getRootNode()) {
				return pos;
			}
			if (n != e) {
				// Once the climb leaves the position's node, the offset becomes 0 only when at the
				// very start of the ancestor's first child, and 1 otherwise, meaning before or
				// after.
				off = ((off == 0) && (e.getPreviousSibling() == null)) ? 0 : 1;
			}
			e = (Element) e.getParentNode();
		}
		// Whitespace goes where the position is even if the element takes no text; other text
		// falls back to the paragraph at the position.
		if (Util.isWhitespace(value) || m_engine.elementContains(e, "#TEXT")) {
			Node child = pos.getChild(e);
			
			if (off == 0) {
				return m_engine.prependText(e, child, value);
			} else {
				return m_engine.appendText(e, child, value);
			}
		} else {
			Element par = m_engine.getParagraph(pos);
			
			if (par != null) {
				Node child = pos.getChild(par);
				
				if (off == 0) {
					return m_engine.prependText(par, child, value);
				} else {
					return m_engine.appendText(par, child, value);
				}
			}
			return pos;
		}				
	}

	/**
	 * Adds new paragraph element at given offset within the given parent. The
	 * document structure is split upwards until an element is found that can
	 * contain the paragraph. Paragraph tag is taken from the document style.
	 * If the operation cannot be performed this method returns <code>null</code>.
	 * @param parent the parent node inside the tree
	 * @param next the node to be put at offset position in parent
	 * @param offset the integer offset - index of the next
	 * @return new paragraph element or <code>null</code>
	 */
	public Element addParagraphElement(Element parent, Element next, int offset) {
		Element pe = m_engine.createElement(m_engine.getParagraphTag(parent));
		Position pos = new Position(next, offset, 1);
		
		// The parent is split upward until it can contain the paragraph, and the root is never
		// split, so null is returned when the root cannot take it.
		while (!m_engine.elementContains(parent, pe)) {
			if (parent == m_engine.getRootNode()) {
				return null;
			}
			pos = m_engine.splitNode(parent, pos);
			parent = pos.getElement();
		}
		// Offset 0 puts the paragraph before the child at the position; any other offset puts it
		// after.
		if (pos.getOffset() == 0) {
			m_engine.prependNode(parent, pos.getChild(parent), pe);
		} else {
			m_engine.appendNode(parent, pos.getChild(parent), pe);
		}
		return pe;
	}

	/**
	 * Adds a new paragraph at the given offset within the given element, using
	 * the engine's paragraph insertion.
	 * @param pp the paragraph's parent
	 * @param pe the paragraph
	 * @param offset the paragraph offset within the parent
	 * @return the position in the new paragraph.
	 */
	public Position addParagraph(Element pp, Element pe, int offset) {
		Element npe = m_engine.createElement(m_engine.getParagraphTag(pp));
		
		return m_engine.insertParagraph(new Position(pe, offset, 1), npe);
	}
	
	protected EditorEngine m_engine;
	/**
	 * Maps each editor to its element editor UI, one per editor.
	 */
	protected Map		   m_uis = new HashMap();
}
