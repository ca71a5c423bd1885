/*
 * Specializes generic schema synchronization for MySQL, where a schema is a database. Schema names
 * double as catalog names, and existence is checked against the catalog list from the JDBC
 * metadata. A missing schema is created with CREATE DATABASE. Factory methods plug in the MySQL
 * table and foreign-key synchronizers, which the generic class then drives. The
 * forbidden-identifier set gets one extra keyword after the generic set is filled.
 */
package de.galbevo.or.impl.mysql;

import de.galbevo.or.SchemaException;
import de.galbevo.or.impl.SQLUtil;
import de.galbevo.or.impl.generic.ForeignKeysSynchronizer;
import de.galbevo.or.impl.generic.GenericSchemaSynchronizer;
import de.galbevo.or.impl.generic.TableSynchronizer;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * Implementation for MySQL.
 */
public class MySQLSchemaSynchronizer extends GenericSchemaSynchronizer
{

	/**
	 * Constructor
	 *
	 * @param catalog the database catalog
	 * @param props the properties
	 */
	public MySQLSchemaSynchronizer(final String catalog, final Map<String, String> props)
	{
		super(catalog, props);
	}

	@Override
	protected TableSynchronizer createTableSynchronizer(
			final String catalog,
			final Map<String, String> props,
			final boolean useSchemaNameInIndexDefinition)
	{
		return new MySQLTableSynchronizer(catalog, props, useSchemaNameInIndexDefinition);
	}

	@Override
	protected ForeignKeysSynchronizer createFKSynchronizer(final String catalog, final boolean useSchema)
	{
		return new MySQLForeignKeysSynchronizer(catalog, useSchema);
	}

	@Override
	protected String getCatalog(final String schemaName)
	{
		// The schema name is returned unchanged, because MySQL databases appear as JDBC catalogs.
		return schemaName;
	}

	@Override
	protected boolean containsSchema(final DatabaseMetaData metadata, final String schemaName)
	throws SchemaException
	{
		ResultSet resultSet = null;
		try
		{
			resultSet = metadata.getCatalogs();
			// Walks the whole catalog list until a match is found, so the cost grows with the
			// number of databases on the server.
			while (resultSet.next())
			{
				String name = resultSet.getString(1);
				// The match ignores case, so schema "App" finds catalog "app".
				if (schemaName.equalsIgnoreCase(name))
				{
					return true;
				}
			}
		}
		catch (SQLException ex)
		{
			throw new SchemaException(ex);
		}
		finally
		{
			// Runs on every path, including the early return true, so the result set is always
			// closed.
			SQLUtil.finallyClose(resultSet);
		}
		return false;
	}

	@Override
	protected String getCreateSchemaStatement(final String schemaName)
	{
		// The name passes through getSchemaName first, so any adjustment the generic class makes
		// to schema names also applies here.
		return "CREATE DATABASE " + getSchemaName(schemaName);
	}

	@Override
	protected void initForbiddenIdentifiers(final DatabaseMetaData metadata)
	throws SQLException
	{
		// The generic keywords are loaded first, and the MySQL addition below extends that same
		// set.
		super.initForbiddenIdentifiers(metadata);

		// add additional MySQL keywords
		getForbiddenIdentifiers().add("fulltext");
	}

}
