/*
 * Metadata content addressed by XPath strings: read arrays, set text values.
 */
package de.galbevo.firstspirit.store.access.contentstore.metadata;

public interface Folder {
    Array<?> getArray(String xPath);

    void setText(String xPath, String value);
}
