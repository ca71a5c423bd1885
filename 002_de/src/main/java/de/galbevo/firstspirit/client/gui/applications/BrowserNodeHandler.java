package de.galbevo.firstspirit.client.gui.applications;

import org.w3c.dom.Element;

public interface BrowserNodeHandler<T> {

    /**
     * Registers a context object.
     *
     * @param element   The element in the embedded browsers DOM tree
     * @param object    The actual context object
     */
    void register(Element element, T object);

    /**
     * Takes the object, not the element, so the same object given to register is needed to remove
     * it.
     */
    void unregister(T value);

}
