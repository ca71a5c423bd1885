package de.galbevo.firstspirit.access;

import de.galbevo.firstspirit.access.project.Group;
import de.galbevo.firstspirit.access.project.ProjectScriptContext;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.StoreElement;

/**
 * Script context of client scripts.
 *
 */
public interface ClientScriptContext extends ProjectScriptContext {
  /**
   * Returns the current logged-in user object.
   *
   * @return the user object.
   */
  User getUser();

  /**
   * Returns the groups the current logged-in user is member of.
   *
   * @return all the user groups.
   */
  Group[] getUserGroups();

  /**
   * The current active StoreElement, can be null meaning no store Element is selected.
   *
   * @return the current active StoreElement.
   */
  @Deprecated
  StoreElement getStoreElement();

  /**
   * The current active element.
   *
   * @return the currently selected IDProvider or null, no IDProvider is selected
   */
  IDProvider getElement();
}
