package de.galbevo.firstspirit.store.access.contentstore.metadata;

/**
 * Repräsentiert ein Textelement.
 */
public interface Text {

    /**
     * @return String Wert
     */
    String get();

    /**
     * @param t String Wert
     */
    void set(final String t);
}
