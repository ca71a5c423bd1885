/*
 * Puts an exported element's XML subtree into a fixed order, so that the same content gives the
 * same XML regardless of DOM child order. Children are sorted bottom-up: first by tag name, then
 * by a string built from their sorted attribute names and values. TEMPLATEBODY elements are placed
 * last.
 */
package de.galbevo.firstspirit.store.access.nexport.xml;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.store.access.nexport.ElementXmlHandler;
import de.galbevo.firstspirit.store.access.nexport.ExportContext;

import java.util.Arrays;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Sorts the childs of an xml element alphabetically.
 *
 */
public class ChildSorterHandler implements ElementXmlHandler<IDProvider> {

    /**
     * Children with this tag sort after every other tag, and keep their order among themselves.
     */
    public static final String TEMPLATE_BODY_TAG = "TEMPLATEBODY";

    public ChildSorterHandler() {
    }

    @Override
    public Class<IDProvider> getTargetClass() {
        return IDProvider.class;
    }

    @Override
    public Element exportXml(final ExportContext context, final IDProvider element, final Element xml) {
        sortChildren(xml);
        return xml;
    }

    /**
     * Recurses before reordering this level, so every nested element is handled even when this
     * level is left as is.
     */
    static void sortChildren(final Element parent) {
        final NodeList children = parent.getChildNodes();
        final int childCount = children.getLength();
        for (int i = 0; i < childCount; i++) {
            Node child = children.item(i);
            if (child instanceof Element) {
                sortChildren((Element) child);
            }
        }
        // Only reorders when every child is an Element; any other node, such as a whitespace text
        // node, makes the method return and leaves this level's order untouched.
        if (childCount > 1) {
            ElementWrapper[] wrappers = new ElementWrapper[childCount];
            for (int i = 0; i < childCount; i++) {
                Node child = children.item(i);
                if (!(child instanceof Element)) {
                    return;
                }
                wrappers[i] = new ElementWrapper((Element) child);
            }
            // Arrays.sort on objects is stable, so children that compare equal keep their order.
            Arrays.sort(wrappers);
            // Removing and then appending each element in sorted order rebuilds the child list in
            // that order.
            for (ElementWrapper wrapper : wrappers) {
                parent.removeChild(wrapper.element);
                parent.appendChild(wrapper.element);
            }
        }
    }

    private static class ElementWrapper implements Comparable<ElementWrapper> {

        final Element element;

        final String sortString;

        ElementWrapper(final Element element) {
            this.element = element;
            sortString = toSortableString(element);
        }

        /**
         * Order: TEMPLATEBODY last, then tag name, then the attribute string; elements with the
         * same tag and the same attributes and values compare equal.
         */
        @Override
        public int compareTo(final ElementWrapper o) {
            final String tag1 = element.getTagName();
            final String tag2 = o.element.getTagName();
            if (tag1.equals(TEMPLATE_BODY_TAG) && tag2.equals(TEMPLATE_BODY_TAG)) {
                return 0;
            }
            if (tag1.equals(TEMPLATE_BODY_TAG)) {
                return 1;
            }
            if (tag2.equals(TEMPLATE_BODY_TAG)) {
                return -1;
            }
            final int result = tag1.compareTo(tag2);
            if (result != 0) {
                return result;
            }
            return sortString.compareTo(o.sortString);
        }
    }

    /**
     * Lists the sorted attribute names first, then their values in the same order, each followed
     * by '/': b="2" a="1" gives "a/b/1/2/". No attributes gives "", which sorts before any element
     * that has attributes.
     */
    static String toSortableString(final Element element) {
        final NamedNodeMap attributes = element.getAttributes();
        if (attributes.getLength() == 0) {
            return "";
        }
        final StringBuilder sb = new StringBuilder(32);
        final String[] attributeNames = getSortedAttributeNames(attributes);
        for (final String attributeName : attributeNames) {
            sb.append(attributeName).append('/');
        }
        for (final String attributeName : attributeNames) {
            sb.append(element.getAttribute(attributeName)).append('/');
        }
        return sb.toString();
    }

    static String[] getSortedAttributeNames(final NamedNodeMap attributes) {
        final String[] result = new String[attributes.getLength()];
        for (int i = 0; i < result.length; i++) {
            result[i] = attributes.item(i).getNodeName();
        }
        Arrays.sort(result);
        return result;
    }
}
