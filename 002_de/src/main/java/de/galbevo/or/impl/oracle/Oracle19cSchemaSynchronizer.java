/*
 * Plugs the 19c table synchronizer into the Oracle schema synchronizer: each factory call passes
 * the catalog, properties and index-schema flag unchanged to a new Oracle19cTableSynchronizer.
 */
package de.galbevo.or.impl.oracle;

import de.galbevo.or.impl.generic.TableSynchronizer;

import java.util.Map;

public class Oracle19cSchemaSynchronizer extends OracleSchemaSynchronizer {

    Oracle19cSchemaSynchronizer(final String catalog, final Map<String, String> props) {
        super(catalog, props);
    }

    @Override
    protected TableSynchronizer createTableSynchronizer(final String catalog, final Map<String, String> props, final boolean useSchemaNameInIndexDefinition) {
        return new Oracle19cTableSynchronizer(catalog, props, useSchemaNameInIndexDefinition);
    }

}
