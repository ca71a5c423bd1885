package jalnevia.view;

import jalnevia.Log;

import java.awt.Rectangle;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class ElementView extends ContainerView {
    protected Style m_style;
    protected Element m_element;

    public ElementView(ContainerView parent, Element e, Style s) {
	super(parent);
	m_element = e;
	m_style = s;
	// An element with children starts in state 0, so the first query builds its child views; a
	// childless one keeps reset's state.
	if (e.hasChildNodes())
	    setState(STATE_CREATED);
    }


    public void invalidate(Node n, int state) {
	if (n.getParentNode() == m_element) {
	    int nt = n.getNodeType();
	    switch (state) {
	    case STATE_CREATED:
		{
		    enterState(STATE_CHANGED);

		    // invalidate the view of a preceding text sibling of the same type
		    Node sn;
		    View sv;
		    if (nt == Node.TEXT_NODE || nt == Node.CDATA_SECTION_NODE) {
			// Adjacent text nodes of one type share rendering, so the previous sibling's view must
			// redo its layout too.
			if ((sn = n.getPreviousSibling()) != null && sn.getNodeType() == nt) {
			    if ((sv = nodeToView(sn)) != null)
				sv.invalidate(sn, STATE_CHANGED);
			}
		    }
		    break;
		}
	    case STATE_CHANGED:
		if (nt == Node.TEXT_NODE)
		    enterState(STATE_CHANGED);
		break;
	    case STATE_DELETED:
		enterState(STATE_CHANGED);
		// removing a node may leave two text siblings of the same type adjacent
		Node pn;
		Node nn;
		View sv;
		// Only when both neighbours remain and are text of the same type are they treated as
		// joined, and the earlier one's view is redone.
		if ((pn = n.getPreviousSibling()) != null && (nn = n.getNextSibling()) != null) {
		    if (((nt = pn.getNodeType()) == Node.TEXT_NODE || nt == Node.CDATA_SECTION_NODE)
			    && nt == nn.getNodeType() && (sv = nodeToView(pn)) != null) {
			sv.invalidate(pn, STATE_CHANGED);
		    }
		}
		break;
	    }
	}
	super.invalidate(n, state);
    }


    public void validate() {
	// Pseudo views take their children from elsewhere and are never rebuilt here.
	if (isPseudo())
	    return;
	switch (getState()) {
	case STATE_CREATED:
	case STATE_CHANGED:
	    revalidate();
	    break;
	case STATE_INVALID:
	    super.validate();
	    break;
	case STATE_DELETED:
	    Log.warning("validate on deleted View: " + this.toString());
	    break;
	}
    }


    /**
     * Rebuilds the child list in document order, reusing old views whose node matches, in order;
     * unmatched old views are dropped from the list.
     */
    protected void revalidate() {
	View next = m_firstChild;
	m_firstChild = null;
	m_lastChild = null;
	m_count = 0;
	int textType = 0;
	boolean ignore = false;
	for (Node n = m_element.getFirstChild(); n != null; n = n
		.getNextSibling()) {
	    View c = null;
	    int nt = n.getNodeType();

	    // search next valid view
	    while (next != null && (next.isPseudo() || next.getState() == STATE_DELETED))
		next = next.getNext();

	    // if it's not a new node we can reuse it
	    if (next != null && next.getNode() == n) {
		c = next;
		next = c.getNext();
	    }

	    if (nt == Node.TEXT_NODE || nt == Node.CDATA_SECTION_NODE) {
		// if already calculated type text, we can use cached ignore
		if (nt == textType) {
		    // invalidate previous view
		    if (!ignore && m_lastChild != null)
			m_lastChild.invalidate(m_lastChild.getNode(),
					       STATE_CHANGED);
		} else {
		    ignore = ignoreNode(n);
		    textType = nt;
		}
	    } else {
		ignore = ignoreNode(n);
		// Zero is neither a text nor a CDATA node type, so the next text node recomputes ignore.
		textType = 0; // just to mark != nt
	    }

	    // ignore node without creating actual view
	    if (ignore) {
		if (c != null) {
		    // A reused view for an ignored node is fully detached so it no longer refers to this
		    // list.
		    c.m_parent = null;
		    c.m_prev = null;
		    c.m_next = null;
		}
	    } else {
		// create new view
		if (c == null)
		    c = getStyle().createView(this, n);
		else if (c.getState() == STATE_CHANGED || c.getState() == STATE_INVALID)
		    c.validate();
		if (c != null)
		    addView(c);
	    }
	}
	setState(STATE_VALID);
    }


    protected boolean ignoreNode(Node n) {
	if (n.getNodeType() == Node.TEXT_NODE &&
		!isInline() && !m_style.showSpaces()) {
	    // a text node is ignored if it and all following adjacent
	    // text nodes are empty
	    for (Text tn = (Text) n; Util.textNodeEmpty(tn); ) {
		Node nn = tn.getNextSibling();
		if (nn == null || nn.getNodeType() != Node.TEXT_NODE) {
		    return true;
		}
		tn = (Text) nn;
	    }
	}
	return false;
    }


    public final Node getNode() {
	return m_element;
    }


    public Style getStyle() {
	return m_style;
    }


    public final Element getElement() {
	return m_element;
    }


    public boolean isVisible() {
	return false;
    }


    public Rectangle modelToView(Position pos) {
	if (isEmpty() && isInline())
	    return new Rectangle(0, 0, 0, getStyle().getTextHeight());
	return super.modelToView(pos);
    }


    public int getLength() {
	return 1;
    }


    public String toString() {
	return "ElementView: " + m_element.getTagName();
    }

}
