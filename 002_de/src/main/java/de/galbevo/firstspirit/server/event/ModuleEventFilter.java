package de.galbevo.firstspirit.server.event;

import de.galbevo.firstspirit.server.event.Event.EventType;

/**
 * A filter for module events.
 *
 * <p>Instances of this filter accept all {@link ModuleEvent}s.</p>
 */
public class ModuleEventFilter implements EventFilter<ModuleEvent> {

  /**
   * No state, so all instances act the same; toString omits an identity hash.
   */
  private static final long serialVersionUID = -6695566989668124981L;

  /**
   * Accepts all events.
   */
  @Override
  public boolean acceptEvent(final ModuleEvent event) {
    return true;
  }

  @Override
  public EventType getType() {
    return EventType.MODULE;
  }

  @Override
  public String toString() {
    // Name only, since instances carry no fields.
    return getClass().getSimpleName();
  }
}
