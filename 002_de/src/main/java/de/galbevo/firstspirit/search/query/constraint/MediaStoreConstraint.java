package de.galbevo.firstspirit.search.query.constraint;

/**
 * Constraints for MediaStore element queries.
 * 
 */
public interface MediaStoreConstraint {
}
