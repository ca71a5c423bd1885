/*
 * Removes the size and crc attributes from RESOLUTION and FILE elements in exported media XML.
 * RESOLUTION elements with only one attribute are dropped entirely.
 */
package de.galbevo.firstspirit.store.access.nexport.xml;

import de.galbevo.firstspirit.access.store.mediastore.Media;
import de.galbevo.firstspirit.store.access.nexport.ExportContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Media xml handler.
 */
public class MediaHandler extends AbstractXmlHandler<Media> {

    /**
     * Attribute names stripped from RESOLUTION and FILE elements; removing an attribute that is
     * not there does nothing.
     */
    private static final List<String> REMOVABLE_ATTRIBUTES =
            Collections.unmodifiableList(Arrays.asList("size", "crc", "size", "crc"));

    @Override
    public Class<Media> getTargetClass() {
        return Media.class;
    }

    @Override
    public Element exportXml(final ExportContext context, final Media media, final Element xml) {
        for (final Element elem : getElementsByTagName(xml, "RESOLUTION")) {
            // An element with exactly one attribute is removed as a whole instead of being
            // stripped.
            if (getAttributes(elem).length == 1) {
                removeElement(elem);
            } else {
                for (final String name : REMOVABLE_ATTRIBUTES) {
                    elem.removeAttribute(name);
                }
            }
        }
        for (final Element elem : getElementsByTagName(xml, "FILE")) {
            for (final String name : REMOVABLE_ATTRIBUTES) {
                elem.removeAttribute(name);
            }
        }
        return xml;
    }
}
