package de.galbevo.firstspirit.search.query.constraint;

/**
 * Marker interface for constraints on content store elements.
 * 
 */
public interface ContentStoreConstraint {

}
