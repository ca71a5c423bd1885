package de.galbevo.firstspirit.client.access.editor.translation.dtd;

/**
 * Definition of one DTD attribute: its name, its type and whether it must be given.
 */
public class Attribute {

	/**
	 * toString returns the DTD keyword of the attribute type.
	 */
	public enum Type {
		/**
		 * The constant names are spelled as the DTD keywords, because enum toString returns the
		 * name.
		 */
		CDATA,
		NMTOKEN
	}

	private final String _name;

	private final Type _type;

	private final boolean _required;

	/**
	 * Package-private, so only code in the dtd package creates attribute definitions.
	 */
	Attribute(String name, Type type, boolean required) {
		_name = name;
		_type = type;
		_required = required;
	}

	public String getName() {
		return _name;
	}

	public Type getType() {
		return _type;
	}

	public boolean isRequired() {
		return _required;
	}
}
