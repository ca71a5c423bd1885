package de.galbevo.firstspirit.store.access;

import de.galbevo.firstspirit.access.store.Store;

import java.util.Set;

/**
 * Restricts, per project name, the store types that are shown.
 */
public interface ProjectDisplayFilter
{
  /**
   * Returns the permitted store types for the specified project.
   * @param projectName name of the project
   * @return the permitted store types
   */
  Set<Store.Type> getStoreTypes( String projectName );
}
