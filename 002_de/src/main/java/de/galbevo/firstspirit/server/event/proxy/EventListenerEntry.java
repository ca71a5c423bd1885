/*
 * Pairs a registered listener with its integer queue handle. It also remembers the id of the last
 * tuple received for that queue, which createPollRequest sends along when the registry builds poll
 * requests.
 */
package de.galbevo.firstspirit.server.event.proxy;

import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.WeakRefEventListener;

import java.util.UUID;

/**
 * This class represents an entry in {@link EventListenerRegistry}.
 */
public final class EventListenerEntry {
  private final EventListener<?> _listener;
  private final int _queueHandle;
  /**
   * Stays null until setLastTupleId is first called, so the first poll request carries no last
   * tuple id.
   */
  private UUID _lastTupleId;

  public EventListenerEntry(final EventListener<?> listener, final int queueHandle) {
    _listener = listener;
    _queueHandle = queueHandle;
  }

  public EventListener<?> getListener() {
    return _listener;
  }

  public int getQueueHandle() {
    return _queueHandle;
  }

  public boolean isCollected() {
    return _listener instanceof WeakRefEventListener && ((WeakRefEventListener<?>)_listener).isCollected();
  }

  public void setLastTupleId(UUID lastTupleId) {
    _lastTupleId = lastTupleId;
  }

  EventTupleRequest createPollRequest() {
    return new EventTupleRequest(_queueHandle, _lastTupleId);
  }

}
