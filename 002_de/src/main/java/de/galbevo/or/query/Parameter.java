package de.galbevo.or.query;

import de.galbevo.common.HideJavaDoc;

import java.io.Serializable;

/**
 * Parameter of a {@link de.galbevo.or.query.Constraint}. In a query you
 * may specify parameters instead of a concrete value for a compare constraint.
 */
public class Parameter implements Cloneable, Serializable {

	/**
	 * @serialVersionUID
	 */
	private static final long serialVersionUID = 0L;



	private final String _identifier;

	/** optional Class of the value. */
	private final Class _class;



	/**
	 * @post _identifier := identifier;
	 * @post _class := String;
	 */
	public Parameter(final String identifier) {
		// Defaults the value class to String.
		this(identifier, String.class);
	}

	/**
	 * @post _identifier := identifier;
	 * @post _class := type;
	 */
	public Parameter(final String identifier, final Class type)
	{
		_identifier = identifier;
		_class = type;
	}



	@HideJavaDoc
	@Override
	public Parameter clone() throws CloneNotSupportedException
	{
		// A shallow copy is sufficient because both fields are final and the fields are a string
		// and a class.
		return (Parameter)super.clone();
	}


	public String getIdentifier()
	{
		return _identifier;
	}

	/**
	 * Gets the Class of the value.
	 * @return	the type of the value
	 */
	public Class getValueClass() { return _class; }



	@HideJavaDoc
	@Override
	public String toString()
	{
		return _identifier;
	}



	@HideJavaDoc
	@Override
	public boolean equals(final Object o)
	{
		// Delegates to the typed overload, which is what callers with a static Parameter type pick
		// directly.
		return o == this || o instanceof Parameter && equals((Parameter)o);
	}



	@HideJavaDoc
	public boolean equals(final Parameter p)
	{
		// Class comparison is by identity, and a null identifier or class in either object throws
		// here.
		return p != null && p._identifier.equals(_identifier) && p._class == _class;
	}



	@HideJavaDoc
	@Override
	public int hashCode()
	{
		// Example: identifier hash 5 with class hash 2 gives 5 + 62 = 67. Null fields throw a
		// NullPointerException here.
		return _identifier.hashCode() + 31 * _class.hashCode();
	}
}
