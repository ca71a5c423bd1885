package de.galbevo.firstspirit.server.projectmanagement;

import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.client.io.PublicAccess;

/**
 * Implementation of a tagging group.
 */
public abstract class AbstractGroupImpl extends PublicAccess implements Group {

  /**
   * Returns the group's underlying data transfer object.
   *
   * @return group's underlying DTO
   */
  abstract AbstractGroupDTO getDTO();

  @Override
  public boolean equals(Object obj) {
    // Equality and hash come only from the DTO, so two wrappers around equal DTOs are equal.
    return obj instanceof AbstractGroupImpl && getDTO().equals(((AbstractGroupImpl) obj).getDTO());
  }

  @Override
  public int hashCode() {
    return getDTO().hashCode();
  }
}
