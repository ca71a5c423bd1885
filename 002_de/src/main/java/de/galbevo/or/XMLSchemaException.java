/*
 * SchemaException subtype built from either a message or a wrapped cause.
 */
package de.galbevo.or;

public class XMLSchemaException extends SchemaException
{
	private static final long serialVersionUID = 0L;

	public XMLSchemaException(final String message)
	{
		super(message);
	}

	public XMLSchemaException(final Throwable e)
	{
		super(e);
	}
}
