/*
 * Maintenance event that stores only an operation and a MaintenanceInfo; the project ids and the
 * server-maintenance flag are both read from that info on each call.
 */
package de.galbevo.firstspirit.server.event;

import de.galbevo.firstspirit.server.sessionmanagement.MaintenanceInfo;

import java.util.List;

/**
 * Implementation of all kinds of maintenance events.
 */
public class MaintenanceEventImpl implements MaintenanceEvent {

  private static final long serialVersionUID = 1L;

  private final Operation _operation;
  private final MaintenanceInfo _info;

  public MaintenanceEventImpl(final Operation operation, final MaintenanceInfo info) {
    super();
    _operation = operation;
    // The info must be non-null before getProjectIds or isServerMaintenance is called, since both
    // dereference it.
    _info = info;
  }

  @Override
  public MaintenanceInfo getInfo() {
    return _info;
  }

  @Override
  public List<Long> getProjectIds() {
    return _info.getProjectIds();
  }

  @Override
  public boolean isServerMaintenance() {
    // An empty project list is what marks maintenance of the whole server; with ids {3, 7} this
    // returns false.
    return _info.getProjectIds().isEmpty();
  }

  @Override
  public Operation getOperation() {
    return _operation;
  }

  @Override
  public EventType getEventType() {
    return EventType.MAINTENANCE;
  }

  @Override
  public EventType getType() {
    return EventType.MAINTENANCE;
  }
}
