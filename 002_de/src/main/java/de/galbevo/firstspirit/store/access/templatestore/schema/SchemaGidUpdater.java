package de.galbevo.firstspirit.store.access.templatestore.schema;

import de.galbevo.firstspirit.common.GidRegistry;
import de.galbevo.or.schema.Schema;

import java.util.HashSet;

/**
 * Builds its registry snapshot in the constructor; registry changes after that do not affect
 * updateRegistry.
 */
public class SchemaGidUpdater {
    private final long _schemaId;
    private final GidRegistry _gidRegistry;
    private final NameToGidMapping _gidMapping;

    public SchemaGidUpdater(long schemaId, Schema schema, GidRegistry gidRegistry) {
        _schemaId = schemaId;
        _gidRegistry = gidRegistry;
        _gidMapping = new NameToGidMapping(_gidRegistry, schemaId, schema);
    }

    /**
     * Passes the names of all tables and columns of the schema that have an entry in the gid registry to the registry's schema update.
     */
    public void updateRegistry() {
        // Copies are passed so the registry does not get live views of the mappings' maps.
        _gidRegistry.updateSchema(_schemaId,
                new HashSet<>(_gidMapping.getNameToGidTableMapping().getTableNames()),
                new HashSet<>(_gidMapping.getNameToGidColumnMapping().getColumnKeys()));
    }
}
