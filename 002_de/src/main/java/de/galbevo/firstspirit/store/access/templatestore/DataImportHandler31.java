/*
 * Imports table rows like its base class and also writes release-versioning columns, merging in
 * released records supplied by a ReleaseDataImportHandler31. For entity tables with a
 * single-attribute key, each imported row is matched by key value against the released records.
 * endRow fills FS_RELEASE_TO, FS_VALID_FROM, FS_VALID_TO and "released by" and may append a second
 * row for the released version, and endTable appends rows for released records that no imported
 * row matched. Relation tables can be renamed through a map stored in the import context, and the
 * "release state" column is dropped right before each commit.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.server.export.IdContext;
import de.galbevo.or.DumpData;
import de.galbevo.or.Session;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Key;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.SimpleAttribute;
import de.galbevo.or.schema.Table;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class was intended for an old FirstSpirit release only
 * <p><em>never</em> use this API.</p>
 *
 * @deprecated
 */
@Deprecated
public class DataImportHandler31 extends DataImportHandler
{

    /**
     * Open upper bound for the validity and release ranges written into each row.
     */
    private static final Long INFINITY = Long.MAX_VALUE;

    private final ReleaseDataImportHandler31 releaseDatas;
    /**
     * Name of the single key attribute of the current entity table; null for other tables or
     * composite keys, which switches off release merging.
     */
    private String _keyAttribute;
    /**
     * True for every table that is neither an entity table nor the transaction counter, including
     * tables that turn out to be ignored; cleared in endTable.
     */
    private boolean _relationalTable;

    @Deprecated
    public static final String MAPPED_RTABLE_NAMES = "mappedRTableNames";

    /**
     * @param session      session
     * @param schema       schema
     * @param entityTypeToNames the map of entity table names of the exported project
     * @param datas        datas which contains information about the release-tables. Maybe 'null' if release-tables
     *                     are deactivated.
     */
    public DataImportHandler31(final IdContext contentContext, final Session session, final Schema schema,
                               final Map<String, Map<String, String>> entityTypeToNames, final ReleaseDataImportHandler31 datas)
    {
        super(contentContext, session, schema, entityTypeToNames);
        releaseDatas = datas;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected String startTable(final String name, final int rows)
    {
        String tableName = null;
        final EntityType entityType = getSchema().getEntityType(name);
        DumpData data = null;
        if (entityType != null) {
            final Key key = entityType.getKey();
            final List<SimpleAttribute<?>> attributes = key.getAttributes();
            // Released records are matched by one key value, so a composite key only logs an error
            // and leaves the key attribute unset.
            if (attributes.size() == 1) {
                _keyAttribute = attributes.get(0).getName();
            }
            else {
                Logging.logError("The key value of the entity type '" + name + "' has " + attributes.size() + " attribute(s), "
                                + "therefore import of released datas is not supported",
                        DataImportHandler.class);
            }
            tableName = name;
            data = new DumpData(tableName);
        }
        else if ("transaction_counter".equalsIgnoreCase(name)) {
            tableName = name;
            data = new DumpData();
            data.setTableName(tableName);
        }
        else {
            _relationalTable = true;
            final Table table = getSchema().getTable(name);
            if (table != null) {
                if (table.isRelationTable()) {
                    tableName = name;
                    data = new DumpData();
                    data.setTableName(tableName);
                }
            } else {
                // A table absent from the schema can still be imported under another name when the
                // import context holds a map from dump table name to schema table name.
                final Map<String, String> map = (Map<String, String>) getImportContext().getAttribute(MAPPED_RTABLE_NAMES);
                if (map != null && map.get(name) != null) {
                    tableName = map.get(name);
                    data = new DumpData();
                    data.setTableName(tableName);
                }
            }
        }
        if (data == null) {
            // Tables whose name starts with "rel " are skipped silently; all other unmatched
            // tables are logged as ignored.
            if (!name.startsWith("rel ")) {
                getImportContext().log("Ignore table '" + name + "'");
            }
            return null;
        }
        // Unlike the base class, the new DumpData gets no export time set here.
        setDumpData(data);
        return tableName;
    }

    @Override
    protected void endTable(final String name)
    {
        // Released records still left after all rows were processed had no matching imported row;
        // each is drained and written as two rows before the base endTable commits.
        if (releaseDatas != null && _keyAttribute != null) {
            final DumpData data = getDumpData();
            Map<String, Object> releasedValues = releaseDatas.removeNext(getNameOfTableTag());
            while (releasedValues != null) {
                final long releasedTime = getReleasedTime(releasedValues);
                final Object releasedBy = releasedValues.get("released by");
                // First row: the released version, valid from the release date up to the dump's
                // created time, with release-to left open.
                data.newRow();
                Set<Map.Entry<String, Object>> entries = releasedValues.entrySet();
                for (Map.Entry<String, Object> entry : entries) {
                    data.add(entry.getKey(), entry.getValue());
                }
                data.add("FS_RELEASE_TO", INFINITY);
                data.add("FS_VALID_FROM", releasedTime);
                data.add("FS_VALID_TO", data.getCreatedTime());
                data.add("released by", releasedBy);
                // Second row: the same values with release-to 0 and no releaser.
                data.newRow();
                entries = releasedValues.entrySet();
                for (Map.Entry<String, Object> entry : entries) {
                    data.add(entry.getKey(), entry.getValue());
                }
                data.add("FS_RELEASE_TO", 0L);
                data.add("FS_VALID_FROM", releasedTime);
                data.add("FS_VALID_TO", data.getCreatedTime());
                data.add("released by", null);
                releasedValues = releaseDatas.removeNext(getNameOfTableTag());
            }
        }
        // Reset before super.endTable so the next table starts without key or relation state.
        _keyAttribute = null;
        _relationalTable = false;
        super.endTable(name);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void endRow()
    {
        final DumpData data = getDumpData();
        if (releaseDatas != null) {
            if (_keyAttribute != null) {
                // Works on the row just completed; rowCount() - 1 is -1 when no row exists, which
                // skips the block.
                final int row = data.rowCount() - 1;
                if (row > -1) {
                    final List<Object> currentValues = data.getRow(row);
                    final Object value = currentValues.get(data.getIndexOf(_keyAttribute));
                    // removeDatas takes the matched record away, so endTable does not write it
                    // again.
                    final Map<String, Object> releasedValues = releaseDatas.removeDatas(getNameOfTableTag(), value);
                    if (releasedValues != null) {
                        // release released version
                        final int index = data.getIndexOf("release state");
                        final Integer currentReleaseState = (Integer) currentValues.get(index);
                        final long releasedTime = getReleasedTime(releasedValues);
                        final Object releasedBy = releasedValues.get("released by");
                        // release state 2
                        if (currentReleaseState != null && currentReleaseState.intValue() == 2) {
                            data.add("FS_RELEASE_TO", INFINITY);
                            data.add("FS_VALID_FROM", releasedTime);
                            data.add("FS_VALID_TO", INFINITY);
                            data.add("released by", releasedBy);
                        } else {
                            // Otherwise the current row is kept as the unreleased working version,
                            // and a second row is appended from the released record, valid from
                            // the release time up to the dump's created time.
                            data.add("FS_RELEASE_TO", 0L);
                            data.add("FS_VALID_FROM", data.getCreatedTime());
                            data.add("FS_VALID_TO", INFINITY);
                            data.add("released by", null);
                            data.newRow();
                            final Set<Map.Entry<String, Object>> entries = releasedValues.entrySet();
                            for (Map.Entry<String, Object> entry : entries) {
                                data.add(entry.getKey(), entry.getValue());
                            }
                            data.add("FS_RELEASE_TO", INFINITY);
                            data.add("FS_VALID_FROM", releasedTime);
                            data.add("FS_VALID_TO", data.getCreatedTime());
                            data.add("released by", releasedBy);
                        }
                    } else {
                        // do not release the unreleased version
                        data.add("FS_RELEASE_TO", 0L);
                        // With no released record the row is only a working version: release-to 0,
                        // valid from the created time with no end.
                        data.add("FS_VALID_FROM", data.getCreatedTime());
                        data.add("FS_VALID_TO", INFINITY);
                        data.add("released by", null);
                    }
                }
            } else if (_relationalTable && !"transaction_counter".equalsIgnoreCase(data.getName())) {
                // When release data exists, relation rows get open valid-to and release-to values
                // and no valid-from.
                data.add("FS_VALID_TO", INFINITY);
                data.add("FS_RELEASE_TO", INFINITY);
            }
        } else if (!"transaction_counter".equalsIgnoreCase(data.getName()))
        {
            // Without release data, every row except those of the transaction counter is a working
            // version valid from the created time onward.
            data.add("FS_RELEASE_TO", 0L);
            data.add("FS_VALID_FROM", data.getCreatedTime());
            data.add("FS_VALID_TO", INFINITY);
        }
        // Calls the base batch check last, so the added columns are part of the row before a
        // commit can fire.
        super.endRow();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected String startColumn(final String name)
    {
        // the column 'transaction_counter' of the transaction counter table is imported as 'counter'
        final String nameOfTableTag = getNameOfTableTag();
        if ("transaction_counter".equalsIgnoreCase(nameOfTableTag) && "transaction_counter".equalsIgnoreCase(name)) {
            return "counter";
        }
        // Other columns take the name the superclass maps for this table tag and column.
        return getNewAttributeName(nameOfTableTag, name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void commit() throws IllegalAccessError
    {
        final DumpData data = getDumpData();
        // The "release state" column is only read in endRow, so it is removed from the buffer
        // before the data reaches the session.
        data.remove("release state");
        super.commit();
    }


    /**
     * Returns the time of release of an dataset
     *
     * @param releasedValues
     *            the released dataset
     * @return the time of release of an dataset
     */
    private long getReleasedTime(final Map<String, Object> releasedValues)
    {
        // Returns the release date in milliseconds; a missing value, or one that is not a Date,
        // gives 0.
        final Object releasedDate = releasedValues.get("release date");
        if (releasedDate instanceof Date) {
            return ((Date) releasedDate).getTime();
        }
        return 0;
    }
}
