/*
 * Stores the name-keyed side of the GID lookup: TableMapping maps a table name to its table GID
 * entry, and ColumnMapping maps a (table name, column name) pair to its column GID entry. Both sit
 * on a HashMap, so adding an existing key replaces the earlier entry and iteration order is
 * unspecified.
 */
package de.galbevo.firstspirit.store.access.templatestore.schema;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.common.SchemaColumnGidEntry;
import de.galbevo.firstspirit.common.SchemaTableGidEntry;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

class NameToGidTableColumnMapping extends TableColumnMapping<NameToGidTableColumnMapping.TableMapping, NameToGidTableColumnMapping.ColumnMapping> {

    NameToGidTableColumnMapping(TableMapping tableMapping, ColumnMapping columnMapping) {
        super(tableMapping, columnMapping);
    }

    public static class TableMapping {
        private final Map<String, SchemaTableGidEntry> _mapping = new HashMap<>();

        TableMapping() {
        }

        public void add(String tableName, SchemaTableGidEntry gidEntry) {
            _mapping.put(tableName, gidEntry);
        }

        /**
         * Returns the map's live key view, not a copy, so entries added later show up in it.
         */
        Set<String> getTableNames() {
            return _mapping.keySet();
        }

        Collection<SchemaTableGidEntry> getGidEntries() {
            return _mapping.values();
        }

        public void forEach(BiConsumer<String, SchemaTableGidEntry> consumer) {
            _mapping.forEach(consumer);
        }
    }

    public static class ColumnMapping {
        /**
         * A column is keyed by its table name too, so equal column names in different tables stay
         * separate entries.
         */
        private final Map<Pair<String, String>, SchemaColumnGidEntry> _mapping = new HashMap<>();

        ColumnMapping() {
        }

        public void add(String tableName, String columnName, SchemaColumnGidEntry gidEntry) {
            _mapping.put(new Pair<>(tableName, columnName), gidEntry);
        }

        Collection<Pair<String, String>> getColumnKeys() {
            return _mapping.keySet();
        }

        Collection<SchemaColumnGidEntry> getGidEntries() {
            return _mapping.values();
        }

        public void forEach(BiConsumer<Pair<String, String>, SchemaColumnGidEntry> consumer) {
            _mapping.forEach(consumer);
        }
    }
}
