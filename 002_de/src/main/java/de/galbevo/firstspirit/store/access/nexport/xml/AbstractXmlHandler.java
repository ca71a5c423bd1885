/*
 * Base for element XML handlers, giving static helpers that copy DOM attribute and node lists into
 * arrays and remove an element from its parent.
 */
package de.galbevo.firstspirit.store.access.nexport.xml;

import de.galbevo.firstspirit.access.store.StoreElement;
import de.galbevo.firstspirit.store.access.nexport.ElementXmlHandler;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * base class for element xml handlers
 *
 */
public abstract class AbstractXmlHandler<T extends StoreElement> implements ElementXmlHandler<T> {

    /**
     * DOM NamedNodeMap and NodeList are live, so copying into arrays lets callers change the tree
     * while looping over the result.
     */
    static Attr[] getAttributes(final Element element) {
        final NamedNodeMap attributes = element.getAttributes();
        final int count = attributes.getLength();
        final Attr[] result = new Attr[count];
        for (int i = 0; i < count; i++) {
            result[i] = (Attr) attributes.item(i);
        }
        return result;
    }

    static Node[] getChildren(final Element element) {
        final NodeList childNodes = element.getChildNodes();
        final int count = childNodes.getLength();
        final Node[] result = new Node[count];
        for (int i = 0; i < count; i++) {
            result[i] = childNodes.item(i);
        }
        return result;
    }

    /**
     * getElementsByTagName returns matching descendants at any depth in document order, not only
     * direct children.
     */
    static Element[] getElementsByTagName(final Element element, final String tagName) {
        final NodeList childNodes = element.getElementsByTagName(tagName);
        final int count = childNodes.getLength();
        final Element[] result = new Element[count];
        for (int i = 0; i < count; i++) {
            result[i] = (Element) childNodes.item(i);
        }
        return result;
    }

    /**
     * The element must have a parent.
     */
    static void removeElement(final Element element) {
        final Node parent = element.getParentNode();
        parent.removeChild(element);
    }
}
