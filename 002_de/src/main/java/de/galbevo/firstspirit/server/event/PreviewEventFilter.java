package de.galbevo.firstspirit.server.event;

import de.galbevo.firstspirit.server.event.Event.EventType;
import java.io.Serializable;

/**
 * A filter that accepts {@link PreviewEvent} only from a specified session, or from all sessions.
 */
public class PreviewEventFilter implements EventFilter<PreviewEvent>, Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * A session id that accepts events for <b>all</b> sessions.
   */
  public static final long ALL_SESSIONS = -1;
  /**
   * Either ALL_SESSIONS or one session id; -1 can therefore never be filtered as a real id.
   */
  private final long _sessionId;

  /**
   * Constructor that filters any session. The resulting filter is equivalent to {@code PreviewEventFilter(ALL_SESSIONS)}.
   */
  public PreviewEventFilter() {
    this(ALL_SESSIONS);
  }

  /**
   * Constructor that filters for a specific session.
   *
   * @param sessionId a session id (or ALL_SESSIONS)
   */
  public PreviewEventFilter(final long sessionId) {
    super();
    _sessionId = sessionId;
  }

  @Override
  public EventType getType() {
    return EventType.PREVIEW;
  }

  /**
   * Return the session id, this filter was created with.
   *
   * @return sessionId
   */
  public long getSessionId() {
    return _sessionId;
  }

  /**
   * Only events from the specfied session are accepted - or events from all sessions if they were created with {@link
   * #ALL_SESSIONS}.
   *
   * @see EventFilter
   */
  @Override
  public boolean acceptEvent(final PreviewEvent event) {
    // With ALL_SESSIONS every event passes without reading its session id. For example, a filter
    // for 42 rejects an event from session 7.
    return _sessionId == ALL_SESSIONS || event.getSessionId() == _sessionId;
  }
}
