/*
 * Stores one archived entity record as a Berkeley DB DPL entity, with lookups by archive, schema,
 * entity type name and entity id, and converts it to and from EntityEntryDTO. The EntityInfoImpl
 * field is written through EntityInfoImplProxy. Unlike the other archive entries, equality rests
 * on the archive id plus the entity info rather than on _id.
 */
package de.galbevo.firstspirit.storage.archive;

import com.sleepycat.persist.model.DeleteAction;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import de.galbevo.firstspirit.manager.EntityEntryDTO;
import de.galbevo.or.impl.schema.EntityInfoImpl;

import java.io.Serializable;

@Entity
public class EntityEntry implements Serializable, ArchiveEntity<EntityEntryDTO> {

  private static final long serialVersionUID = 127397637495401364L;

  @PrimaryKey(sequence = "EntityEntry")
  private long _id;

  /**
   * Deleting the related Archive cascades to its entity entries.
   */
  @SecondaryKey(relate = Relationship.MANY_TO_ONE, relatedEntity = Archive.class, onRelatedEntityDelete = DeleteAction.CASCADE)
  private long _archiveId;

  @SecondaryKey(relate = Relationship.MANY_TO_ONE)
  private long _schemaId;

  @SecondaryKey(relate = Relationship.MANY_TO_ONE)
  private String _entityTypeName;

  @SecondaryKey(relate = Relationship.MANY_TO_ONE)
  private long _entityId;

  private EntityInfoImpl _entityInfo;

  EntityEntry() {
    // for serialization
  }

  EntityEntry(final EntityEntryDTO dto) {
    _id = dto.getId();
    _archiveId = dto.getArchiveId();
    _schemaId = dto.getSchemaId();
    _entityTypeName = dto.getEntityTypeName();
    _entityId = dto.getEntityId();
    _entityInfo = dto.getEntityInfo();
  }

  @Override
  public EntityEntryDTO toTransferable() {
    final EntityEntryDTO dto = new EntityEntryDTO();
    updateTransferable(dto);
    return dto;
  }

  @Override
  public void updateTransferable(final EntityEntryDTO obj) {
    obj.setId(_id);
    obj.setArchiveId(_archiveId);
    obj.setSchemaId(_schemaId);
    obj.setEntityTypeName(_entityTypeName);
    obj.setEntityId(_entityId);
    obj.setEntityInfo(_entityInfo);
  }

  @Override
  public int hashCode() {
    // _entityInfo must be set before hashing or comparing, since both methods call it directly.
    // The archive id is folded as in Long.hashCode and then XORed with the info's hash, which
    // matches the fields that equals uses.
    final int idCode = (int) (_archiveId ^ (_archiveId >>> 32));
    final int infCode = _entityInfo.hashCode();
    return idCode ^ infCode;
  }

  @Override
  public boolean equals(final Object obj) {
    return obj == this || obj instanceof EntityEntry && _archiveId == ((EntityEntry) obj)._archiveId && _entityInfo.equals(((EntityEntry) obj)._entityInfo);
  }
}
