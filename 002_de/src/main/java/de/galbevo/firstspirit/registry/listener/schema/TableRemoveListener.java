/*
 * Removes every schema_table_gid entry of FS_GID that belongs to the given schema. Each entry is
 * deleted by gid under the transaction from the constructor and counted. Entries of other schemas
 * are skipped with a false result. getCounter reports the total once the values have been passed
 * over.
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

/**
 * Value-Listener for global table-removal.
 */
public class TableRemoveListener implements ValueListener {

    private final Registry _registry;
    private final Long _schemaId;
    private final Transaction _transaction;
    /**
     * An int counter, widened to long by getCounter.
     */
    private int _counter;

    public TableRemoveListener(final Registry registry, final Long schemaId, final Transaction transaction) {
        _registry = registry;
        _schemaId = schemaId;
        _transaction = transaction;
    }

    @Override
    public boolean nextValue(final ValueMap<?> value) throws IOException {
        SchemaTableGidEntry gidEntry = new SchemaTableGidEntry((ValueMap<CompositeValue>) value);
        if (gidEntry.getSchemaId().equals(_schemaId)) {
            try {
                _registry.removeValue("FS_GID", "schema_table_gid", GidRegistry.UUID_KEY, gidEntry.getGid(), _transaction);
                _counter++;
                return true;
            } catch (RegistryException e) {
                // The registry failure is rethrown as IOException, the only checked type nextValue
                // declares, with the original kept as the cause.
                throw new IOException("Error deleting entry " + gidEntry + " - " + e, e);
            }
        }
        return false;
    }

    public long getCounter() {
        return _counter;
    }
}
