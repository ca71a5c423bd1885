/*
 * Joins element constraint and constraint container, with the type parameter fixing which
 * constraint type the container accepts.
 */
package de.galbevo.firstspirit.search.query.source;

import de.galbevo.firstspirit.search.query.constraint.ElementConstraint;

import java.io.Serializable;

public interface ElementSource<T> extends ElementConstraint, ConstraintContainer<T>, Serializable {
    // Supporting interface
}
