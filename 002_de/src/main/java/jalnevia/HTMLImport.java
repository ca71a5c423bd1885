/*
 * Copies the first table found under an element into the target node's document as a plain table.
 * Only tr rows and td cells are kept, cells keep only colspan and rowspan, and each cell's content
 * is flattened to its text and CDATA. The stream overload returns false without reading its input.
 */
package jalnevia;

import jalnevia.view.Util;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HTMLImport {
	
	/**
	 * Makes a shallow copy of elements (tag name only, no attributes or children), text, CDATA and
	 * comments in doc; any other node type yields null.
	 */
	private static Node cloneNode(Node n, Document doc) {
		switch(n.getNodeType()) {
			case Node.ELEMENT_NODE:
			{
				return doc.createElement(((Element)n).getTagName());
			}
			case Node.TEXT_NODE:
				return doc.createTextNode(n.getNodeValue());
			case Node.CDATA_SECTION_NODE:
				return doc.createCDATASection(n.getNodeValue());
			case Node.COMMENT_NODE:
				return doc.createComment(n.getNodeValue());			
		}
		return null;
	}
	
	/**
	 * Copies only the named attributes that are present on the source; absent ones are not
	 * created.
	 */
	private static Element cloneElement(Element from, Document doc, String[] filter) {
		Element to = doc.createElement(from.getTagName());
		for(int i = 0; i < filter.length; i++) 
			if (from.hasAttribute(filter[i]))
				to.setAttribute(filter[i], from.getAttribute(filter[i]));
		return to;
	}
	
	/**
	 * Descends through nested elements, dropping their tags and any comments. normalize then
	 * merges adjacent text nodes, so a cell holding a followed by a b element holding b ends up as
	 * the single text "ab".
	 */
	private static void cloneTextContent(Element from, Element to) {
		Document doc = to.getOwnerDocument();
		for(Node n = from.getFirstChild(); n != null; n = n.getNextSibling()) {
			switch(n.getNodeType()) {
				case Node.ELEMENT_NODE:
					cloneTextContent((Element)n, to);
					break;
				case Node.TEXT_NODE:
					to.appendChild(doc.createTextNode(n.getNodeValue()));
					break;
				case Node.CDATA_SECTION_NODE:
					to.appendChild(doc.createCDATASection(n.getNodeValue()));
					break;
				case Node.COMMENT_NODE:
					break;
			}
		}
		to.normalize();
	}
	
	/**
	 * Empty lists mean tables and rows get no attributes.
	 */
	static final String[] tableAttrs = new String[]{};
	static final String[] rowAttrs = new String[]{};
	static final String[] cellAttrs = new String[]{"colspan", "rowspan"};
	
	public static boolean importHTML(InputStream data, Node to) {
		
		return false;		
	}
	
	public static boolean importHTML(Element from, Node to) {
		Document doc = to.getOwnerDocument();
		// getElementsByTagName searches the whole subtree in document order, so the first match
		// may be a nested table; the tr and td tests below ignore case.
		NodeList l = from.getElementsByTagName("table");
		if (l.getLength() > 0) {
			// The first element child of that table must hold the rows, such as a tbody;
			// leading non-element nodes are skipped.
			Element table = Util.nextElement(l.item(0).getFirstChild());
			// The copy is built in the target's document and appended only once it is complete.
			// The method returns true even if no rows were found.
			Element t2 = doc.createElement("table");
			for(Node r = table == null ? null : table.getFirstChild(); r != null; r = r.getNextSibling()) {
				if (r.getNodeType() == Node.ELEMENT_NODE && ((Element)r).getTagName().equalsIgnoreCase("tr")) {
					Element r2 = cloneElement((Element)r, doc, rowAttrs);
					for(Node c = r.getFirstChild(); c != null; c = c.getNextSibling()) {
						if (c.getNodeType() == Node.ELEMENT_NODE && ((Element)c).getTagName().equalsIgnoreCase("td")) {
							Element c2 = cloneElement((Element)c, doc, cellAttrs);
							cloneTextContent((Element)c, c2);
							r2.appendChild(c2);
						}
					}
					t2.appendChild(r2);
				}
			}
			to.appendChild(t2);
			return true;
		}
		// Without a table, to is left unchanged.
		return false;
	}
}
