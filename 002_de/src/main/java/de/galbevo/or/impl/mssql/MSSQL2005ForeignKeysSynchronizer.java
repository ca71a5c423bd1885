/*
 * Foreign key synchronizer for SQL Server. It changes only how indexes are dropped, using the DROP
 * INDEX form that names the table.
 */
package de.galbevo.or.impl.mssql;

import de.galbevo.or.impl.SQLUtil;
import de.galbevo.or.impl.generic.GenericForeignKeysSynchronizer;
import de.galbevo.or.schema.Table;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Synchronisiert FK Constraints.
 * <p/>
 * Spezialisierung fuer MS-SQL.
 *
 */
class MSSQL2005ForeignKeysSynchronizer extends GenericForeignKeysSynchronizer
{
  MSSQL2005ForeignKeysSynchronizer( String catalog, boolean useSchemaByIndexDefinition )
  {
    super( catalog, useSchemaByIndexDefinition );
  }

  @Override
  protected void dropIndex( Connection conn, String schemaName, Table table, String indexName ) throws SQLException
  {
    Statement stmt = conn.createStatement();
    try
    {
      // don't want catalog qualified index name
      String tmpStmt = "DROP INDEX " + getQualifiedName( schemaName, table.getName() ) + '.' + indexName;
      trace( tmpStmt );
      stmt.execute( tmpStmt );
    }
    finally
    {
      SQLUtil.finallyClose( stmt );
    }
  }
}
