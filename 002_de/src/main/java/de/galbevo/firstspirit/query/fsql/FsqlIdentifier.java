/*
 * Holds a field name and its namespace qualifier; the constructor takes the name first, but
 * toString prints namespace.name.
 */
package de.galbevo.firstspirit.query.fsql;

public class FsqlIdentifier
{
	private final String _namespace;
	private final String _name;

	public FsqlIdentifier( String name, String namespace )
	{
		_name = name;
		_namespace = namespace;
	}

	public String getNamespace()
	{
		return _namespace;
	}

	public String getName()
	{
		return _name;
	}

	@Override
	public String toString()
	{
		return _namespace + '.' + _name;
	}
}
