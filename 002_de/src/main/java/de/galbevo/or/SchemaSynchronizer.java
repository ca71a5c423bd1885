/*
 * Declares operations that keep a Schema and a database aligned. The two updateSchema forms take
 * DatabaseMetaData, either with a TableFactory for the whole schema or for a single Table.
 * updateDB, foreign-key dropping, purging, dropping tables and dropping the schema act through a
 * Connection. Each operation declares SchemaException for failure.
 */
package de.galbevo.or;

import de.galbevo.or.impl.generic.TableFactory;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.Table;

import java.sql.Connection;
import java.sql.DatabaseMetaData;

public interface SchemaSynchronizer
{
    void updateSchema(TableFactory factory, Schema schema, DatabaseMetaData metaData)
            throws SchemaException;

    void updateSchema(Schema schema, Table table, DatabaseMetaData metaData) throws SchemaException;

    /**
     * Synchronizes the schema with the database
     * @param schema Synced schema
     * @param con    Connection
     * @param syncForeignKeys synchronize also foreign keys?
     */
    void updateDB(Schema schema, Connection con, boolean syncForeignKeys) throws SchemaException;

    void dropForeignKeysFromDB(Schema schema, Connection con) throws SchemaException;

    void purgeSchemaInDB(Schema schema, Connection con) throws SchemaException;

    void dropAllTables(Schema schema, Connection con) throws SchemaException;

    void dropSchema(Schema schema, Connection con) throws SchemaException;
}
