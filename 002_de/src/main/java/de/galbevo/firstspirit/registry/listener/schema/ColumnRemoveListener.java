/*
 * Deletes the schema_column_gid entries of FS_GID that belong to one schema. Each value handed to
 * nextValue is read as a column entry. If its schema id matches, the entry is removed by its gid
 * under the constructor's transaction and counted. Entries of other schemas are left alone and
 * yield false.
 */
package de.galbevo.firstspirit.registry.listener.schema;

import de.galbevo.firstspirit.registry.key.CompositeValue;
import de.galbevo.firstspirit.common.GidRegistry;
import de.galbevo.firstspirit.common.SchemaColumnGidEntry;
import de.galbevo.firstspirit.registry.Registry;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.registry.Transaction;
import de.galbevo.firstspirit.registry.ValueListener;
import de.galbevo.firstspirit.registry.ValueMap;

import java.io.IOException;

/**
 * Value-Listener for global column-removal.
 */
public class ColumnRemoveListener implements ValueListener {

    private final Registry _registry;
    private final Long _schemaId;
    private final Transaction _transaction;
    private int _counter;

    public ColumnRemoveListener(final Registry registry, final Long schemaId, final Transaction transaction) {
        _registry = registry;
        _schemaId = schemaId;
        _transaction = transaction;
    }

    @Override
    public boolean nextValue(final ValueMap<?> value) throws IOException {
        SchemaColumnGidEntry gidEntry = new SchemaColumnGidEntry((ValueMap<CompositeValue>) value);
        // Returns true for a matching entry only after its removal succeeded; a failed removal
        // throws instead of returning.
        if (gidEntry.getSchemaId().equals(_schemaId)) {
            try {
                _registry.removeValue("FS_GID", "schema_column_gid", GidRegistry.UUID_KEY, gidEntry.getGid(), _transaction);
                _counter++;
                return true;
            } catch (RegistryException e) {
                // nextValue may only throw IOException, so the registry error is wrapped with the
                // entry text and kept as the cause.
                throw new IOException("Error deleting entry " + gidEntry + " - " + e, e);
            }
        }
        return false;
    }

    public long getCounter() {
        return _counter;
    }
}
