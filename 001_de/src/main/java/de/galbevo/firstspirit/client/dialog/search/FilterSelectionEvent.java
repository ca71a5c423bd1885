package de.galbevo.firstspirit.client.dialog.search;

import java.util.EventObject;

/**
 * Event for the selection of a filter.
 */
public class FilterSelectionEvent extends EventObject
{
  /**
   * EventObject is Serializable, so a serial version id is declared.
   */
  private static final long serialVersionUID = 0L;

  /**
   * Creates a new filter selection event.
   * @param source The source object.
   */
  public FilterSelectionEvent(final Object source)
  {
    super(source);
  }
}
