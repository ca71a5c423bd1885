/*
 * Contract for building a Table from JDBC metadata by table name, and for adding the relation for
 * a foreign key to a parent Table.
 */
package de.galbevo.or.impl.generic;

import de.galbevo.or.SchemaSynchronizer;
import de.galbevo.or.schema.ForeignKey;
import de.galbevo.or.schema.Table;

import java.sql.DatabaseMetaData;

public interface TableFactory
{
  Table createTable( SchemaSynchronizer schemaSynchronizer, String tableName, DatabaseMetaData dbMetaData );

  void createRelationForForeignKey( ForeignKey key, Table parent );
}
