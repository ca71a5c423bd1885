package de.galbevo.common.event;

import java.util.EventListener;

/**
 * Called synchronously on the thread that made the change, while the notifier holds the listener
 * only weakly.
 */
public interface ValueChangeListener extends EventListener  {
  /**
   * Is called as a result of a change of a value delivering object.
   * @see de.galbevo.common.event.ValueChangeNotifier
   *
   * @param event describing the details of the event that actually occured.
   */
  public void valueChanged (ValueChangeEvent event);
}
