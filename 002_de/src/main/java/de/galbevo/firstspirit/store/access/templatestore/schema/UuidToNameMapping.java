/*
 * Adds a UUID-keyed view of one schema on top of the name-to-GID snapshot. The superclass
 * constructor first queries the registry by name. Then each table and column of the schema that is
 * a TableImpl or ColumnImpl with a non-null UUID is recorded under that UUID together with its
 * name. The has- and get- methods answer name queries from this UUID view, so they reflect what
 * the schema carries, not what the registry holds.
 */
package de.galbevo.firstspirit.store.access.templatestore.schema;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.common.GidRegistry;
import de.galbevo.or.impl.schema.ColumnImpl;
import de.galbevo.or.impl.schema.TableImpl;
import de.galbevo.or.schema.Schema;

import java.util.UUID;

class UuidToNameMapping extends NameToGidMapping {
    private final UuidToNameTableColumnMapping _uuidToNameMapping;

    UuidToNameMapping(GidRegistry gidRegistry, long schemaId, Schema orSchema) {
        super(gidRegistry, schemaId, orSchema);
        _uuidToNameMapping = initializeUuidToNameEntries(orSchema);
    }

    private UuidToNameTableColumnMapping initializeUuidToNameEntries(Schema orSchema) {
        final UuidToNameTableColumnMapping.TableMapping tableMapping = new UuidToNameTableColumnMapping.TableMapping();
        final UuidToNameTableColumnMapping.ColumnMapping columnMapping = new UuidToNameTableColumnMapping.ColumnMapping();

        //Table and column UUIDs...
        orSchema.getTables().forEach((table) -> {
            // A table that is not a TableImpl or has no UUID is left out, but its columns are
            // still examined.
            if (table instanceof TableImpl) {
                TableImpl tableImpl = ((TableImpl) table);
                UUID uuid = tableImpl.getUuid();
                if (uuid != null)
                    tableMapping.add(uuid, tableImpl.getName());
            }

            table.getColumns().forEach(column -> {
                if (column instanceof ColumnImpl) {
                    ColumnImpl columnImpl = ((ColumnImpl) column);
                    UUID uuid = columnImpl.getUuid();
                    if (uuid != null) {
                        // Keyed with the owning table's name, taken from the table even when the
                        // table itself was left out.
                        columnMapping.add(uuid, table.getName(), columnImpl.getName());
                    }
                }
            });
        });

        return new UuidToNameTableColumnMapping(tableMapping, columnMapping);
    }

    UuidToNameTableColumnMapping.TableMapping getUuidToNameTableMapping() {
        return _uuidToNameMapping.getTableMapping();
    }

    UuidToNameTableColumnMapping.ColumnMapping getUuidToNameColumnMapping() {
        return _uuidToNameMapping.getColumnMapping();
    }

    boolean hasTableGid(String tableName) {
        // Linear scan over all recorded table names; false when no table with this name carries a
        // UUID.
        for (String name : _uuidToNameMapping.getTableMapping().getTableNames()) {
            if (name.equals(tableName)) {
                return true;
            }
        }
        return false;
    }

    boolean hasColumnGid(String tableName, String columnName) {
        for (Pair<String, String> pair : _uuidToNameMapping.getColumnMapping().getColumnKeys()) {
            if (pair.getKey().equals(tableName) && pair.getValue().equals(columnName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null when no table with this name carries a UUID, which the synchronizer checks before
     * comparing.
     */
    UUID getTableUuid(String tableName) {
        return _uuidToNameMapping.getTableMapping().getUuid(tableName);
    }

    UUID getColumnUuid(String tableName, String columnName) {
        return _uuidToNameMapping.getColumnMapping().getUuid(tableName, columnName);
    }
}
