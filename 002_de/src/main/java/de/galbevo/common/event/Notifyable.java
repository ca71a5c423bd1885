package de.galbevo.common.event;

import java.util.EventListener;

/**
 * Interface defining callback methods for event listeners.
 *
 * @param <L>
 *          type of notified listeners
 * @param <E>
 *          type of fired events
 */
public interface Notifyable<L extends EventListener, E> {
  /**
   * @param listener
   *          listener to notify
   * @param event
   *          event to notify of
   */
  void notify(L listener, E event);
}
