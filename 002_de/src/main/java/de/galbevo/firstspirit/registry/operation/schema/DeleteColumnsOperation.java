/*
 * Registry operation that removes all column entries of one schema. execute walks
 * schema_column_gid of FS_GID by the schema-column key, using a composite value of the schema id
 * and two empty parts. Each value goes to a fresh ColumnRemoveListener, and execute returns how
 * many entries it deleted.
 */
package de.galbevo.firstspirit.registry.operation.schema;

import de.galbevo.firstspirit.common.GidRegistry;
import de.galbevo.firstspirit.registry.Registry;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.registry.RegistryOperation;
import de.galbevo.firstspirit.registry.Transaction;
import de.galbevo.firstspirit.registry.key.CompositeValue;
import de.galbevo.firstspirit.registry.listener.schema.ColumnRemoveListener;
import de.galbevo.firstspirit.server.ManagerHost;

/**
 * Registry-operation for removing columns from a registry.
 */
public class DeleteColumnsOperation extends RegistryOperation<Long> {

    private static final long serialVersionUID = 1L;

    private final long _schemaId;

    /**
     * Constructor.
     *
     * @param schemaId the unique schema-identifier
     */
    public DeleteColumnsOperation(final long schemaId) {
        super("FS_GID", "schema_column_gid");
        _schemaId = schemaId;
    }

    @Override
    public Long execute(final ManagerHost host,
                        final long sessionId,
                        final Registry registry,
                        final Transaction transaction) throws RegistryException {
        // A new listener is made for each call, so the count starts at zero on every execute.
        ColumnRemoveListener listener = new ColumnRemoveListener(registry, _schemaId, transaction);
        registry.iterateValues("FS_GID", "schema_column_gid", GidRegistry.SCHEMA_COLUMN_KEY, new CompositeValue(_schemaId, "", ""),
                listener, true, transaction);
        // The int count is widened and boxed to the Long result that getResultType declares.
        return listener.getCounter();
    }

    @Override
    public Class<Long> getResultType() {
        return Long.class;
    }
}
