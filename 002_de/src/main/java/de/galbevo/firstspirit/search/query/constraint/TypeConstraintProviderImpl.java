/*
 * Each call builds a new constraint: MediaTypeConstraintImpl for FILE or PICTURE, or
 * StoreElementTypeConstraint wrapping the given type.
 */
package de.galbevo.firstspirit.search.query.constraint;

import de.galbevo.firstspirit.base.store.StoreElementType;

public class TypeConstraintProviderImpl implements TypeConstraintProvider {
	@Override
	public MediaTypeConstraintImpl beingAFile() {
		return new MediaTypeConstraintImpl(MediaType.FILE);
	}

	@Override
	public MediaTypeConstraintImpl beingAPicture() {
		return new MediaTypeConstraintImpl(MediaType.PICTURE);
	}

	@Override
	public TypeConstraint beingOf(final StoreElementType type) {
		return new StoreElementTypeConstraint(type);
	}
}
