package de.galbevo.firstspirit.client.gui.tabbing;

/**
 * Implemented by tab configurations that must perform an explicit 'refresh' operation after they
 * have been added to the {@link TabModel}.
 */
public interface RefreshableConfiguration {
  /**
   * Called after the configuration has been added to the {@link TabModel}.
   */
  void refresh();
}
