package de.galbevo.firstspirit.access.store.templatestore.gom;

import de.galbevo.firstspirit.common.text.Designator;

/**
 * Elements which can be named need to implement this interface.
 */
public interface GomNameable {
    /**
     * Retrieves the name of this element.
     *
     * @return the name
     */
    Designator getName();

    /**
     * Assigns a name to this element.
     *
     * @param name the name
     */
    void setName(Designator name);

    /**
     * Returns the name as a String.
     *
     * @return the name as a {@link String}
     */
    String name();
}
