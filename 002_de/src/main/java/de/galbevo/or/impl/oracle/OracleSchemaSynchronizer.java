/*
 * Creates Oracle schemas as database users. When a schema is missing, it issues CREATE USER with a
 * random password from PasswordUtil. If a tablespace is configured, that tablespace becomes the
 * user's default and the user gets an unlimited quota on it. The tablespace name is resolved once
 * in the constructor, from the current key or else the first entry of a deprecated list key. The
 * class also plugs in the Oracle table synchronizer, asks for schema names in index definitions
 * and caps identifier length at 30.
 */
package de.galbevo.or.impl.oracle;

import de.galbevo.common.crypto.PasswordUtil;
import de.galbevo.or.SchemaException;
import de.galbevo.or.impl.PropertiesUtil;
import de.galbevo.or.impl.SQLUtil;
import de.galbevo.or.impl.generic.GenericSchemaSynchronizer;
import de.galbevo.or.impl.generic.TableSynchronizer;
import de.galbevo.or.schema.Schema;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

class OracleSchemaSynchronizer extends GenericSchemaSynchronizer
{

	private static final String PROP_QUOTA_TABLE_SPACE = "jdbc.oracle.TABLESPACE";
	/**
	 * The deprecated key may hold a comma-separated list, but only its first entry is used.
	 */
	private static final String PROP_QUOTA_TABLE_SPACE_DEPRECATED = "jdbc.oracle.TABLESPACES";

	private final static int MAX_CONSTRAINT_NAME_LENGTH = 30;
	private final String _tableSpace;

	OracleSchemaSynchronizer(final String catalog, final Map<String, String> props)
	{
		super(catalog, props);
		// Example: "USERS, TEMP" under the deprecated key gives "USERS", and the current key, when
		// present, overrides it. An empty result disables every tablespace clause below.
		String deprecatedTablespace = PropertiesUtil.getString(props, PROP_QUOTA_TABLE_SPACE_DEPRECATED, "");
		deprecatedTablespace = deprecatedTablespace.trim();
		String[] values = deprecatedTablespace.split(",", 2);
		deprecatedTablespace = values[0].trim();
		_tableSpace = PropertiesUtil.getString(props, PROP_QUOTA_TABLE_SPACE, deprecatedTablespace);
	}

	@Override
	protected TableSynchronizer createTableSynchronizer(
			final String catalog,
			final Map<String, String> props,
			final boolean useSchemaNameInIndexDefinition)
	{
		return new OracleTableSynchronizer(catalog, props, useSchemaNameInIndexDefinition);
	}

	@Override
	protected void createSchema(
			final Schema schema,
			final DatabaseMetaData metadata,
			final Connection connection)
	throws SchemaException
	{
		String schemaName = schema.getDBName();
		// A schema without a database name is skipped without any statement.
		if (schemaName == null)
		{
			return;
		}

		Statement statement = null;
		try
		{
			statement = connection.createStatement();
			// An existing user is left untouched, so the quota is granted only to a user created
			// in this call.
			if (!containsSchema(metadata, schemaName))
			{
				String sqlString = getCreateSchemaStatement(schemaName);
				if (isDebugEnabled())
				{
					debug(sqlString);
				}
				statement.execute(sqlString);

				// The quota statement must follow CREATE USER, because it alters the user that
				// statement just created.
				if (_tableSpace.length() > 0)
				{
					sqlString = "ALTER USER " + getSchemaName(schemaName) + " QUOTA UNLIMITED ON " + _tableSpace;
					if (isDebugEnabled())
					{
						debug(sqlString);
					}
					statement.execute(sqlString);
				}
			}
		}
		catch (SQLException ex)
		{
			// Either statement failing is reported as a SchemaException; a failed quota grant
			// leaves the user already created.
			throw new SchemaException(ex);
		}
		finally
		{
			SQLUtil.finallyClose(statement);
		}
	}

	@Override
	protected String getCreateSchemaStatement(final String schemaName)
	{
		String user = getSchemaName(schemaName);
		// In Oracle a schema is a user; the password is generated randomly.
		String statement = "CREATE USER " + user + " IDENTIFIED BY \"" + new String(PasswordUtil.generateRandomPassword(24)) + '"';
		// The tablespace name is added as given, without quoting, here and in the quota statement.
		if (_tableSpace.length() > 0)
		{
			statement += " DEFAULT TABLESPACE " + _tableSpace;
		}
		return statement;
	}

	@Override
	protected boolean useSchemaNameInIndexDefinition()
	{
		// Makes the generic synchronizer qualify index definitions with the schema name.
		return true;
	}

	@Override
	protected int getMaxIdentifierLength()
	{
		// Identifiers built by the generic synchronizer are limited to 30 characters.
		return MAX_CONSTRAINT_NAME_LENGTH;
	}

}
