/*
 * Synchronizer contract for a single table. updateSchema works from JDBC metadata and updateDB
 * works over an open Connection, and either may throw SchemaException. getColumnValidator supplies
 * the checks for column identifiers.
 */
package de.galbevo.or.impl.generic;

import de.galbevo.or.SchemaException;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.Table;

import java.sql.Connection;
import java.sql.DatabaseMetaData;

public interface TableSynchronizer extends Synchronizer
{
  void updateSchema( String tableName, Table table, DatabaseMetaData dbMetaData ) throws SchemaException;

  void updateDB( Schema schema, Table table, Connection con ) throws SchemaException;

  IdentifierValidator getColumnValidator();
}
