package de.galbevo.common.event;

import de.galbevo.common.ApiDoc;

/**
 * The implementations in this package hold listeners weakly, so the caller must keep a registered
 * listener reachable.
 */
public interface ValueChangeNotifier {
  /**
   * Register a change listener.
   *
   * @since 4.0.17
   */
  @ApiDoc(comment = "Register a change listener.", since = "4.0.17")
  void addChangeListener(ValueChangeListener listener);

  /**
   * Unregister a change listener.
   *
   * @since 4.0.17
   */
  @ApiDoc(comment = "Unregister a change listener.", since = "4.0.17")
  void removeChangeListener(ValueChangeListener listener);
}
