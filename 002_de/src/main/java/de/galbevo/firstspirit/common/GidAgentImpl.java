/*
 * Assigns global identifiers (GIDs) to a project's database entities, records them in a registry
 * and resolves them back to entities. Both adaptGid variants first require an admin who is also
 * project admin, then a writable session, and then that every entity type already has an FS_GID
 * attribute. They write the UUID into each chosen entity, register schema id, table name and
 * numeric id, commit every 100 changes and once at the end, and roll back on any failure.
 * migrateSchema has to run first for schemas that lack FS_GID attributes. findEntity reverses the
 * mapping through the registry entry.
 */
package de.galbevo.firstspirit.common;

import de.galbevo.common.base.Logging;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.User;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.access.store.ElementDeletedException;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.LockException;
import de.galbevo.firstspirit.access.store.templatestore.Schema;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.RegistryManager;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.or.Session;
import de.galbevo.or.impl.OrUtil;
import de.galbevo.or.impl.schema.SchemaImpl;
import de.galbevo.or.schema.Attribute;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * GidAgent implementation.
 * Straight forward implementation.
 */
public class GidAgentImpl implements GidAgent {

  /**
   * Category passed to every Logging call in this class.
   */
  private static final Class<?> LOGGER = GidAgentImpl.class;

  private final Project _project;
  private final UserService _userService;
  /**
   * Filled on first use by getGidRegistry and reused afterwards, so it cannot be final.
   */
  private GidRegistry _gidRegistry;

  /**
   * The project is read once from the user service; the access checks and the registry creation
   * both use it.
   */
  public GidAgentImpl(final UserService userService) {
    _userService = userService;
    _project = userService.getProject();
  }


  /**
   * Saves the schema only when some entity type lacks FS_GID; the schema's session is returned in
   * either case.
   */
  @Override
  public Session migrateSchema(Schema schema) throws LockException, ElementDeletedException {
    checkUpdateSchemaGidState(schema);

    return schema.getSession();
  }

  /**
   * Generates a fresh GID per entity and skips null list entries. The access check runs before the
   * null and empty checks, so an empty list still needs admin rights but skips the session and
   * schema checks.
   */
  @Override
  public GidAdaptationResult adaptGid(Schema schema, List<Entity> elements, boolean force) throws Throwable {
    checkAccess(_project);

    if (elements == null) {
      throw new NullPointerException("Expected not null elements");
    }
    if (elements.isEmpty()) {
      Logging.logDebug("Nothing to adapt.", LOGGER);
      return GidAdaptationResultImpl.EMPTY;
    }

    // Check for writable session/schema
    final Session session = validateSession(schema);

    // Check schema's migration state
    checkSchemaGidState(schema, true);

    // Begin and commit creation of gid entries in registry
    final GidAdaptationResultImpl result = GidAdaptationResultImpl.create();
    try {
      final GidRegistry gidRegistry = getGidRegistry();
      int counter = 0;
      for (final Entity entity : elements) {
        if (entity == null) {
          continue;
        }
        // Read before any change so the result can report the previous GID, which may be null.
        final UUID oldGid = entity.getGid();
        if (shouldAdaptGid(force, entity)) {
          // Only adapted entities are counted, so with 250 adapted entities checkCommit commits at
          // 100 and 200 and the final block commits the remaining 50.
          counter++;

          final UUID newGid = OrUtil.generateGid();
          setGid(entity, newGid);
          setGidEntry(gidRegistry, schema, session, entity, newGid);

          // Committing all changes every 100 entities
          checkCommit(session, schema, counter);

          result.append(entity, newGid, oldGid);
        }
      }

      // Commits the last partial batch, if there is one.
      if (session.hasChanges()) {
        session.commit("GID's adaptation! schema=" + schema.getUid() + ", user=" + _userService.getConnection().getUser());
      }
      return result;
    } catch (Throwable t) {
      // The caught error is rethrown unchanged after the rollback and logging, so callers still
      // see the original cause.
      session.rollback();
      Logging.logError("Adaptation failure! Performing rollback!", t, LOGGER);
      throw t;
    }
  }

  /**
   * The caller chooses each GID. A null key or a null value throws inside the try block, so it
   * also triggers the rollback.
   */
  @Override
  public GidAdaptationResult adaptGid(final Schema schema, final Map<Entity, UUID> elementsMapping, final boolean force) throws Throwable {
    checkAccess(_project);

    if (elementsMapping == null) {
      throw new NullPointerException("Expected not null elements");
    }
    if (elementsMapping.isEmpty()) {
      Logging.logDebug("Nothing to adapt.", LOGGER);
      return GidAdaptationResultImpl.EMPTY;
    }

    // Check for writable session/schema
    final Session session = validateSession(schema);

    // Check schema's migration state, throws if schema needs migration
    checkSchemaGidState(schema, true);

    final GidAdaptationResultImpl result = GidAdaptationResultImpl.create();

    try {
      final GidRegistry gidRegistry = getGidRegistry();

      final Set<Map.Entry<Entity, UUID>> entries = elementsMapping.entrySet();

      int counter = 0;
      for (final Map.Entry<Entity, UUID> entry : entries) {
        final Entity entity = entry.getKey();
        if (entity == null) {
          throw new NullPointerException("ElementsMapping: Expected not null Entity key!" + entry);
        }
        final UUID newGid = entry.getValue();
        if (newGid == null) {
          throw new NullPointerException("Expected not null UUID mapping! entity=" + entity.getIdentifier() + " type=" + entity.getEntityType());
        }
        // Captured before setGid overwrites it, for the result pair.
        final UUID oldGid = entity.getGid();

        if (shouldAdaptGid(force, entity)) {
          setGid(entity, newGid);
          setGidEntry(gidRegistry, schema, session, entity, newGid);

          result.append(entity, newGid, oldGid);

          counter++;

          // Committing all changes every 100 entities
          checkCommit(session, schema, counter);
        }
      }

      // Last commit
      if (session.hasChanges()) {
        session.commit("GID's adaptation! schema=" + schema.getUid() + ", user=" + _userService.getConnection().getUser());
      }

      return result;
    } catch (Throwable t) {
      session.rollback();
      Logging.logError("Adaptation failure! Performing rollback!", t, LOGGER);
      throw t;
    }
  }

  /**
   * Checks the schemas gid state and if migration is needed performs a save operation, so that #fs_gid fields are added.
   * Convenience method for {@link de.galbevo.firstspirit.common.GidAgent#migrateSchema(de.galbevo.firstspirit.access.store.templatestore.Schema)}
   *
   * @param schema given schema
   * @throws LockException
   * @throws de.galbevo.firstspirit.access.store.ElementDeletedException
   */
  private void checkUpdateSchemaGidState(final Schema schema) throws LockException, ElementDeletedException {
    // The lock, save and unlock steps run only when at least one entity type lacks FS_GID.
    if (checkSchemaGidState(schema, false)) {
      // Remembering the prior state means only a lock taken here is released, and a caller's lock
      // stays in place.
      final boolean wasLocked = schema.isLocked();
      try {
        if (!wasLocked) {
          schema.setLock(true, false);
        }
        // ATTENTION! the mapping generates actually the fs_gid table.
        schema.setOrSchema(schema.getOrSchema());
        schema.save("GID's adaptation - fs_gid schema migration");
      } finally {
        // restore lock status
        if (!wasLocked) {
          try {
            // An unlock failure is swallowed so it cannot hide the outcome of the save.
            schema.setLock(false, false);
          } catch (Exception ignored) {
          }
        }
      }
    }
  }

  /**
   * Checks whether schema was already migrated. In case it can throw an {@link IllegalArgumentException} depending on param check.
   *
   * @param schema given schema, will be checked
   * @param check  check flag for throwing exception otherwise just returns state, if missing then true.
   * @return will be true, if migration needed, otherwise false
   */
  private static boolean checkSchemaGidState(final Schema schema, final boolean check) {
    // Stops at the first entity type without FS_GID: with check true it throws, otherwise it
    // returns true. A schema with no entity types returns false.
    boolean syncSchema = false;
    for (final EntityType entityType : schema.getOrSchema().getEntityTypes()) {
      final Attribute<?> attribute = entityType.getAttribute("FS_GID");
      if (attribute != null) {
        continue;
      }
      syncSchema = true;
      if (check) {
        throw new IllegalArgumentException("schema " + AccessImplUtil.getElementLogString(schema) + " doesn't support fs_gid's yet. Call GidAgent#migrate first");
      }
      break;
    }
    return syncSchema;
  }

  /**
   * The counter starts at 1 for the first adapted entity, so commits happen at 100, 200 and so on,
   * never at 0.
   */
  private void checkCommit(final Session session, final Schema schema, final int counter) {
    if (counter % 100 == 0) {
      session.commit("GID's adaptation! schema=" + schema.getUid() + ", user=" + _userService.getConnection().getUser());
    }
  }

  /**
   * UUID.fromString throws IllegalArgumentException for a malformed string before the registry is
   * used. The method returns null when no registry entry exists. Otherwise it tries the stored
   * numeric id first and falls back to a search by the GID string.
   */
  @Override
  public Entity findEntity(String uuid) throws IllegalArgumentException {
    final UUID gid = UUID.fromString(uuid);
    Long fsId = getFsId(uuid);

    final GidRegistry gidRegistry = getGidRegistry();
    final EntityGidEntry entityGidEntry = gidRegistry.getEntityGidEntry(gid);
    // Check for gid entry
    if (entityGidEntry == null) {
      return null;
    }

    // The schema is resolved from the template store through the schema id recorded in the entry.
    final Schema schema = (Schema) _userService.getTemplateStore().getStoreElement(entityGidEntry.getSchemaId());
    final Session session = getSession(schema);

    // Search entity type via table name
    final de.galbevo.or.schema.Schema orSchema = schema.getOrSchema();
    final String dbTableName = entityGidEntry.getDbTableName();
    // Matching uses the rules of findEntityType, so the stored table name must be lowercase to
    // match.
    final EntityType type = findEntityType(orSchema, dbTableName);
    if (type == null) {
      throw new NullPointerException("Could not find EntityType for tableName='" + dbTableName + "'!");
    }

    Entity entity = null;
    if (fsId != null) {
      entity = session.find(type.getName(), fsId);
    } else {
      Logging.logWarning("Entity '" + uuid + "' not found in GID registry '" + schema.getUid() + "(entity type=" + type.getName() + ")'", LOGGER);
    }
    if (entity == null) {
      // Fallback when no numeric id was found or the lookup by id returned nothing.
      entity = getSession(schema).find(type, uuid);
      if (entity == null) {
        Logging.logWarning("Entity " +uuid + "' not found in schema '" + schema.getUid() + "(entity type=" + type.getName() + ")'", LOGGER);
      }
    }
    return entity;
  }

  /**
   * Lowercases each real table name with the English locale and compares it exactly. A table named
   * "Products" matches "products" but not "PRODUCTS". The first match wins, and null means no
   * match.
   */
  private static EntityType findEntityType(de.galbevo.or.schema.Schema orSchema, String dbTableName) {
    final Collection<? extends EntityType> entityTypes = orSchema.getEntityTypes();
    for (final EntityType entityType : entityTypes) {
      final String name = entityType.getTable().getName();
      if (name.toLowerCase(Locale.ENGLISH).equals(dbTableName)) {
        return entityType;
      }
    }
    return null;
  }

  @Override
  public UUID getGid(final IDProvider idProvider) {
    // Registry entries for store elements are keyed by store type and element id.
    final IdProviderGidEntry entry = getGidRegistry().getIdProviderGidEntry(idProvider.getStore().getType(), idProvider.getId());
    // Null when no gid is registered for the element.
    return entry == null ? null : entry.getGid();
  }

  /**
   * Registry lookup of the numeric entity id; null when the GID is not registered.
   */
  public Long getFsId(final String uuid) {
    final EntityGidEntry entry = getGidRegistry().getEntityGidEntry(UUID.fromString(uuid));
    if(entry != null) {
      return entry.getEntityId();
    }
    return null;
  }

  /**
   * The FSID attribute name comes from the session's schema. An entry is written only when the
   * identifier value is a Number; otherwise nothing is registered, even though setGid has already
   * changed the entity.
   */
  private static void setGidEntry(final GidRegistry gidRegistry, final IDProvider schema, final Session session, final Entity entity, final UUID uuid) {
    final String fsIdAttr = ((SchemaImpl) session.getSchema()).getFSID();
    final Object idValue = entity.getIdentifier().getValue(fsIdAttr);
    if (idValue instanceof Number) {
      final long fsId = ((Number) idValue).longValue();
      final EntityGidEntry gidEntry = new EntityGidEntry(uuid, schema.getId(), entity.getEntityType().getTable().getName(), fsId);
      gidRegistry.setGidEntry(gidEntry, true);
    }
  }

  /**
   * If the entity type has no FS_GID attribute, nothing is written and no error is raised.
   */
  private static void setGid(final Entity entity, final UUID uuid) {
    final Attribute<?> attribute = entity.getEntityType().getAttribute("FS_GID");
    boolean wasReadOnly = false;
    try {
      if (attribute != null) {
        wasReadOnly = attribute.isReadOnly();
        if (wasReadOnly) {
          attribute.setReadOnly(false);
        }
        final Object value = attribute.getType().cast(uuid);
        entity.setValue((Attribute) attribute, value);
      }
    } finally {
      // Runs even when the cast or setValue throws, so the read-only flag that was cleared for the
      // write is always put back.
      if(attribute != null && wasReadOnly) {
        attribute.setReadOnly(true);
      }
    }
  }

  /**
   * With force every non-null entity is adapted; without it, only entities whose GID is null.
   */
  private static boolean shouldAdaptGid(final boolean force, final Entity entity) {
    return force || !hasGid(entity);
  }

  /**
   * Check for some session and schema parameter.
   *
   * @param schema given schema
   * @return session reference or throws error in case
   */
  private static Session validateSession(final Schema schema) {
    // Null checks on the schema and the session come from getSession; the read-only checks follow
    // here.
    final Session session = getSession(schema);
    if (session.isReadOnly() || schema.isReadOnly()) {
      // NO adaptation possible in case of readonly schema or session
      final String msg = "Could not adapt given elements. Session isReadOnly=" + session.isReadOnly() + " - Schema isReadOnly=" + schema.isReadOnly();
      Logging.logDebug(msg, LOGGER);
      throw new IllegalStateException(msg);
    }
    return session;
  }

  /**
   * Throws NullPointerException with a message instead of failing later on a null dereference.
   */
  private static Session getSession(final Schema schema) throws NullPointerException {
    if (schema == null) {
      throw new NullPointerException("Expected not null Schema");
    }
    // Obtain not null session
    final Session session = schema.getSession();
    if (session == null) {
      throw new NullPointerException("Expected not null Session");
    }
    return session;
  }

  private static boolean hasGid(final Entity entity) {
    final UUID gid = entity.getGid();
    return gid != null;
  }

  /**
   * GidRegistry lazy getter.
   * Assures initialized registry.
   *
   * @return gid registry.
   */
  private GidRegistry getGidRegistry() {
    // Lazy creation with no synchronization; the registry is built once per instance on first
    // access.
    if (_gidRegistry == null) {
      final ServerConnection connection = (ServerConnection) _project.getUserService().getConnection();
      // The registry is bound to the project id and to the current connection's session id.
      _gidRegistry = new GidRegistry(connection.getManager(RegistryManager.class), _project.getId(), connection.getSessionId());
    }
    return _gidRegistry;
  }

  /**
   * Both flags are required. The parameter is only checked for null; the project-admin check
   * always uses the _project field.
   */
  private void checkAccess(final Project project) {
    final User localUser = _userService.getConnection().getUser();
    if (localUser.isAdmin() && project != null && localUser.isProjectAdmin(_project)) {
      // fine no error
      return;
    }
    throw new SecurityException("Access not allowed for user '" + localUser + '\'');
  }

  /**
   * Implementation of {@link GidAdaptationResult}.
   */
  private static class GidAdaptationResultImpl implements GidAdaptationResult {

    /**
     * Shared result returned for empty input; the shown code never appends to it, so it stays
     * empty.
     */
    private static final GidAdaptationResult EMPTY = GidAdaptationResultImpl.create();

    private static GidAdaptationResultImpl create() {
      return new GidAdaptationResultImpl();
    }

    /**
     * A second append for the same entity replaces its pair. The LinkedHashMap keeps
     * first-insertion order.
     */
    private GidAdaptationResultImpl append(final Entity entity, final UUID newGid, final UUID oldGid) {
      if (entity == null) {
        throw new NullPointerException("Expected not null entity.");
      }
      synchronized (_mapping) {
        _mapping.put(entity, Pair.create(newGid, oldGid));
      }
      return this;
    }

    /**
     * Each value holds the new GID first and the old GID second; the old GID may be null.
     */
    private final Map<Entity, Pair<UUID, UUID>> _mapping = new LinkedHashMap<Entity, Pair<UUID, UUID>>();

    @Override
    public Map<Entity, Pair<UUID, UUID>> changes() {
      synchronized (_mapping) {
        return Collections.unmodifiableMap(_mapping);
      }
    }

    @Override
    public Pair<UUID, UUID> change(Entity entity) {
      // Scans the entries with equals instead of calling get. A null entity finds nothing and
      // returns null.
      final Set<Map.Entry<Entity, Pair<UUID, UUID>>> entries = changes().entrySet();
      for (final Map.Entry<Entity, Pair<UUID, UUID>> entry : entries) {
        if (entry.getKey().equals(entity)) {
          return entry.getValue();
        }
      }
      return null;
    }

    @Override
    public boolean isEmpty() {
      return changes().isEmpty();
    }

    @Override
    public int size() {
      return changes().size();
    }
  }


  @Override
  public String toString() {
    // Only the project is shown; the registry and user service are left out.
    return "GidAgentImpl{" +
            "_project=" + _project +
            '}';
  }
}
