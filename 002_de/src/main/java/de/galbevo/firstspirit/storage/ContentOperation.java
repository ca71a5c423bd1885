package de.galbevo.firstspirit.storage;

import de.galbevo.or.EntityInfo;

import java.util.Collection;

/**
 * This interface represents an operation that was part of the object relational mapping.
 */
public interface ContentOperation extends RevisionOperation<EntityInfo> {

  /**
   * @return the entities that have been created by this operation
   */
  Collection<EntityInfo> getCreatedEntities();

  /**
   * @return the entities that have been changed by this operation
   */
  Collection<EntityInfo> getChangedEntities();

  /**
   * @return the entities that have been deleted by this operation
   */
  Collection<EntityInfo> getDeletedEntities();

  /**
   * @return the entities that have been released by this operation
   */
  Collection<EntityInfo> getReleasedEntities();

}
