/*
 * Immutable holder of one column's name, SQL type code and value, used to build and bind
 * statements. Equality and hash depend on the name alone, so indexOf and replace treat two entries
 * for the same column as equal whatever their values.
 */
package de.galbevo.or.impl;

/**
 * Enthält Daten einer Tabellenspalte, die für SQL-Statements benötigt werden
 */
public class ColumnData
{
	//------------------------------------------------------------------------
	// non static section
	//------------------------------------------------------------------------
	private final String _name;
	private final int    _type;
	private final Object _value;


	public ColumnData( final String name, final int typeCode, final Object value )
	{
           _name	= name;
           _type	= typeCode;
           _value	= value;
	}

	public int getType()
	{
		return _type;
	}

	public String getName()
	{
		return _name;
	}

	public Object getValue()
	{
		return _value;
	}

	/**
	 * Requires the exact same class, so an instance of a subclass never equals a ColumnData.
	 */
	public boolean equals( final Object value )
	{
		if ( value == null )
		{
			return false;
		}
		else if ( value.getClass() == getClass() )
		{
			return _name.equals( ((ColumnData) value)._name );
		}
		else
		{
			return false;
		}
	}

	public int hashCode() {
		return 0xb6142a58 ^ 31 * _name.hashCode();
	}

	public String toString()
	{
		return _name + " (" + _type + "): " + _value;
	}
}
