package jalnevia.view;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Class to abstract from the actual document dtd.  It defines relations
 * between tags that are necessary for the implementation of the editor.
 */


public abstract class DocumentStructure extends Util implements Constants {


    /**
     * The four tags start with '#', which keeps them apart from element tag names that getTag
     * returns.
     */
    final static String textTag = "#TEXT";          // text, attribute or cdata
    final static String unknownTag = "#UNKNOWN";    // any other node (e.g. comment)
    final static String defaultTag = "#DEFAULT";
    final static String rootTag  = "#ROOT";

    /**
     * returns the content model of an element.
     */
    public abstract int getContentType(Element e);

    /**
     * returns true if t is rendered inline
     */
    public abstract boolean isInline(String tag);

    /**
     * returns true if t is rendered in a block
     */
    public abstract boolean isBlock(String tag);

    /**
     * returns true if t is rendered as block if inside
     * flow but inline if it's siblings are block or nil.
     */
    public abstract boolean isParagraph(String tag);

    /**
     * returns true if t can have content (Dtd: EMPTY?) like
     * #IMAGE or <hr/>
     */
    public abstract boolean hasContent(String tag);

    /**
     * returns true if the element e can have a child t.  This information
     * is used to auto insert elements (e.g. <ul> to allow <li> or <ul><li>x</li></ul>
     */
    public abstract boolean contains(Element e, String tag);



    /**
     * returns true if spaces should be ignored before or after
     * `t' if t can appear within a block context inline.  This
     * is used to determine how to place caret at positions between
     * two tags such as <td></td><td></td> where spaces should be ignored.
     */
    public abstract boolean ignoreSpaces(Element e);

    /**
     * return name of intermediate element within e where t can be
     * inserted.
     */
    public abstract String intermediateElement(Element e, String t);


    /**
     * returns true if the node is a direct child of owner document
     */
    public boolean isRoot(Node n) {
	if (n == null)
	    return false;
	// True for the document element and other top-level nodes, whose parent is the Document
	// itself.
	return n.getParentNode() == n.getOwnerDocument();
    }


    /**
     * returns true if the node is rendered inline
     */
    public boolean isInline(Node n) {
	if (n == null)
	    return false;
	return isInline(getTag(n));
    }


    /**
     * returns true if the node is rendered block
     */
    public boolean isBlock(Node n) {
	if (n == null)
	    return false;
	return isBlock(getTag(n));
    }


    /**
     * returns true if the node is rendered as paragraph
     */
    public boolean isParagraph(Node n) {
	if (n == null)
	    return false;
	return isParagraph(getTag(n));
    }


    /**
     * returns true if the Node t is allowed as a child of the Element e
     */
    public boolean contains(Element e, Node n) {
	return contains(e, getTag(n));
    }


    /**
     * returns true if the Element n can have content.
     */
    public boolean hasContent(Element e) {
	return hasContent(e.getTagName());
    }


    /**
     * returns true if an empty version of the Element n is
     * allowed (really empty). Mainly used to skip tags in
     * getText selections.
     */
    public boolean emptyAllowed(Element e) {
	// A paragraph may stay empty even if it takes content, so getText selections can skip it.
	return (!hasContent(e) || isParagraph(e));
    }


    /**
     * returns true if the Attribute a is to be rendered as content
     */
    public boolean isTextAttribute(Attr a) {
	return a.getName().equals("text");
    }


    /**
     * returns the tag name of a Node t for Elements it returns the tag name,
     * for text, attribute and cdata nodes #TEXT, else #UNKNOWN
     */
    public final String getTag(Node n) {
	// Attribute and CDATA nodes map to the same tag as text nodes, so the tag tables treat all
	// three as text.
	switch (n.getNodeType()) {
	case Node.ELEMENT_NODE:
	    return ((Element)n).getTagName();
	case Node.TEXT_NODE:
	case Node.ATTRIBUTE_NODE:
	case Node.CDATA_SECTION_NODE:
	    return textTag;
	default:
	    return unknownTag;
	}
    }


    /**
     * returns true if node is empty, that is has no children and for
     * text nodes, no data.
     */
    public boolean nodeEmpty(Node n) {
	// A non-text node is cast to Element, so a comment or other node type here throws
	// ClassCastException.
	if (n.getNodeType() == Node.TEXT_NODE)
	    return textNodeEmpty((Text) n);

	// An element that cannot take content is never reported as empty, even with no children.
	if (!hasContent((Element) n))
	    return false;

	Node c = n.getFirstChild();
	if (c == null)
	    return true;
	// A single text child counts as empty when textNodeEmpty holds for it; two or more children
	// never do.
	return c.getNodeType() == Node.TEXT_NODE
	    && c.getNextSibling() == null && textNodeEmpty((Text) c);
    }


    /**
     * return tag name of element enclosing flow content.  (e.g. "p" for HTML 3.2
     * and XHTML)
     */
    public abstract String getParagraphTag(Element e);


    /**
     * returns true if offset off is at the beginning of the text flow of n,
     * apart from whitespace
     */
    public boolean equalsStart(Node n, int off) {
	switch (n.getNodeType()) {
	case Node.ATTRIBUTE_NODE:
	case Node.TEXT_NODE:
	    // Leading whitespace does not count, so an offset of 3 into "   abc" equals the start.
	    return off == 0 || isWhitespace(n.getNodeValue().substring(0, off));
	default:
	    return off == 0;
	}
    }


    /**
     * returns true if offset off is at the end of the text flow of n,
     * apart from whitespace
     */
    public boolean equalsEnd(Node n, int off) {
	int nl = nodeLength(n);
	switch (n.getNodeType()) {
	case Node.ATTRIBUTE_NODE:
	case Node.TEXT_NODE:
	    // Trailing whitespace does not count, so offset 3 in "abc  " equals the end.
	    return off == nl || isWhitespace(n.getNodeValue().substring(off));
	default:
	    return off == nl;
	}
    }


    /**
     * return topmost node contained completely in Selection [ sp, ep ].
     */
    public Node expandToNode(Position sp, Position ep) {
	// Returns null unless both ends lie at whitespace-only edges of every node up to the common
	// ancestor.
	Node cn = sp.commonNode(ep);
	if (cn == null) {
	    return null;
	}
	Node en = null;
	Node n = sp.getNode();

	// no node returned if startnode hasn't empty left side
	if (!equalsStart(n, sp.getOffset()))
	    return null;

	while (n != cn) {
	    if (!parentEmptyBefore(n))
		return null;
	    n = getParentNode(n);
	}
	n = ep.getNode();
	if (!equalsEnd(n, ep.getOffset()))
	    return null;
	while (n != cn) {
	    if (!parentEmptyAfter(n))
		return null;
	    n = getParentNode(n);
	}
	// Climbs from the common node while the element is the only content of its parent and keeps
	// the outermost "ul" whose selected children cover it fully.
	while (n != null && n.getNodeType() == Node.ELEMENT_NODE) {
	    Element e = (Element)n;
	    if (e.getTagName().equals("ul")) {
		if (parentEmptyBefore(sp.getChild(e)) && parentEmptyAfter(ep.getChild(e)))
		    en = e;
	    }
	    if (!parentEmptyAfter(e) || !parentEmptyBefore(e)) {
		break;
	    }
	    n = n.getParentNode();
	}
	return en;
    }


    /**
     * Unknown or null names keep def; "paragraph" and "flow" both give 2.
     */
    static int getType(String type, int def) {
	int t = def;
	if (type != null) {
	    if (type.equalsIgnoreCase("none")) {
		t = TYPE_NONE;
	    } else if (type.equalsIgnoreCase("block")) {
		t = TYPE_BLOCK;
	    } else if (type.equalsIgnoreCase("paragraph")
		       || type.equalsIgnoreCase("flow")) {
		t = TYPE_PARAGRAPH;
	    } else if (type.equalsIgnoreCase("inline")) {
		t = TYPE_INLINE;
	    } else if (type.equalsIgnoreCase("attributes")) {
		t = TYPE_ATTRIBUTES;
	    }
	}
	return t;
    }

    /**
     * returns true if the content type ctype can contain a type
     * stype.
     */
    public static boolean containsType(int ctype, int type) {
	// Block content (1) takes 1 or 2; paragraph (2) and inline (3) content both take 3 or 1; any
	// other content type takes nothing.
	switch (ctype) {
	case TYPE_BLOCK:
	    return (type == TYPE_BLOCK || type == TYPE_PARAGRAPH);
	case TYPE_PARAGRAPH:
	    return (type == TYPE_INLINE || type == TYPE_BLOCK);
	case TYPE_INLINE:
	    return (type == TYPE_INLINE || type == TYPE_BLOCK);
	default:
	    return false;
	}
    }

}
