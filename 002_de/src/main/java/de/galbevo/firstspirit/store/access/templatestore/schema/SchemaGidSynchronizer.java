/*
 * Reconciles the GID registry with a schema after an import. prepare records, by name, the
 * registry entries of the schema before import. synchronize then reads the UUIDs carried by the
 * imported schema and rewrites registry entries so that each UUID is bound to its current table or
 * column name, tables first and then columns. Each of the two runs makes one pass over the
 * imported schema's UUIDs and a second over pre-import entries whose UUID the first pass did not
 * touch. prepare must be called before synchronize, which otherwise throws IllegalStateException.
 */
package de.galbevo.firstspirit.store.access.templatestore.schema;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.common.GidRegistry;
import de.galbevo.firstspirit.common.SchemaColumnGidEntry;
import de.galbevo.firstspirit.common.SchemaTableGidEntry;
import de.galbevo.or.schema.Schema;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class SchemaGidSynchronizer {
    private final long _schemaId;
    private final GidRegistry _gidRegistry;

    /**
     * Null until prepare is called; each later synchronize compares against this same snapshot
     * until prepare runs again.
     */
    private NameToGidMapping _preMapping;

    public SchemaGidSynchronizer(GidRegistry gidRegistry, long schemaId) {
        _gidRegistry = gidRegistry;
        _schemaId = schemaId;
    }

    /**
     * Create mapping of 1. table/column names and 2. their GIDs from the GID-registry.
     *
     * @param preImportSchema Schema-Object containing table/column names of the old schema-file.
     */
    public void prepare(Schema preImportSchema) {
        _preMapping = new NameToGidMapping(_gidRegistry, _schemaId, preImportSchema);
    }

    /**
     * Synchronize GID-entries of all tables/columns.
     *
     * @param postImportSchema Schema-Object containing table/column names of the the new schema-file.
     */
    public void synchronize(Schema postImportSchema) {
        if (_preMapping == null) {
            throw new IllegalStateException("Synchronizer is not prepared yet.");
        }

        // Reads the UUIDs carried by the imported schema; its name lookups also tell the second
        // pass whether a name still carries a UUID.
        final UuidToNameMapping postMapping = new UuidToNameMapping(_gidRegistry, _schemaId, postImportSchema);
        synchronizeTableGids(postMapping);
        synchronizeColumnGids(postMapping);
    }

    private void synchronizeTableGids(UuidToNameMapping postMapping) {
        // Union of pre-import and imported UUIDs; each UUID is removed when first handled, so the
        // second pass skips anything the first already did. Example: pre-import {A, B}, imported
        // {A, C}: pass one handles A and C, pass two only B.
        Set<UUID> tablesToHandle = new HashSet<>();
        List<UUID> preUuids = _preMapping.getNameToGidTableMapping().getGidEntries().stream().map(GidRegistry.GidEntry::getGid).collect(Collectors.toList());
        tablesToHandle.addAll(preUuids);
        tablesToHandle.addAll(postMapping.getUuidToNameTableMapping().getUuids());

        //1. Check, if UUIDs are missing their respective table name/gid mapping:
        postMapping.getUuidToNameTableMapping().forEach((uuid, tableName) -> {
            if (!tablesToHandle.contains(uuid)) return;
            tablesToHandle.remove(uuid);

            // Looks the UUID up in the registry itself, not in the pre-import snapshot, so entries
            // written for earlier UUIDs in this loop are seen.
            final SchemaTableGidEntry lookup = _gidRegistry.getSchemaTableGidEntry(uuid);
            SchemaTableGidEntry gidEntryToDelete = null;
            SchemaTableGidEntry gidEntryToCreate = null;

            // The registry has no entry for this UUID, so any entry already holding the table name
            // under another GID is scheduled for deletion and a fresh entry is planned. If the
            // UUID is found with the same name, neither branch runs and nothing is written.
            if (lookup == null) {
                //UUID + table name do not exist in the gid registry.
                final SchemaTableGidEntry oldGidEntry = _gidRegistry.getSchemaTableGidEntry(_schemaId, tableName);
                if (oldGidEntry != null)
                    gidEntryToDelete = oldGidEntry;

                gidEntryToCreate = new SchemaTableGidEntry(uuid, _schemaId, tableName);
            } else if (!lookup.getTableName().equals(tableName)) {
                //UUID is found and respective table name is not matching up anymore (ambiguous gid)
                gidEntryToDelete = lookup;
                gidEntryToCreate = new SchemaTableGidEntry(uuid, _schemaId, tableName);
            }

            // Every branch that sets a delete target also sets a create target, which is why the
            // log line reads gidEntryToCreate without a null check.
            if (gidEntryToDelete != null) {
                Logging.logInfo("Updating ambiguous table entry (uuid: " + gidEntryToDelete.getGid() + ", id: " + gidEntryToDelete.getSchemaId() + ", table: " + gidEntryToDelete.getTableName() + ") -> (uuid: " + gidEntryToCreate.getGid() + ", id: " + gidEntryToCreate.getSchemaId() + ", table: " + gidEntryToCreate.getTableName() + ")", getClass());
                _gidRegistry.deleteSchemaTableGidEntry(gidEntryToDelete);
            }

            if (gidEntryToCreate != null) {
                // Looks the target name up again after the deletion, because when the UUID had
                // been bound to another name an unrelated entry may still own the target name.
                // Example: the registry holds (U1, orders) and (U2, customers) and the import says
                // U1 is customers; (U1, orders) is deleted above, (U2, customers) is deleted here,
                // and (U1, customers) is written.
                final SchemaTableGidEntry gidEntryByValues = _gidRegistry.getSchemaTableGidEntry(gidEntryToCreate.getSchemaId(), gidEntryToCreate.getTableName());
                if (gidEntryByValues != null && !gidEntryByValues.getGid().equals(uuid)) {
                    // Table name is there, but UUID not included (ambiguous table name):
                    Logging.logInfo("Deleting ambiguous table entry (uuid: " + gidEntryByValues.getGid() + ", id: " + gidEntryByValues.getSchemaId() + ", table: " + gidEntryByValues.getTableName() + ")", getClass());
                    _gidRegistry.deleteSchemaTableGidEntry(gidEntryByValues);
                    // The rebuilt entry carries the same GID, schema id and name as before, since
                    // the found entry was matched on exactly that schema id and table name.
                    gidEntryToCreate = new SchemaTableGidEntry(gidEntryToCreate.getGid(), gidEntryByValues.getSchemaId(), gidEntryByValues.getTableName());
                }
                _gidRegistry.setGidEntry(gidEntryToCreate);
            }
        });

        //2. Check for deleted tables (UUID and table in the pre-gid registry exists, but the table is missing now):
        _preMapping.getNameToGidTableMapping().forEach((tableName, gidEntry) -> {
            // Only pre-import entries whose UUID the imported schema does not carry get past the
            // next check.
            final UUID uuid = gidEntry.getGid();
            if (!tablesToHandle.contains(uuid)) return;
            tablesToHandle.remove(uuid);

            final UUID postUuid = postMapping.getTableUuid(tableName);
            // A name counts as gone when no table of the imported schema carries both this name
            // and a UUID, so a table that still exists without a UUID also has its entry deleted.
            if (!postMapping.hasTableGid(tableName)) {
                //0. Table is deleted - delete gid entry as well:
                Logging.logInfo("Table does not exist, deleting ambiguous table entry (uuid:" + gidEntry.getGid() + ", id:" + gidEntry.getSchemaId() + ", table:" + gidEntry.getTableName() + ")", getClass());
                _gidRegistry.deleteSchemaTableGidEntry(gidEntry);
            } else {
                //Left gid registry-entry is still valid, but with a gid mismatch.
                if (postUuid != null && !gidEntry.getGid().equals(postUuid)) {
                    // The name now carries another UUID, and the registry entry for it is replaced
                    // unless it already holds postUuid, as it does when the first pass bound
                    // postUuid to this name.
                    final SchemaTableGidEntry currentGidEntry = _gidRegistry.getSchemaTableGidEntry(_schemaId, tableName);
                    if (currentGidEntry != null && !currentGidEntry.getGid().equals(postUuid)) {
                        Logging.logInfo("GID mismatch, deleting ambiguous table entry (uuid:" + currentGidEntry.getGid() + ", id:" + currentGidEntry.getSchemaId() + ", table:" + currentGidEntry.getTableName() + ")", getClass());
                        _gidRegistry.deleteSchemaTableGidEntry(currentGidEntry);
                        _gidRegistry.setGidEntry(new SchemaTableGidEntry(postUuid, _schemaId, tableName));
                    }
                }
            }
        });
    }

    private void synchronizeColumnGids(UuidToNameMapping postMapping) {
        // Same two-pass scheme as for tables, with (table name, column name) pairs in place of
        // table names.
        Set<UUID> columnsToHandle = new HashSet<>();
        List<UUID> preUuids = _preMapping.getNameToGidColumnMapping().getGidEntries().stream().map(GidRegistry.GidEntry::getGid).collect(Collectors.toList());
        columnsToHandle.addAll(preUuids);
        columnsToHandle.addAll(postMapping.getUuidToNameColumnMapping().getUuids());

        //1. Check, if UUIDs are missing their respective column name/gid mapping:
        postMapping.getUuidToNameColumnMapping().forEach((uuid, pair) -> {
            if (!columnsToHandle.contains(uuid)) return;
            columnsToHandle.remove(uuid);

            // As with tables, a UUID found with the same table and column name leads to no write.
            final SchemaColumnGidEntry lookup = _gidRegistry.getSchemaColumnGidEntry(uuid);
            SchemaColumnGidEntry gidEntryToDelete = null;
            SchemaColumnGidEntry gidEntryToCreate = null;

            if (lookup == null) {
                //UUID + table/column name do not exist in the gid registry.
                final SchemaColumnGidEntry oldGidEntry = _gidRegistry.getSchemaColumnGidEntry(_schemaId, pair.getKey(), pair.getValue());
                if (oldGidEntry != null)
                    gidEntryToDelete = oldGidEntry;

                gidEntryToCreate = new SchemaColumnGidEntry(uuid, _schemaId, pair.getKey(), pair.getValue());
            } else if (!lookup.getTableName().equals(pair.getKey()) || !lookup.getColumnName().equals(pair.getValue())) {
                //UUID is found and respective table and column name is not matching up anymore (ambiguous gid)
                gidEntryToDelete = lookup;
                gidEntryToCreate = new SchemaColumnGidEntry(uuid, _schemaId, pair.getKey(), pair.getValue());
            }

            // Set together with gidEntryToCreate in both branches, so the log line never sees a
            // null create target.
            if (gidEntryToDelete != null) {
                Logging.logInfo("Updating ambiguous column entry (uuid: " + gidEntryToDelete.getGid() + ", id: " + gidEntryToDelete.getSchemaId() + ", table: " + gidEntryToDelete.getTableName() + ", column: " + gidEntryToDelete.getColumnName() + ") -> (uuid: " + gidEntryToCreate.getGid() + ", id: " + gidEntryToCreate.getSchemaId() + ", table: " + gidEntryToCreate.getTableName() + ", column: " + gidEntryToCreate.getColumnName() + ")", getClass());
                _gidRegistry.deleteSchemaColumnGidEntry(gidEntryToDelete);
            }

            if (gidEntryToCreate != null) {
                // Re-checks the target names after the deletion, as for tables, since another GID
                // may still own this table and column name.
                final SchemaColumnGidEntry gidEntryByValues = _gidRegistry.getSchemaColumnGidEntry(gidEntryToCreate.getSchemaId(), gidEntryToCreate.getTableName(), gidEntryToCreate.getColumnName());
                if (gidEntryByValues != null && !gidEntryByValues.getGid().equals(uuid)) {
                    Logging.logInfo("Deleting ambiguous column entry (uuid: " + gidEntryByValues.getGid() + ", id: " + gidEntryByValues.getSchemaId() + ", table: " + gidEntryByValues.getTableName() + ", column: " + gidEntryByValues.getColumnName() + ")", getClass());
                    _gidRegistry.deleteSchemaColumnGidEntry(gidEntryByValues);
                    gidEntryToCreate = new SchemaColumnGidEntry(gidEntryToCreate.getGid(), gidEntryByValues.getSchemaId(), gidEntryByValues.getTableName(), gidEntryByValues.getColumnName());
                }
                _gidRegistry.setGidEntry(gidEntryToCreate);
            }
        });

        //2. Check for deleted columns (UUID and table/column in the pre-gid registry exists, but the column is missing now):
        _preMapping.getNameToGidColumnMapping().forEach((pair, gidEntry) -> {
            final UUID uuid = gidEntry.getGid();
            if (!columnsToHandle.contains(uuid)) return;
            columnsToHandle.remove(uuid);

            final UUID postUuid = postMapping.getColumnUuid(pair.getKey(), pair.getValue());
            // Both names must match a column that carries a UUID in the imported schema; otherwise
            // the pre-import entry is deleted.
            if (!postMapping.hasColumnGid(pair.getKey(), pair.getValue())) {
                Logging.logInfo("Column does not exist, deleting ambiguous column entry (uuid: " + gidEntry.getGid() + ", id: " + gidEntry.getSchemaId() + ", table: " + gidEntry.getTableName() + ", column: " + gidEntry.getColumnName() + ")", getClass());
                _gidRegistry.deleteSchemaColumnGidEntry(gidEntry);
            } else {
                //Left gid registry-entry is still valid, but with GID mismatch.
                if (postUuid != null && !gidEntry.getGid().equals(postUuid)) {
                    // Replaced only if the registry entry for the pair does not already carry the
                    // imported UUID.
                    final SchemaColumnGidEntry currentGidEntry = _gidRegistry.getSchemaColumnGidEntry(_schemaId, pair.getKey(), pair.getValue());
                    if (currentGidEntry != null && !currentGidEntry.getGid().equals(postUuid)) {
                        Logging.logInfo("GID mismatch, deleting ambiguous column entry (uuid: " + currentGidEntry.getGid() + ", id: " + currentGidEntry.getSchemaId() + ", table: " + currentGidEntry.getTableName() + ", column: " + currentGidEntry.getColumnName() + ")", getClass());
                        _gidRegistry.deleteSchemaColumnGidEntry(currentGidEntry);
                        _gidRegistry.setGidEntry(new SchemaColumnGidEntry(postUuid, _schemaId, pair.getKey(), pair.getValue()));
                    }
                }
            }
        });
    }
}
