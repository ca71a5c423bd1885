/*
 * Removes all table entries of one schema from schema_table_gid in FS_GID. The store named to the
 * base constructor is the one execute iterates, by the schema-table key with a two-part composite
 * of the schema id and an empty string. A TableRemoveListener deletes each matching entry in the
 * caller's transaction, and its count becomes the result.
 */
package de.galbevo.firstspirit.registry.operation.schema;

import de.galbevo.firstspirit.common.GidRegistry;
import de.galbevo.firstspirit.registry.Registry;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.registry.RegistryOperation;
import de.galbevo.firstspirit.registry.Transaction;
import de.galbevo.firstspirit.registry.key.CompositeValue;
import de.galbevo.firstspirit.registry.listener.schema.TableRemoveListener;
import de.galbevo.firstspirit.server.ManagerHost;

/**
 * Registry-operation for removing tables from a registry.
 */
public class DeleteTablesOperation extends RegistryOperation<Long> {

    private static final long serialVersionUID = 1L;

    /**
     * Primitive id, boxed when passed to the listener and compared there with Long.equals.
     */
    private final long _schemaId;

    /**
     * Constructor.
     *
     * @param schemaId the unique schema-identifier
     */
    public DeleteTablesOperation(final long schemaId) {
        super("FS_GID", "schema_table_gid");
        _schemaId = schemaId;
    }

    @Override
    public Long execute(final ManagerHost host,
                        final long sessionId,
                        final Registry registry,
                        final Transaction transaction) throws RegistryException {
        TableRemoveListener listener = new TableRemoveListener(registry, _schemaId, transaction);
        registry.iterateValues("FS_GID", "schema_table_gid", GidRegistry.SCHEMA_TABLE_KEY, new CompositeValue(_schemaId, ""),
                listener, true, transaction);
        return listener.getCounter();
    }

    @Override
    public Class<Long> getResultType() {
        // The same Long type as the class's type parameter.
        return Long.class;
    }
}
