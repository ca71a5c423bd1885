/*
 * Base for mediator factories that also describe their value type.
 */
package de.galbevo.firstspirit.module;

import java.util.Collection;

public abstract class AbstractValueMediatorFactory implements GadgetComponent.ValueMediatorFactory, GadgetComponent.ValueType
{
	@Override
	public final boolean isContainer()
	{
		Class<?> type = getType();
		// True only for a non-null type assignable to Collection, e.g. List.class but not
		// String.class.
		return type != null && Collection.class.isAssignableFrom( type );
	}

	@Override
	public abstract Class<?> getType();

	@Override
	public abstract Class<?> getElementType();
}
