/*
 * Streams table rows parsed from a dump into a database session in batches. The parsing superclass
 * calls startTable, then startRow, startColumn and endColumn for each cell, then endRow, and
 * finally endTable. The handler builds one DumpData for each accepted table and hands it to the
 * session in commit, as a plain import or as an update import depending on the constructor used. A
 * commit runs every 100 rows, once more than 524287 characters have arrived, and again at table
 * end; each commit empties the buffer and resets the counters.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.server.export.IdContext;
import de.galbevo.or.DumpData;
import de.galbevo.or.ORException;
import de.galbevo.or.Session;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Schema;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Imports table data of a dump into the database session.
 */
public class DataImportHandler extends AbstractImportHandler
{
    /**
     * Threshold on characters received since the last commit: 512 * 1024 - 1 = 524287, so endRow
     * commits once the count reaches 524288.
     */
    private final static int MAX_DATA_LENGTH = 512 * 1024 - 1;
    private final Session _session;
    private DumpData _data;
    /**
     * Set by endColumn, so commit does nothing for a table or batch that added no values.
     */
    private boolean _needCommit;
    private int _lengthSinceCommit;
    private int _index = -1;
    /**
     * Copied into every DumpData created by startTable, so setCurrentDataTime must be called
     * before a table starts; stays -1 if never set.
     */
    private long _currentDataTime = -1;
    private boolean _importUpdate;

    /**
     * @param schema       schema
     * @param session      session
     * @param entityTypeToNames the map of entity table names of the exported project
     */
    public DataImportHandler(final IdContext contentContext, final Session session,
                             final Schema schema, final Map<String, Map<String, String>> entityTypeToNames)
    {
        super(contentContext, schema, entityTypeToNames);
        _session = session;
        _importUpdate = false;
    }


    /**
     * @param schema       schema
     * @param session      session
     * @param importUpdate if true, the data is imported as an update
     */
    public DataImportHandler(final IdContext contentContext, final Session session,
                             final Schema schema, final boolean importUpdate)
    {
        super(contentContext, schema);
        _session = session;
        _importUpdate = importUpdate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset()
    {
        super.reset();
        _index = -1;
        _data = null;
        _needCommit = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void characters(final char[] ch, final int start, final int length) throws SAXException
    {
        super.characters(ch, start, length);
        // Counts every character chunk reported to this handler, not only column values; commit
        // sets it back to zero.
        _lengthSinceCommit += length;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String startTable(final String name, final int rows)
    {
        final EntityType entityType = getSchema().getEntityType(name);
        // Entity tables get a named DumpData; the transaction counter and relation tables get an
        // unnamed one with only the table name set.
        if (entityType != null) {
            _data = new DumpData(name);
            _data.setCurrentDataTime(_currentDataTime);
            return name;
        }
        else if ("transaction_counter".equalsIgnoreCase(name)
            || (getSchema().getTable(name) != null && getSchema().getTable(name).isRelationTable())) {
            _data = new DumpData();
            _data.setTableName(name);
            _data.setCurrentDataTime(_currentDataTime);
            return name;
        }

        Logging.logWarning("Ignore the table '" + name + '\'', getClass());
        // Returns null instead of a name for a table that is not handled, and leaves _data unset.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void endTable(final String name)
    {
        // Flushes the rows left over after the last batch before the buffer is dropped.
        commit();
        _data = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void startRow(final int row)
    {
        _index = row;
        // Requires that startTable accepted the current table; otherwise _data is null here.
        _data.newRow();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void endRow()
    {
        // Row indexes 100, 200, 300 trigger a batch commit; index 0 never passes the modulo test
        // and can only commit through the length test.
        if (_lengthSinceCommit > MAX_DATA_LENGTH || ((_index != 0) && (_index % 100) == 0)) {
            // commit in batches of rows or when enough characters have been read
            commit();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String startColumn(final String name)
    {
        return name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void endColumn(final String name, final Object value)
    {
        _data.add(name, value);
        _needCommit = true;
    }

    @Deprecated
    DumpData getDumpData()
    {
        return _data;
    }

    @Deprecated
    void setDumpData(final DumpData data)
    {
        _data = data;
    }

    /**
     * Stores the timestamp of the export time for the data of this dump.
     *
     * @param currentDataTime the export time
     */
    public void setCurrentDataTime(final long currentDataTime)
    {
        _currentDataTime = currentDataTime;
    }

    /**
     * Commits the current insert statement.
     *
     * @throws IllegalAccessError
     *         unable to commit
     */
    protected void commit() throws IllegalAccessError
    {
        if (_needCommit) {
            try {
                if (_importUpdate) {
                    _session.importUpdateData(_data);
                }
                else {
                    _session.importData(_data);
                }
            }
            catch (ORException e) {
                // Logs the approximate row range of the failed batch: with _index 250 and 50
                // buffered rows the log shows [200, 250], and max keeps the start from dropping
                // below 0.
                final int size = _data.rowCount();
                Logging.logError("Error by importing: " + _data.getName() + " [" + Math.max(_index - size, 0) + ", " + _index + "]", getClass());
                Logging.logError("Unable to commit: " + e.getMessage(), e, getClass());
                // Rolls the session back before the error leaves, and wraps the ORException as the
                // cause of an IllegalAccessError.
                _session.rollback();
                final IllegalAccessError error = new IllegalAccessError("Unable to commit: " + e);
                error.initCause(e);
                throw error;
            }
            finally {
                // Runs on success and on failure alike, so the buffer, the flag and the character
                // count are reset before the next batch or after the error.
                _data.clearData();
                _needCommit = false;
                _lengthSinceCommit = 0;
            }
        }
    }
}
