/*
 * Reduces the table entries of one schema in schema_table_gid to a given set of table names.
 * execute iterates that store by the schema-table key, using a composite of the schema id and an
 * empty string. A TableUpdateListener removes each entry of the schema whose table name is not in
 * the set. The result is the number of entries removed, not the number kept.
 */
package de.galbevo.firstspirit.registry.operation.schema;

import de.galbevo.firstspirit.common.GidRegistry;
import de.galbevo.firstspirit.registry.Registry;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.registry.RegistryOperation;
import de.galbevo.firstspirit.registry.Transaction;
import de.galbevo.firstspirit.registry.key.CompositeValue;
import de.galbevo.firstspirit.registry.listener.schema.TableUpdateListener;
import de.galbevo.firstspirit.server.ManagerHost;

import java.util.Set;

/**
 * Registry-operation for updating tables in a registry.
 */
public class UpdateTablesOperation extends RegistryOperation<Long> {

    private static final long serialVersionUID = 1L;

    private final long _schemaId;
    private final Set<String> _tables;

    /**
     * Constructor.
     *
     * @param schemaId      the unique schema-identifier
     * @param tables        the tables to keep; entries of other tables are removed
     */
    public UpdateTablesOperation(final long schemaId,
                                 final Set<String> tables) {
        super("FS_GID", "schema_table_gid");
        _schemaId = schemaId;
        // The set is stored as passed; with an empty set, execute removes every table entry of the
        // schema.
        _tables = tables;
    }

    @Override
    public Long execute(final ManagerHost host,
                        final long sessionId,
                        final Registry registry,
                        final Transaction transaction) throws RegistryException {
        TableUpdateListener listener = new TableUpdateListener(registry, _schemaId, _tables, transaction);
        registry.iterateValues("FS_GID", "schema_table_gid", GidRegistry.SCHEMA_TABLE_KEY, new CompositeValue(_schemaId, ""),
                listener, true, transaction);
        // The count comes from this call's own listener.
        return listener.getCounter();
    }

    @Override
    public Class<Long> getResultType() {
        return Long.class;
    }
}
