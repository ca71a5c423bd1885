/*
 * Wraps a Filter.TypedFilter over IDProvider as an element constraint. The filter is set once and
 * exposed through getTypedFilter. visit passes this object to the matching
 * ElementConstraintVisitor overload, so visitors read the filter from there.
 */
package de.galbevo.firstspirit.search.query.constraint;

import de.galbevo.common.util.Filter;
import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * Filter constraint.
 *
 */
@SuppressWarnings({"WeakerAccess", "FieldCanBeLocal"})
public class TypedFilterConstraintImpl implements TypedFilterConstraint, VisitableElementConstraint {

	private static final long serialVersionUID = 1L;

	private final Filter.TypedFilter<IDProvider> _filter;

	/**
	 * Constructor.
	 *
	 * @param filter The filter
	 */
	public TypedFilterConstraintImpl(final Filter.TypedFilter<IDProvider> filter) {
		_filter = filter;
	}

	public Filter.TypedFilter<IDProvider> getTypedFilter() {
		return _filter;
	}

	@Override
	public void visit(final ElementConstraintVisitor visitor) {
		visitor.visit(this);
	}
}
