/*
 * Records which content entities a commit created, changed, deleted or released, in four sets that
 * the setters can replace at any time. getElements offers a live combined view of all four.
 * importOperation remaps each entity's schema id. save writes the entities grouped by schema id
 * and uid, with four membership flags per entity, and the nested loader reads that layout back
 * into fresh sets.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.common.util.CompositeIterator;
import de.galbevo.common.util.Dict;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.store.access.BasicElementInfoImpl;
import de.galbevo.or.EntityInfo;
import de.galbevo.or.impl.schema.EntityInfoImpl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation of {@link ContentOperation}.
 */
public class ContentOperationImpl extends RevisionOperationImpl<EntityInfo> implements ContentOperation {

  private static final long serialVersionUID = 0;

  /**
   * Shared loader for the byte layout that save produces; each load call builds a new operation
   * and keeps no state of its own.
   */
  static final RevisionActionPersistanceUtil PERSISTENCE_UTIL = new PersistenceUtil();

  /**
   * Default constructor.
   */
  public ContentOperationImpl() {
    super(OperationType.CONTENT_COMMIT);
  }

  /**
   * Each setter stores the caller's set itself, so later changes the caller makes to that set show
   * up here too.
   */
  private Set<EntityInfo> _createdEntities = new HashSet<EntityInfo>();
  private Set<EntityInfo> _changedEntities = new HashSet<EntityInfo>();
  private Set<EntityInfo> _deletedEntities = new HashSet<EntityInfo>();
  private Set<EntityInfo> _releasedEntities = new HashSet<EntityInfo>();

  @Override
  public Collection<EntityInfo> getElements() {
    // The fields are read again on every call, so the view reflects sets that were replaced after
    // it was handed out. An entity held in two sets is counted twice by size and returned twice by
    // the iterator.
    return new AbstractCollection<EntityInfo>() {
      @Override
      public Iterator<EntityInfo> iterator() {
        return new CompositeIterator<EntityInfo>(_createdEntities.iterator(),
                _changedEntities.iterator(), _deletedEntities.iterator(), _releasedEntities.iterator());
      }

      @Override
      public boolean contains(Object o) {
        return _createdEntities.contains(o) || _changedEntities.contains(o) ||
                _deletedEntities.contains(o) || _releasedEntities.contains(o);
      }

      @Override
      public int size() {
        return _createdEntities.size() + _changedEntities.size() + _deletedEntities.size() +
                _releasedEntities.size();
      }
    };
  }

  @Override
  public Collection<EntityInfo> getCreatedEntities() {
    // Only the created set comes back wrapped as unmodifiable; the changed, deleted and released
    // getters return the live sets.
    return Collections.unmodifiableCollection(_createdEntities);
  }

  /**
   * Sets all entities that should be marked as created in the commit.
   *
   * @param createdEntities The created entities
   */
  public void setCreatedEntites(final Set<EntityInfo> createdEntities) {
    _createdEntities = createdEntities;
  }

  @Override
  public Collection<EntityInfo> getChangedEntities() {
    return _changedEntities;
  }

  /**
   * Sets all entities that should be marked as changed in the commit.
   *
   * @param changedEntities The changed entities
   */
  public void setChangedEntites(final Set<EntityInfo> changedEntities) {
    _changedEntities = changedEntities;
  }

  @Override
  public Set<EntityInfo> getDeletedEntities() {
    return _deletedEntities;
  }

  /**
   * Sets all entities that should be marked as deleted in the commit.
   *
   * @param deletedEntites The deleted entities
   */
  public void setDeletedEntites(final Set<EntityInfo> deletedEntites) {
    _deletedEntities = deletedEntites;
  }

  @Override
  public Set<EntityInfo> getReleasedEntities() {
    return _releasedEntities;
  }

  /**
   * Sets all entities that were marked as 'released to' in the commit.
   *
   * @param releasedEntites The entities
   */
  public void setReleasedEntites(final Set<EntityInfo> releasedEntites) {
    _releasedEntities = releasedEntites;
  }

  @Override
  public void importOperation(final Dict<Long, Long> idMapping) {
    // Every entity's schema id is replaced once through the mapping, also when the entity is in
    // several sets. An id that is missing from the mapping gets whatever Dict.get returns for it.
    final Set<EntityInfo> entities = Collections.newSetFromMap(new IdentityHashMap<EntityInfo, Boolean>());
    // Membership is by identity rather than equals, so two distinct but equal EntityInfo objects
    // are each remapped.
    entities.addAll(_createdEntities);
    entities.addAll(_deletedEntities);
    entities.addAll(_changedEntities);
    entities.addAll(_releasedEntities);
    updateSchemaIds(entities, idMapping);
  }

  /**
   * Casts each entity to EntityInfoImpl, so an entity of any other EntityInfo type raises
   * ClassCastException here.
   */
  private void updateSchemaIds(final Collection<EntityInfo> entities, final Dict<Long, Long> context) {
    for (final EntityInfo createdEntity : entities) {
      ((EntityInfoImpl) createdEntity).setSchemaId(context.get(createdEntity.getSchemaId()));
    }
  }

  private static final String MISSING_SCHEMA_UID = "$";

  @Override
  public void save(final DataOutput out) throws IOException {
    // class identifier
    out.writeByte(49);

    // Groups every entity by its (schema id, schema uid) pair. Each group is a HashSet, so an
    // entity held in several of the four sets is stored once in its group.
    final Map<Pair<Long, String>, Set<EntityInfo>> schemaIdentifier2Entity = new HashMap<Pair<Long, String>, Set<EntityInfo>>();
    addEntities(schemaIdentifier2Entity, _createdEntities);
    addEntities(schemaIdentifier2Entity, _changedEntities);
    addEntities(schemaIdentifier2Entity, _deletedEntities);
    addEntities(schemaIdentifier2Entity, _releasedEntities);

    // Layout: group count, then per group the schema id, uid and entity count, then one record per
    // entity.
    out.writeInt(schemaIdentifier2Entity.size());
    for (final Map.Entry<Pair<Long, String>, Set<EntityInfo>> schema2Entities : schemaIdentifier2Entity.entrySet()) {
      out.writeLong(schema2Entities.getKey().getKey()); // schemaId
      String schemaUid = schema2Entities.getKey().getValue(); // schemaUid
      // A null uid is written as the marker string, and the loader turns that marker back into
      // null.
      out.writeUTF(schemaUid != null ? schemaUid : MISSING_SCHEMA_UID);
      final Set<EntityInfo> entityInfos = schema2Entities.getValue();
      out.writeInt(entityInfos.size());
      // Each record carries the entity's type name, id, validity range and release value, followed
      // by four flags. For example, an entity in both the created and released sets is written
      // once with flags true, false, false, true.
      for (final EntityInfo entityInfo : entityInfos) {
        out.writeUTF(entityInfo.getEntityTypeName());
        // dataset id
        out.writeLong(entityInfo.getEntityId());
        out.writeLong(entityInfo.getValidFrom());
        out.writeLong(entityInfo.getValidTo());
        out.writeLong(entityInfo.getReleaseTo());
        // flags
        out.writeBoolean(_createdEntities.contains(entityInfo));
        out.writeBoolean(_changedEntities.contains(entityInfo));
        out.writeBoolean(_deletedEntities.contains(entityInfo));
        out.writeBoolean(_releasedEntities.contains(entityInfo));
      }
    }
  }

  private void addEntities(Map<Pair<Long, String>, Set<EntityInfo>> schemaIdentifier2Entity,
                           Set<EntityInfo> entitiesToAdd) {

    for (EntityInfo entityInfo : entitiesToAdd) {
      long schemaId = entityInfo.getSchemaId();     // schemaId
      // The uid is part of the key, so entities with the same schema id but different uids, or one
      // uid null, land in separate groups.
      Pair<Long, String> schemaKey = Pair.create(schemaId, entityInfo.getSchemaUid()); // schemaUid might be null
      Set<EntityInfo> entities = schemaIdentifier2Entity.get(schemaKey);
      if (entities == null) {
        entities = new HashSet<EntityInfo>();
        schemaIdentifier2Entity.put(schemaKey, entities);
      }
      entities.add(entityInfo);
    }
  }

  /**
   * Reads the layout written by save and builds a new operation from it. The element info map it
   * receives is never read.
   */
  private static final class PersistenceUtil implements RevisionActionPersistanceUtil<ContentOperationImpl> {
    public ContentOperationImpl load(final DataInput in, final Map<Long, BasicElementInfoImpl> elementInfos)
            throws IOException {
      // Skips the class identifier byte without checking its value.
      in.readByte();
      final ContentOperationImpl contentOperation = new ContentOperationImpl();
      final Set<EntityInfo> createdEntities = new HashSet<EntityInfo>();
      final Set<EntityInfo> changedEntities = new HashSet<EntityInfo>();
      final Set<EntityInfo> deletedEntities = new HashSet<EntityInfo>();
      final Set<EntityInfo> releasedEntities = new HashSet<EntityInfo>();

      final int schemaCount = in.readInt(); // schemaCount
      for (int i = 0; i < schemaCount; i++) {
        long schemaId = in.readLong(); // schemaId
        String schemaUid = in.readUTF(); // schemaUid
        // Maps the marker back to null, matching how save writes a missing uid.
        if (schemaUid.equals(MISSING_SCHEMA_UID)) {
          schemaUid = null; // uid not available
        }
        // entities
        final int entityInfoCount = in.readInt(); // entities for certain schema
        for (int j = 0; j < entityInfoCount; j++) {
          final String entityTypeName = in.readUTF();
          final long entityId = in.readLong();
          // valid from
          final long validFrom = in.readLong();
          // valid to
          final long validTo = in.readLong();
          // release to
          final long releasedTo = in.readLong();
          // One new EntityInfoImpl is built per record and added to every set whose flag is true.
          // An entity that was in several sets therefore comes back as a single shared object, and
          // importOperation's identity set will remap it only once.
          final EntityInfoImpl entityInfo = new EntityInfoImpl(schemaId, schemaUid, entityTypeName, entityId, validFrom, validTo,
                  releasedTo);

          // decode flags
          if (in.readBoolean()) { // created
            createdEntities.add(entityInfo);
          }
          if (in.readBoolean()) { // changed
            changedEntities.add(entityInfo);
          }
          if (in.readBoolean()) { // deleted
            deletedEntities.add(entityInfo);
          }
          if (in.readBoolean()) { // released
            releasedEntities.add(entityInfo);
          }
        }
      }

      // The four sets are installed only after the whole stream has been read. If a read throws
      // partway through, no operation is returned.
      contentOperation.setCreatedEntites(createdEntities);
      contentOperation.setChangedEntites(changedEntities);
      contentOperation.setDeletedEntites(deletedEntities);
      contentOperation.setReleasedEntites(releasedEntities);
      return contentOperation;
    }
  }
}
