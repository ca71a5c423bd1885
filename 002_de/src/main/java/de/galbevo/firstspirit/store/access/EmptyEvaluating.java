package de.galbevo.firstspirit.store.access;

/**
 * Decides whether a value counts as empty.
 *
 */
public interface EmptyEvaluating<T> {
    /**
     * Returns true if the given value counts as empty.
     */
    boolean isEmpty(T t);
}
