package de.galbevo.firstspirit.search.query.constraint;

/**
 * Constraint for distinct behaviour, i.e only one result per database result.
 * <p>
 * <b>Warning:</b> This interface is not intended to be implemented by clients. Use related FirstSpirit factories to get instances.
 */
public interface DistinctConstraint extends CommonStoreConstraint {
}
