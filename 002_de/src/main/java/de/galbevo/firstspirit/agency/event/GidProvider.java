/*
 * Looks up, and on demand creates, the global UUIDs that a project's gid registry links to store
 * elements and to database entities. Element ids are keyed by store type and node id. Entity ids
 * are keyed by schema id, table name and entity id. The create paths write an entry and then read
 * it back from the registry, so the caller gets whatever the registry holds even when another
 * writer's entry wins. Entry writes are synchronized on the registry instance.
 */
package de.galbevo.firstspirit.agency.event;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.contentstore.Dataset;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.common.DuplicateGidException;
import de.galbevo.firstspirit.common.EntityGidEntry;
import de.galbevo.firstspirit.common.GidRegistry;
import de.galbevo.firstspirit.common.IdProviderGidEntry;
import de.galbevo.firstspirit.io.OrSessionFactory;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.RegistryManager;
import de.galbevo.firstspirit.manager.SessionHandlerIdentifier;
import de.galbevo.firstspirit.store.access.nexport.sync.SyncUtil;
import de.galbevo.or.ORException;
import de.galbevo.or.Session;
import de.galbevo.or.impl.OrUtil;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Identifier;
import de.galbevo.or.schema.TemporalIdentifier;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class GidProvider
{
  protected static final Class<GidProvider> LOGGER = GidProvider.class;
  private final long _projectId;
  private final OrSessionFactory _orSessionFactory;
  private final GidRegistry _gidRegistry;

  public GidProvider(final ServerConnection connection, final long projectId)
  {
    _projectId = projectId;
    _orSessionFactory = connection.getOrSessionFactory();
    _gidRegistry = new GidRegistry(connection.getManager(RegistryManager.class), _projectId, connection.getSessionId());
  }

  @SuppressWarnings("JavaDoc")
  public UUID getGid(final IDProvider idProvider)
  {
    // Only looks up; returns null when no entry exists and never creates one.
    final IdProviderGidEntry gidEntry = _gidRegistry.getIdProviderGidEntry(idProvider.getStore().getType(), idProvider.getId());
    return (gidEntry == null) ? null : gidEntry.getGid();
  }

  @SuppressWarnings("JavaDoc")
  public UUID deleteGidEntry(final Dataset dataset)
  {
    // Returns null when the entity has no gid or the registry has no entry for it. Otherwise it
    // deletes that entry and returns its gid.
    final UUID gid = dataset.getEntity().getGid();
    if (gid == null)
    {
      return null;
    }

    final EntityGidEntry gidEntry = _gidRegistry.getEntityGidEntry(gid);
    if (gidEntry == null)
    {
      return null;
    }
    
    _gidRegistry.deleteEntityGidEntry(gidEntry);
    return gidEntry.getGid();
  }

  @SuppressWarnings("JavaDoc")
  public UUID getCreateGid(final IDProvider idProvider)
  {
    // The uid is passed only when the element has one, otherwise null.
    return getCreateGid(idProvider.getStore().getType(), idProvider.getId(), idProvider.hasUid() ? idProvider.getUid() : null);
  }

  public UUID getCreateGid(final Store.Type storeType, final long nodeId, final String uid)
  {
    IdProviderGidEntry gidEntry = _gidRegistry.getIdProviderGidEntry(storeType, nodeId);
    if (gidEntry == null)
    {
      // Reads the entry back after writing. A duplicate write is swallowed by setGidEntry, so this
      // read returns the registry's value.
      setGidEntry(new IdProviderGidEntry(createUuid(storeType, nodeId, uid), storeType, nodeId));
      gidEntry = _gidRegistry.getIdProviderGidEntry(storeType, nodeId);
      if (gidEntry == null)
      {
        throw new IllegalStateException("Unable to create gid entry for: " + storeType + ' ' + nodeId);
      }
      return gidEntry.getGid();
    }
    return gidEntry.getGid();
  }

  public UUID getCreateGid(final Dataset dataset)
  {
    final long schemaId = dataset.getTableTemplate().getSchema().getId();
    final Entity entity = dataset.getEntity();
    final Identifier identifier = entity.getIdentifier();
    // Entity keys need the numeric id of a temporal identifier; any other identifier is rejected
    // here.
    if (!(identifier instanceof TemporalIdentifier))
    {
      throw new IllegalStateException("Identifier must be TemporalIdentifier: " + schemaId + ' ' + identifier.getEntityTypeName());
    }
    final TemporalIdentifier temporalIdentifier = (TemporalIdentifier) entity.getIdentifier();
    final Session session = _orSessionFactory.getSession(new SessionHandlerIdentifier(_projectId, schemaId, false));
    final EntityType entityType = session.getSchema().getEntityType(identifier.getEntityTypeName());
    if (entityType == null)
    {
      throw new IllegalStateException("Entity type not found: " + identifier.getEntityTypeName());
    }
    // Gives the entity its own random gid first, so that createGidEntryBasedOnEntityGid finds a
    // non-null gid to register.
    if (entity.getGid() == null)
    {
      createRandomGidForEntity(entity);
    }
    // An existing registry entry wins over the entity's own gid.
    EntityGidEntry gidEntry = _gidRegistry.getEntityGidEntry(schemaId, entityType.getTable().getName(), temporalIdentifier.getId());
    if (gidEntry == null)
    {
      gidEntry = createGidEntryBasedOnEntityGid(dataset);
    }
    if (gidEntry == null || gidEntry.getGid() == null)
    {
      throw new IllegalStateException("Unable to create gid entry for: " + schemaId + ' ' + entityType.getTable().getName() + ' ' + temporalIdentifier.getId());
    }
    return gidEntry.getGid();
  }

  private void createRandomGidForEntity(final Entity entity)
  {
    try
    {
      final UUID randomUuid = UUID.randomUUID();
      OrUtil.setGid(entity, randomUuid);
      // The gid is committed through the entity's own session. On failure the error is logged and
      // rethrown unchecked.
      entity.getSession().commit();
    }
    catch (ORException e)
    {
      Logging.logError("Unable to commit: " + e.getMessage(), e, LOGGER);
      throw new IllegalStateException("Unable to commit: " + e.getMessage(), e);
    }
    finally
    {
      // The rollback in finally runs after a successful commit as well as after a failure.
      entity.getSession().rollback();
    }
  }


  public UUID getCreateGid(final long schemaId, final Identifier identifier)
  {
    // Unlike the dataset variant, a non-temporal identifier yields null here instead of an
    // exception.
    if (identifier instanceof TemporalIdentifier)
    {
      final TemporalIdentifier temporalIdentifier = (TemporalIdentifier) identifier;
      final Session session = _orSessionFactory.getSession(new SessionHandlerIdentifier(_projectId, schemaId, false));
      final EntityType entityType = session.getSchema().getEntityType(identifier.getEntityTypeName());
      if (entityType == null)
      {
        throw new IllegalStateException("Entity type not found: " + identifier.getEntityTypeName());
      }
      return getCreateGid(schemaId, entityType.getTable().getName(), temporalIdentifier.getId());
    }
    else
    {
      return null;
    }
  }

  /**
   * Registers the gid already stored on the entity. It fails if the registry already has an entry
   * for this entity or the entity has no gid.
   */
  public EntityGidEntry createGidEntryBasedOnEntityGid(final Dataset dataset)
  {
    final Schema schema = dataset.getTableTemplate().getSchema();
    final Entity entity = dataset.getEntity();
    final Identifier identifier = entity.getIdentifier();
    final long schemaId = schema.getId();
    if (!(identifier instanceof TemporalIdentifier))
    {
      throw new IllegalStateException("Identifier must be TemporalIdentifier: " + schemaId + ' ' + identifier.getEntityTypeName());
    }
    final Session session = _orSessionFactory.getSession(new SessionHandlerIdentifier(_projectId, schemaId, false));
    final EntityType entityType = session.getSchema().getEntityType(identifier.getEntityTypeName());
    if (entityType == null)
    {
      throw new IllegalStateException("Entity type not found: " + identifier.getEntityTypeName());
    }
    final TemporalIdentifier temporalIdentifier = (TemporalIdentifier) identifier;
    final String dbTableName = entityType.getTable().getName();
    final long entityId = temporalIdentifier.getId();
    final EntityGidEntry currentEntityGidEntry = _gidRegistry.getEntityGidEntry(schemaId, dbTableName, entityId);
    if (currentEntityGidEntry != null)
    {
      throw new IllegalStateException("Gid for entity already set: " + currentEntityGidEntry.getGid() + " | " + schemaId + ' ' + identifier.getEntityTypeName() + ' ' + entityId);
    }
    final UUID gid = entity.getGid();
    if (gid == null)
    {
      throw new IllegalStateException("Gid for entity is null: " + schemaId + ' ' + identifier.getEntityTypeName() + ' ' + entityId);
    }
    final EntityGidEntry gidEntry = new EntityGidEntry(gid, schemaId, dbTableName, entityId);
    setGidEntry(gidEntry);
    // Returns the entry as read back from the registry, not the object that was just built.
    final EntityGidEntry storedGidEntry = _gidRegistry.getEntityGidEntry(schemaId, dbTableName, entityId);
    if (storedGidEntry == null)
    {
      throw new IllegalStateException("Unable to create gid entry for: " + gid + " | " + schemaId + ' ' + dbTableName + ' ' + entityId);
    }
    return storedGidEntry;
  }

  private UUID getCreateGid(final long schemaId, final String dbTableName, final long entityId)
  {
    EntityGidEntry gidEntry = _gidRegistry.getEntityGidEntry(schemaId, dbTableName, entityId);
    if (gidEntry == null)
    {
      setGidEntry(new EntityGidEntry(createUuidForEntities(schemaId, dbTableName, entityId), schemaId, dbTableName, entityId));
      gidEntry = _gidRegistry.getEntityGidEntry(schemaId, dbTableName, entityId);
      if (gidEntry == null)
      {
        throw new IllegalStateException("Unable to create gid entry for: " + schemaId + ' ' + dbTableName + ' ' + entityId);
      }
      return gidEntry.getGid();
    }
    return gidEntry.getGid();
  }

  @SuppressWarnings("JavaDoc")
  private void setGidEntry(final GidRegistry.GidEntry gidEntry)
  {
    // A DuplicateGidException is ignored because every caller reads the entry back afterwards.
    synchronized (_gidRegistry)
    {
      try
      {
        _gidRegistry.setGidEntry(gidEntry);
      }
      catch (DuplicateGidException e)
      {
        //do nothing
      }
    }
  }

  public void setGidEntry(final Store.Type storeType, final long nodeId, final UUID gid)
  {
    // Uses the same lock as the private writer, so the two kinds of write never overlap.
    synchronized (_gidRegistry)
    {
      _gidRegistry.setIdProviderGidEntry(new IdProviderGidEntry(gid, storeType, nodeId), true);
    }
  }

  @SuppressWarnings("SameParameterValue")
  private UUID createUuid(final Store.Type storeType, final long elementId, final String uid)
  {
    if (SyncUtil.nameBasedGids())
    {
      // With name-based gids, the UUID comes from the text of store type and id. The same element
      // therefore always gets the same UUID, and the uid is not used in this branch.
      return UUID.nameUUIDFromBytes(Arrays.toString(new Object[]{storeType, elementId}).getBytes(StandardCharsets.UTF_8));
    }
    // Otherwise the registry creates the UUID and also receives the uid.
    return _gidRegistry.createUuidForElement(storeType, elementId, uid);
  }

  private UUID createUuidForEntities(final long schemaId, final String dbTablename, final long entityId)
  {
    if (SyncUtil.nameBasedGids())
    {
      // With name-based gids, the same schema, table and entity id always give the same UUID;
      // otherwise a new random one is made on each call.
      return UUID.nameUUIDFromBytes(Arrays.toString(new Object[]{schemaId, dbTablename, entityId}).getBytes(StandardCharsets.UTF_8));
    }
    return UUID.randomUUID();
  }
}
