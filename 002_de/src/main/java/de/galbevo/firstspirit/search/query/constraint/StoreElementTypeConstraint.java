/*
 * Restricts elements to one StoreElementType fixed at construction;
 * TypeConstraintProviderImpl.beingOf creates it, and visit passes it to the matching
 * ElementConstraintVisitor overload.
 */
package de.galbevo.firstspirit.search.query.constraint;

import de.galbevo.firstspirit.base.store.StoreElementType;

/**
 * Filter constraint.
 *
 */
public class StoreElementTypeConstraint implements TypeConstraint, VisitableElementConstraint {

	private static final long serialVersionUID = 1L;
	
	private final StoreElementType _type;

	public StoreElementTypeConstraint(final StoreElementType type) {
		_type = type;
	}

	public StoreElementType getElementType() {
		return _type;
	}

	@Override
	public void visit(final ElementConstraintVisitor visitor) {
		visitor.visit(this);
	}

}
