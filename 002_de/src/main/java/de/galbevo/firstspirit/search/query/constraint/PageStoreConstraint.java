package de.galbevo.firstspirit.search.query.constraint;

/**
 * Constraints for PageStore element queries.
 * 
 */
public interface PageStoreConstraint {
}
