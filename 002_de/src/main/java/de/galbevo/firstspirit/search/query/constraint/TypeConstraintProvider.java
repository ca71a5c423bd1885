/*
 * Factory for type constraints: media kind file or picture, or any given store element type.
 */
package de.galbevo.firstspirit.search.query.constraint;

import de.galbevo.firstspirit.base.store.StoreElementType;

public interface TypeConstraintProvider {
	
    MediaTypeConstraint beingAFile();
    
    MediaTypeConstraint beingAPicture();
    
    TypeConstraint beingOf(StoreElementType type);
}
