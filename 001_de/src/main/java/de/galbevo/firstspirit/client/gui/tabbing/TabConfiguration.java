package de.galbevo.firstspirit.client.gui.tabbing;

import java.util.List;

/**
 * The tab-configuration is responsible for:
 * <ul>
 * <li>providing a tab view to be placed in the tab pane.
 * <li>providing a tab text to display for the tab.
 * <li>providing plug-ins for the tab buttons and context menus.
 * <li>providing a tab model.
 * </ul>
 */
public interface TabConfiguration {

  /**
   * Returns a unique identifier of this configuration.
   *
   * @return identifier
   */
  String getIdentifier();

  /**
   * Returns the model of this tab.
   *
   * @return model object
   */
  Object getModel();

  /**
   * Returns the text to be displayed for the tab.
   *
   * @return text to be displayed as tab text
   */
  String getTabText();

  /**
   * Returns all button plug-ins for the tab buttons to be displayed for this tab configuration.
   *
   * @return button plug-ins
   */
  List<TabButtonPlugin> getButtonPlugins();

  /**
   * Returns all menu plug-ins for the context menus to be displayed for this tab configuration.
   *
   * @return menu plug-ins
   */
  List<TabMenuPlugin> getMenuPlugins();

  /**
   * Returns the view to be displayed for this tab.
   *
   * @return tab view
   */
  TabView getView();

  /**
   * Returns <code>true</code> if this configuration does not allow multiple tabs denoting the same view.
   *
   * @return tab content fixed state
   */
  boolean isFixed();

  /**
   * Returns <code>true</code> if this configuration does not allow any of its attributes to change.
   *
   * @return static configuration state
   */
  boolean isStatic();

  /**
   * Called when the tab has been closed.
   */
  void tearDown();

  /**
   * Registers a listener that is notified when the configuration changes.
   *
   * @param listener the listener to be registered
   */
  void registerConfigurationChangeListener(TabConfigurationChangeListener listener);

  /**
   * Removes a previously registered listener.
   *
   * @param listener the listener to be removed
   */
  void removeConfigurationChangeListener(TabConfigurationChangeListener listener);

  /**
   * A configuration change listener will be informed whenever the configuration changes.
   */
  interface TabConfigurationChangeListener {

    /**
     * Tells the listener that the configuration has changed.
     *
     * @param configuration the configuration that has changed
     */
    void configurationChanged(TabConfiguration configuration);
  }
}
