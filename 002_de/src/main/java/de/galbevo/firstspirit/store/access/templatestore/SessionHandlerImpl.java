/*
 * Adapts the SessionHandler interface to a ContentManager by forwarding each data, query, import,
 * export and commit call with this session's identifier added as the first argument, so every call
 * is scoped to one data set. The schema is held by an OrSchemaProvider: getSchema reads it, and
 * syncSchemaWithDB and extractSchemaFromDB store their result back into it, so later getSchema
 * calls return the newest schema. The same provider supplies the user id used by commit and
 * restore. close releases nothing, and cleanUp and getLayer throw UnsupportedOperationException.
 */
package de.galbevo.firstspirit.store.access.templatestore;

import de.galbevo.firstspirit.manager.ContentManager;
import de.galbevo.firstspirit.manager.SessionHandlerIdentifier;
import de.galbevo.or.DumpData;
import de.galbevo.or.Layer;
import de.galbevo.or.ORException;
import de.galbevo.or.impl.Command;
import de.galbevo.or.impl.ContentDataExport;
import de.galbevo.or.impl.ExportDataListener;
import de.galbevo.or.impl.PersistentContext;
import de.galbevo.or.impl.QueryResultList;
import de.galbevo.or.impl.ResultWrapper;
import de.galbevo.or.impl.SessionHandler;
import de.galbevo.or.impl.TableDataListener;
import de.galbevo.or.query.FetchMode;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Identifier;
import de.galbevo.or.schema.KeyValue;
import de.galbevo.or.schema.Schema;

import java.io.InputStream;
import java.io.Writer;
import java.util.List;
import java.util.UUID;

public class SessionHandlerImpl implements SessionHandler {

    /**
     * Prepended to every content manager call below; isRelease is answered from it alone.
     */
    private final SessionHandlerIdentifier _identifier;
    private final ContentManager _cm;
   	/**
   	 * Never null after construction: the three-argument constructor substitutes a
   	 * DefaultOrSchemaProvider when none is given.
   	 */
   	private final OrSchemaProvider _metaDataProvider;

    public SessionHandlerImpl(final SessionHandlerIdentifier identifier, final ContentManager contentManager) {
        // Passing null makes the other constructor build a DefaultOrSchemaProvider from this same
        // identifier and content manager.
        this(identifier, contentManager, null);
    }

    public SessionHandlerImpl(final SessionHandlerIdentifier identifier, final ContentManager contentManager, final OrSchemaProvider metaDataProvider) {
        _identifier = identifier;
        _cm = contentManager;
        if (metaDataProvider == null) {
            _metaDataProvider = new DefaultOrSchemaProvider(identifier, contentManager);
        } else {
           _metaDataProvider = metaDataProvider;
        }
    }

    @Override
    public Schema getSchema() {
        return this._metaDataProvider.getOrSchema();
    }

    @Override
    public QueryResultList<ResultWrapper> fetchByIdentifier(
        final Identifier identifier, final long queryTime) throws ORException {
        // The session identifier selects the data set and the identifier argument selects the
        // entity to fetch; the two are different values.
        return this._cm.fetchByIdentifier(_identifier, identifier, queryTime);
    }

    @Override
    public QueryResultList<ResultWrapper> fetchByKeys(
        final List<KeyValue> keys, final List<FetchMode> fetchModes,
        final long queryTime) throws ORException {
        return this._cm.fetchByKeys(_identifier, keys, fetchModes, queryTime);
    }

    @Override
    public QueryResultList<ResultWrapper> fetchByGids(
        final String entityTypeName, final List<UUID> gids,
        final List<FetchMode> fetchModes, final long queryTime) throws ORException {
        return this._cm.fetchByGids(_identifier, entityTypeName, gids, fetchModes, queryTime);
    }

    @Override
    public <T> QueryResultList<T> executeQuery(
        final Select select, final long sessionTime,
        final FetchType<T> fetchType) throws ORException {
        // The Select and the raw-SQL variants below both pass the session identifier ahead of
        // their own arguments.
        return this._cm.executeQuery(_identifier, select, sessionTime, fetchType);
    }

    @Override
    public <T> QueryResultList<T> executeQuery(
        final String entityTypeName, final String sql, final long time, final FetchType<T> fetchType) {
        return this._cm.executeQuery(_identifier, entityTypeName, sql, time, fetchType);
    }

    @Override
    public void importData(final DumpData data) throws ORException {
        _cm.importData(_identifier, data);
    }

    @Override
    public void importUpdateData(final DumpData data) throws ORException {
        _cm.importUpdateData(_identifier, data);
    }

    @Override
    public DumpData exportData(final String name, final ContentDataExport.ExportParameter params) throws ORException {
        return _cm.exportData(_identifier, name, params);
    }

    @Override
    public InputStream exportContentData(final String name, final ContentDataExport.ExportParameter params, final TableDataListener listener) {
        return _cm.exportContentData(_identifier, name, params, listener);
    }

    @Override
    public void exportContentData(final String name, final ContentDataExport.ExportParameter params, final TableDataListener listener, final Writer writer) {
        _cm.exportContentData(_identifier, name, params, listener, writer);
    }

    @Override
    public PersistentContext restore(final Identifier identifier, final long timestamp,
                                     final String revisionComment) throws ORException {
        // Only the session identifier, the target identifier and the provider's user id reach the
        // content manager; the timestamp and revisionComment parameters are not forwarded.
        return this._cm.restore(_identifier, identifier, _metaDataProvider.getUserId());
    }

    @Override
    public PersistentContext commit(
        final List<Command> commands, final long timestamp, final String revisionComment)
        throws ORException {
        // The commit is recorded under the provider's user id with the given revision comment; the
        // timestamp parameter is not forwarded.
        return this._cm.commit(_identifier, _metaDataProvider.getUserId(), commands, revisionComment);
    }

    @Override
    public void close() {
        // nothing to release
    }

    @Override
    public Schema syncSchemaWithDB(final Schema schema, final boolean importMode) throws ORException {
        // Storing the synced schema in the provider before returning it means the next getSchema
        // call sees the synced schema instead of the earlier one.
        final Schema syncedSchema = _cm.syncSchema(_identifier, schema, importMode);
        _metaDataProvider.setOrSchema(syncedSchema);
        return syncedSchema;
    }

    @Override
    public Schema extractSchemaFromDB(final String schemaName) throws ORException {
        // Note the argument order: the schema name comes before the session identifier here,
        // unlike the other calls.
        final Schema extractedSchema = _cm.extractSchemaFromDB(schemaName, _identifier);
        _metaDataProvider.setOrSchema(extractedSchema);
        return extractedSchema;
    }

	@Override
	public void dropForeignKeysFromDB(final Schema schema) throws ORException {
		// The drop, purge and clear operations below act on the data set named by the session
		// identifier only.
		_cm.dropForeignKeysFromDB(_identifier);
	}

	@Override
	public void purgeSchemaInDB(final Schema schema) throws ORException {
		_cm.purgeSchemaInDB(_identifier);
	}

	@Override
	public void clearSchema(final Schema schema) throws ORException {
		_cm.clearSchema(_identifier);
	}

	@Override
    public void revertTemporalData(final long timeStamp) throws ORException {
        // Passes the session identifier together with the given time stamp to the content
        // manager's revert.
        _cm.revertTemporalData(_identifier, timeStamp);
    }

    @Override
    public boolean isRelease() {
        return _identifier.isRelease();
    }


    @Override
    public long getLastChangeTime(final Select select, final long after) throws ORException {
        return _cm.getLastChangeTime(_identifier, select, after);
    }

    @Override
    public QueryResultList<ResultWrapper> getChangedAfter(final Select select, final long time) throws ORException {
        return this._cm.getChangedAfter(_identifier, select, time);
    }

    @Override
    public void cleanUp(final Writer writer, final ExportDataListener exportListener, final long olderThanTime) {
        // Callers always get an UnsupportedOperationException here, whatever the arguments.
        throw new UnsupportedOperationException();
    }

    @Override
    public Layer getLayer() {
        // No layer is exposed, so this always throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public QueryResultList<ResultWrapper> getDeletedEntities(final String entityTypeName, final UUID uuid) throws ORException {
        return this._cm.getDeletedEntities(_identifier, entityTypeName, uuid);
    }
}
