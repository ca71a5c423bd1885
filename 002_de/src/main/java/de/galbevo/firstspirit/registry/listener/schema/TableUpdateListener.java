/*
 * Keeps only the listed tables of one schema in schema_table_gid. Each entry with the matching
 * schema id is checked by table name against the set. Entries missing from the set are removed by
 * gid under the given transaction. The counter counts removals; kept entries still return true,
 * and entries of other schemas return false.
 */
package de.galbevo.firstspirit.registry.listener.schema;

import de.galbevo.firstspirit.registry.key.CompositeValue;
import de.galbevo.firstspirit.common.GidRegistry;
import de.galbevo.firstspirit.common.SchemaTableGidEntry;
import de.galbevo.firstspirit.registry.Registry;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.registry.Transaction;
import de.galbevo.firstspirit.registry.ValueListener;
import de.galbevo.firstspirit.registry.ValueMap;

import java.io.IOException;
import java.util.Set;

/**
 * Value-Listener for global table-update.
 */
public class TableUpdateListener implements ValueListener {

    private final Registry _registry;
    private final Long _schemaId;
    /**
     * Names of the tables whose entries survive; it must be non-null once a matching entry
     * arrives, since contains is called on it.
     */
    private final Set<String> _tables;
    private final Transaction _transaction;
    private int _counter;

    public TableUpdateListener(final Registry registry,
                               final Long schemaId,
                               final Set<String> tables,
                               final Transaction transaction) {
        _registry = registry;
        _schemaId = schemaId;
        _tables = tables;
        _transaction = transaction;
    }

    @Override
    public boolean nextValue(final ValueMap<?> value) throws IOException {
        SchemaTableGidEntry gidEntry = new SchemaTableGidEntry((ValueMap<CompositeValue>) value);
        if (gidEntry.getSchemaId().equals(_schemaId)) {
            try {
                // Example: with the set {"A"} and entries A and B, A is kept, B is removed and the
                // counter is 1.
                if (!_tables.contains(gidEntry.getTableName())) {
                    _registry.removeValue("FS_GID", "schema_table_gid", GidRegistry.UUID_KEY, gidEntry.getGid(), _transaction);
                    _counter++;
                }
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
