/*
 * Adapts the generic foreign-key synchronizer to MySQL by dropping an index with an ALTER TABLE
 * ... DROP INDEX statement. The catalog and schema flag go straight to the generic class.
 */
package de.galbevo.or.impl.mysql;

import de.galbevo.or.impl.SQLUtil;
import de.galbevo.or.impl.generic.GenericForeignKeysSynchronizer;
import de.galbevo.or.schema.Table;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class MySQLForeignKeysSynchronizer extends GenericForeignKeysSynchronizer
{

	/**
	 * Constructor
	 *
	 * @param catalog the database catalog
	 * @param useSchema whether schema is used
	 */
	public MySQLForeignKeysSynchronizer(final String catalog, final boolean useSchema)
	{
		super(catalog, useSchema);
	}

	// ===== OVERRIDDEN METHODS ===================================================================

	@Override
	protected void dropIndex(
			final Connection connection,
			final String schemaName,
			final Table table,
			final String indexName)
	throws SQLException
	{
		final Statement statement = connection.createStatement();
		try
		{
			// The table name is qualified by the inherited helper, and the index name is added as
			// given, without quoting.
			final String sql = "ALTER TABLE " + getQualifiedName(schemaName, table.getName()) + " DROP INDEX " + indexName;
			trace(sql);
			statement.execute(sql);
		}
		finally
		{
			// Runs in finally, so the statement is released even when execute throws.
			SQLUtil.finallyClose(statement);
		}
	}

}
