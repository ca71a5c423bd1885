package de.galbevo.or.impl.generic;

import de.galbevo.or.SchemaException;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.Table;

import java.sql.Connection;
import java.sql.DatabaseMetaData;

/**
 * Synchronizer for handling the primary key (primary key column + sequence).
 */
public interface PrimaryKeySynchronizer extends Synchronizer {

    /**
     * Updates the primary key data stored in the argument schema according to the
     * actual database schema.
     *
     * @param schema   The schema to be updated.
     * @param table    The table to be updated.
     * @param metadata The database metadata.
     * @throws SchemaException If the schema cannot be updated.
     */
    void updateSchema(Schema schema, Table table, DatabaseMetaData metadata) throws SchemaException;

    /**
     * Updates the primary key data stored in the database according to the argument schema.
     *
     * @param schema     The schema to be used.
     * @param table      The table to be updated.
     * @param connection The database connection.
     * @throws SchemaException If the database cannot be updated.
     */
    void updateDB(Schema schema, Table table, Connection connection) throws SchemaException;
}
