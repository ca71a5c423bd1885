/*
 * An event with no data of its own, reporting only the FONT type.
 */
package de.galbevo.firstspirit.server.event;

public class FontEvent implements Event {
  private static final long serialVersionUID = 0L;

  @Override
  public EventType getType() {
    return EventType.FONT;
  }
}
