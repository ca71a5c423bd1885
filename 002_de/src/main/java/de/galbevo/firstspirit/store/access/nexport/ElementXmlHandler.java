/*
 * Contract for exporting store elements of one target class as DOM XML elements.
 */
package de.galbevo.firstspirit.store.access.nexport;

import de.galbevo.firstspirit.access.store.StoreElement;

import org.w3c.dom.Element;

public interface ElementXmlHandler<T extends StoreElement> {

    /**
     * Returns the class for T, the element type that exportXml accepts.
     */
    Class<T> getTargetClass();

    Element exportXml(ExportContext context, T element, Element xmlElement);

}
