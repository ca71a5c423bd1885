package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;

/**
 * Interface of the manager to handle everything around the derby database.
 */
@PublicManager
public interface DerbyManager {

  /**
   * The name for looking up this Service.
   */
  String NAME = "DerbyManager";

  /**
   * Creates the derby database for the given project id.
   *
   * @param projectId id of the newly created project
   * @return the result string.
   */
  String createDatabase(long projectId);
}
