package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;
import de.galbevo.firstspirit.server.event.Event;
import de.galbevo.firstspirit.server.event.EventFilter;
import de.galbevo.firstspirit.server.event.EventListener;

/**
 * Post events to other parts of the system.
 */
@PublicManager
public interface EventManager
{
  /**
   * NAME is the key used to look up this manager.
   */
  String NAME = "EventManager";

  /**
   * Post an Event.
   *
   * @param event the event to post
   */
  void fireEvent(Event event);

  /**
   * Add an event listener.
   *
   * @param filter filter to activate for certain event
   * @param listener the event listener itself
   */
  <T extends Event> void addEventListener(EventFilter<T> filter, EventListener<T> listener);

  /**
   * Add an event listener.
   *
   * @param filter filter to activate for certain event
   * @param listener the event listener itself
   * @param ownerId specific hint to allow later removal of listener
   */
  <T extends Event> void addCollectableEventListener(EventFilter<T> filter, EventListener<T> listener, Object ownerId);

  /**
   * Remove an event listener.
   *
   * @param listener the event listener to remove
   */
  void removeEventListener(EventListener<?> listener);

  /**
   * Forces the Event Processing Thread to process all pending Events.
   */
  void sync();
}
