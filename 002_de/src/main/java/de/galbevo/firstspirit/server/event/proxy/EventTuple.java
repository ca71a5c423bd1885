/*
 * Batch of events addressed to one queue handle, identified by a random UUID created at
 * construction. Events are appended with add and exposed through a read-only view. The
 * unknownQueue flag is false by default and is carried unchanged for the receiver to read.
 */
package de.galbevo.firstspirit.server.event.proxy;

import de.galbevo.firstspirit.server.event.Event;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class EventTuple implements Serializable {
  private static final long serialVersionUID = 1L;

  private final UUID _id;
  private final int _queueHandle;
  private final boolean _unknownQueue;
  private final List<Event> _events;

  public EventTuple(int queueHandle) {
    this(queueHandle, false);
  }

  public EventTuple(int queueHandle, boolean unknownQueue) {
    _id = UUID.randomUUID();
    _queueHandle = queueHandle;
    _unknownQueue = unknownQueue;
    _events = new ArrayList<>();
  }

  public UUID getId() {
    return _id;
  }

  public int getQueueHandle() {
    return _queueHandle;
  }

  public boolean isUnknownQueue() {
    return _unknownQueue;
  }

  public void add(Event event) {
    _events.add(event);
  }

  /**
   * This is a view, not a copy, so later add calls show through it.
   */
  public Collection<Event> getEvents() {
    return Collections.unmodifiableCollection(_events);
  }
}
