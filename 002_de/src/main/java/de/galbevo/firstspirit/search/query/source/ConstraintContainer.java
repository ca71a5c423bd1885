package de.galbevo.firstspirit.search.query.source;

import java.io.Serializable;

/**
 * Implementations collect constraints of type T given to add.
 */
public interface ConstraintContainer<T> extends Serializable {
    /**
     * Adds one or more constraints to **this** object.
     *
     * @param constraints the constraints to add
     */
    void add(T... constraints);
}
