package de.galbevo.firstspirit.event;

import de.galbevo.firstspirit.access.store.IDProvider;

/**
 * Base interface for all events created during data set / folder operations.
 *
 * @see IDProvider
 */
public interface IDProviderChange {

  /**
   * Returns the event related information as a {@link EventInfo} object.
   *
   * @return event related information
   */
  EventInfo getEventInfo();

  /**
   * Returns the affected element of the change.
   *
   * @return affected element
   */
  IDProvider getElement();

}
