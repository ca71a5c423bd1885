package de.galbevo.firstspirit.search.query.constraint;

/**
 * Constraints common for all store types.
 */
public interface CommonStoreConstraint extends StoreConstraint, ElementConstraint {

}
