/*
 * Keeps the four gid tables of the FS_GID registry namespace in step, covering id providers,
 * entities, schema tables and schema columns, and caches what it reads. Each table holds an entry
 * under a composite primary key plus a UUID gid, so entries can be found either by their natural
 * key or by gid. Every lookup first tries one of two shared caches, then reads the registry and
 * caches the result. Writes and deletes first evict the affected cached entries and then change
 * the registry through RegistryManager. setGidEntry rejects conflicting entries unless forced.
 * Schema-wide updates and deletes run as RegistryOperation objects inside the registry.
 */
package de.galbevo.firstspirit.common;

import de.galbevo.common.util.Cache;
import de.galbevo.common.util.CompositeIterator;
import de.galbevo.common.util.Objects;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.manager.RegistryManager;
import de.galbevo.firstspirit.registry.DuplicateKeyException;
import de.galbevo.firstspirit.registry.Key;
import de.galbevo.firstspirit.registry.Registry;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.registry.RegistryOperation;
import de.galbevo.firstspirit.registry.Transaction;
import de.galbevo.firstspirit.registry.ValueListener;
import de.galbevo.firstspirit.registry.ValueMap;
import de.galbevo.firstspirit.registry.key.CompositeKey;
import de.galbevo.firstspirit.registry.key.CompositeValue;
import de.galbevo.firstspirit.registry.key.UUIDKey;
import de.galbevo.firstspirit.registry.operation.schema.UpdateColumnsOperation;
import de.galbevo.firstspirit.registry.operation.schema.UpdateTablesOperation;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.or.impl.OrUtil;
import de.galbevo.or.schema.Column;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Provides access to the gid registry.
 *
 */
public class GidRegistry
{
  /**
   * Namespace passed to every registry call in this class, to DeleteSchema and to
   * GidRegistryInitializer.
   */
  public static final String GID_REGISTRY_NAME = "FS_GID";

  static final String IDPROVIDER_KEY_NAME = "id_key";
  static final String ENTITY_KEY_NAME = "entity_key";
  static final String UUID_KEY_NAME = "uuid";
  public static final String IDPROVIDER_DB_NAME = "idprovider_gid";
  public static final String ENTITY_DB_NAME = "entity_gid";
  static final String SCHEMA_TABLE_KEY_NAME = "schema_table_key";
  static final String SCHEMA_COLUMN_KEY_NAME = "schema_column_key";
  public static final String SCHEMA_TABLE_DB_NAME = "schema_table_gid";
  public static final String SCHEMA_COLUMN_DB_NAME = "schema_column_gid";

  /**
   * Primary key of the id provider table: the store type name, then the element id, as built by
   * the lookup below and by IdProviderGidEntry.
   */
  static final CompositeKey IDPROVIDER_KEY = new CompositeKey(IDPROVIDER_KEY_NAME, String.class, Long.class);
  /**
   * Primary key of the entity table: schema id, table name and entity id. The lookup by key
   * lowercases the table name before building the value.
   */
  public static final CompositeKey ENTITY_KEY = new CompositeKey(ENTITY_KEY_NAME, Long.class, String.class, Long.class);
  /**
   * Second key of all four tables, so any entry can be found by its gid alone, as getGidEntryByGid
   * does.
   */
  public static final UUIDKey UUID_KEY = new UUIDKey(UUID_KEY_NAME);
  /** schema id, table name */
  public static final CompositeKey SCHEMA_TABLE_KEY = new CompositeKey(SCHEMA_TABLE_KEY_NAME, Long.class, String.class);
  /** schema id, table name, column name */
  public static final CompositeKey SCHEMA_COLUMN_KEY = new CompositeKey(SCHEMA_COLUMN_KEY_NAME, Long.class, String.class, String.class);

  /**
   * Reads pass only the project id. Writes, removals and operations also pass the session id.
   */
  private final RegistryManager _registryManager;
  private final long _projectId;
  private final long _sessionId;

  /**
   * Both caches are shared by all four entry types. updateCache and removeFromCache keep one entry
   * in both caches, under its composite value and under its gid. Each lookup therefore checks the
   * cached object's type before returning it.
   */
  private final Cache<CompositeValue, GidEntry> _entryByKeyCache;
  private final Cache<UUID, GidEntry> _entryByUuidCache;

  public GidRegistry(final RegistryManager registryManager, final long projectId, final long sessionId)
  {
    _registryManager = registryManager;
    _projectId = projectId;
    _sessionId = sessionId;

    // The factory receives 512 for each of the two caches.
    _entryByKeyCache = Cache.Factory.create(512);
    _entryByUuidCache = Cache.Factory.create(512);
  }

  public EntityGidEntry getEntityGidEntry(final UUID gid)
  {
    // A cached entry for this gid that has another type is ignored, and the entity table is
    // queried instead.
    return getEntityGidEntry(_entryByUuidCache, UUID_KEY, gid);
  }

  public EntityGidEntry getEntityGidEntry(final long schemaId, final String dbTableName, final long entityId)
  {
    // The table name is lowercased with the English locale, so "Orders" and "orders" give the same
    // key, for example (7, "orders", 42).
    return getEntityGidEntry(_entryByKeyCache, ENTITY_KEY, new CompositeValue(schemaId, dbTableName.toLowerCase(Locale.ENGLISH), entityId));
  }

  public IdProviderGidEntry getIdProviderGidEntry(final UUID gid)
  {
    return getIdProviderGidEntry(_entryByUuidCache, UUID_KEY, gid);
  }

  public IdProviderGidEntry getIdProviderGidEntry(final Store.Type storeType, final long elementId)
  {
    // Builds the same key value that IdProviderGidEntry keeps as its primary key: the store type
    // name plus the element id.
    return getIdProviderGidEntry(_entryByKeyCache, IDPROVIDER_KEY, new CompositeValue(storeType.getName(), elementId));
  }

  public SchemaTableGidEntry getSchemaTableGidEntry(final UUID gid)
  {
    return getSchemaTableGidEntry(_entryByUuidCache, UUID_KEY, gid);
  }

  public SchemaTableGidEntry getSchemaTableGidEntry(final long schemaId, final String tableName)
  {
    return getSchemaTableGidEntry(_entryByKeyCache, SCHEMA_TABLE_KEY, new CompositeValue(schemaId, tableName));
  }

  public SchemaColumnGidEntry getSchemaColumnGidEntry(final UUID gid)
  {
    return getSchemaColumnGidEntry(_entryByUuidCache, UUID_KEY, gid);
  }

  public SchemaColumnGidEntry getSchemaColumnGidEntry(final long schemaId, final String tableName, final String columnName)
  {
    return getSchemaColumnGidEntry(_entryByKeyCache, SCHEMA_COLUMN_KEY, new CompositeValue(schemaId, tableName, columnName));
  }

  /**
   * Creates a random gid for an element that is not yet used by any entry.
   */
  public UUID createUuidForElement(final Store.Type storeType, final long elementId, final String uid)
  {
    // Draws random UUIDs until none of the four tables holds one. Each probe reads the registry
    // directly and does not trust the cache.
    UUID uuid = UUID.randomUUID();
    while (getGidEntryByGid(uuid) != null)
    {
      uuid = UUID.randomUUID();
    }
    return uuid;
  }

  public void deleteSchemaTableGidEntry(final SchemaTableGidEntry gidEntry)
  {
    deleteGidEntry(gidEntry, SCHEMA_TABLE_DB_NAME);
  }

  public void deleteSchemaColumnGidEntry(final SchemaColumnGidEntry gidEntry)
  {
    deleteGidEntry(gidEntry, SCHEMA_COLUMN_DB_NAME);
  }

  public void deleteEntityGidEntry(final EntityGidEntry gidEntry)
  {
    deleteGidEntry(gidEntry, ENTITY_DB_NAME);
  }

  /**
   * Keeps the table and column entries of the schema whose names are given and removes the others
   * of that schema.
   */
  public void updateSchema(final long schemaId, final Set<String> tableNames, final Set<Pair<String, String>> columnKeys)
  {
    try
    {
      // Evicts the schema's cached table and column entries from both caches before the registry
      // changes them, so later lookups read the new state.
      final CompositeIterator<GidEntry> cacheIterator = new CompositeIterator<GidEntry>(_entryByKeyCache.values(), _entryByUuidCache.values());
      while (cacheIterator.hasNext())
      {
        final GidEntry entry = cacheIterator.next();
        if ((entry instanceof SchemaTableGidEntry && ((SchemaTableGidEntry) entry).getSchemaId().longValue() == schemaId)
            || (entry instanceof SchemaColumnGidEntry && ((SchemaColumnGidEntry) entry).getSchemaId().longValue() == schemaId))
        {
          removeFromCache(entry);
        }
      }

      // Both operations go to the registry in one call, tables first and then columns.
      final Collection<RegistryOperation<?>> operations = new ArrayList<RegistryOperation<?>>(2);
      operations.add(new UpdateTablesOperation(schemaId, tableNames));
      operations.add(new UpdateColumnsOperation(schemaId, columnKeys));
      _registryManager.call(_projectId, _sessionId, operations);
    }
    catch (RegistryException e)
    {
      // Registry failures surface as an unchecked IllegalStateException that keeps the cause.
      throw new IllegalStateException("error accessing gid registry (schema dbs) - " + e, e);
    }
  }

  private void deleteGidEntry(final GidEntry gidEntry, final String dbName)
  {
    try
    {
      // The cache is cleared first. If the removal then fails, the next lookup simply reads the
      // registry again.
      removeFromCache(gidEntry);
      // Removes by the table's primary key, using the entry's composite value as the key value.
      _registryManager.removeValue(_projectId, _sessionId, GID_REGISTRY_NAME, dbName, gidEntry.getValueMap().getPrimaryKey(), gidEntry.toCompositeValue());
    }
    catch (RegistryException e)
    {
      throw new IllegalStateException("Error deleting gid entry: '" + gidEntry + "' - " + e, e);
    }
  }

  public void deleteSchema(final long schemaId)
  {
    try
    {
      // Only entity entries of this schema are evicted. Table and column entries are left alone.
      final CompositeIterator<GidEntry> cacheIterator = new CompositeIterator<GidEntry>(_entryByKeyCache.values(), _entryByUuidCache.values());
      while (cacheIterator.hasNext())
      {
        final GidEntry entry = cacheIterator.next();
        if (entry instanceof EntityGidEntry)
        {
          final EntityGidEntry entityEntry = (EntityGidEntry) entry;
          if (entityEntry.getSchemaId().longValue() == schemaId)
          {
            removeFromCache(entityEntry);
          }
        }
      }

      final Collection<RegistryOperation<?>> operations = new ArrayList<RegistryOperation<?>>(1);
      // The actual deletion runs inside the registry as a DeleteSchema operation, which iterates
      // the entity table there.
      operations.add(new DeleteSchema(schemaId));
      _registryManager.call(_projectId, _sessionId, operations);
    }
    catch (RegistryException e)
    {
      throw new IllegalStateException("error accessing gid registry (entity db) - " + e, e);
    }
  }

  public void setGidEntry(final GidRegistry.GidEntry gidEntry)
  {
    // Non-forced write: conflicting entries are rejected rather than overwritten.
    setGidEntry(gidEntry, false);
  }

  public void setIdProviderGidEntry(final IdProviderGidEntry gidEntry, final boolean force)
  {
    setGidEntry(gidEntry, force);
  }

  public void deleteIdProviderGidEntry(final IdProviderGidEntry gidEntry)
  {
    try
    {
      CompositeValue keyValue = gidEntry.toCompositeValue();
      removeFromCache(gidEntry);
      _registryManager.removeValue(_projectId, _sessionId, GID_REGISTRY_NAME, IDPROVIDER_DB_NAME, gidEntry.getValueMap().getPrimaryKey(), keyValue);
    }
    catch (RegistryException e)
    {
      throw new IllegalStateException("Error deleting gid entry: '" + gidEntry + "' - " + e, e);
    }
  }

  public void setGidEntry(final GidRegistry.GidEntry gidEntry, final boolean force)
  {
    // Without force, two checks run before writing. The first looks for an entry with the same
    // natural key, the second for one with the same gid. Entries whose gid OrUtil.isInvalidGid
    // flags do not count as conflicts.
    if (!force)
    {
      // 1st check: combination store-type/element-id for idprovider-entries - combination schema-id/table-name/entity-id for entities
      GidEntry existing = removeFromCache(getGidEntryByKey(gidEntry));
      if (existing != null && !OrUtil.isInvalidGid(existing.getGid()))
      {
        // An equal entry is already stored, so nothing is written and no error is raised.
        if (Objects.equal(existing, gidEntry))
        {
          // An entry is already registered for the given gid with identical values.
          return;
        }
        throw new DuplicateGidException("Entry already exits with different gid '" + existing.getGid() + "': " + gidEntry + ", " + existing, existing.getGid());
      }

      // 2nd check: gid
      existing = removeFromCache(getGidEntryByGid(gidEntry));
      if (existing != null && !OrUtil.isInvalidGid(existing.getGid()))
      {
        if (Objects.equal(existing, gidEntry))
        {
          // An entry is already registered with identical values. This is tolerated.
          return;
        }
        throw new DuplicateGidException("Entry with gid '" + gidEntry.getGid() + "' already exists: " + existing + ", " + gidEntry, gidEntry.getGid());
      }
    }
    else
    {
      // With force, only the cached entry under the same key is evicted, and the force flag is
      // handed on to setValue.
      removeFromCache(getGidEntryByKey(gidEntry));
    }

    final CompositeValue compositeValue = gidEntry.toCompositeValue();
    // The primary key type comes from the entry's type, and the gid is stored under "uuid" so that
    // UUID_KEY can find it.
    final ValueMap<CompositeValue> valueMap = new ValueMap<CompositeValue>(getKey(gidEntry.getType()), compositeValue);
    valueMap.put(UUID_KEY_NAME, gidEntry.getGid());

    try
    {
      // Each of the four Type constants maps to its own table in the same namespace.
      switch (gidEntry.getType())
      {
        case IDPROVIDER:
          _registryManager.setValue(_projectId, _sessionId, GID_REGISTRY_NAME, IDPROVIDER_DB_NAME, valueMap, force);
          break;
        case ENTITY:
          _registryManager.setValue(_projectId, _sessionId, GID_REGISTRY_NAME, ENTITY_DB_NAME, valueMap, force);
          break;
        case SCHEMA_TABLE:
          _registryManager.setValue(_projectId, _sessionId, GID_REGISTRY_NAME, SCHEMA_TABLE_DB_NAME, valueMap, force);
          break;
        case SCHEMA_COLUMN:
          _registryManager.setValue(_projectId, _sessionId, GID_REGISTRY_NAME, SCHEMA_COLUMN_DB_NAME, valueMap, force);
          break;
      }

      // Evicted after the write so the next lookup loads the stored state instead of an older
      // cached object.
      removeFromCache(gidEntry);
    }
    catch (ConcurrentModificationException ex)
    {
      // A concurrent write or duplicate key during setValue is reported as a DuplicateGidException
      // that carries the gid.
      throw new DuplicateGidException("Duplicate gid entry '" + gidEntry + "' - " + ex, ex, gidEntry.getGid());
    }
    catch (DuplicateKeyException ex)
    {
      throw new DuplicateGidException("Duplicate gid entry '" + gidEntry + "' - " + ex, ex, gidEntry.getGid());
    }
    catch (RegistryException ex)
    {
      // Any other registry failure becomes an IllegalStateException.
      throw new IllegalStateException("Error writing gid entry '" + gidEntry + "' - " + ex, ex);
    }
  }

  private static CompositeKey getKey(final GidEntry.Type type)
  {
    // Anything that is not ENTITY, SCHEMA_TABLE or SCHEMA_COLUMN falls to the id provider key.
    switch (type)
    {
      case ENTITY:
        return ENTITY_KEY;
      case SCHEMA_TABLE:
        return SCHEMA_TABLE_KEY;
      case SCHEMA_COLUMN:
        return SCHEMA_COLUMN_KEY;
      default:
        return IDPROVIDER_KEY;
    }
  }

  private GidEntry getGidEntryByKey(final GidEntry gidEntry)
  {
    // Passes a null cache, so the lookup always reads the registry. It still caches the result
    // through updateCache.
    switch (gidEntry.getType())
    {
      case ENTITY:
        return getEntityGidEntry((Cache<CompositeValue, GidEntry>) null, ENTITY_KEY, gidEntry.toCompositeValue());
      case SCHEMA_TABLE:
        return getSchemaTableGidEntry((Cache<CompositeValue, GidEntry>) null, SCHEMA_TABLE_KEY, gidEntry.toCompositeValue());
      case SCHEMA_COLUMN:
        return getSchemaColumnGidEntry((Cache<CompositeValue, GidEntry>) null, SCHEMA_COLUMN_KEY, gidEntry.toCompositeValue());
      default:
        return getIdProviderGidEntry((Cache<CompositeValue, GidEntry>) null, IDPROVIDER_KEY, gidEntry.toCompositeValue());
    }
  }

  private GidEntry getGidEntryByGid(final GidEntry gidEntry)
  {
    return getGidEntryByGid(gidEntry.getGid());
  }

  private GidEntry getGidEntryByGid(final UUID gid)
  {
    // First match wins. A gid is looked up in the entity table, then schema tables, then schema
    // columns, then id providers.
    GidEntry entry = getEntityGidEntry((Cache<UUID, GidEntry>) null, UUID_KEY, gid);
    if (entry == null)
    {
      entry = getSchemaTableGidEntry((Cache<UUID, GidEntry>) null, UUID_KEY, gid);
    }
    if (entry == null)
    {
      entry = getSchemaColumnGidEntry((Cache<UUID, GidEntry>) null, UUID_KEY, gid);
    }
    if (entry == null)
    {
      entry = getIdProviderGidEntry((Cache<UUID, GidEntry>) null, UUID_KEY, gid);
    }
    return entry;
  }

  /**
   * All four typed lookups follow the same pattern. A cache hit of the right type is returned.
   * Otherwise the first matching registry value is wrapped and cached. A miss returns null and is
   * not cached, so the next call queries the registry again.
   */
  private <T> SchemaTableGidEntry getSchemaTableGidEntry(final Cache<T, GidEntry> cache, final Key<T> keyType, final T keyValue)
  {
    try
    {
      if (cache != null)
      {
        GidEntry entry = cache.get(keyValue);
        if (entry instanceof SchemaTableGidEntry)
        {
          return (SchemaTableGidEntry) entry;
        }
      }
      final ValueMap<?> values = _registryManager.getFirstValue(_projectId, GID_REGISTRY_NAME, SCHEMA_TABLE_DB_NAME, keyType, keyValue);
      return updateCache(values != null ? new SchemaTableGidEntry((ValueMap<CompositeValue>) values) : null);
    }
    catch (RegistryException e)
    {
      throw new IllegalStateException("Error accessing gid registry (schema table db) - " + e, e);
    }
  }

  private <T> SchemaColumnGidEntry getSchemaColumnGidEntry(final Cache<T, GidEntry> cache, final Key<T> keyType, final T keyValue)
  {
    try
    {
      if (cache != null)
      {
        GidEntry entry = cache.get(keyValue);
        if (entry instanceof SchemaColumnGidEntry)
        {
          return (SchemaColumnGidEntry) entry;
        }
      }
      final ValueMap<?> values = _registryManager.getFirstValue(_projectId, GID_REGISTRY_NAME, SCHEMA_COLUMN_DB_NAME, keyType, keyValue);
      return updateCache(values != null ? new SchemaColumnGidEntry((ValueMap<CompositeValue>) values) : null);
    }
    catch (RegistryException e)
    {
      throw new IllegalStateException("Error accessing gid registry (schema column db) - " + e, e);
    }
  }

  private <T> IdProviderGidEntry getIdProviderGidEntry(final Cache<T, GidEntry> cache, final Key<T> keyType, final T keyValue)
  {
    try
    {
      if (cache != null)
      {
        GidEntry entry = cache.get(keyValue);
        if (entry instanceof IdProviderGidEntry)
        {
          return (IdProviderGidEntry) entry;
        }
      }
      return updateCache(createIdProviderGidEntry(_registryManager.getFirstValue(_projectId, GID_REGISTRY_NAME, IDPROVIDER_DB_NAME, keyType, keyValue)));
    }
    catch (RegistryException e)
    {
      throw new IllegalStateException("Error accessing gid registry (idprovider db) - " + e, e);
    }
  }

  private <T> EntityGidEntry getEntityGidEntry(final Cache<T, GidEntry> cache, final Key<T> keyType, final T keyValue)
  {
    try
    {
      if (cache != null)
      {
        GidEntry entry = cache.get(keyValue);
        if (entry instanceof EntityGidEntry)
        {
          return (EntityGidEntry) entry;
        }
      }
      return updateCache(createEntityGidEntry(_registryManager.getFirstValue(_projectId, GID_REGISTRY_NAME, ENTITY_DB_NAME, keyType, keyValue)));
    }
    catch (RegistryException e)
    {
      throw new IllegalStateException("Error accessing gid registry (entity db) - " + e, e);
    }
  }

  /**
   * Stores the entry in both caches. A null argument is passed through unchanged, which lets
   * lookups return the result directly.
   */
  private <T extends GidEntry> T updateCache(final T entry)
  {
    if (entry != null)
    {
      _entryByKeyCache.set(entry.toCompositeValue(), entry);
      _entryByUuidCache.set(entry.getGid(), entry);
    }
    return entry;
  }

  /**
   * Returns its argument, so callers can evict and inspect in one expression. Null is ignored.
   */
  private <T extends GidEntry> T removeFromCache(final T entry)
  {
    if (entry != null)
    {
      _entryByKeyCache.remove(entry.toCompositeValue());
      _entryByUuidCache.remove(entry.getGid());
    }
    return entry;
  }

  private static IdProviderGidEntry createIdProviderGidEntry(final ValueMap<?> values)
  {
    if (values != null)
    {
      return new IdProviderGidEntry((ValueMap<CompositeValue>) values);
    }
    return null;
  }

  private static EntityGidEntry createEntityGidEntry(final ValueMap<?> values)
  {
    if (values != null)
    {
      return new EntityGidEntry((ValueMap<CompositeValue>) values);
    }
    return null;
  }

  /**
   * Base of all gid entries. It wraps the ValueMap as stored in the registry, whose primary key
   * value is the entry's natural key and whose "uuid" value is the gid.
   */
  public abstract static class GidEntry
  {
    private final ValueMap<CompositeValue> _valueMap;

    GidEntry(ValueMap<CompositeValue> valueMap)
    {
      _valueMap = valueMap;
    }

    ValueMap<CompositeValue> getValueMap()
    {
      return _valueMap;
    }

    /**
     * @return whether a gid is stored in this entry
     */
    public final boolean hasGid()
    {
      // Check this before getGid, which throws when the map has no gid.
      return _valueMap.get(UUID_KEY_NAME) != null;
    }

    public final UUID getGid()
    {
      // Throws NullPointerException when the map holds no "uuid" value.
      return java.util.Objects.requireNonNull((UUID) _valueMap.get(UUID_KEY_NAME));
    }

    public abstract Type getType();

    public abstract CompositeValue toCompositeValue();

    /**
     * Links each entry type to the class of object its gid identifies, as returned by
     * getEntryClass.
     */
    public enum Type
    {
      ENTITY(Entity.class),
      IDPROVIDER(IDProvider.class),
      SCHEMA_TABLE(Table.class),
      SCHEMA_COLUMN(Column.class);

      private final Class<?> _entryClass;

      Type(final Class<?> entryClass)
      {
        _entryClass = entryClass;
      }

      public Class<?> getEntryClass()
      {
        return _entryClass;
      }
    }
  }

  /**
   * Registry-side operation that removes all entity gid entries of one schema and returns how many
   * it removed. It acts as its own listener for the value iteration.
   */
  public static class DeleteSchema extends RegistryOperation<Long> implements ValueListener
  {
    private static final long serialVersionUID = 1L;

    private final long _schemaId;
    /**
     * Transient: these fields are not part of the serialized operation and are only set while
     * execute runs.
     */
    private transient Registry _registry;
    private transient Transaction _transaction;
    private transient long _counter;

    DeleteSchema(final long schemaId)
    {
      super(GID_REGISTRY_NAME, ENTITY_DB_NAME);
      _schemaId = schemaId;
    }

    @Override
    public Long execute(final ManagerHost host, final long sessionId, final Registry registry, final Transaction transaction) throws RegistryException
    {
      _registry = registry;
      _transaction = transaction;
      _counter = 0;
      // Iteration starts at the key value (schemaId, "", 0) of the entity table, before any real
      // entry of that schema, and hands each value to nextValue.
      registry.iterateValues(GID_REGISTRY_NAME, ENTITY_DB_NAME, ENTITY_KEY, new CompositeValue(_schemaId, "", 0l), this, true, transaction);
      // Returns the number of entries that nextValue removed during this run.
      return _counter;
    }

    @Override
    public Class<Long> getResultType()
    {
      return Long.class;
    }

    @Override
    public boolean nextValue(final ValueMap<?> value) throws IOException
    {
      final EntityGidEntry gidEntry = new EntityGidEntry((ValueMap<CompositeValue>) value);
      // An entry of another schema is left untouched and false is returned.
      if (gidEntry.getSchemaId().longValue() != _schemaId)
      {
        return false;
      }

      try
      {
        // Removes the entry by its gid inside the operation's transaction, then counts it.
        _registry.removeValue(GID_REGISTRY_NAME, ENTITY_DB_NAME, UUID_KEY, gidEntry.getGid(), _transaction);
        _counter++;
        return true;
      }
      catch (RegistryException e)
      {
        // nextValue may only throw IOException, so the registry failure is wrapped with its cause.
        throw new IOException("Error deleting entry " + gidEntry + " - " + e, e);
      }
    }
  }
}
