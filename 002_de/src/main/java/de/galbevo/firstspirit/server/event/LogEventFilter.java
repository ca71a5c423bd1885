package de.galbevo.firstspirit.server.event;

import de.galbevo.firstspirit.server.event.Event.EventType;

/**
 * Encapsulates a filter to be deployed on the server.
 */
public class LogEventFilter implements EventFilter<LogEvent> {
  /**
   * Accepts every log event; any selection is left to the listener.
   */
  private static final long serialVersionUID = 1L;

  @Override
  public EventType getType() {
    return EventType.LOGGING;
  }

  @Override
  public boolean acceptEvent(LogEvent event) {
    return true;
  }
}
