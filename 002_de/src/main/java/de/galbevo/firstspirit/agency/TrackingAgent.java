package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.report.tracking.Tracker;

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

}
