package de.galbevo.or.impl.generic;

import de.galbevo.or.SchemaException;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.Table;

import java.sql.Connection;
import java.sql.DatabaseMetaData;

/**
 * Interface for synchronizers that are able to work with <code>ForeignKey</code>s and
 * <code>Relation</code>s.
 */
public interface ForeignKeysSynchronizer extends Synchronizer {

  /**
   * Synchronizes the connected tables with the foreign key and relation definitions as found in the database.
	 *
   * @param tableFactory A factory for creating <code>Table</code>s and <code>Relation</code>s.
   * @param schema the <code>Schema</code> to update.
   * @param table  the <code>Table</code> to update.
   * @param meta   A <code>DatabaseMatadata</code> object for the database being used.
   * @throws SchemaException on any errors.
   */
  void updateSchema(final TableFactory tableFactory, final Schema schema, final Table table, final DatabaseMetaData meta)
      throws SchemaException;


  /**
   * Synchronizes the connected tables with the foreign key definitions as found in the given table.
	 *
   * @param schema     the named database to use.
   * @param connection the connection to the DB.
   * @throws SchemaException on any errors.
   */
  void updateDB(final Schema schema, final Table table, final Connection connection) throws SchemaException;


  /**
   * Deletes all foreign keys in a given table.
	 *
   * @param schema     the <code>Schema</code> of the table.
   * @param connection the connection to the DB.
   * @throws SchemaException on any DB warning or error.
   */
  void dropForeignKeys(final Schema schema, final Table table, final Connection connection) throws SchemaException;
}
