/*
 * Iterable element list that can be counted, appended to as text, and cleared.
 */
package de.galbevo.firstspirit.store.access.contentstore.metadata;

public interface Array<T> extends Iterable<T> {
    int length();

    void addText(String text);

    void clear();
}
