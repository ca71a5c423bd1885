package de.galbevo.firstspirit.server.event;

import de.galbevo.firstspirit.server.event.Event.EventType;

/**
 * A filter for events from maintenance listeners. It can be parameterized with an operation and a project ID. Only
 * events complying with these parameters will be received.
 * <p/>
 * Server maintenance events are accepted for every project ID.
 *
 * @see MaintenanceEvent
 */
public class MaintenanceEventFilter implements EventFilter<MaintenanceEvent> {
  private static final long serialVersionUID = 1L;

  private final long _projectId;
  private final MaintenanceEvent.Operation _operation;

  /**
   * Creates a new instance for the specified project and operation.
   *
   * @param projectId the project id. Only maintenance events that involve that project will be received.
   * @param operation any {@link MaintenanceEvent.Operation} an only events of this type will be received.
   */
  public MaintenanceEventFilter(final long projectId, final MaintenanceEvent.Operation operation) {
    super();
    // Operation must not be null, since acceptEvent compares with event.getOperation().equals.
    _projectId = projectId;
    _operation = operation;
  }

  @Override
  public EventType getType() {
    return EventType.MAINTENANCE;
  }

  @Override
  public boolean acceptEvent(final MaintenanceEvent event) {
    // The operation must match exactly. A server-wide event passes for any project id; otherwise
    // the id must be in the event's list.
    if (event.getOperation().equals(_operation) && (event.isServerMaintenance() || event.getProjectIds().contains(_projectId))) {
      return true;
    }
    return false;
  }
}
