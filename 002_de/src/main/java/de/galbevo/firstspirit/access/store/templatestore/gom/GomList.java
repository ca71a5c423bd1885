/*
 * Describes a GOM element that is also a typed list of child elements, with tag-to-class mappings
 * for those children.
 */
package de.galbevo.firstspirit.access.store.templatestore.gom;

import java.util.List;
import java.util.Map;

public interface GomList<T extends GomElement> extends GomElement, List<T> {
    /**
     * @return The overriding element mappings.
     */
    Map<String, Class<? extends GomElement>> getGomElementMappings();
}
