package de.galbevo.common.xml;

import de.galbevo.common.base.Logging;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.WeakHashMap;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPaths {
    /**
     * Nothing in this class ever puts into the cache, so every lookup misses and each call
     * compiles the expression anew.
     */
    private static final WeakHashMap<String, XPathExpression> _cache = new WeakHashMap<String, XPathExpression>();
    private static final XPathFactory _factory = XPathFactory.newInstance();

    /**
     * Any evaluation failure is logged and turned into null, so callers cannot tell a bad
     * expression from an empty result.
     */
    static Object get(final Node source, final String expression, final QName type) {
        try {
            return eval(source, expression, type);
        } catch (final XPathExpressionException e) {
            Logging.logError(e.getMessage(), e, XPaths.class);

            return null;
        }
    }

    private static Object eval(final Node source, final String expression, final QName type)
            throws XPathExpressionException {
        // A miss compiles the expression and the result is used once, not stored.
        XPathExpression xpath = _cache.get(expression);
        if (xpath == null) {
            // the compiled expression is not stored in the cache
            xpath = _factory.newXPath().compile(expression);
        }

        return xpath.evaluate(source, type);
    }

    /**
     * Tests if there is at least one node matching the given XPath <code>expression</code> relative to the
     * <code>source</code> node.
     * @param source     The base node of the expression: a single node for ".", the whole document for "//".
     * @param expression The XPath expression to test.
     * @return true if there is at least one node matching the expression.
     * @see de.galbevo.common.xml.XPaths#getNode(org.w3c.dom.Node, String)
     * @see de.galbevo.common.xml.XPaths#getElement(org.w3c.dom.Node, String)
     * @see de.galbevo.common.xml.XPaths#getNodes(org.w3c.dom.Node, String)
     */
    public static boolean hasNodes(final Node source, final String expression) {
        try {
            final NodeList list = (NodeList) eval(source, expression, XPathConstants.NODESET);

            // An empty node list gives null for item(0), which reads as false.
            return list != null && list.item(0) != null;
        } catch (final XPathExpressionException e) {
            return false;
        }
    }

    public static Node getNode(final Node source, final String expression) {
        return (Node) get(source, expression, XPathConstants.NODE);
    }

    /**
     * The expression is evaluated again each time iterator() is called, so each pass sees the
     * document as it is then.
     */
    public static Iterable<Node> getNodes(final Node source, final String expression) {
        return new Iterable<Node>() {
            public Iterator<Node> iterator() {
                // If evaluation fails the list is null and the first hasNext() throws a
                // NullPointerException.
                return new NodeIterator((NodeList) get(source, expression, XPathConstants.NODESET));
            }
        };
    }

    public static Element getElement(final Node source, final String expression) {
        final Object result = getNode(source, expression);

        // A match that is text or an attribute yields null just like no match.
        return result instanceof Element ? (Element) result : null;
    }

    /**
     * Walks the list by index until item() returns null, which NodeList gives for any index past
     * the end.
     */
    private static class NodeIterator implements Iterator<Node> {
        private final NodeList _list;
        private int            index = 0;

        public NodeIterator(final NodeList list) {
            this._list = list;
        }

        public boolean hasNext() {
            return _list.item(this.index) != null;
        }

        public Node next() {
            final Node item = _list.item(this.index++);

            if (item == null) {
                // The index has already been incremented, so the message counts nodes from one.
                throw new NoSuchElementException("Has no " + index + ". node!");
            }

            return item;
        }

        public void remove() {
            throw new UnsupportedOperationException("Cannot remove from node list!");
        }
    }
}
