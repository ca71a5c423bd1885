package de.galbevo.firstspirit.search.query.constraint;

/**
 * Typed filter constraint.
 *
 */
public interface TypedFilterConstraint extends ElementConstraint {
}
