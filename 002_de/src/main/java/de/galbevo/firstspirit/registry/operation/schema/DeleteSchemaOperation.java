/*
 * Registry operation that deletes the entity entries of one schema from entity_gid in FS_GID.
 * execute iterates that store by the entity key, using a composite value of the schema id, an
 * empty string and 0L. An EntityRemoveListener deletes each entry of the schema within the given
 * transaction. The number removed is returned as a Long.
 */
package de.galbevo.firstspirit.registry.operation.schema;

import de.galbevo.firstspirit.common.GidRegistry;
import de.galbevo.firstspirit.registry.Registry;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.registry.RegistryOperation;
import de.galbevo.firstspirit.registry.Transaction;
import de.galbevo.firstspirit.registry.key.CompositeValue;
import de.galbevo.firstspirit.registry.listener.entity.EntityRemoveListener;
import de.galbevo.firstspirit.server.ManagerHost;

/**
 * Registry-operation for removing the entity entries of a schema.
 */
public class DeleteSchemaOperation extends RegistryOperation<Long> {

    private static final long serialVersionUID = 1L;

    private final long _schemaId;

    /**
     * Constructor.
     *
     * @param schemaId the unique schema-identifier
     */
    public DeleteSchemaOperation(final long schemaId) {
        super("FS_GID", "entity_gid");
        _schemaId = schemaId;
    }

    @Override
    public Long execute(final ManagerHost host,
                        final long sessionId,
                        final Registry registry,
                        final Transaction transaction) throws RegistryException {
        // Built for each call, so repeated executions each report only their own removals.
        EntityRemoveListener listener = new EntityRemoveListener(registry, _schemaId, transaction);
        registry.iterateValues("FS_GID", "entity_gid", GidRegistry.ENTITY_KEY, new CompositeValue(_schemaId, "", 0L),
                listener, true, transaction);
        return listener.getCounter();
    }

    @Override
    public Class<Long> getResultType() {
        // Must match the Long type parameter of execute's result.
        return Long.class;
    }
}
