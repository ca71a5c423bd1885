package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.event.EventInfo;
import de.galbevo.firstspirit.event.RevisionEvent;

import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Agent for listening to revision events of an IDProvider.
 */
public interface IDProviderEventAgent
{

  /**
   * The Type of this singular agent.
   */
  public static final SpecialistType<IDProviderEventAgent> TYPE = new SpecialistType<IDProviderEventAgent>()
  {};


  /**
   * Attaches a Consumer to IDProvider.
   * @param ids filter selecting the events the listener is interested in
   * @param listener Consumer which provides the Event.
   * @return whether the listener got added
   */
  boolean addListener(Predicate<EventInfo> ids, Consumer<RevisionEvent> listener);

  /**
   * Removes a Consumer
   * @param listener Consumer which provides the Event.
   * @return whether the listener got removed
   */
  boolean removeListener(Consumer<RevisionEvent> listener);
}
