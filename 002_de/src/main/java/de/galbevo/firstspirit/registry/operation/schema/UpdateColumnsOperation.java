package de.galbevo.firstspirit.registry.operation.schema;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.common.GidRegistry;
import de.galbevo.firstspirit.registry.Registry;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.registry.RegistryOperation;
import de.galbevo.firstspirit.registry.Transaction;
import de.galbevo.firstspirit.registry.key.CompositeValue;
import de.galbevo.firstspirit.registry.listener.schema.ColumnUpdateListener;
import de.galbevo.firstspirit.server.ManagerHost;

import java.util.Set;

/**
 * Registry-operation for updating columns in a registry.
 */
public class UpdateColumnsOperation extends RegistryOperation<Long> {

    private static final long serialVersionUID = 1L;

    private final long _schemaId;
    private final Set<Pair<String, String>> _columnKeys;

    /**
     * Constructor.
     *
     * @param schemaId      the unique schema-identifier
     * @param columnKeys    the columns to keep; entries of other columns are removed
     */
    public UpdateColumnsOperation(final long schemaId,
                                  final Set<Pair<String, String>> columnKeys) {
        // Base class is given the column entry store that execute walks and removes column
        // entries from.
        super("FS_GID", "schema_column_gid");
        _schemaId = schemaId;
        // The keep set is stored without copying, so later changes by the caller are seen when
        // execute runs.
        _columnKeys = columnKeys;
    }

    @Override
    public Long execute(final ManagerHost host,
                        final long sessionId,
                        final Registry registry,
                        final Transaction transaction) throws RegistryException {
        ColumnUpdateListener listener = new ColumnUpdateListener(registry, _schemaId, _columnKeys, transaction);
        // Walk starts at the lowest key of this schema; the listener stops at the next schema.
        registry.iterateValues("FS_GID", "schema_column_gid", GidRegistry.SCHEMA_COLUMN_KEY, new CompositeValue(_schemaId, "", ""),
                listener, true, transaction);
        // Counts only removed columns; kept columns are not included.
        return listener.getCounter();
    }

    @Override
    public Class<Long> getResultType() {
        return Long.class;
    }
}
