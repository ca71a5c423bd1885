/*
 * Compares two DOM elements child by child and, when they differ, builds a tree of relations whose
 * inline markup can later be written into a document. compare stores a root relation.
 * compareContent skips the common prefix of equal children and passes the first differing pair and
 * the prefix length to the relation, which computeRelation then completes. Helpers clone nodes
 * into another document, weigh subtrees, and consult an optional document structure for whitespace
 * and inline rules.
 */
package jalnevia.diff;

import jalnevia.view.DocumentStructure;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class Diff {
	static final String INSERTED = "inserted";
	static final String DELETED =  "deleted";
	
	private ElementRelation m_rootRelation;
	protected final DocumentStructure m_ds;

	public Diff(DocumentStructure ds) {
		m_ds = ds;
	}
	public Diff() { this(null); }
	
	/**
	 * Without a structure, spaces are ignored for every element and no element counts as inline.
	 */
	public boolean ignoreSpaces(Element e) { return m_ds == null || m_ds.ignoreSpaces(e); }
	public boolean isInline(Element e) { return m_ds != null && m_ds.isInline(e); }
	
	/**
	 * Only elements, text and CDATA are cloned; other node types return null and cloneElement
	 * skips them.
	 */
	protected Node cloneNode(Document dest, Node n) {
		switch (n.getNodeType()) {
		case Node.ELEMENT_NODE: return cloneElement(dest, (Element)n, true);
		case Node.TEXT_NODE: return dest.createTextNode(((Text)n).getData());
		case Node.CDATA_SECTION_NODE: return dest.createCDATASection(((Text)n).getData());
		}
		return null;
	}
	
	protected Element cloneElement(Document dest, Element e, boolean deep) {
		Element ne = dest.createElement(e.getTagName());
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr a = (Attr)attrs.item(i);
			ne.setAttribute(a.getName(), a.getValue());
		}
		if (deep)
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
				Node nn;
				if ((nn = cloneNode(dest, n)) != null) ne.appendChild(nn);
			}
		return ne;
	}
	
	protected Element generateMarkup(Element parent, FragmentInfo first, FragmentInfo last, String tag, Element me) {
		Node nn = first.cloneContent(this, last, parent);
		if (nn == null) { return me; }
		// A cloned non-inline element gets the tag as an attribute set to "true" and is appended
		// directly. Returning null makes the next inline fragment open a new wrapper.
		if (nn.getNodeType() == Node.ELEMENT_NODE && ! isInline((Element)first.getNode()) ) { //block element, can't be within markup
		  ((Element)nn).setAttribute(tag, "true");
			parent.appendChild(nn);
			return null;
		}
		else {
		  // Consecutive inline fragments with the same tag share one wrapper element; a different
		  // tag or a null wrapper starts a new one.
		  if (me == null || ! me.getTagName().equals(tag)) {
	      me = parent.getOwnerDocument().createElement(tag);
	      parent.appendChild(me);
		  }
			me.appendChild(nn);
			return me;
		}
	}
	
	/**
	 * Returns null until compare has run; after that, it writes the markup into d and returns d.
	 */
	public Document generateInlineMarkup(Document d) {
		if (m_rootRelation != null) {
			m_rootRelation.generateInlineMarkup(d, d);
			return d;
		}
		else return null;
	}
	
	protected boolean compareContent(Element e1, Element e2, ElementRelation r) {
		Node ns1 = e1.getFirstChild(); 
		Node ns2 = e2.getFirstChild();
		int count = 0;
		
		while (ns1 != null && ns2 != null && compareNode(ns1, ns2)) {
			ns1 = ns1.getNextSibling();
			ns2 = ns2.getNextSibling();
			count++;
		}
		
		// Example: for children a,b,c against a,b,d, the loop stops after two matches, so the
		// relation receives c, d and a count of 2.
		if (r != null) { //the relation is needed for highlighting diff
			r.initialize(ns1, ns2, count); //the children displayed as ElementInfo
		}
		return ns1 == null && ns2 == null;		
	}

	public boolean compare(Element e1, Element e2) {
		
		m_rootRelation = new ElementRelation(this, new ElementInfo(e1), new ElementInfo(e2));
		if (compareContent(e1, e2, m_rootRelation)) { 
			return true;
		}
		
		m_rootRelation.computeRelation();
		return false;	
	}
	
	public Relation createRelation(NodeInfo ni1, NodeInfo ni2) {
		Node n1 = ni1.getNode();
		Node n2 = ni2.getNode();
		if (n1.getNodeType() != n2.getNodeType()) { return null; }
		if (n1.getNodeType() == Node.ELEMENT_NODE) {
			ElementRelation er = new ElementRelation(this, (ElementInfo)ni1, (ElementInfo)ni2);
			compareContent((Element)n1, (Element)n2, er);
			er.computeRelation();
			return er;
		}
		else { return null; }
	}
	
	static final int ELEMENT_WEIGHT = 10;
	public int elementWeight(Element e) { return ELEMENT_WEIGHT; }
	
	protected int textWeight(Text t) { return t.getLength(); }
	

	protected boolean compareNode(Node n1, Node n2) {
		int nt = n1.getNodeType();
		if (nt != n2.getNodeType()) { return false; }
		if (nt == Node.TEXT_NODE || nt == Node.CDATA_SECTION_NODE) {
			return ((Text)n1).getData().equals(((Text)n2).getData());
		}
		else if (nt == Node.ELEMENT_NODE) {
			Element e1 = (Element)n1;
			Element e2 = (Element)n2;
			// Nested elements must match by tag, ignoring case, and by their full content;
			// attributes are not checked here.
			return elementDifference(e1, e2) == 0 && compareContent(e1, e2, null);
		}
		return false;
	}
	
	protected int elementDifference(Element se, Element te) {
		String stag = se.getTagName();
		String etag = te.getTagName();
		if (stag.equalsIgnoreCase(etag)) { return 0; }
		return 1000; //no replacement of tags with different name
	}
	
	/**
	 * Example: an element holding only the text "abc" weighs ELEMENT_WEIGHT 10 plus 3, which is
	 * 13. Comments and other node types weigh 0.
	 */
	protected int weight(Node n) {
		switch (n.getNodeType()) {
		case Node.ELEMENT_NODE: {
			int weight = elementWeight((Element)n);
			for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) 
				weight += weight(c);
			return weight;
			}
		case Node.TEXT_NODE: case Node.CDATA_SECTION_NODE:
			return textWeight((Text)n);
		default: return 0;
		}
	}

}
