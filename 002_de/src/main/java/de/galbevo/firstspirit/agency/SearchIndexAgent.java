package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.store.LockException;

/**
 * Agent for project implementation-specific features that do not have a demand for a dedicated specialist.
 */
public interface SearchIndexAgent
{
  /**
   * Global property (accessible via {@link de.galbevo.firstspirit.manager.ServerManager}) defining the default depth
   * of referenced entities that are being traversed.
   */
  String RELATIONSHIP_PATH_LENGTH_TO_FOLLOW = "indexing.relationshipPathLengthToFollow";

  /**
   * Type information for {@link SpecialistsBroker#requestSpecialist(SpecialistType)}.
   */
  SpecialistType<SearchIndexAgent> TYPE = new SpecialistType<SearchIndexAgent>() {};


  // API

  void resetPathLengthToFollow() throws LockException;

  /**
   * Returns the project's own path length when one is set; otherwise the global
   * RELATIONSHIP_PATH_LENGTH_TO_FOLLOW server property is used as fallback.
   */
  int getPathLengthToFollow();

  /**
   * @param pathLengthToFollow the path length to follow while creating/updating project index, must be non-negative.
   */
  void setPathLengthToFollow(int pathLengthToFollow) throws LockException;
}
