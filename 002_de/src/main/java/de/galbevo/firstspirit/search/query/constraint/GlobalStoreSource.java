package de.galbevo.firstspirit.search.query.constraint;

import de.galbevo.firstspirit.search.query.source.ElementSource;

/**
 * Source of elements to search global store for.
 * 
 */
public interface GlobalStoreSource extends ElementSource<GlobalStoreConstraint> {

}
