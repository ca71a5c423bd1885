/*
 * Configures the generic database layer for MySQL. It supplies the driver class, the JDBC
 * subprotocol and a localhost default URL, and reports lowercase identifiers and no schema
 * support. It also hands out the MySQL SQL builder and a schema synchronizer built from the
 * layer's catalog and parameters.
 */
package de.galbevo.or.impl.mysql;

import de.galbevo.or.CaseMode;
import de.galbevo.or.SQLBuilder;
import de.galbevo.or.SchemaSynchronizer;
import de.galbevo.or.impl.generic.GenericLayer;

/**
 * Layer for working with MySQL.
 */
public class MySQLLayer extends GenericLayer
{

	private static final String DEF_DRIVER = "com.mysql.jdbc.Driver";
	private static final String DEF_SUB_PROTOCOL = "mysql";

	/**
	 * Constructor
	 */
	public MySQLLayer()
	{
		super();
	}

	@Override
	public String getId()
	{
		return "MySQL";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SchemaSynchronizer createSchemaSynchronizer()
	{
		return new MySQLSchemaSynchronizer(getCatalog(), getParameters());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CaseMode getCaseMode()
	{
		return CaseMode.LOWER_CASE;
	}

	@Override
	protected String getDefaultDriver()
	{
		return DEF_DRIVER;
	}

	@Override
	protected String getDefaultURL(String schema)
	{
		return "jdbc:mysql://localhost:3306/" + schema;
	}

	@Override
	protected String getSubprotocol()
	{
		return DEF_SUB_PROTOCOL;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean supportSchema()
	{
		// With false, the layer does not qualify names by schema, and the MySQL schema
		// synchronizer treats schema names as catalogs instead.
		return false;
	}

	@Override
	protected SQLBuilder createSQLBuilder()
	{
		return new MySQLBuilder();
	}

}
