package de.galbevo.firstspirit.client.plugin.report;

import de.galbevo.common.function.UnaryProcedure;

/**
 * Enum with no constants, used only as a holder for static factory methods.
 */
public enum ParameterFields {
	;

	/**
	 * Returns a ParameterField for the given Parameter.
	 */
	public static <V> ParameterField<V> create(final Parameter<V> parameter, final ParameterMap parameterMap) {
		return create(parameter, new UnaryProcedure<V>() {
			@Override
			public void invoke(final V value) {
				// Every change in the field writes the new value straight into the shared
				// parameter map.
				parameterMap.put(parameter, value);
			}
		});
	}

	/**
	 * Return a ParameterField for the given Parameter and notify the given onChange procedure on value changes.
	 */
	@SuppressWarnings("unchecked")
	private static <V> ParameterField<V> create(final Parameter<V> parameter, final UnaryProcedure<V> onChange) {
		if (parameter instanceof ParameterText) {
			return (ParameterField<V>) new TextParameterField((ParameterText) parameter, (UnaryProcedure<String>) onChange);
		} else if (parameter instanceof ParameterBoolean) {
			return (ParameterField<V>) new BooleanParameterField((ParameterBoolean) parameter, (UnaryProcedure<Boolean>) onChange);
		} else if (parameter instanceof ParameterSelect) {
			return (ParameterField<V>) new SelectParameterField((ParameterSelect) parameter, (UnaryProcedure<String>) onChange);
		}
		// Parameter kinds other than text, boolean and select get no field; callers must handle
		// null.
		return null;
	}
}
