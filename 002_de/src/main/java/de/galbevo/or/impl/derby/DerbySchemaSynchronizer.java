/*
 * Configures the generic schema synchronizer for Derby: tables are handled by
 * DerbyTableSynchronizer, and each schema update first switches the connection to read-committed
 * isolation.
 */
package de.galbevo.or.impl.derby;

import de.galbevo.or.SchemaException;
import de.galbevo.or.impl.generic.GenericSchemaSynchronizer;
import de.galbevo.or.impl.generic.TableSynchronizer;
import de.galbevo.or.schema.Schema;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

class DerbySchemaSynchronizer extends GenericSchemaSynchronizer {

  DerbySchemaSynchronizer(String catalog, Map<String, String> props) {
    super(catalog, props);
  }

  @Override
  protected TableSynchronizer createTableSynchronizer(String catalog, Map<String, String> props, boolean useSchemaNameInIndexDefinition) {
    return new DerbyTableSynchronizer(catalog, props, useSchemaNameInIndexDefinition);
  }

  @Override
  public void updateDB(final Schema schema, final Connection connection, final boolean importMode) throws SchemaException {
    try
    {
      // Set before the generic update runs; if setting it fails, the SQLException is wrapped in
      // SchemaException and no update is attempted.
      connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
    }
    catch (SQLException e)
    {
      throw new SchemaException(e);
    }
    super.updateDB(schema, connection, importMode);
  }
}
