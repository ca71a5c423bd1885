package de.galbevo.firstspirit.client.gui.statusbar;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A basic interface to create a plugin that can be installed into the GeneralStatusBar.
 */
public interface StatusBarPluginExtension
{
  /**
   * Returns the name of this plugin.
   * Each plugin has its own name which is used as identifier.
   * One name could only be used one time.
   *
   * @return The name of this plugin.
   */
  String getName();

  /**
   * Returns the component of this plugin or <code>null</code> if this plugin doesn't need a component.
   * If this plugin needs a component, then it will be returned by this method.
   * If not then this method returns just <code>null</code> and won't add a component.
   *
   * @return The created component or <code>null</code> if this plugin doesn't need a component.
   */
  JComponent getComponent();

  /**
   * Returns the view to show the detail-information of this plugin or <code>null</code> if this plugin doesn't
   * have a detail-view.
   *
   * @return Returns the detail-view of this plugin.
   */
  JPanel getDetailsView();

  /**
   * Returns the icon to show the detail-information of this plugin or <code>null</code> if this plugin doesn't
   * have any icon.
   *
   * @return Returns the icon to show the detail-information of this plugin or <code>null</code> if this plugin has
   * no icon.
   *
   */
  Icon getIcon();

  /**
   * Returns the tab index of this plugin for the detail-view.
   *
   * @return - index of tab in detail-view
   */
  int getTabIndex();

  /**
   * Starts this plugin.
   * If this plugin was already running nothing will happen.
   * To stop the plugin {@linkplain #stop()} is usable.
   */
  void start();

  /**
   * Returns if this plugin is started or not.
   *
   * @return <code>true</code> if the plugin is running, otherwise <code>false</code>.
   */
  boolean isRunning();

  /**
   * Stops this plugin.
   * If this plugin was not running nothing will happen.
   * To start this plugin {@linkplain #start()} is usable.
   */
  void stop();

  /**
   * Indicates the alignment of the component associated with this plugin along
   * the X axis.  This value should be a number between 0 and 1
   * where 0 represents alignment along the origin, 1 is aligned
   * the furthest away from the origin, 0.5 is centered, etc.
   */
  float getAlignmentX();

  /**
   * Indicates the alignment of the plugin along
   * the Y axis.  This value should be a number between 0 and 1
   * where 0 represents alignment along the origin, 1 is aligned
   * the furthest away from the origin, 0.5 is centered, etc.
   */
  float getAlignmentY();

  /**
   * Set the parent-interface for this plugin.
   * In most times this will be the model.
   *
   * @param parent The parent of this plugin.
   */
  void setParent(StatusBarPluginExtension parent);
}
