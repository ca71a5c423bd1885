package de.galbevo.common.util;

import java.util.List;

/**
 * Provides elements of a range.
 * @param <E> the element type
 */
public interface ElementProvider<E> {

    /**
     * Value for maxCount meaning no limit.
     */
    public static final int ALL = -1;

    /**
     * Get a list of elements. Elements lower than start element and greater or equal to a given maxCount should be excluded.
     * But the caller will filter anyway. That means elements beyond maxCount are not important but the will not arrive
     * on the client side.
     * Implementation of the method MUST be tough. Sync info for Clients might get lost.
     * @param start
     * @param exclEnd
     * @param maxCount
     * @param filter
     * @return the list of elements
     */
    public List<E> getElements(final E start, final E exclEnd, final int maxCount, Filter<E> filter);
}
