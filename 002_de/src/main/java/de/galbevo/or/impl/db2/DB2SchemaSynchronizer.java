/*
 * Configures the generic schema synchronizer for DB2: table work goes to DB2TableSynchronizer,
 * index definitions carry the schema name, and constraint and primary key names are both capped at
 * 18 characters.
 */
package de.galbevo.or.impl.db2;

import de.galbevo.or.impl.generic.GenericSchemaSynchronizer;
import de.galbevo.or.impl.generic.TableSynchronizer;

import java.util.Map;

class DB2SchemaSynchronizer extends GenericSchemaSynchronizer {

  /**
   * Shared by both name-length limits, so constraint and primary key names obey the same bound.
   */
  private static final int MAX_CONSTRAINT_NAME_LENGTH = 18;

  DB2SchemaSynchronizer(String catalog, Map<String, String> props) {
    super(catalog, props);
  }

  @Override
  protected boolean useSchemaNameInIndexDefinition() {
    return true;
  }

  @Override
  protected TableSynchronizer createTableSynchronizer(String catalog, Map<String, String> props, boolean useSchemaNameInIndexDefinition) {
    return new DB2TableSynchronizer(catalog, props, useSchemaNameInIndexDefinition);
  }

  @Override
  protected int getMaxConstraintNameLength() {
    return MAX_CONSTRAINT_NAME_LENGTH;
  }

  @Override
  protected int getMaxPrimaryKeyNameLength() {
    return MAX_CONSTRAINT_NAME_LENGTH;
  }
}
