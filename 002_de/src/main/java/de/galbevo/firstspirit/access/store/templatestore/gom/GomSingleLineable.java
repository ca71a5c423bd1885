package de.galbevo.firstspirit.access.store.templatestore.gom;

/**
 * Marks a data object defining a single line display.
 *
 *
 */
public interface GomSingleLineable {
    /**
     * Sets whether the element is displayed on a single line.
     */
    void setSingleLine(YesNo yesNo);
}
