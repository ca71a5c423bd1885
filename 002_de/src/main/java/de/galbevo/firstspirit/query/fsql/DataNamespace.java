package de.galbevo.firstspirit.query.fsql;

/**
 * This class provides the qualifies for the FSQL data namespace.
 *
 */
public class DataNamespace implements Namespace
{
	/**
	 * Stored by the constructor but never read by the code here; accepts answers the same either
	 * way.
	 */
	private final boolean _meta;
	public static final String DATA_NAME = "data";
	public static final String META_NAME = "meta";
	
	public DataNamespace( boolean meta )
	{
		_meta = meta;
	}
	
	/**
	 * This namespace accepts no field names.
	 * {@inheritDoc}
	 */
	public boolean accepts( String name )
	{
		return false;
	}
}
