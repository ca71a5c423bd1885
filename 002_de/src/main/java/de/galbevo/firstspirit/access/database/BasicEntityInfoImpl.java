/*
 * Immutable holder of an entity's GID, entity type name and schema UID. Identity rests on the GID
 * alone, so equals and hashCode agree with each other. getName and toString build a readable label
 * from all three values.
 */
package de.galbevo.firstspirit.access.database;

import java.util.UUID;

public class BasicEntityInfoImpl implements BasicEntityInfo
{
  private static final long serialVersionUID = 1L;

  private final UUID _gid;
  private final String _entityType;
  private final String _schemaUid;

  public BasicEntityInfoImpl(UUID gid, String entityType, String schemaUid)
  {
    _gid        = gid;
    _entityType = entityType;
    _schemaUid = schemaUid;
  }

  @Override
  public String getUuid()
  {
    return _gid.toString();
  }

  @Override
  public UUID getGid()
  {
    return _gid;
  }

  @Override
  public String getEntityType()
  {
    return _entityType;
  }

  @Override
  public String getSchemaUid()
  {
    return _schemaUid;
  }

  @Override
  public boolean equals(final Object obj)
  {
    // Any BasicEntityInfo with the same GID is equal, even if its entity type or schema UID
    // differs.
    return obj == this || obj instanceof BasicEntityInfo && _gid.equals(((BasicEntityInfo) obj).getGid());
  }

  @Override
  public int hashCode()
  {
    return _gid.hashCode();
  }

  @Override
  public String getName()
  {
    // For example, schema "news" and type "Article" give "news:Article#" followed by the GID
    // string.
    return _schemaUid + ':' + getEntityType() + '#' + getUuid();
  }

  @Override
  public boolean isEntity()
  {
    return true;
  }

  @Override
  public String toString()
  {
    return getName();
  }
}
