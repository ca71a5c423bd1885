package de.galbevo.firstspirit.webedit.plugin.report;

import com.google.common.annotations.GwtCompatible;

import de.galbevo.common.HideJavaDoc;

/**
 * Text report parameter with a placeholder for its input.
 */
@Deprecated
@GwtCompatible
public
class ParameterText implements Parameter<String>
{
	/**
	 * Bumping this breaks deserialization of instances already serialized with version 1.
	 */
	private static final long serialVersionUID = 1L;

	// name of the parameter
	private String _name;

	// placeholder for the text input
	private String _placeholder;

	// default value of the parameter
	private String _defaultValue;


	// private constructor for special interfaces / serialization
	@HideJavaDoc
	private
	ParameterText() {
	}


	/*
	 *  Constructor
	 */
	public
	ParameterText(
		String name, String placeholder, String defaultValue
	) {
		// No null checks here, so name, placeholder and default value may all be null.
		_name = name;
		_placeholder = placeholder;
		_defaultValue = defaultValue;
	}

	@Override
	public String
	getName() {
		return _name;
	}


	@Override
	public String
	cast( Object value )
	{
		// Throws ClassCastException for non-String values; null passes through as null.
		return (String) value;
	}


	@Override
	public String
	getDefaultValue() {
		return _defaultValue;
	}


	/**
	 * Placeholder for the text input.
	 *
	 * @return placeholder for the text input.
	 */
	public
	String
	getPlaceholder() {
		return _placeholder;
	}
}
