/*
 * Builds the having part of a query: a named field matched to a value, logical and, or and not
 * groups of data properties, and user permission or role properties.
 */
package de.galbevo.firstspirit.search.query.factory;

import de.galbevo.firstspirit.search.query.Role;
import de.galbevo.firstspirit.search.query.property.DataProperty;
import de.galbevo.firstspirit.search.query.property.FieldProperty;
import de.galbevo.firstspirit.search.query.property.UserProperty;
import de.galbevo.firstspirit.search.query.property.UserRoleProperty;
import de.galbevo.firstspirit.search.query.property.ValueProperty;

public interface HavingFactory {

	/**
	 * Pairs a field name with a value built by value.
	 */
	FieldProperty field(String name, ValueProperty fieldData);

	ValueProperty value(String value);

	DataProperty anyOf(DataProperty... fieldData);

	DataProperty allOf(DataProperty... fieldData);

	DataProperty noneOf(DataProperty... fieldData);

	UserProperty permission(int permission);

	UserRoleProperty role(Role role);

}
