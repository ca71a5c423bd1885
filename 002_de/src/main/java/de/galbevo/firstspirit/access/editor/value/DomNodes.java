/*
 * Wraps W3C DOM nodes in typed DomNode objects. getRoot builds a root with no parent that carries
 * the language, owner, broker and release flag. create then picks a wrapper for each child by node
 * type and tag name, and checks table nesting against the parent's node type.
 */
package de.galbevo.firstspirit.access.editor.value;

import de.galbevo.firstspirit.access.Language;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.templatestore.FormatTemplate;
import de.galbevo.firstspirit.agency.SpecialistsBroker;

import java.util.Objects;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Utility class for DOM.
 *
 */
public enum DomNodes {
    /**
     * Having no constants, the enum has no instances and only offers static methods.
     */
    ;

    /**
     * The root has type DEFAULT, no format template, no parent and no next sibling, so walks
     * upward or sideways end here.
     */
    public static AbstractDomNode getRoot(final Element elem, final Language language, final IDProvider owner,
                                          final SpecialistsBroker broker, final boolean release) {
        return new AbstractDomNode(elem) {

            @Override
            public DomNodeType getNodeType() {
                return DomNodeType.DEFAULT;
            }

            @Override
            public FormatTemplate getFormatTemplate() {
                return null;
            }

            @Override
            protected SpecialistsBroker getSpecialistsBroker() {
                return broker;
            }

            @Override
            protected IDProvider getOwner() {
                return owner;
            }

            @Override
            protected Language getLanguage() {
                return language;
            }

            @Override
            protected boolean isRelease() {
                return release;
            }

            @Override
            public AbstractDomNode getParent() {
                return null;
            }

            @Override
            public DomNode getNextSibling() {
                return null;
            }
        };
    }

    /**
     * Creates a specific DomNode.
     *
     * @param node   dom node
     * @param parent parent dom node
     * @return specific dom node
     */
    static DomNode create(final Node node, final AbstractDomNode parent) {
        if (node == null) {
            return null;
        }
        // Under a parent that disallows text, a non-element node is replaced by the next element
        // sibling. With the siblings text, comment, li, the text node resolves to the li; with no
        // later element, the null check above returns null.
        if (!(node instanceof Element) && !parent.getTextChildrenAllowed()) {
            return create(getSiblingElement(node), parent);
        }
        Objects.requireNonNull(parent);
        switch (node.getNodeType()) {
            // Comment and CDATA nodes share the plain text wrapper.
            case Node.COMMENT_NODE:
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                return new TextDomNodeImpl(node, parent);
            case Node.ELEMENT_NODE:
                final Element elem = (Element) node;
                final String tagName = elem.getTagName();
                if ("CMS_LINK".equals(tagName)) {
                    return new LinkDomNodeImpl(elem, parent);
                }
                if ("table".equals(tagName)) {
                    return new TableDomNodeImpl(elem, parent);
                }
                // Rows and cells are accepted only directly under a TABLE or TABLE_ROW parent; any
                // other parent gives IllegalArgumentException.
                if ("tr".equals(tagName)) {
                    if (parent.getNodeType() == DomNodeType.TABLE) {
                        return new TableRowDomNodeImpl(elem, parent);
                    }
                    throw new IllegalArgumentException();
                }
                if ("td".equals(tagName)) {
                    if (parent.getNodeType() == DomNodeType.TABLE_ROW) {
                        return new TableCellImpl(elem, parent);
                    }
                    throw new IllegalArgumentException();
                }
                if ("ul".equals(tagName)) {
                    return new ListDomNodeImpl(elem, parent);
                }
                if ("li".equals(tagName)) {
                    return new ListItemDomNodeImpl(elem, parent);
                }
                // Tag names match case-sensitively, so "TABLE" or any other unlisted tag lands in
                // the generic wrapper.
                return new DomNodeImpl(elem, parent);
            // Other node types, such as processing instructions, fail with the type code and class
            // in the message.
            default:
                throw new IllegalArgumentException("illegal node type " + node.getNodeType() + " / " + node.getClass());
        }
    }

    /**
     * The search starts at the node itself, so an element passed in is returned unchanged.
     */
    private static Node getSiblingElement(final Node node) {
        Node siblingElement = node;
        while ((siblingElement != null) && (siblingElement.getNodeType() != Node.ELEMENT_NODE)) {
            siblingElement = siblingElement.getNextSibling();
        }
        return siblingElement;
    }
}
