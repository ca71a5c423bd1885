/*
 * Scans the direct children of an exported element's XML and keeps one LANG element per "language"
 * attribute value, removing the others. Of two duplicates, the one with more attributes is kept;
 * on a tie, the earlier one stays.
 */
package de.galbevo.firstspirit.store.access.nexport.xml;

import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.store.access.nexport.ElementXmlHandler;
import de.galbevo.firstspirit.store.access.nexport.ExportContext;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Removes duplicated LANG nodes with the same language property
 */
public class DuplicateLanguageNodeHandler implements ElementXmlHandler<IDProvider> {

    @Override
    public Class<IDProvider> getTargetClass() {
        return IDProvider.class;
    }

    @Override
    public Element exportXml(final ExportContext context, final IDProvider element, final Element xmlElement) {
        Map<String,Element> lang2node = null;
        Node next;
        // next is read before any removal, so removing the current node or an earlier one does not
        // break the walk.
        for (Node child = xmlElement.getFirstChild(); child != null; child = next) {
            next = child.getNextSibling();
            if (child instanceof Element && "LANG".equals(child.getNodeName())) {
                if (lang2node == null) {
                    // A lone LANG node that is the last child cannot have a duplicate, so the
                    // method returns without creating the map.
                    if (next == null) {
                        return xmlElement;
                    }
                    lang2node = new HashMap<String, Element>(4, 0.75f);
                }
                final Element langNode = (Element) child;
                // A missing language attribute gives "", so all LANG nodes without it are grouped
                // as one language.
                final String key = langNode.getAttribute("language");
                final Element firstLangNode;
                firstLangNode = lang2node.put(key, langNode);
                if (firstLangNode != null) {
                    final boolean keepExisting = firstLangNode.getAttributes().getLength() >= langNode.getAttributes().getLength();
                    if (keepExisting) {
                        xmlElement.removeChild(langNode);
                        // put replaced the earlier node in the map, so it is put back to keep the
                        // surviving node as the entry to compare with later.
                        lang2node.put(key, firstLangNode);
                    } else {
                        xmlElement.removeChild(firstLangNode);
                    }
                }
            }
        }
        return xmlElement;
    }
}
