/*
 * Prunes the column entries of one schema down to a given set of (table, column) pairs. Each
 * schema_column_gid entry whose schema id matches is looked up by its table and column names. It
 * is removed by gid when that pair is absent from the set. Entries of other schemas are untouched,
 * and the counter records removals only.
 */
package de.galbevo.firstspirit.registry.listener.schema;

import de.galbevo.firstspirit.registry.key.CompositeValue;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.common.GidRegistry;
import de.galbevo.firstspirit.common.SchemaColumnGidEntry;
import de.galbevo.firstspirit.registry.Registry;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.registry.Transaction;
import de.galbevo.firstspirit.registry.ValueListener;
import de.galbevo.firstspirit.registry.ValueMap;

import java.io.IOException;
import java.util.Set;

/**
 * Value-Listener for global column-update.
 */
public class ColumnUpdateListener implements ValueListener {

    private final Registry _registry;
    private final Long _schemaId;
    private final Set<Pair<String, String>> _columns;
    private final Transaction _transaction;
    private int _counter;

    public ColumnUpdateListener(final Registry registry,
                                final Long schemaId,
                                final Set<Pair<String, String>> columns,
                                final Transaction transaction) {
        _registry = registry;
        _schemaId = schemaId;
        _columns = columns;
        _transaction = transaction;
    }

    @Override
    public boolean nextValue(final ValueMap<?> value) throws IOException {
        SchemaColumnGidEntry gidEntry = new SchemaColumnGidEntry((ValueMap<CompositeValue>) value);
        if (gidEntry.getSchemaId().equals(_schemaId)) {
            // The pair is built as (table name, column name), the same order as the pairs in the
            // set; reversed order would match none of the kept columns.
            Pair<String, String> lookup = new Pair<>(gidEntry.getTableName(), gidEntry.getColumnName());
            try {
                // Example: with the set {(T, A)} and entries (T, A) and (T, B) of this schema, A
                // is kept, B is removed and the counter is 1; an empty set removes all.
                if (!_columns.contains(lookup)) {
                    _registry.removeValue("FS_GID", "schema_column_gid", GidRegistry.UUID_KEY, gidEntry.getGid(), _transaction);
                    _counter++;
                }
                // True for every entry of this schema, whether kept or removed.
                return true;
            } catch (RegistryException e) {
                throw new IOException("Error deleting entry " + gidEntry + " - " + e, e);
            }
        }
        return false;
    }

    public long getCounter() {
        return _counter;
    }
}
