/*
 * Base for object-relational sessions that find, query and commit entities through a
 * SessionHandler, and keep the entities in caches so that repeated lookups return the same
 * EntityImpl instance. Lookups try a cache first (by key value, by UUID, or by temporal
 * identifier). On a miss they build a SelectImpl, run it through the handler and cache the
 * resulting entity. The session time starts at -1 and is fixed by the first query result, so later
 * reads in the session see the same point in time until a reset. Commit runs change calculation,
 * gid initialisation, listener preCommit, the subclass's doCommit and listener postCommit, in that
 * order. Query results come back as lazy lists that fetch entities in blocks by key and reuse
 * cached instances.
 */
package de.galbevo.or.impl;

import de.galbevo.common.StringUtil;
import de.galbevo.common.function.Generator;
import de.galbevo.common.util.AbstractLazyList;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.IdentifierList;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.or.DumpData;
import de.galbevo.or.EntityList;
import de.galbevo.or.ORException;
import de.galbevo.or.SchemaException;
import de.galbevo.or.Session;
import de.galbevo.or.SessionListener;
import de.galbevo.or.impl.query.SelectSaxHandler;
import de.galbevo.or.impl.schema.AbstractComposedAttribute;
import de.galbevo.or.impl.schema.AggregateAttribute;
import de.galbevo.or.impl.schema.EntityAttribute;
import de.galbevo.or.impl.schema.EntityTypeImpl;
import de.galbevo.or.impl.schema.ListAttribute;
import de.galbevo.or.impl.schema.SchemaImpl;
import de.galbevo.or.query.And;
import de.galbevo.or.query.ColumnEqual;
import de.galbevo.or.query.Equal;
import de.galbevo.or.query.FetchMode;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Identifier;
import de.galbevo.or.schema.KeyValue;
import de.galbevo.or.schema.PrimaryKey;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.SimpleAttribute;
import de.galbevo.or.schema.Table;
import de.galbevo.or.schema.TemporalIdentifier;

import java.awt.Color;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import org.xml.sax.SAXException;

/**
 * Subclasses supply entity creation, change calculation and the actual commit. The
 * reference-command hooks below throw UnsupportedOperationException here, so a session that
 * changes relations must override them.
 */
abstract class AbstractSession extends ORLogging implements Session, ContentDataExport {

    /**
     * Capacity of the weak identifier cache (32). Doubled to 64, it is also the capacity of the
     * query-result cache.
     */
    private final static int LRU_SIZE = 32;

    /**
     * Block size for lazy entity lists, used whenever a Select asks for a fetch size of zero or
     * less.
     */
    private final static int DEF_BLOCK_SIZE = 40;

    /**
     * Runs every query, fetch and commit. close() closes it only when it is not shared.
     */
    private final SessionHandler _handler;

    /**
     * When true, close() leaves the handler open for its other users.
     */
    private final boolean _sharedHandler;

    /**
     * Soft cache from key value to entity. It is filled only for entities whose identifier is
     * valid at the session time (see isValid).
     */
    private final Cache<KeyValue, EntityImpl> _keyToEntity;

    /**
     * Soft cache from global id to entity. getFromCache(UUID) compares the hit's gid with the
     * requested one before returning it.
     */
    private final Cache<UUID, EntityImpl> _uuidToEntity;

    // cache for temporal data, keyed by identifier
    private final Cache<Identifier,EntityImpl> _identifierToEntity;

    /**
     * Listeners are weak keys, so registering a listener does not keep it alive. The map is
     * created on the first registration, and null means there are no listeners.
     */
    private WeakHashMap<SessionListener, Object> _listeners;

    /**
     * -1 means unset. The first query result sets it through updateSessionTime, and it then stays
     * fixed until a reset with -1. It is volatile because getSessionTime reads it without taking
     * the lock.
     */
    private volatile long _sessionTime;

    /**
     * Handed to each changed entity during commit to assign global ids. It is null until
     * setGidFactory is called.
     */
    private Generator<UUID> _gidFactory;

    /**
     * Maps a Select's XML text to the key values it returned. It is null unless the feature check
     * and a temporal schema both hold; when null, executeQuery skips caching.
     */
    private final Cache<String,List<KeyValue>> _queryCache;

    /**
     * Creates a session that owns its handler, so close() also closes the handler.
     */
    AbstractSession(SessionHandler handler) {
        this(handler, false);
    }

    /**
     * Only the query cache is optional: it exists for temporal schemas with the feature enabled
     * and stays null otherwise. The session time starts unset.
     */
    AbstractSession(SessionHandler handler, boolean shared) {
        _handler = handler;
        _sharedHandler = shared;
        _sessionTime = -1;
        _identifierToEntity = Cache.Factory.create(CacheType.WEAK, LRU_SIZE);
        _keyToEntity = Cache.Factory.create(CacheType.SOFT);
        _uuidToEntity = Cache.Factory.create(CacheType.SOFT);
        _gidFactory = null;
        if (TsFeatures.TS_205644.isEnabled() && isTemporal()) {
            _queryCache = Cache.Factory.create(CacheType.SOFT, LRU_SIZE * 2);
        } else {
            _queryCache = null;
        }
    }

    @Override
    public SchemaImpl getSchema() {
        // The cast assumes the handler's schema is a SchemaImpl; any other Schema implementation
        // fails here with ClassCastException.
        return (SchemaImpl) _handler.getSchema();
    }

    /**
     * Fails fast with a NullPointerException naming the type when the schema lacks it, so callers
     * never receive a null type.
     */
    EntityTypeImpl getEntityType(String entityTypeName) {
        final EntityTypeImpl entityType = getSchema().getEntityType(entityTypeName);
        if (entityType == null) {
            throw new NullPointerException("unkown entity tpye name: " + entityTypeName);
        }
        return entityType;
    }

    /**
     * Cache first, then a single query whose constraint depends on whether the schema is temporal.
     * Returns null for an empty key or when no row matches, and throws ORException when more than
     * one row matches. It is synchronized, so the cache check and the insert after loading cannot
     * interleave with other cache users.
     */
    @Override
    public synchronized EntityImpl find(KeyValue key) {
        if (isTraceEnabled()) {
            trace("FIND: " + key);
        }

        // An empty key can match nothing, so no query is issued.
        if (key.size() == 0) {
            return null;
        }

        // A cached hit goes through validateCacheElement, which may load the entity and returns
        // null if the entity no longer exists; in that case a query follows.
        EntityImpl entity = getFromCache(key);
        if (entity != null) {
            return entity;
        }

        // prepare query
        final SelectImpl select = createSelect(key.getEntityTypeName());
        final EntityTypeImpl entityType = getEntityType(key.getEntityTypeName());
        final PrimaryKey primaryKey = entityType.getTable().getPrimaryKey();
        final List<Column> columns = primaryKey.getColumns();

        // Temporal tables are matched on the FSID column alone, using the key's first value. Other
        // tables get one ColumnEqual per key value, pairing primary key column i with key value i.
        // The key must therefore follow primary key column order and hold no more values than
        // there are columns.
        if (isTemporal()) {
            select.setConstraint(new ColumnEqual(getSchema().getFSID(), key.getValue(0)));
        } else {
            final And and = new And();
            for (int i = 0; i < key.size(); ++i) {
                and.add(new ColumnEqual(columns.get(i).getExtName(), key.getValue(i)));
            }
            select.setConstraint(and);
        }

        // The query runs at the current session time. If the session time is still -1, the
        // result's query time becomes the session time.
        final QueryResultList<ResultWrapper> result = _handler.executeQuery(select, getSessionTime(), SessionHandler.FetchType.ALL);
        updateSessionTime(result.getQueryTime());
        if (result.isEmpty()) {
            return null;
        }

        // More than one row for a key means the key is not unique.
        if (result.size() == 1) {
            final ResultWrapper wrapper = result.get(0);
            entity = new EntityImpl(entityType, wrapper.getDto(), wrapper.getComplexValues(), result.getQueryTime(), this);
            addToCache(entity);
        } else {
            throw new ORException("not unique " + key);
        }
        return entity;
    }

    /**
     * Never returns null. When no row exists, it builds a detached entity in state NOT_EXISTS
     * whose DTO holds only the non-null key values, mapped by position onto the type's key
     * attributes. This placeholder is not added to any cache.
     */
    @Override
    public Entity findNotNull(KeyValue key) {
        // An empty key is an error here, whereas find just returns null for it.
        if (key.size() == 0) {
            throw new IllegalArgumentException("Can't find entity, no key provided!");
        }
        EntityImpl entity = find(key);
        if (entity != null) {
            return entity;
        }
        final EntityTypeImpl entityType = getEntityType(key.getEntityTypeName());
        final EntityDTO dto = new EntityDTO();
        final List<SimpleAttribute<?>> keyAttributes = entityType.getKey().getAttributes();
        for (int i = 0; i < keyAttributes.size(); i++) {
            final SimpleAttribute<?> simpleAttribute = keyAttributes.get(i);
            final Object value = key.getValue(i);
            if (value != null) {
                dto.set(simpleAttribute.getColumn().getName(), value);
            }
        }
        entity = new EntityImpl(entityType, dto, Collections.emptyMap(), getSessionTime(), this);
        entity.setState(Entity.PersistentState.NOT_EXISTS);
        return entity;
    }

    @Override
    public Entity find(EntityType entityType, String uuidString) {
        return find(entityType, UUID.fromString(uuidString));
    }

    /**
     * A cache hit is returned only when its entity type equals the requested one. A hit of another
     * type gives null without querying. On a miss it queries FS_GID, caches a single result,
     * returns null for no row and throws ORException for several rows.
     */
    @Override
    public Entity find(EntityType entityType, UUID uuid) {
        // get from cache
        EntityImpl entity = getFromCache(uuid);

        if (entity != null) {
            // check type
            if (entity.getEntityType().equals(entityType)) {
                return entity;
            }
            else {
                return null;
            }
        }

        // prepare query
        final SelectImpl select = createSelect(entityType.getName());
        // The gid column is compared as a string, using the UUID's canonical text form.
        select.setConstraint(new Equal("FS_GID", uuid.toString()));

        final QueryResultList<ResultWrapper> result = _handler.executeQuery(select, getSessionTime(), SessionHandler.FetchType.ALL);
        updateSessionTime(result.getQueryTime());
        if (result.isEmpty()) {
            return null;
        }

        if (result.size() == 1) {
            final ResultWrapper wrapper = result.get(0);
            entity = new EntityImpl((EntityTypeImpl) entityType, wrapper.getDto(), wrapper.getComplexValues(), result.getQueryTime(), this);
            addToCache(entity);
        } else {
            throw new ORException("not unique " + uuid);
        }
        return entity;
    }

    /**
     * Any null key gives null. For a temporal schema with exactly one key, an Integer is passed
     * unchanged, any other Number is widened to long (a Short 7 becomes 7L) and a non-numeric id
     * gives null. In every other case the keys form one KeyValue.
     */
    @Override
    public EntityImpl find(String entityTypeName, Object... keys) {
        for (Object key : keys) {
            //noinspection ConstantConditions
            if (key == null) {
                return null;
            }
        }
        if (isTemporal() && keys.length == 1) {
            final Object id = keys[0];
            if (id instanceof Integer) {
                return find(new KeyValue(entityTypeName, keys));
            } else if (id instanceof Number) {
                return find(new KeyValue(entityTypeName, ((Number) id).longValue()));
            }
            // non-numeric ids can't match a temporal key
            return null;
        }
        return find(new KeyValue(entityTypeName, keys));
    }

    /**
     * Unlike find, a null key throws NullPointerException. The KeyValue then goes to findNotNull,
     * which returns a NOT_EXISTS placeholder instead of null.
     */
    @Override
    public Entity findNotNull(String entityTypeName, Object... keys) {
        for (Object key : keys) {
            if (key == null) {
                throw new NullPointerException("null key not allowed");
            }
        }
        return findNotNull(new KeyValue(entityTypeName, keys));
    }

    /**
     * Resolves an identifier without querying. It checks the identifier cache, then the key cache,
     * and otherwise creates an unloaded EntityImpl for the identifier, stamps it with the session
     * time and caches it. Only IdentifierImpl instances are accepted.
     */
    @Override
    public EntityImpl find(Identifier identifier) {
        if (!(identifier instanceof IdentifierImpl)) {
            throw new IllegalArgumentException();
        }

        // try to get from cache
        EntityImpl entity = getFromCache(identifier);
        if (entity == null) {
            final KeyValue key = KeyValue.createKeyValue(getSchema(), identifier);
            // Unlike the identifier cache, the key cache lookup validates the hit and may load it.
            entity = getFromCache(key);
        }

        if (entity == null) {
            // create new instance
            final EntityTypeImpl entityType = getSchema().getEntityType(identifier.getEntityTypeName());
            final long time = getSessionTime();
            // Unknown types raise ORException; the session time read just before has no side
            // effect.
            if (entityType == null) {
                throw new ORException("unknown entity type: " + identifier.getEntityTypeName());
            }
            entity = new EntityImpl((IdentifierImpl) identifier, entityType, time, this);
            addToCache(entity);
        }
        return entity;
    }

    @Override
    public SelectImpl createSelect(String entityTypeName) throws SchemaException {
        final EntityType entityType = getSchema().getEntityType(entityTypeName);
        if (entityType == null) {
            throw new SchemaException("The schema '" + getSchema().getName() + "' doesn't contain the entity type '" + entityTypeName + '\'');
        }
        return new SelectImpl(entityTypeName);
    }

    @Override
    public Select xml2Select(String queryXml) throws ORException {
        try {
            return SelectSaxHandler.xml2Query(queryXml, this);
        } catch (SAXException e) {
            throw new ORException(e);
        }
    }

    /**
     * Fetches only key values and wraps them in a lazy EntityListImpl that loads entities block by
     * block on access. When the query cache exists, identical XML returns the cached keys without
     * calling the handler. Such cached lists read at the current session time, while fresh ones
     * use the result's query time.
     */
    @Override
    public EntityList executeQuery(Select select) throws ORException {
        int fetchSize = select.getFetchSize();
        // A fetch size of 0 or -5, for example, becomes 40.
        if (fetchSize <= 0) {
            fetchSize = DEF_BLOCK_SIZE;
        }

        String cacheKey = null;

        if (_queryCache != null) {
            try {
                cacheKey = select.getXML();
                final List<KeyValue> keyValues = _queryCache.get(cacheKey);
                if (keyValues != null) {
                    return new EntityListImpl(keyValues, getSessionTime(), fetchSize, select.getFetchModes());
                }
            } catch (RuntimeException e) {
                warning("cannot cache query", e);
            }
        }

        // The start time is only taken, and only reported, when tracing is on.
        long start = 0;
        if (isTraceEnabled()) {
            start = System.currentTimeMillis();
        }
        try {
            final QueryResultList<KeyValue> queryResultList = _handler.executeQuery(select, getSessionTime(), SessionHandler.FetchType.KEYVALUE);
            updateSessionTime(queryResultList.getQueryTime());

            // The handler's result list itself is stored as the cached key list.
            if (cacheKey != null) {
                _queryCache.set(cacheKey, queryResultList);
            }
            return new EntityListImpl(queryResultList, queryResultList.getQueryTime(), fetchSize, select.getFetchModes());
        } finally {
            if (isTraceEnabled()) {
                trace("AbstractSession.executeQuery(Select) : fetching all ids duration = " + (System.currentTimeMillis() - start));
            }
        }
    }

    @Override
    public IdentifierList<UUID, Entity> fetchEntities(String entityTypeName, Collection<UUID> entityGids) {
        // Entities are loaded lazily in blocks of DEF_BLOCK_SIZE at the current session time. An
        // unknown type throws NullPointerException via getEntityType.
        final EntityTypeImpl entityType = getEntityType(entityTypeName);
        return new EntityGidLazyList(entityType, entityGids, getSessionTime(),  DEF_BLOCK_SIZE, this);
    }

    @Override
    public List<Entity> getDeletedEntities(String entityTypeName) throws ORException {
        return getDeletedEntities(entityTypeName, null);
    }

    /**
     * A null uuid means all deleted entities of the type. Each row goes through updateCache, so
     * already known instances are reloaded. Consecutive rows with the same FSID collapse to the
     * first one, so the handler's row order decides which version is kept; equal FSIDs that are
     * not adjacent are all kept.
     */
    public List<Entity> getDeletedEntities(String entityTypeName, UUID uuid) throws ORException {
        long start = 0;
        if (isTraceEnabled()) {
            start = System.currentTimeMillis();
        }

        final QueryResultList<ResultWrapper> result = _handler.getDeletedEntities(entityTypeName, uuid);

        final int size = result.size();
        if (size == 0) {
            return Collections.emptyList();
        }

        final List<Entity> entities = new ArrayList<Entity>(size);
        final long queryTime = result.getQueryTime();
        updateSessionTime(queryTime);

        long lastFsId = -1;
        for (ResultWrapper wrapper : result) {
            final EntityTypeImpl entityType = getEntityType(entityTypeName);
            final EntityImpl entity = updateCache(entityType, wrapper, queryTime);

            // The FSID value is expected to be a Number; any other type fails with
            // ClassCastException.
            final long fsId = ((Number) entity.getIdentifier().getValue(getSchema().getFSID())).longValue();
            if (fsId != lastFsId) {
                entities.add(entity);
            }
            lastFsId = fsId;
        }

        if (isTraceEnabled()) {
            trace("AbstractSession.getDeletedEntities(entityTypeName, uuid) : fetching all entities duration = " +
                    (System.currentTimeMillis() - start));
        }
        return entities;
    }

    /**
     * Builds the SQL from the schema's column names and the table's qualified name, and returns
     * the matching FSID keys as a set. The query is passed time -1 and does not touch the session
     * time. An unknown type throws ORException, and an empty result gives an immutable empty set.
     */
    @Override
    public Set<KeyValue> getReleasedDeleted(String entityTypeName) throws ORException {
        // create sql code for
        //   SELECT DISTINCT FSID
        //   FROM <table>
        //   WHERE FSVALIDTO != <infinity>
        //   AND FSRELEASETO = <infinity>
        //   AND FSID NOT IN (SELECT FSID
        //                    FROM <table>
        //                    WHERE FSVALIDTO = <infinity>
        //                    AND FSRELEASETO != <infinity>)
        final EntityTypeImpl entityType = getSchema().getEntityType(entityTypeName);
        if (entityType == null) {
            throw new ORException("The entity type " + entityTypeName + " isn't defined");
        }
        final Table table = entityType.getTable();

        final StringBuilder sql = new StringBuilder(256);
        String fsid = getSchema().getFSID();
        String validTo = getSchema().getFSVALIDTO();
        String releaseTo = getSchema().getFSRELEASETO();
        sql.append("SELECT DISTINCT ").append(fsid);
        sql.append(" FROM ").append(table.getQualifiedName());
        sql.append(" WHERE ").append(validTo).append(" != ").append(OrUtil.INFINITY_STRING);
        sql.append(" AND ").append(releaseTo).append(" = ").append(OrUtil.INFINITY_STRING);
        sql.append(" AND ").append(fsid).append(" NOT IN (SELECT ");
        sql.append(fsid).append(" FROM ").append(table.getQualifiedName());
        sql.append(" WHERE ").append(validTo).append(" = ").append(OrUtil.INFINITY_STRING);
        sql.append(" AND ").append(releaseTo).append(" != ").append(OrUtil.INFINITY_STRING).append(')');

        final QueryResultList<KeyValue> result = _handler.executeQuery(entityTypeName,
                sql.toString(), -1, SessionHandler.FetchType.KEYVALUE);
        final int size = result.size();
        if (size == 0) {
            return Collections.emptySet();
        }

        return new HashSet<KeyValue>(result);
    }

    /**
     * Collects FSID keys of rows whose validTo equals infinity and whose releaseTo does not, and
     * wraps them in a LazyEntityList bound to this session. Neither the session time nor the
     * caches change here.
     */
    public Collection<Entity> getNotReleasedEntities(String entityTypeName) throws ORException {
        final EntityTypeImpl entityType = getSchema().getEntityType(entityTypeName);
        if (entityType == null) {
            throw new ORException("The entity type " + entityTypeName + " isn't defined");
        }
        final Table table = entityType.getTable();

        final StringBuilder sql = new StringBuilder(256);
        String fsid = getSchema().getFSID();
        String releaseTo = getSchema().getFSRELEASETO();
        String validTo = getSchema().getFSVALIDTO();
        sql.append("SELECT DISTINCT ").append(fsid);
        sql.append(" FROM ").append(table.getQualifiedName());
        sql.append(" WHERE ").append(validTo).append(" = ").append(OrUtil.INFINITY_STRING);
        sql.append(" AND ").append(releaseTo).append(" != ").append(OrUtil.INFINITY_STRING);

        final QueryResultList<KeyValue> result = _handler.executeQuery(entityTypeName,
                sql.toString(), -1, SessionHandler.FetchType.KEYVALUE);

        return new LazyEntityList(this, result);
    }

    @Override
    public List<Entity> getInvalidEntities(KeyValue keyValue) throws ORException {
        return getHistory(keyValue, false);
    }

    @Override
    public List<Entity> getHistory(KeyValue keyValue) throws ORException {
        return getHistory(keyValue, true);
    }

    /**
     * For non-temporal schemas it returns an empty list. Otherwise it selects every row with the
     * key's FSID, ordered by newest validTo and then newest validFrom. Each row becomes its own
     * EntityImpl bound to a new TemporalSession at that row's validFrom. These entities are not
     * placed in this session's caches.
     */
    private List<Entity> getHistory(KeyValue keyValue, boolean includeActualValue) {
        if (!isTemporal()) {
            return Collections.emptyList();
        }

        final SchemaImpl schema = getSchema();
        final String entityTypeName = keyValue.getEntityTypeName();
        final EntityTypeImpl entityType = getEntityType(entityTypeName);
        final Table table = entityType.getTable();

        final StringBuilder buffer = new StringBuilder(256 * 2);
        buffer.append("SELECT * FROM ").append(table.getQualifiedName());
        buffer.append(" WHERE ");
        // The FSID is inlined as a long from toFsId, so only numeric text reaches the SQL; a
        // non-numeric value fails with NumberFormatException.
        buffer.append(schema.getFSID()).append('=').append(toFsId(keyValue.getValue(0)));
        buffer.append(" AND ");
        buffer.append(schema.getFSVALIDTO());
        buffer.append('<');
        // This adds '=' to form "<=", which lets the row with validTo at infinity through.
        if (includeActualValue) {
            buffer.append('=');
        }
        buffer.append(OrUtil.INFINITY_STRING);
        buffer.append(" ORDER BY ").append(schema.getFSVALIDTO()).append(" DESC, ").
                append(schema.getFSVALIDFROM()).append(" DESC");

        final QueryResultList<ResultWrapper> result = _handler.executeQuery(entityTypeName, buffer.toString(), -1,
                SessionHandler.FetchType.ALL);

        final int size = result.size();
        if (size == 0) {
            return Collections.emptyList();
        }

        final List<Entity> entities = new ArrayList<Entity>(size);
        final long queryTime = result.getQueryTime();
        updateSessionTime(queryTime);

        for (ResultWrapper wrapper : result) {
            // In a temporal schema the identifier built from a row is cast to
            // TemporalIdentifierImpl, whose validFrom dates both the entity and its session.
            final IdentifierImpl.TemporalIdentifierImpl id = (IdentifierImpl.TemporalIdentifierImpl)
                    IdentifierImpl.createIdentifier(getSchema(), entityType.getName(), wrapper.getDto());

            final EntityImpl entity = new EntityImpl(id, entityType, wrapper.getDto(), wrapper.getComplexValues(),
                    id.getValidFrom(), new TemporalSession(getHandler(), id.getValidFrom()));
            entities.add(entity);
        }

        return entities;
    }

    /**
     * Numbers are truncated to long. Anything else is parsed from its trimmed text, so " 42 "
     * becomes 42L; null becomes the text "null" and throws NumberFormatException.
     */
    private static long toFsId(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return Long.parseLong(String.valueOf(value).trim());
    }

    @Override
    public void restore(Identifier identifier) throws ORException {
        if (!isTemporal()) {
            throw new UnsupportedOperationException("Retore a deleted entity isn't supported");
        }

        _handler.restore(identifier, 0, null);
    }

    @Override
    public List<KeyValue> fetchKeys(Select select) throws ORException {
        return _handler.executeQuery(select, getSessionTime(), SessionHandler.FetchType.KEYVALUE);
    }

    @Override
    public void close() throws ORException {
        clearCache();
        if (_handler != null && !_sharedHandler) {
            _handler.close();
        }
    }

    @Override
    public Schema extractSchemaFromDB(String schemaName) {
        if (isRelease()) {
            throw new UnsupportedOperationException("Extract a schema from a database with a release session isn't supported");
        }
        return _handler.extractSchemaFromDB(schemaName);
    }

    @Override
    public Schema syncSchemaWithDB(Schema schema, boolean importMode) {
        if (isRelease()) {
            throw new UnsupportedOperationException("Update the database structure with a release session isn't supported");
        }
        // Listeners are told about the sync only outside import mode, and only when any are
        // registered.
        if (!importMode && _listeners != null) {
            for (SessionListener listener : _listeners.keySet()) {
                listener.preSchemaSync(schema);
            }
        }
        return _handler.syncSchemaWithDB(schema, importMode);
    }

    /**
     * Drops the foreign keys for the current session's schema.
     */
    public void dropForeignKeysFromDB() {
        _handler.dropForeignKeysFromDB(getSchema());
    }

    public void purgeSchemaInDB() {
        _handler.purgeSchemaInDB(getSchema());
    }

    public void clearSchema() {
        _handler.clearSchema(getSchema());
    }

    @Override
    public void importData(DumpData data) throws ORException {
        if (isRelease()) {
            throw new UnsupportedOperationException("Import data with a release session isn't supported");
        }
        _handler.importData(data);
    }

    @Override
    public void importUpdateData(DumpData data) throws ORException {
        if (isRelease()) {
            throw new UnsupportedOperationException("Import data with a release session isn't supported");
        }
        _handler.importUpdateData(data);
    }

    @Override
    public DumpData exportData(String name, long from, long to) throws ORException {
        return _handler.exportData(name, new ExportParameter(from, to));
    }

    @Override
    public InputStream exportContentData(String name, ExportParameter params, TableDataListener listener) {
        return _handler.exportContentData(name, params, listener);
    }

    @Override
    public void addSessionListener(SessionListener callback) {
        if (_listeners == null) {
            _listeners = new WeakHashMap<SessionListener, Object>();
        }
        _listeners.put(callback, this);
    }

    @Override
    public void removeSessionListener(SessionListener callback){
        if (_listeners != null) {
            _listeners.remove(callback);
        }
    }

    @Override
    public boolean hasChanges() {
        return false;
    }

    @Override
    public final void commit() throws ORException {
        commit(null);
    }

    /**
     * If calcChanged throws, changed stays null and no postCommit is sent. Once changes are
     * computed, listeners get postCommit in every case, with committed false if gid
     * initialisation, preCommit or doCommit threw. It is synchronized with the other session
     * methods.
     */
    @Override
    public final synchronized void commit(String comment) throws ORException {
        Set<EntityImpl> changed = null;
        boolean committed = false;
        try {
            changed = calcChanged();
            initGid(changed);
            preCommit(changed);
            doCommit(comment);
            committed = true;
        } finally {
            if (changed != null) {
                postCommit(changed, committed);
            }
        }
    }

    /**
     * Each changed entity receives the factory, which is null if setGidFactory was never called.
     */
    private void initGid(Set<EntityImpl> changed) {
        for (EntityImpl entity : changed) {
            entity.initGid(_gidFactory);
        }
    }

    /**
     * Entities that are new, deleting or missing are rejected. Types lacking either workflow
     * attribute are skipped silently, and a taskId of 0 stores null. With the feature check on,
     * the values go through normal entity changes, a release if the entity is released, and a full
     * commit. Otherwise one UpdateCommand goes straight to the handler.
     */
    @Override
    public void updateWorkflowData(Entity entity, Color wfColor, long taskId, String revisionComment) throws ORException {
        final Entity.PersistentState state = entity.getState();
        if (state == Entity.PersistentState.DELETING || state == Entity.PersistentState.NOT_EXISTS || state == Entity.PersistentState.NEW) {
            throw new ORException("The workflow data of the not persistent entity " + entity + " isn't updateable");
        }

        final EntityImpl impl = (EntityImpl) entity;
        // Loads the entity's data before the type checks.
        impl.checkAndLoad();

        // check if entity type contains required data
        final EntityType type = impl.getEntityType();
        if (!type.containsAttribute("wf col") || !type.containsAttribute("wf id")) {
            return;
        }

        // An empty or missing comment is replaced by a fixed default text.
        if (StringUtil.isEmpty(revisionComment)) {
            revisionComment = "cs commit (workflow data)";
        }

        if (TsFeatures.TS_69882.isEnabled()) {
            entity.setValue("wf col", wfColor);
            entity.setValue("wf id", taskId == 0 ? null : taskId);
            // A released entity is passed to release before the commit, so the commit includes
            // that release.
            if (entity.isReleased()) {
                release(entity);
            }
            commit(revisionComment);
        } else {
            final Map<String, Object> changed = new HashMap<String, Object>(2);
            changed.put("wf col", wfColor);
            if (taskId == 0) {
                changed.put("wf id", null);
            } else {
                changed.put("wf id", taskId);
            }

            final Command command = new UpdateCommand(impl.getIdentifier(), changed, true);
            final List<Command> commands = new ArrayList<Command>(1);
            commands.add(command);

            // This commit bypasses the session's change tracking. The in-memory workflow data is
            // set only after it succeeds, so a failing commit leaves the entity unchanged.
            getHandler().commit(commands, 0, revisionComment);

            impl.setWorkflowData(wfColor, taskId);
        }
    }

    @Override
    public final boolean isRelease() {
        return _handler.isRelease();
    }

    @Override
    public Set<Entity> getChanged() {
        return Collections.emptySet();
    }

    @Override
    public boolean hasChangedAfter(Select select, long time) throws ORException {
        return getLastChangeTime(select, time) > time;
    }

    @Override
    public long getLastChangeTime(Select select) throws ORException {
        return getLastChangeTime(select, 0);
    }

    @Override
    public long getLastChangeTime(Select select, long after) throws ORException {
        return _handler.getLastChangeTime(select, after);
    }

    /**
     * Creates a new EntityImpl for each row and adds it to the cache, replacing any cached
     * instance under the same keys. The session time is not updated here.
     */
    public List<Entity> getChangedAfter(Select select, long time) throws ORException {
        final QueryResultList<ResultWrapper> resultList = _handler.getChangedAfter(select, time);
        final int size = resultList.size();
        if (size == 0) {
            return Collections.emptyList();
        }

        final List<Entity> entities = new ArrayList<Entity>(size);

        final EntityTypeImpl entityType = getEntityType(select.getEntityTypeName());
        for (ResultWrapper result : resultList) {
            final EntityImpl entity = new EntityImpl(entityType, result.getDto(), result.getComplexValues(),
                    resultList.getQueryTime(), this);
            addToCache(entity);
            entities.add(entity);
        }

        return entities;
    }

    @Override
    public abstract EntityImpl createEntity(String entityTypeName) throws SchemaException;

    protected abstract Set<EntityImpl> calcChanged();

    protected abstract void doCommit(String comment);

    void signalEntityRollback(EntityImpl entity, boolean rollbackRelations) {
        // default implementation does nothing
    }

    void createAddN2MReferenceCommand(AggregateAttribute attribute, EntityImpl parent, EntityImpl child) {
        throw new UnsupportedOperationException();
    }

    void createAddReferenceCommand(EntityAttribute entityAttribute, EntityImpl parent, EntityImpl child) {
        throw new UnsupportedOperationException();
    }

    void createAddReferenceCommand(ListAttribute attribute, EntityImpl parent, EntityImpl child) {
        throw new UnsupportedOperationException();
    }

    /**
     * Passed to createDeleteReferenceCommand to tell why a reference is removed.
     */
    public enum Reason {
        REMOVE, OVERWRITE_OLD_REFERENCE, DELETE
    }

    /**
     * Deletes the relation to a parent entity
     *
     * @param entityAttribute the attribute of the parent entity containing the child entity
     * @param parent          the parent entity
     * @param child           the child entity
     * @param reason          the reason for removing the reference
     */
    void createDeleteReferenceCommand(EntityAttribute entityAttribute, EntityImpl parent, EntityImpl child, Reason reason) {
        throw new UnsupportedOperationException();
    }

    void createDeleteN2MReferenceCommand(AggregateAttribute attribute, EntityImpl parent, EntityImpl child) {
        throw new UnsupportedOperationException();
    }

    void createDeleteReferenceCommand(ListAttribute attribute, EntityImpl parent, EntityImpl child) {
        throw new UnsupportedOperationException();
    }

    /**
     * A lock-free read of the volatile field.
     */
    final long getSessionTime() {
        return _sessionTime;
    }

    /**
     * A value of -1 clears the query and identifier caches and unsets the time; the key and UUID
     * caches are kept. Any other value is taken only while the time is unset. For example, after
     * setSessionTime(1000) a later setSessionTime(2000) is ignored until a reset.
     */
    synchronized void setSessionTime(long time) {
        if (time == -1) {
            // force reset, clear cache
            if (_queryCache != null) {
                _queryCache.clear();
            }
            _identifierToEntity.clear();
            _sessionTime = -1;
        } else if (_sessionTime == -1) {
            // initialize once
            _sessionTime = time;
        }
    }

    void resetSessionTime() {
        setSessionTime(-1);
    }

    final boolean isTemporal() {
        return getSchema().isTemporal();
    }

    /**
     * Fetches one entity by its key at the session time. One row fills the entity and returns
     * true. No row marks it NOT_EXISTS and returns false, and more rows throw ORException. The
     * entity is not re-added to the cache.
     */
    synchronized boolean load(EntityImpl entity) throws ORException {
        final KeyValue key = entity.getKeyValue(false);
        long sessionTime = getSessionTime();
        if (isTraceEnabled()) {
            trace("LOAD: " + key + " / " + sessionTime);
        }
        final QueryResultList<ResultWrapper> result = _handler.fetchByKeys(Collections.singletonList(key), null,
                sessionTime);
        updateSessionTime(result.getQueryTime());

        if (result.size() == 1) {
            final ResultWrapper wrapper = result.get(0);
            entity.load(wrapper.getDto(), wrapper.getComplexValues(), result.getQueryTime());
            return true;
        } else if (result.isEmpty()) {
            // entity doesn't exist (anymore)
            entity.setState(Entity.PersistentState.NOT_EXISTS);
            return false;
        } else {
            throw new ORException("duplicate entry found for " + key);
        }
    }

    /**
     * Re-reads the entity through a key built from its identifier. On a hit, the cache entries for
     * the old identifier and gid are removed before loading and the entity is re-added afterwards,
     * so stale entries do not linger if loading changes them. More than one row throws; no row
     * marks it NOT_EXISTS and returns false.
     */
    protected boolean refresh(EntityImpl entity) throws ORException {
        final Identifier identifier = entity.getIdentifier();
        if (isTraceEnabled()) {
            trace("REFRESH: " + identifier);
        }
        final KeyValue keyValue = KeyValue.createKeyValue(getSchema(), identifier);
        final QueryResultList<ResultWrapper> result = _handler.fetchByKeys(Collections.singletonList(keyValue),
                Collections.<FetchMode>emptyList(), getSessionTime());
        updateSessionTime(result.getQueryTime());

        if (result.size() > 1) {
            throw new ORException("The system has " + result.size() + " entities '" + identifier.getEntityTypeName() + "' with the key '" + keyValue + '\'');
        }

        if (result.size() == 1) {
            removeFromCache(identifier, entity.getGid());
            final ResultWrapper wrapper = result.get(0);
            entity.load(wrapper.getDto(), wrapper.getComplexValues(), result.getQueryTime());
            addToCache(entity);
            return true;
        }

        entity.setState(Entity.PersistentState.NOT_EXISTS);
        if (isDebugEnabled()) {
            debug("Result set is empty: " + keyValue);
        }
        return false;
    }

    <T> T resolve(EntityImpl parent, AbstractComposedAttribute<T> attribute, ComplexValueProxy proxy) throws ORException {
        if (attribute instanceof EntityAttribute) {
            final EntityTypeImpl targetType = (EntityTypeImpl) attribute.getTargetType();
            final boolean attributeIsOneToOne = ((EntityAttribute) attribute).getForeignKey().isOneToOne();

            if (!attribute.isMainAttribute()) {
                if (attributeIsOneToOne) {
                    final PersistentList list = new PersistentList(parent, attribute.getName(), proxy);
                    if (list.isEmpty()) {
                        return null;
                    }
                    return attribute.getType().cast(list.get(0));
                }
                // find consults the cache, then queries. The owner is set only when an entity is
                // found.
                final EntityImpl res = find(proxy.createKeyValue(targetType));
                if (res != null) {
                    setOwner((EntityAttribute) attribute, parent, res);
                }
                return attribute.getType().cast(res);
            }

            // A main one-to-one attribute is found by key, like the non-main case.
            if (attributeIsOneToOne) {
                final EntityImpl res = find(proxy.createKeyValue(targetType));
                if (res != null) {
                    setOwner((EntityAttribute) attribute, parent, res);
                }
                return attribute.getType().cast(res);
            }

            final SelectImpl select = proxy.createSelect(targetType);
            final QueryResultList<ResultWrapper> results = _handler.executeQuery(select, getSessionTime(), SessionHandler.FetchType.ALL);

            EntityImpl entity = null;
            if (!results.isEmpty()) {
                // The assert runs only with assertions enabled; otherwise extra rows are ignored
                // and the first row is used.
                assert results.size() == 1;
                final ResultWrapper wrapper = results.get(0);
                final IdentifierImpl id = IdentifierImpl.createIdentifier(getSchema(), targetType.getName(), wrapper.getDto());
                // Only the identifier cache is consulted. The session time is pinned only when a
                // new or reloaded entity comes from this row.
                entity = getFromCache(id);
                if (entity == null) {
                    updateSessionTime(results.getQueryTime());
                    entity = updateCache(id, targetType, wrapper, results.getQueryTime());
                }
                else {
                    // re-add the entity so it stays in the cache
                    addToCache(entity);
                }
            }

            // setOwner ignores a null entity, so an empty result is safe here.
            setOwner((EntityAttribute) attribute, parent, entity);
            return attribute.getType().cast(entity);
        } else {
            final PersistentList list = new PersistentList(parent, attribute.getName(), proxy);
            return attribute.getType().cast(list);
        }
    }

    /**
     * Runs the proxy's select at the session time for identities only, without building entities.
     */
    QueryResultList<EntityIdentity> fetchIdentities(final ComplexValueProxy proxy, final EntityType entityType) {
        final SelectImpl select = proxy.createSelect(entityType);
        return _handler.executeQuery(select, getSessionTime(), SessionHandler.FetchType.IDENTITY);
    }

    <T> T resolve(EntityImpl parent, AbstractComposedAttribute<T> attribute, QueryResultList<ResultWrapper> result) {
        final EntityTypeImpl entityType = (EntityTypeImpl) attribute.getTargetType();
        if (attribute instanceof EntityAttribute) {
            if (result.isEmpty()) {
                return null;
            }
            if (result.size() == 1) {
                final EntityImpl entity = updateCache(entityType, result.get(0), result.getQueryTime());
                setOwner((EntityAttribute) attribute, parent, entity);
                return (T) entity;
            }

            // this should never happen
            throw new ORException("More than one entity exist for the attribute: " + attribute.getName());
        }

        final PersistentList list = new PersistentList(parent, attribute.getName());
        for (int i = 0; i < result.size(); i++) {
            final EntityImpl entity = updateCache(entityType, result.get(i), result.getQueryTime());
            list.fill(entity);
        }
        return (T) list;
    }

    void fireChange(EntityImpl entity) {
        // default implementation does nothing
    }

    SessionHandler getHandler() {
        return _handler;
    }

    /**
     * Empties the identifier, key and UUID caches; the query cache is left as is.
     */
    synchronized void clearCache() {
        _identifierToEntity.clear();
        _keyToEntity.clear();
        _uuidToEntity.clear();
    }

    /**
     * Mirrors addToCache: the key entry only if the identifier is valid at the session time, the
     * identifier entry only for temporal schemas, and the UUID entry only when a gid is given.
     */
    synchronized void removeFromCache(Identifier identifier, UUID gid) {
        if (isValid(identifier)) {
            final KeyValue key = KeyValue.createKeyValue(getSchema(), identifier);
            _keyToEntity.remove(key);
        }
        if (isTemporal()) {
            _identifierToEntity.remove(identifier);
        }
        if (gid != null) {
            _uuidToEntity.remove(gid);
        }
    }

    /**
     * Ownership is set only for aggregate-by-value main attributes.
     */
    void setOwner(EntityAttribute attribute, EntityImpl parent, EntityImpl entity) {
        if (entity != null && attribute.isAggregateByValue() && attribute.isMainAttribute()) {
            entity.setOwner(parent);
        }
    }

    /**
     * Key and UUID entries require an identifier valid at the session time, so outdated versions
     * land only in the identifier cache, and only for temporal schemas. A valid entity must have a
     * key value, or requireNonNull throws NullPointerException.
     */
    final synchronized void addToCache(EntityImpl entity) {
        final Identifier identifier = entity.getIdentifier();
        if (isValid(identifier)) {
            final KeyValue key = Objects.requireNonNull(entity.getKeyValue());
            _keyToEntity.set(key, entity);
        }
        if (isTemporal()) {
            _identifierToEntity.set(identifier, entity);
        }

        // Uses the UUID only if it is already loaded, so caching does not trigger a load.
        final UUID uuid = entity.getUUIDifLoaded();
        if (uuid != null && isValid(identifier)) {
            _uuidToEntity.set(uuid, entity);
        }
    }

    /**
     * Returns the hit without validation, even if the entity no longer exists.
     */
    synchronized EntityImpl getFromCache(Identifier identifier) {
        return _identifierToEntity.get(identifier);
    }

    private synchronized EntityImpl getFromCache(KeyValue key) {
        EntityImpl entity = _keyToEntity.get(key);
        return validateCacheElement(entity);
    }

    /**
     * The gid check makes sure an entity whose gid differs from the requested one is not returned;
     * such a hit gives null.
     */
    synchronized EntityImpl getFromCache(UUID uuid) {
        EntityImpl entity = _uuidToEntity.get(uuid);
        entity = validateCacheElement(entity);
        if (entity != null && uuid.equals(entity.getGid())) {
            return entity;
        } else {
            return null;
        }
    }

    /**
     * checkAndLoad may query the handler. An entity found to be NOT_EXISTS is treated as a miss.
     */
    private EntityImpl validateCacheElement(EntityImpl entity) {
        if (entity != null) {
            entity.checkAndLoad();
            if (entity.getState() == Entity.PersistentState.NOT_EXISTS) {
                return null;
            }
        }
        return entity;
    }

    /**
     * Builds the identifier from the row's DTO before reusing or creating the entity.
     */
    EntityImpl updateCache(EntityTypeImpl entityType, ResultWrapper wrapper, long time) {
        return updateCache(IdentifierImpl.createIdentifier(getSchema(), entityType.getName(), wrapper.getDto()), entityType, wrapper, time);
    }

    /**
     * Reuses an instance from the identifier cache, or else the key cache, and reloads it with the
     * row so holders of that instance see the new values; otherwise it creates one. In both cases
     * the entity is re-added to the caches. This key lookup skips validation.
     */
    private synchronized EntityImpl updateCache(IdentifierImpl id, EntityTypeImpl entityType, ResultWrapper wrapper, long time) {
        EntityImpl entity = _identifierToEntity.get(id);
        if (entity == null) {
            entity = _keyToEntity.get(KeyValue.createKeyValue(getSchema(), id));
        }
        if (entity == null) {
            entity = new EntityImpl(id, entityType, wrapper.getDto(), wrapper.getComplexValues(),
                    time, this);
        } else {
            entity.load(wrapper.getDto(), wrapper.getComplexValues(), time);
        }
        addToCache(entity);
        return entity;
    }

    /**
     * Pins the session time from the first query result and ignores later calls. The unlocked
     * check is repeated under the lock in setSessionTime.
     */
    void updateSessionTime(long time) {
        if (_sessionTime == -1) {
            setSessionTime(time);
        }
    }

    /**
     * A non-temporal identifier is always valid. With the time unset, only a version whose validTo
     * is Long.MAX_VALUE counts. Otherwise validFrom <= time < validTo must hold: for validFrom 100
     * and validTo 200, time 150 is valid but 200 is not.
     */
    private boolean isValid(Identifier identifier) {
        if (identifier instanceof TemporalIdentifier) {
            TemporalIdentifier tid = (TemporalIdentifier) identifier;

            final long time = getSessionTime();
            final long validTo = getValidTo(tid);

            if (time < 0) {
                return validTo == Long.MAX_VALUE;
            } else {
                return tid.getValidFrom() <= time && time < validTo;
            }
        } else {
            return true;
        }
    }

    /**
     * Release sessions use the release end instead of the validity end.
     */
    private long getValidTo(TemporalIdentifier tid) {
        if (isRelease()) {
            return tid.getReleaseTo();
        } else {
            return tid.getValidTo();
        }
    }

    /**
     * Listeners are told only about a non-empty change set.
     */
    private void preCommit(Set<EntityImpl> changed) {
        if (!changed.isEmpty() && _listeners != null) {
            for (SessionListener listener : _listeners.keySet()) {
                listener.preCommit(changed);
            }
        }
    }

    private void postCommit(Set<EntityImpl> changed, boolean committed) {
        if (!changed.isEmpty() && _listeners != null) {
            for (SessionListener listener : _listeners.keySet()) {
                listener.postCommit(changed, committed);
            }
        }
    }

    @Override
    public EntityList createEntityList(List<KeyValue> ids) {
        return new EntityListImpl(ids, getSessionTime(), DEF_BLOCK_SIZE, Collections.<FetchMode>emptyList());
    }

    @Override
    public String toString() {
        return super.toString() + "{sessionTime=" + getSessionTime() + ", handler=" + _handler + '}';
    }

    /**
     * Fetches all gids in one handler call and places each entity at the first index of its gid. A
     * second pass copies it to later duplicates, so gids [a, b, a] with rows for a and b give [A,
     * B, A]. A gid without a row stays null.
     */
    Entity[] load(EntityTypeImpl entityType, final List<UUID> gids, final long queryTime) {
        // prepare result array
        final Entity[] result = new Entity[gids.size()];

        // create entity list
        final List<FetchMode> fetchModes = Collections.emptyList();

        // fetch data from server and fill cache
        final QueryResultList<ResultWrapper> qr = _handler.fetchByGids(entityType.getName(), gids, fetchModes, queryTime);
        for (ResultWrapper resultWrapper : qr) {
            final Entity entity = updateCache(entityType, resultWrapper, queryTime);
            final UUID gid = entity.getGid();
            final int index = gids.indexOf(gid);
            if (index != -1) {
                result[index] = entity;
            }
        }

        // fill duplicates indexes
        for (int i = 0; i < result.length; ++i) {
            if (result[i] == null) {
                final int index = gids.indexOf(gids.get(i));
                if (index < i) {
                    result[i] = result[index];
                }
            }
        }

        return result;
    }

    /**
     * Synchronized so that a commit, which also holds the lock, sees a complete factory.
     */
    public synchronized void setGidFactory(Generator<UUID> gidFactory) {
        _gidFactory = gidFactory;
    }

    /**
     * A lazy list keyed by KeyValue that fetches blocks through fetchByKeys at a fixed query time.
     * A key value may wrap an Entity object itself (see getId), which then serves as its own cache
     * entry.
     */
    private final class EntityListImpl extends AbstractLazyList<KeyValue, Entity> implements EntityList {

        /**
         * Fetch modes applied to every block fetch of this list.
         */
        private final List<FetchMode> _fetchModes;
        /**
         * Time at which every block is read, so all entities of the list show the same point in
         * time.
         */
        private final long _queryTime;

        EntityListImpl(List<KeyValue> ids, long queryTime, int blockSize, List<FetchMode> fetchModes) {
            super(ids, blockSize);
            _fetchModes = fetchModes;
            _queryTime = queryTime;
        }

        @Override
        public void removeOnly(final int index) {
            super.removeOnly(index);
        }

        /**
         * A null from the lazy list means the fetch supplied no entity for this key. It throws
         * IllegalStateException naming the key and query time instead of returning null.
         */
        @Override
        public Entity get(int index) {
            final Entity entity = super.get(index);
            if (entity == null) {
                throw new IllegalStateException("failed to load " + getId(index) + ", query time = " + _queryTime);
            }
            return entity;
        }

        /**
         * The type comes from the first key, so a block is treated as one entity type. Placement
         * and duplicate filling work as in load(EntityTypeImpl, List, long).
         */
        @Override
        protected Entity[] fetch(List<KeyValue> keyValues) {
            // get entity type
            final EntityTypeImpl entityType = getEntityType(keyValues.get(0).getEntityTypeName());

            // prepare result array
            final Entity[] result = new Entity[keyValues.size()];

            // fetch data from server and fill cache
            final QueryResultList<ResultWrapper> qr = _handler.fetchByKeys(keyValues, _fetchModes, _queryTime);
            for (ResultWrapper resultWrapper : qr) {
                final EntityImpl entity = updateCache(entityType, resultWrapper, _queryTime);
                // A row whose key value is not in the block, by KeyValue equality, is dropped.
                final int index = keyValues.indexOf(entity.getKeyValue());
                if (index != -1) {
                    result[index] = entity;
                }
            }

            // fill duplicates indexes
            for (int i = 0; i < result.length; ++i) {
                if (result[i] == null) {
                    final int index = keyValues.indexOf(keyValues.get(i));
                    if (index < i) {
                        result[i] = result[index];
                    }
                }
            }

            return result;
        }

        @Override
        protected KeyValue getId(Entity entity) {
            final KeyValue value = entity.getKeyValue();
            if (value == null) {
                return new KeyValue(entity.getEntityType().getName(), entity);
            }
            return value;
        }

        @Override
        protected Entity getIfCached(KeyValue keyValue) {
            // check if key value contains an entity object
            if (keyValue.getValue(0) instanceof Entity) {
                return (Entity) keyValue.getValue(0);
            }

            // otherwise look up the session cache
            return AbstractSession.this.getFromCache(keyValue);
        }

        @Override
        public KeyValue getKeyValue(final int index) {
            final KeyValue keyValue = getId(index);
            Object firstKey = keyValue.getValue(0);
            if (firstKey instanceof Entity) {
                return ((Entity) firstKey).getKeyValue();
            }
            return keyValue;
        }
    }

}
