package jalnevia.editor;

import jalnevia.view.EventListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Passes document change events (node inserted, deleted, normalized,
 * text inserted or deleted) to the registered listeners, for nodes
 * inside the document, and counts the changes.
 */
public class Events {
	
	public Events(Document doc) {
		setDocument(doc);
	}
	
	/**
	 * Sets new document.
	 * @param doc new document.
	 */
	public void setDocument(Document doc) {
		m_doc = doc;
		// A new document starts unchanged, since both counters are reset to zero.
		m_generation = 0;
		m_initialGeneration = 0;
	}
	
	/**
	 * Registers the events listener, unless already registered.
	 * @param e the listener.
	 */
	public void addEventListener(EventListener e) {
		if ((e != null) && !m_listeners.contains(e)) {
			m_listeners.add(e);
		}
	}
	
	/**
	 * Removes the event listener.
	 * @param e the listener.
	 */
	public void removeEventListener(EventListener e) {
		if (e != null) {
			m_listeners.remove(e);
		}
	}
	
	/*================================================================
	 * Node.Events methods
	 *================================================================*/
	/**
	 * Notifies the listeners that a node was normalized.
	 * @param n the node that was normalized.
	 */
	public void nodeNormalized(Node n) {
		// The generation is counted before the document check, so changes outside the document
		// still mark it as changed.
		m_generation += 1;
		if (!inDocument(n)) {
			return;
		}
		Iterator i = m_listeners.iterator();
		
		while (i.hasNext()) {
			((EventListener) i.next()).nodeNormalized(n);
		}
	}
	
	/**
	 * Notifies the listeners about node that has been removed.
	 * @param n the removed node.
	 */
	public void nodeDeleted(Node n) {
		m_generation += 1;
		// The listener check comes first so the ancestor walk is skipped when nobody is listening.
		if ((m_listeners.size() == 0) || !inDocument(n)) {
			return;
		}
		Iterator i = m_listeners.iterator();
		
		while (i.hasNext()) {
			((EventListener) i.next()).nodeDeleted(n);
		}
	}

	/**
	 * Notifies the listeners about node that has been added to
	 * the document.
	 * @param n the node added.
	 */
	public void nodeInserted(Node n) {
		m_generation += 1;
		if ((m_listeners.size() == 0) || !inDocument(n)) {
			return;
		}
		Iterator i = m_listeners.iterator();
		
		while (i.hasNext()) {
			((EventListener) i.next()).nodeInserted(n);
		}
	}

	/**
	 * Notifies the listener about the text insertion.
	 * @param t the node where text is inserted.
	 * @param off the offset in text node where text is inserted.
	 * @param len the text len inserted.
	 */
	public void textInserted(Node t, int off, int len) {
		m_generation += 1;
		if ((m_listeners.size() == 0) || !inDocument(t)) {
			return;
		}
		Iterator i = m_listeners.iterator();
		
		while (i.hasNext()) {
			((EventListener) i.next()).textInserted(t, off, len);
		}
	}

	/**
	 * Notifies the listener that the data was deleted.
	 * @param t the node where text was deleted.
	 * @param off the offset in text node where text is deleted.
	 * @param len the text len deleted.
	 */
	public void textDeleted(Node t, int off, int len) {
		m_generation += 1;
		if ((m_listeners.size() == 0) || !inDocument(t)) {
			return;
		}
		Iterator i = m_listeners.iterator();
		
		while (i.hasNext()) {
			((EventListener) i.next()).textDeleted(t, off, len);
		}
	}
	
	/**
	 * Checks whether the node is inside the document. For an
	 * attribute, its owner element is checked. 
	 * @param n the node.
	 * @return <code>true</code> if node is inside the document.
	 */
	private boolean inDocument(Node n) {
		Node root = m_doc.getDocumentElement();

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
	
	/*================================================================
	 * Generation handling
	 *================================================================*/
	
	/**
	 * Gets the generation counter.
	 * @return the value of generation counter. Counter is incremented
	 *         with each event received, whether or not it is passed
	 *         to the listeners.
	 */
	public int getGeneration() {
		return m_generation;
	}
	
	/**
	 * Resets the changed state to the current generation.
	 */
	public void resetChanged() {
		m_initialGeneration = m_generation;
	}
	
	/**
	 * Tests whether generation was changed.
	 * @return <code>true</code> if generation counter was changed since
	 * the <code>resetChanged</code> method.
	 */
	public boolean isChanged() {
		// Any event since the reset counts, even one whose changes cancel out.
		return m_generation != m_initialGeneration;
	}

	/** Generation at the last reset. */
	int m_initialGeneration;

	/**
	 * Generation counter. This number is increased with each event received.
	 */
	int m_generation;

	/** The document. */
	Document m_doc;

	List m_listeners = new ArrayList();
}
