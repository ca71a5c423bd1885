/*
 * Adapts the generic schema synchronizer to PostgreSQL: it collects no type information from the
 * database metadata and creates PostgreSQL table synchronizers for each table.
 */
package de.galbevo.or.impl.postgres;

import de.galbevo.or.impl.generic.GenericSchemaSynchronizer;
import de.galbevo.or.impl.generic.TableSynchronizer;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Map;

/**
 * Concrete PostgreSQL implementation of the {@link de.galbevo.or.impl.generic.GenericSchemaSynchronizer}.
 *
 */
class PostgreSQLSchemaSynchronizer extends GenericSchemaSynchronizer {
   PostgreSQLSchemaSynchronizer(final String catalog, final Map<String, String> props) {
      super(catalog, props);
   }

   @Override
   protected void addTypeInfos(final DatabaseMetaData metadata) throws SQLException {
      // no type infos are collected for PostgreSQL
   }

   @Override
   protected TableSynchronizer createTableSynchronizer(final String catalog, final Map<String, String> props,
                                                final boolean useSchemaNameInIndexDefinition) {
      // Catalog, properties and the schema-name-in-index flag pass through unchanged.
      return new PostgreSQLTableSynchronizer(catalog, props, useSchemaNameInIndexDefinition);
   }
}
