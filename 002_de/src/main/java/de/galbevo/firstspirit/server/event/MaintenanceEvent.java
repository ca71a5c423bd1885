package de.galbevo.firstspirit.server.event;

import de.galbevo.firstspirit.server.sessionmanagement.MaintenanceInfo;

import java.util.List;

/**
 * The interface <code>MaintenanceEvent</code> is the super type of all maintenance
 * events. This generalized form is used to simplify maintenance event dispatching.
 *
 * <p/>
 * Usually only maintenance listeners will receive this type.
 *
 * @see de.galbevo.firstspirit.access.project.MaintenanceListener
 */
public interface MaintenanceEvent extends Event {

  /**
   * Returns a list of all affected projects.
   *
   * @return a list of all affected projects
   */
  List<Long> getProjectIds();

  /**
   * Returns <code>true</code> if this is a server maintenance event.
   * <p>The maintenance info provides the exact list of affected projects that
   * can be accessed with {@link #getProjectIds()}.
   *
   * @return <code>true</code> if this is server maintenance.
   */
  boolean isServerMaintenance();

  /**
   * The operation type of this maintenance event. It defines whether the maintenance is going
   * to start or gets cancelled.
   *
   * @return The operation type of this maintenance event.
   */
  Operation getOperation();

  /**
   * Returns the event type.
   * This always is {@link EventType#MAINTENANCE}
   *
   * @return this event's type
   */
  EventType getEventType();

  /**
   * Returns the maintenance info for this event.
   */
  MaintenanceInfo getInfo();

  /**
   * The operation type of the maintenance event.
   */
  enum Operation {
    /**
     * This event signals that the maintenance is about to begin soon. No new sessions can be
     * started but users can start with already started sessions. A warning event will be thrown
     * before.
     */
    MAINTENANCE_WARNING,

    /**
     * This event signals that a session warning is emitted before a maintenance starts.
     * The session warning will take place before the actual maintenance warning so it is a good
     * time to tell users of things to do before a maintenance.
     * <p/>
     * If the warning was not cancelled or accepted, the state will be signalled by a
     * {@link #MAINTENANCE_REFUSE_SESSIONS} event.
     */
    MAINTENANCE_SESSION_WARNING,

    /**
     * This event tells that no new sessions can be started as a maintenance is happening.
     * It is fired after the maintenance warning {@link #MAINTENANCE_WARNING} if the warning was
     * not cancelled or accepted.
     * <p/>
     * Estimated end of the maintenance can be read from the maintenance info in the event.
     */
    MAINTENANCE_REFUSE_SESSIONS,

    /**
     * This event signals that the maintenance has started and nobody can access the server.
     */
    MAINTENANCE_STARTED,

    /**
     * This event signals that the maintenance is to be ended. The access to the server is enabled again.
     */
    MAINTENANCE_ENDED,

    /**
     * This event signals that the startup of the maintenance has been cancelled. This one maybe thrown directly after
     * a {@link #MAINTENANCE_WARNING}-event or after a {@link #MAINTENANCE_STARTED} event.
     */
    MAINTENANCE_CANCELLED
  }
}
