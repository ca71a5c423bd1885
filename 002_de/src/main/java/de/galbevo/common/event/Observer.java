package de.galbevo.common.event;

import com.google.common.annotations.GwtCompatible;

/**
 * GWT-compatible observer of events.
 */
@GwtCompatible
public interface Observer {

  /**
   * Signales that an Event is fired, that this observer is registered for.
   */
  void onEvent();
  
}
