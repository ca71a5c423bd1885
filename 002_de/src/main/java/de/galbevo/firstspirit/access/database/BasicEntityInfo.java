package de.galbevo.firstspirit.access.database;

import de.galbevo.firstspirit.access.store.BasicInfo;

import java.util.UUID;

/**
 * This interface provides a mean to carry {@link Entity entity} related information across the network without the
 * need to transfer the complete {@link Entity entities}.
 *
 */
public interface BasicEntityInfo extends BasicInfo
{

  /**
   * Get the UUID of the represented {@link Entity}. The UUID of an {@link Entity} is basically its
   * globally unique identifier.
   *
   * @return the UUID
   * @see BasicInfo#getUid()
   * @deprecated use {@link #getGid()} instead.
   */
  @Deprecated
  public String getUuid();

  /**
   * Get the GID of the represented {@link Entity}. The GID of an {@link Entity} is basically its
   * globally unique identifier.
   *
   * @return the GID
   * @see BasicInfo#getUid()
   */
  public UUID getGid();

  /**
   * Get the entity type name of the represented {@link Entity}. The entity type name of an {@link Entity}
   * is basically its {@link Entity#getEntityType() entity type}.
   *
   * @return the entity type name
   */
  public String getEntityType();

  /**
   * Get the UID of the table template the represented {@link Entity} belongs to.
   *
   * @return the table template UID
   */
  public String getSchemaUid();

}
