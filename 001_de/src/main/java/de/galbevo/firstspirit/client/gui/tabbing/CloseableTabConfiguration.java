package de.galbevo.firstspirit.client.gui.tabbing;

/**
 * Can be implemented on configurations, if the closebutton ability is required for its Tab
 */
public interface CloseableTabConfiguration {
  /**
   * If true is returned, this tab is equipped with a close button, and with a
   * context menu
   *
   * @return true if plugin is installed
   */
  boolean installClosePlugin();
}
