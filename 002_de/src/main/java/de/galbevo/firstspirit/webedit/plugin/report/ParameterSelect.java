package de.galbevo.firstspirit.webedit.plugin.report;

import com.google.common.annotations.GwtCompatible;

import de.galbevo.common.HideJavaDoc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Report parameter whose value is chosen from a list of options.
 */
@Deprecated
@GwtCompatible
public
class ParameterSelect implements Parameter<String>
{
	/**
	 * Bumping this breaks deserialization of instances already serialized with version 1.
	 */
	private static final long serialVersionUID = 1L;

	// name of the parameter
	private String _name;

	// items of the select list
	private ArrayList<SelectItem> _items;

	// default value of the parameter
	private String _defaultValue;


	// private constructor for special interfaces / serialization
	@HideJavaDoc
	private
	ParameterSelect() {
	}


	/*
	 *  Constructor
	 */
	public
	ParameterSelect(
		String name, List<SelectItem> items, String defaultValue
	) {
		_name = name;
		// Copies the list so later changes to the caller's list do not alter the options; a null
		// list throws NullPointerException.
		_items = new ArrayList<SelectItem>( items );
		// The default is not checked against the option values, so it may match no item.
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


	public
	List<SelectItem>
	getItems() {
		// Returns a fresh copy each call so callers cannot change the stored options.
		return new ArrayList<SelectItem>( _items );
	}




	/**
	 * A single option of the select list.
	 */
	public static
	class SelectItem implements Serializable
	{
		/**
		 * Bumping this breaks deserialization of instances already serialized with version 1.
		 */
		private static final long serialVersionUID = 1L;

		private String _label;
		private String _value;


		// private constructor for special interfaces / serialization
		@HideJavaDoc
		private
		SelectItem() {
		}


		public
		SelectItem(
			String label, String value
		) {
			_label = label;
			_value = value;
		}


		/**
		 *  Label to display at option.
		 *
		 *  @return  label for option.
		 */
		public
		String
		getLabel() {
			return _label;
		}


		/**
		 *  Value of option.
		 *
		 *  @return  value of option.
		 */
		public
		String
		getValue() {
			return _value;
		}
	}
}
