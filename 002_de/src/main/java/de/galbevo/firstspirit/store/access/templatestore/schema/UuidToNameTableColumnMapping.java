/*
 * Holds the UUID-keyed side of the lookup: TableMapping maps a UUID to a table name, and
 * ColumnMapping maps a UUID to a (table name, column name) pair. Both sit on a HashMap, so adding
 * a UUID again replaces its name, and the getters return live views rather than copies.
 */
package de.galbevo.firstspirit.store.access.templatestore.schema;

import de.galbevo.common.util.Pair;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

class UuidToNameTableColumnMapping extends TableColumnMapping<UuidToNameTableColumnMapping.TableMapping, UuidToNameTableColumnMapping.ColumnMapping> {
    UuidToNameTableColumnMapping(TableMapping tableMapping, ColumnMapping columnMapping) {
        super(tableMapping, columnMapping);
    }

    public static class TableMapping {
        private final Map<UUID, String> _mapping = new HashMap<>();

        TableMapping() {
        }

        public void add(UUID uuid, String tableName) {
            _mapping.put(uuid, tableName);
        }

        public Collection<UUID> getUuids() {
            return _mapping.keySet();
        }

        Collection<String> getTableNames() {
            return _mapping.values();
        }

        /**
         * Reverse lookup by scanning every entry. It returns the first UUID whose name matches in
         * HashMap iteration order, or null if none matches. If two UUIDs share a name, which one
         * comes back is not fixed.
         */
        public UUID getUuid(String tableName) {
            for (Map.Entry<UUID, String> entry : _mapping.entrySet()) {
                if (entry.getValue().equals(tableName)) {
                    return entry.getKey();
                }
            }

            return null;
        }

        public void forEach(BiConsumer<UUID, String> consumer) {
            _mapping.forEach(consumer);
        }
    }

    public static class ColumnMapping {
        private final Map<UUID, Pair<String, String>> _mapping = new HashMap<>();

        ColumnMapping() {
        }

        public void add(UUID uuid, String tableName, String columnName) {
            _mapping.put(uuid, new Pair<>(tableName, columnName));
        }

        public Collection<UUID> getUuids() {
            return _mapping.keySet();
        }

        Collection<Pair<String, String>> getColumnKeys() {
            return _mapping.values();
        }

        /**
         * Same scan as the table lookup, but both the table name and the column name must match.
         */
        public UUID getUuid(String tableName, String columnName) {
            for (Map.Entry<UUID, Pair<String, String>> entry : _mapping.entrySet()) {
                if (entry.getValue().getKey().equals(tableName) && entry.getValue().getValue().equals(columnName)) {
                    return entry.getKey();
                }
            }

            return null;
        }

        public void forEach(BiConsumer<UUID, Pair<String, String>> consumer) {
            _mapping.forEach(consumer);
        }
    }

}
