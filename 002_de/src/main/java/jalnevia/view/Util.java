/*
 * Static DOM helpers for walking element parents and siblings and for spotting whitespace-only
 * text. Parent lookup maps an attribute to its owner element and hides non-element parents such as
 * the document. Sibling scans skip non-element nodes or blank text nodes. Heading and trailing
 * checks tell whether a node is bounded at the start or end of its parent only by nothing or by a
 * single blank text node.
 */
package jalnevia.view;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * <b>Util</b> DOM related utility methods
 * 
 * 
 */
public class Util {
  //
  // DOM Methods
  //

  public static Node getParentNode(Node n) {
    if (n != null) {
      if (n.getNodeType() == Node.ATTRIBUTE_NODE) {
        return ((Attr) n).getOwnerElement();
      } else {
        n = n.getParentNode();
        // A parent that is not an element, such as the Document, is reported as null.
        if (n != null && n.getNodeType() != Node.ELEMENT_NODE) return null;
        return n;
      }
    } else
      return null;
  }

  public static int nodeLength(Node n) {
    switch (n.getNodeType()) {
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE:
        return ((Text) n).getLength();
      case Node.ATTRIBUTE_NODE:
        return ((Attr) n).getValue().length();
    }
    // Any other node, such as an element, counts as one unit.
    return 1;
  }

  public static boolean isWhitespace(String value) {
    int l = value.length();
    for (int i = 0; i < l; i++) {
      if (!Character.isWhitespace(value.charAt(i))) return false;
    }
    // An empty string counts as whitespace.
    return true;
  }

  public static boolean textNodeEmpty(Text tn) {

    return (tn.getLength() == 0 || isWhitespace(tn.getData()));
  }

  public static boolean whitespaceBetween(Node fn, Node ln) {
    // Scans forward from fn; any non-blank node before ln makes the answer false.
    if (fn == ln) return true;
    Node n = fn;
    while ((n = n.getNextSibling()) != null) {
      if (n == ln) return true;
      else if ((n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
          && textNodeEmpty((Text) n)) continue;
      else return false;
    }
    // Reached when ln is not a following sibling; the rest of the list was blank, so it still
    // counts as true.
    return true;
  }

  public static boolean parentEmptyBefore(Node n) {
    // True when n is the first child or is preceded only by a leading blank text node.
    return isHeadingWhitespace(n.getPreviousSibling());
  }

  public static Element nextElement(Node n) {
    while (n != null && n.getNodeType() != Element.ELEMENT_NODE) {
      n = n.getNextSibling();
    }
    // Starts at n itself, so an element n is returned unchanged; null when no element follows.
    return (Element) n;
  }

  public static Element prevElement(Node n) {
    while (n != null && n.getNodeType() != Element.ELEMENT_NODE) {
      n = n.getPreviousSibling();
    }
    return (Element) n;
  }

  public static Element firstChildElement(Element e) {
    return nextElement(e.getFirstChild());
  }

  public static Element lastChildElement(Element e) {
    return prevElement(e.getLastChild());
  }

  public static Node getChildNode(Element parent, Node n) {
    // Climbs until the node's parent is parent, giving the direct child of parent that contains n,
    // or null if n is not below parent.
    while (n != null && n.getParentNode() != parent) {
      n = n.getParentNode();
    }
    return n;
  }

  public static boolean isHeadingWhitespace(Node n) {
    // A blank text node counts only when it is the first child; null means no sibling at all.
    return (n == null || (n.getNodeType() == Node.TEXT_NODE && n.getPreviousSibling() == null && textNodeEmpty((Text) n)));
  }

  public static boolean parentEmptyAfter(Node n) {
    return isTrailingWhitespace(n.getNextSibling());
  }

  public static boolean isTrailingWhitespace(Node n) {
    // Mirror of isHeadingWhitespace for the end of the parent.
    return (n == null || (n.getNodeType() == Node.TEXT_NODE && n.getNextSibling() == null && textNodeEmpty((Text) n)));
  }

  public static int countNodes(Node start, Node end) {
    // Counts start and end inclusively: for siblings a, b, c with start a and end c the result is
    // 3; end must follow start or the walk runs off the list.
    int count = 1;
    while (start != end) {
      count++;
      start = start.getNextSibling();
    }
    return count;
  }

}
