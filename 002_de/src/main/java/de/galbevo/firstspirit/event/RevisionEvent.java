package de.galbevo.firstspirit.event;

import de.galbevo.firstspirit.access.UserService;
import de.galbevo.storage.Revision;

import java.util.Collection;

/**
 * A revision change event that points to the corresponding revision object and holds a collection of optional changes.
 */
public interface RevisionEvent {

  /**
   * Returns the corresponding revision object.
   *
   * @return corresponding revision object
   */
  Revision getRevision();

  /**
   * Returns the corresponding user service.
   *
   * @return corresponding user service
   */
  UserService getUserService();

  /**
   * Returns a collection of optional changes.
   *
   * @return a collection of optional changes.
   */
  Collection<? extends IDProviderChange> getChanges();

}
