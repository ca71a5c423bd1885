package de.galbevo.firstspirit.client.dialog.search;

import java.util.EventListener;

/**
 * Listener for filter selection events.
 */
public interface FilterSelectionListener extends EventListener
{
  /**
   * Called, when a filter is added.
   * @param event The event.
   */
  void filterAdded(FilterSelectionEvent event);

  /**
   * Called, when a filter is removed.
   * @param event The event.
   */
  void filterRemoved(FilterSelectionEvent event);
}
