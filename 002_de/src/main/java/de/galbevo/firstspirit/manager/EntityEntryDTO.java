/*
 * Mutable bean for one entity entry of an archive, holding ids for the entry, archive, schema and
 * entity, the entity type name and an EntityInfoImpl. Identity is the pair of archive id and
 * entity info. The entry id, schema id, type name and entity id take no part in equals or
 * hashCode.
 */
package de.galbevo.firstspirit.manager;

import de.galbevo.or.impl.schema.EntityInfoImpl;

public class EntityEntryDTO implements ArchiveTransferable
{
  private static final long serialVersionUID = 1L;

  private long _id;
  private long _archiveId;
  private long _schemaId;
  private String _entityTypeName;
  private long _entityId;
  private EntityInfoImpl _entityInfo;

  public long getId()
  {
    return _id;
  }

  public void setId(final long id)
  {
    _id = id;
  }

  public long getArchiveId()
  {
    return _archiveId;
  }

  public void setArchiveId(final long archiveId)
  {
    _archiveId = archiveId;
  }

  public long getSchemaId()
  {
    return _schemaId;
  }

  public void setSchemaId(final long schemaId)
  {
    _schemaId = schemaId;
  }

  public String getEntityTypeName()
  {
    return _entityTypeName;
  }

  public void setEntityTypeName(final String entityTypeName)
  {
    _entityTypeName = entityTypeName;
  }

  public long getEntityId()
  {
    return _entityId;
  }

  public void setEntityId(final long entityId)
  {
    _entityId = entityId;
  }

  public EntityInfoImpl getEntityInfo()
  {
    return _entityInfo;
  }

  public void setEntityInfo(final EntityInfoImpl entityInfo)
  {
    _entityInfo = entityInfo;
  }

  @Override
  public int hashCode()
  {
    // Folds the 64-bit archive id the way Long.hashCode does, so equal archive ids always give
    // equal halves here.
    int archiveHash = (int)(_archiveId ^ (_archiveId >>> 32));
    // Needs _entityInfo to be set first, because a null field throws NullPointerException here.
    int entityInfoHash = _entityInfo.hashCode();
    return archiveHash ^ entityInfoHash;
  }

  @Override
  public boolean equals(final Object obj)
  {
    // Like hashCode, this reads _entityInfo without a null check, so it needs the entity info to
    // be set.
    return
      (obj == this) ||
      ((obj instanceof EntityEntryDTO) &&
       _archiveId == ((EntityEntryDTO) obj).getArchiveId() &&
       _entityInfo.equals(((EntityEntryDTO) obj).getEntityInfo()));
  }
}
