package de.galbevo.common.util;

/**
 * Dieser Komperator kennzeichnet die Spezialfunktion
 * ob Objekt a oder b <code>alike(a,b)</code>
 *
 */
public interface AlikenessComparator<T> {

    /**
     * The meaning of alike is left to implementers; nothing here ties it to compare.
     */
    boolean alike(final T left, final T right);

}
