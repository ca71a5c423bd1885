/*
 * Tests two DOM elements for structural equality. Tag names must match, ignoring case. A handler
 * registered for the first element's tag may then decide the result outright; otherwise attributes
 * and children are compared recursively. Children are walked in lockstep: text and CDATA must
 * match exactly, elements recurse, and any other node type, such as a comment, makes the trees
 * unequal.
 */
package jalnevia.compare;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ElementComparator {

  private final Map<String, CompareElementsHandler> _handlers = new HashMap<String, CompareElementsHandler>();

  public void registerHandler(String tag, CompareElementsHandler handler) {
    // Handlers are keyed by the exact tag name; registering the same tag again replaces the
    // earlier handler.
    _handlers.put(tag, handler);
  }

  public boolean compare(Element e1, Element e2) {
    if (!sameElement(e1, e2)) {
      return false;
    }

    final CompareElementsHandler handler = _handlers.get(e1.getTagName());
    if (handler != null) {
      final CompareElementsHandler.Difference difference = handler.compare(e1, e2);
      switch (difference) {
        case EQUAL:
          return true;
        case DIFFERENT:
          return false;
        // UNKNOWN falls through to the generic comparison of attributes and children below.
        default:
          break;
      }
    }

    return compareAttributes(e1, e2) && compareChildren(e1, e2);
  }

  private boolean sameElement(Element se, Element te) {
    String stag = se.getTagName();
    String etag = te.getTagName();
    return stag.equalsIgnoreCase(etag);
  }

  private boolean compareAttributes(Element e1, Element e2) {
    NamedNodeMap attributes = e1.getAttributes();

    // Equal counts, plus every attribute of e1 present in e2 with an equal value, means the
    // attribute sets match regardless of order.
    if (attributes.getLength() != e2.getAttributes().getLength()) {
      return false;
    }

    for (int i = 0; i < attributes.getLength(); i++) {
      Node item = attributes.item(i);
      String name = item.getNodeName();
      if (!e2.hasAttribute(name)) {
        return false;
      }

      String value = item.getNodeValue();
      if (!Objects.equals(value, e2.getAttribute(name))) {
        return false;
      }
    }

    return true;
  }

  private boolean compareChildren(Element e1, Element e2) {
    Node ns1 = e1.getFirstChild();
    Node ns2 = e2.getFirstChild();

    while (ns1 != null && ns2 != null && compareNode(ns1, ns2)) {
      ns1 = ns1.getNextSibling();
      ns2 = ns2.getNextSibling();
    }

    // True only if both child lists ended together; a mismatch stops the loop while a node is
    // still non-null.
    return ns1 == null && ns2 == null;
  }

  private boolean compareNode(Node n1, Node n2) {
    int type = n1.getNodeType();
    if (type != n2.getNodeType()) {
      return false;
    }

    if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
      return ((CharacterData) n1).getData().equals(((CharacterData) n2).getData());
    }
    else if (type == Node.ELEMENT_NODE) {
      return compare((Element) n1, (Element) n2);
    }
    return false;
  }

}
