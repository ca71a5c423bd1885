package de.galbevo.firstspirit.client.access.editor;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.common.StringUtil;
import de.galbevo.common.util.CollectionUtil;
import de.galbevo.common.xml.XmlUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Text;

/**
 * Node instances allow structured storage of data in memory. The main use
 * case for Node instances is the access to XML DOM trees at a higher
 * level of abstraction.
 * <p>
 * Nodes can be created from DOM elements and written as XML.
 */
public final class Node {
    private final String _name; // XML-Name
    private String _text; // Inhalt
    private Map<String, String> _attributes; // null --> keine Attribute
    /**
     * A null list marks a text-only node, which is the only state in which setText accepts
     * non-null text.
     */
    private final List<Node> _children; // null --> Text; sonst ggf leere Liste

    /**
     * Creates a Node with the given name.
     *
     * @param name must be XML non-empty compliant
     * @throws NullPointerException     if name null
     * @throws IllegalArgumentException if name empty or does not start with a valid XML char
     */
    public static Node create(final String name) {
        return new Node(checkName(name));
    }

    /**
     * Creates a Node with the given name and text
     *
     * @param name must be XML compliant
     * @param text must be XML compliant
     * @throws NullPointerException     if name is null
     * @throws IllegalArgumentException if name empty or does not start with a valid XML char
     */
    public static Node create(final String name, final String text) {
        return new Node(checkName(name), text);
    }

    /**
     * Creates a Node with the given name and a child node.
     *
     * @param name must be XML compliant
     * @param child must not be null
     * @throws NullPointerException     if either name or child is null
     * @throws IllegalArgumentException if name empty or does not start with a valid XML char
     */
    public static Node create(final String name, final Node child) {
        return new Node(checkName(name), Objects.requireNonNull(child, "child must not be null"));
    }

    /**
     * Creates a Node with the given name and children.
     *
     * @param name must be XML compliant
     * @param children must not be null
     * @throws NullPointerException     if name is null
     * @throws IllegalArgumentException if name empty or does not start with a valid char
     */
    public static Node create(final String name, final Node... children) {
        return new Node(checkName(name), Objects.requireNonNull(children, "children must not be null"));
    }

    private Node(final String name) {
        _name = name;
        // Nodes from the public factories have a non-null child list, so setText on them only
        // accepts null.
        _children = Collections.emptyList();
    }

    private Node(final String name, final Node child) {
        _name = name;
        _children = Collections.singletonList(child);
    }

    private Node(final String name, final Node... children) {
        _name = name;
        for (Node child : children) {
            if (child == null) {
                throw new NullPointerException("null child not allowed");
            }
        }
        // The list is backed by the caller's array, so later changes to that array show through.
        _children = Arrays.asList(children);
    }

    private Node(final String name, final String text) {
        _name = name;
        _text = text;
        _children = Collections.emptyList();
    }

    private Node(final String name, final List<Node> children, final Map<String, String> attributes) {
        _name = name;
        _children = children;
        _attributes = attributes;
    }

    /**
     * Returns the name of the node.
     *
     * @return the name, never null
     */
    public String getName() {
        return _name;
    }

    /**
     * Returns the text of the node, which is the node's content as a string
     * value.
     *
     * @return the text, or null if there is none
     */
    public String getText() {
        return _text;
    }

    /**
     *  Setzt den Text (nur erlaubt wenn keine Kinder vorhanden).
     *
     * @hide
     */
    @HideJavaDoc
    void setText(final String value) {
        // Non-null text is accepted only on text-capable nodes with null children.
        if (value == null || _children == null) {
            _text = value;
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Returns the value of a named attribute.
     *
     * @param name the attribute's name, must be non-null
     * @return the value, or null if the attribute doesn't exist
     */
    public String getAttribute(final String name) {
        if (_attributes == null) {
            return null;
        }

        return _attributes.get(name);
    }

    /**
     * Sets an attribute to a value, or unsets it.
     *
     * @param name the attribute's name, must be non-null
     * @param value the attribute's value, or null to unset it
     * @return this object, never null
     */
    public Node setAttribute(final String name, final String value) {
        checkName(name);
        if (value == null) {
            if (_attributes != null) {
                // Attributes of nodes built from DOM are a modifiable map, so setAttribute works
                // on them too.
                _attributes.remove(name);
            }
        } else {
            if (_attributes == null) {
                // TreeMap keeps attribute output in name order.
                _attributes = new TreeMap<>();
            }

            _attributes.put(name, value);
        }

        return this;
    }

    /**
     * Returns all children of this node.
     *
     * @return a list, can be empty (but not null)
     */
    public List<Node> getChildren() {
        if (_children == null) {
            return Collections.emptyList();
        }

        return _children;
    }

    private static String checkName(final String name) {
        Objects.requireNonNull(name, "name must not be null");

        int len = name.length();
        if (len == 0) {
            throw new IllegalArgumentException("empty name not allowed");
        }

        char c = name.charAt(0);
        // First char must be a letter, '_' or ':'; digits, '.' and '-' are allowed only after it,
        // and non-ASCII letters are rejected.
        if (c != '_' && c != ':' && ('a' > c || c > 'z') && ('A' > c || c > 'Z')) {
            throw new IllegalArgumentException("name starts with illegal character '" + c + '\'');
        }

        // Names starting with "xml" in any case are reserved and rejected.
        if (len >= 3 && (c == 'x' || c == 'X')) {
            c = name.charAt(1);
            if (c == 'm' || c == 'M') {
                c = name.charAt(2);
                if (c == 'l' || c == 'L') {
                    throw new IllegalArgumentException("name must not start 'xml'");
                }
            }
        }

        for (int i = 1; i < len; ++i) {
            char c2 = name.charAt(i);
            if (c2 != '_' && c2 != ':' && c2 != '.' && c2 != '-' && ('a' > c2 || c2 > 'z') && ('A' > c2 || c2 > 'Z') && ('0' > c2 || c2 > '9')) {
                throw new IllegalArgumentException("illegal name char at position " + i + ": '" + c2 + '\'');
            }
        }

        return name;
    }

    @HideJavaDoc
    String toXml() {
        final StringBuffer out = new StringBuffer();
        try {
            toXml(out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

        return out.toString();
    }

    @HideJavaDoc
    void toXml(final Appendable out) throws IOException {
        out.append('<');
        out.append(_name);
        if (_attributes != null) {
            for (Map.Entry<String, String> e : _attributes.entrySet()) {
                XmlUtilities.writeXmlAttribute(e.getKey(), e.getValue(), out);
            }
        }

        // Text wins over children; an empty text with no children is written as a self-closing tag
        // such as "<a/>".
        boolean noText = StringUtil.isEmpty(_text);
        if (noText && CollectionUtil.isEmpty(_children)) {
            out.append('/');
        } else {
            out.append('>');
            if (noText) {
                for (Node child : _children) {
                    child.toXml(out);
                }
            } else {
                XmlUtilities.writeXmlText(_text, out);
            }

            out.append("</");
            out.append(_name);
        }

        out.append('>');
    }

    @HideJavaDoc
    static Node createFrom(final Element e) {
        final String tagName = e.getTagName();
        org.w3c.dom.Node child = e.getFirstChild();
        Map<String, String> attributes = convertAttributes(e.getAttributes());

        final Node node;
        if (child != null) {
            // Mixed content is rejected: either all children are elements or there is exactly one
            // text node.
            if (child.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                final List<Node> children = new ArrayList<>();
                while (child != null) {
                    if (child instanceof Element) {
                        children.add(createFrom((Element) child));
                    } else {
                        throw new IllegalStateException("invalid node structure:\n" + XmlUtilities.getXml(e));
                    }

                    child = child.getNextSibling();
                }

                // A null child list marks this as a text node so that setText below is permitted.
                node = new Node(tagName, Collections.unmodifiableList(children), attributes);
            } else {
                if (child instanceof Text) {
                    if (child.getNextSibling() != null) {
                        throw new IllegalStateException("invalid node structure:\n" + XmlUtilities.getXml(e));
                    }

                    node = new Node(tagName, (List<Node>) null, attributes);
                    node.setText(child.getNodeValue());
                } else {
                    throw new IllegalStateException("invalid node structure: " + child.getClass());
                }
            }
        } else {
            // Empty elements get a null child list and no text.
            node = new Node(tagName, (List<Node>) null, attributes);
        }

        return node;
    }

    private static Map<String, String> convertAttributes(NamedNodeMap attributes) {
        // Iterates until item(i) returns null; an element without attributes gives null.
        Attr attribute = (Attr) attributes.item(0);
        if (attribute == null) {
            return null;
        }

        final Map<String, String> result = new TreeMap<>();
        int i = 0;
        do {
            result.put(attribute.getName(), attribute.getValue());

            ++i;
            attribute = (Attr) attributes.item(i);
        } while (attribute != null);

        return result;
    }
}
