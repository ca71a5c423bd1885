/*
 * Immutable token that pairs a numeric type with a value object, whose string form serves as the
 * token text. Equality and hashing combine type and value, so all three methods require a non-null
 * value.
 */
package de.galbevo.firstspirit.parser.impl;

/**
 * {@link Token} implementation for most tokens.
 */
public class SimpleToken implements Token
{
	//~ Instance fields ------------------------------------------------------------------------------------------------

	private final int	_type;
	private final Object _value;

	//~ Constructors ---------------------------------------------------------------------------------------------------

	public SimpleToken(int type, Object value)
	{
		_type	= type;
		_value  = value;
	}

	//~ Methods --------------------------------------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	public Object getValue()
	{
		return _value;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getType()
	{
		return _type;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getText()
	{
		// Throws a NullPointerException for a null value, as do hashCode and equals.
		return _value.toString();
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		return _type ^ _value.hashCode();
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj)
	{
		// The exact class check means an instance of any subclass never equals a SimpleToken.
		return obj == this || obj != null && obj.getClass() == SimpleToken.class && equals((SimpleToken)obj);
	}


	private boolean equals(SimpleToken t)
	{
		return _type == t._type && _value.equals(t._value);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// Appends type and text to the default object string, for example "{46,.}" for the dot
		// token.
		return super.toString() + '{' + _type + ',' + getText() + '}';
	}
}
