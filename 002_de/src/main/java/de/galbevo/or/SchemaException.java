package de.galbevo.or;

/**
 * Exception to signal all needed Errors in schema-context
 *
 */
public class SchemaException extends ORException
{
	private static final long serialVersionUID = 0L;

	/**
	 * The message is extended with the cause's message by ORException.
	 */
	public SchemaException(final String msg, final Throwable e) { super(msg, e); }
	public SchemaException(final String msg) { super(msg); }
	public SchemaException(final Throwable e) { super(e); }
}
