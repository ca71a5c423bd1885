/*
 * Schema synchronizer whose only change from the generic one is that it builds table synchronizers
 * of the H2 variant.
 */
package de.galbevo.or.impl.hsqldb;

import de.galbevo.or.impl.generic.GenericSchemaSynchronizer;
import de.galbevo.or.impl.generic.TableSynchronizer;

import java.util.Map;

class HSQLDBSchemaSynchronizer extends GenericSchemaSynchronizer {

  HSQLDBSchemaSynchronizer(final String catalog, final Map<String, String> props) {
    super(catalog, props);
  }

  /**
   * Passes null rather than the catalog argument, in line with the layer's null catalog.
   */
  protected TableSynchronizer createTableSynchronizer(final String catalog, final Map<String, String> props,
                                                      final boolean useSchemaNameInIndexDefinition) {
    return new HSQLDBTableSynchronizer(null, props, useSchemaNameInIndexDefinition);
  }

}
