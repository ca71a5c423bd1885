/*
 * Builds a fixed snapshot of which tables and columns of one schema already have an entry in the
 * GID registry, keyed by name. The constructor walks every table of the given schema and each of
 * its columns. It asks the registry for an entry by schema id and name and keeps only names that
 * have one. The two results are wrapped in a NameToGidTableColumnMapping and handed out as its
 * table and column halves, and later registry writes do not change them.
 */
package de.galbevo.firstspirit.store.access.templatestore.schema;

import de.galbevo.firstspirit.common.GidRegistry;
import de.galbevo.firstspirit.common.SchemaColumnGidEntry;
import de.galbevo.firstspirit.common.SchemaTableGidEntry;
import de.galbevo.or.schema.Schema;

class NameToGidMapping {

    private final long _schemaId;
    private final Schema _orSchema;
    private final NameToGidTableColumnMapping _nameToGidMapping;

    NameToGidMapping(GidRegistry gidRegistry, long schemaId, Schema orSchema) {
        _schemaId = schemaId;
        _orSchema = orSchema;
        // Runs after both fields are assigned because initializeNameToGidEntries reads _schemaId
        // and _orSchema.
        _nameToGidMapping = initializeNameToGidEntries(gidRegistry);
    }

    private NameToGidTableColumnMapping initializeNameToGidEntries(GidRegistry gidRegistry) {
        final NameToGidTableColumnMapping.TableMapping tableNameToGids = new NameToGidTableColumnMapping.TableMapping();
        final NameToGidTableColumnMapping.ColumnMapping columnNameToGids = new NameToGidTableColumnMapping.ColumnMapping();

        //Table and column names...
        _orSchema.getTables().forEach((table) -> {
            SchemaTableGidEntry tableGidEntry = gidRegistry.getSchemaTableGidEntry(_schemaId, table.getName());
            // A table without a registry entry is left out, but its columns are still looked up
            // below.
            if (tableGidEntry != null) {
                tableNameToGids.add(table.getName(), tableGidEntry);
            }

            table.getColumns().forEach(column -> {
                SchemaColumnGidEntry columnGidEntry = gidRegistry.getSchemaColumnGidEntry(_schemaId, table.getName(), column.getName());
                if (columnGidEntry != null) {
                    columnNameToGids.add(table.getName(), column.getName(), columnGidEntry);
                }
            });
        });

        return new NameToGidTableColumnMapping(tableNameToGids, columnNameToGids);
    }

    NameToGidTableColumnMapping.TableMapping getNameToGidTableMapping() {
        return _nameToGidMapping.getTableMapping();
    }

    NameToGidTableColumnMapping.ColumnMapping getNameToGidColumnMapping() {
        return _nameToGidMapping.getColumnMapping();
    }
}
