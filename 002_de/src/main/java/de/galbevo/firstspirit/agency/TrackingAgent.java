package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.report.tracking.Tracker;

import java.util.UUID;

/**
 * Grants access to the tracker of the current user. This {@link Tracker tracker} can be used for hitting tracking points.
 */
public interface TrackingAgent
{
  /**
   * Type information for {@link SpecialistsBroker#requestSpecialist(SpecialistType)}.
   */
  SpecialistType<TrackingAgent> TYPE = new SpecialistType<TrackingAgent>() {
  };

  /**
   * Grants access to the tracker of the current user, which can be used to hit tracking points.
   *
   * @return the tracker of the current user
   */
  Tracker getTracker();

  /**
   * Tracks an event.
   *
   * @param uuid    the id of the event
   * @param label   the readable name of the event
   * @param payload an additional value, may be {@code null}
   */
  void track(UUID uuid, String label, String payload);

}
