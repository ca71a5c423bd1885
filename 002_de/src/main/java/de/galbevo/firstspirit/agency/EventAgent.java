/*
 * Specialist, requested through TYPE, that fires events and registers or removes listeners that
 * receive only the events their paired filter accepts.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.common.HideJavaDoc;
import de.galbevo.firstspirit.server.event.Event;
import de.galbevo.firstspirit.server.event.EventFilter;
import de.galbevo.firstspirit.server.event.EventListener;

@HideJavaDoc
public interface EventAgent {

  @HideJavaDoc
  SpecialistType<EventAgent> TYPE = new SpecialistType<EventAgent>(){};
	
  @HideJavaDoc
  void fireEvent(Event event);
  	
  @HideJavaDoc
  <T extends Event> boolean addEventListener(EventFilter<T> eventFilter, EventListener<T> eventListener);
  
  @HideJavaDoc
  boolean removeEventListener(EventListener<?> eventListener);

}
