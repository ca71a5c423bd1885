/*
 * Schema synchronizer that keeps the generic behaviour and only supplies HSQLDBTableSynchronizer
 * for the per-table work.
 */
package de.galbevo.or.impl.hsqldb;

import de.galbevo.or.impl.generic.GenericSchemaSynchronizer;
import de.galbevo.or.impl.generic.TableSynchronizer;

import java.util.Map;

class HSQLDBSchemaSynchronizer extends GenericSchemaSynchronizer
{
  HSQLDBSchemaSynchronizer( String catalog, Map<String, String> properties )
  {
    super( catalog, properties );
  }

  /**
   * @see de.galbevo.or.impl.generic.GenericSchemaSynchronizer#createTableSynchronizer(String,java.util.Map,boolean)
   */
  @Override
  protected TableSynchronizer createTableSynchronizer( String catalog, Map<String, String> properties, boolean useSchemaNameInIndexDefinition )
  {
    // The catalog argument is not used and null is passed instead; the properties and the
    // index-definition flag pass through unchanged.
    return new HSQLDBTableSynchronizer( null, properties, useSchemaNameInIndexDefinition );
  }
}
