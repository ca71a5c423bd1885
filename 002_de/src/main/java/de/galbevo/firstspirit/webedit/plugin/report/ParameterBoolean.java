package de.galbevo.firstspirit.webedit.plugin.report;

import com.google.common.annotations.GwtCompatible;

import de.galbevo.common.HideJavaDoc;

/**
 * Boolean report parameter with a label for its input.
 */
@Deprecated
@GwtCompatible
public
class ParameterBoolean implements Parameter<Boolean>
{
	/**
	 * Bumping this breaks deserialization of instances already serialized with version 1.
	 */
	private static final long serialVersionUID = 1L;

	// name of the parameter
	private String _name;

	// default label for the input
	private String _label;

	// default value of the parameter
	private Boolean _defaultValue;


	// private constructor for special interfaces / serialization
	@HideJavaDoc
	private
	ParameterBoolean() {
	}



	/*
	 *  Constructor
	 */
	public
	ParameterBoolean(
		String name, String label, Boolean defaultValue
	) {
		// No null checks here, so name, label and default value may all be null.
		_name = name;
		_label = label;
		_defaultValue = defaultValue;
	}

	@Override
	public Boolean
	cast( Object value )
	{
		// Throws ClassCastException for non-Boolean values; null passes through as null.
		return (Boolean) value;
	}


	@Override
	public Boolean
	getDefaultValue() {
		return _defaultValue;
	}


	@Override
	public String
	getName() {
		return _name;
	}


	public
	String
	getLabel() {
		return _label;
	}
}
