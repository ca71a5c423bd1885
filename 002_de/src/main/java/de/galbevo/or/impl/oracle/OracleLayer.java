/*
 * Configures the generic database layer for Oracle's thin JDBC driver. It supplies the driver
 * class, the subprotocol and the URL separators, and builds the Oracle SQL builder and schema
 * synchronizer from the layer's catalog and parameters. It also pulls the database name out of a
 * connection URL. Parameter testing adds a tablespace rule after the generic test. Every column is
 * reported to JDBC as VARCHAR, and the default isolation level is READ COMMITTED.
 */
package de.galbevo.or.impl.oracle;

import de.galbevo.or.ConnectionConfiguration;
import de.galbevo.or.Layer;
import de.galbevo.or.SQLBuilder;
import de.galbevo.or.SchemaSynchronizer;
import de.galbevo.or.impl.generic.GenericLayer;
import de.galbevo.or.schema.Column;

import java.sql.Types;
import java.util.Map;

public class OracleLayer extends GenericLayer
{

	private static final String DEF_DRIVER = "oracle.jdbc.OracleDriver";
	private static final String DEF_SUB_PROTOCOL = "oracle:thin";

	/**
	 * Same key the Oracle schema synchronizer reads to pick the tablespace for new users.
	 */
	private static final String TABLESPACE_PROPERTY = "jdbc.oracle.TABLESPACE";

	public OracleLayer()
	{
		super();
	}

	@Override
	public String getId()
	{
		return "Oracle";
	}

	@Override
	public SchemaSynchronizer createSchemaSynchronizer()
	{
		return new OracleSchemaSynchronizer(getCatalog(), getParameters());
	}

	@Override
	protected SQLBuilder createSQLBuilder()
	{
		return new OracleSQLBuilder();
	}

	@Override
	protected String getSubProtocolHostSeparator()
	{
		// Together with the port separator, this gives URLs the shape of the default URL below:
		// '@' before the host and ':' before the database.
		return "@";
	}

	@Override
	protected String getPortDBSeparator()
	{
		return ":";
	}

	@Override
	protected String getDefaultDriver()
	{
		return DEF_DRIVER;
	}

	@Override
	protected String getDefaultURL(String schema)
	{
		return "jdbc:oracle:thin:@localhost:1521:" + schema;
	}

	@Override
	protected String getSubprotocol()
	{
		return DEF_SUB_PROTOCOL;
	}

	@Override
	protected String getDatabaseFromURL(final String url)
	{
		// A null result after removing the prefix yields an empty database name.
		String db = removeJDBCPrefix(url.trim());
		if (db == null)
		{
			return "";
		}
		// Drops up to two colon-delimited leading parts, then cuts at ';'. Example: for a
		// remainder "host:1521:ORCL;a=b", the two cuts leave "ORCL;a=b", and the ';' cut gives
		// "ORCL".
		int index = db.indexOf(":");
		if (index != -1)
		{
			db = db.substring(index + 1);
			index = db.indexOf(":");
			if (index != -1)
			{
				db = db.substring(index + 1);
			}
		}
		index = db.indexOf(";");
		if (index != -1)
		{
			return db.substring(0, index);
		}
		return db;
	}

	/**
	 * Always map to VARCHAR
	 *
	 * @see Layer#getJdbcTypeCode(de.galbevo.or.schema.Column)
	 */
	@Override
	public int getJdbcTypeCode(final Column column)
	{
		return Types.VARCHAR;
	}

	@Override
	public String testLayerParameters(final ConnectionConfiguration config, final ClassLoader classLoader)
	{
		// The tablespace check runs only when the generic test returned null, meaning no problem
		// was found.
		return checkTablespace(super.testLayerParameters(config, classLoader), config.getGenericProperties());
	}

	private String checkTablespace(final String message, final Map<String, String> parameters)
	{
		if (message != null)
		{
			return message;
		}
		// A tablespace is required only when neither jdbc.SCHEMA nor the tablespace key is
		// present.
		if (!parameters.containsKey("jdbc.SCHEMA") && !parameters.containsKey(TABLESPACE_PROPERTY))
		{
			return "'" + TABLESPACE_PROPERTY + "' must be specified for ORACLE DBA schema";
		}
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Layer.TransactionIsolationLevel getDefaultTransactionIsolationLevel()
	{
		return Layer.TransactionIsolationLevel.READ_COMMITTED;
	}

}
