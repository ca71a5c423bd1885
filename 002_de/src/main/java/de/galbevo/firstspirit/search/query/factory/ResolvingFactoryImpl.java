/*
 * Each method returns a new ChildProperty: RECURSIVE, EXACT, or SPECIFIC carrying the given IDs,
 * the last narrowing its return type to ChildProperty.
 */
package de.galbevo.firstspirit.search.query.factory;

import de.galbevo.firstspirit.search.query.constraint.IdProperty;
import de.galbevo.firstspirit.search.query.property.ChildProperty;

public class ResolvingFactoryImpl implements ResolvingFactory {

	@Override
	public IdProperty recursively() {
		return new ChildProperty(ChildProperty.Mode.RECURSIVE);
	}

	@Override
	public IdProperty exactly() {
		return new ChildProperty(ChildProperty.Mode.EXACT);
	}

	@Override
	public ChildProperty specifically(final long... ids) {
		return new ChildProperty(ChildProperty.Mode.SPECIFIC, ids);
	}
}
