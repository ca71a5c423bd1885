/*
 * Implements HavingFactory by returning a new property object per call, narrowing permission and
 * role to their concrete classes; the three logical methods delegate to LogicalProperty factory
 * methods.
 */
package de.galbevo.firstspirit.search.query.factory;

import de.galbevo.firstspirit.search.query.Role;
import de.galbevo.firstspirit.search.query.constraint.PermissionConstraint;
import de.galbevo.firstspirit.search.query.property.DataProperty;
import de.galbevo.firstspirit.search.query.property.FieldProperty;
import de.galbevo.firstspirit.search.query.property.FieldPropertyImpl;
import de.galbevo.firstspirit.search.query.property.LogicalProperty;
import de.galbevo.firstspirit.search.query.property.RoleProperty;
import de.galbevo.firstspirit.search.query.property.ValueProperty;
import de.galbevo.firstspirit.search.query.property.ValuePropertyImpl;

import java.util.Objects;

public class HavingFactoryImpl implements HavingFactory {

	@Override
	public PermissionConstraint permission(final int permission) {
		return new PermissionConstraint(permission);
	}

	@Override
	public RoleProperty role(final Role role) {
		return new RoleProperty(role);
	}

	@Override
	public FieldProperty field(final String name, final ValueProperty fieldData) {
		// A null name or value fails fast with NullPointerException. A ValueProperty that is not a
		// ValuePropertyImpl throws ClassCastException at the cast. Because value always yields a
		// ValuePropertyImpl, field(n, value(v)) passes.
		return new FieldPropertyImpl(Objects.requireNonNull(name), (ValuePropertyImpl) Objects.requireNonNull(fieldData));
	}

	@Override
	public DataProperty allOf(final DataProperty... fieldData) {
		return LogicalProperty.and(fieldData);
	}

	@Override
	public DataProperty noneOf(final DataProperty... fieldData) {
		return LogicalProperty.not(fieldData);
	}

	@Override
	public DataProperty anyOf(final DataProperty... fieldData) {
		return LogicalProperty.or(fieldData);
	}

	@Override
	public ValueProperty value(final String value) {
		return new ValuePropertyImpl(value);
	}

}
