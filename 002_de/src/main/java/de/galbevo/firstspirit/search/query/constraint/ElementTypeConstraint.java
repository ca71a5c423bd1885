package de.galbevo.firstspirit.search.query.constraint;

/**
 * Constraint to filter elements by given types.
 * <p>
 * <b>Warning:</b> This interface is not intended to be implemented by clients. Use FirstSpirit factories to get instances.
 */
public interface ElementTypeConstraint extends ElementConstraint {

}
