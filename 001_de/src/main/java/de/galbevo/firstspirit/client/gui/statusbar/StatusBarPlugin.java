package de.galbevo.firstspirit.client.gui.statusbar;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

/**
 * StatusBarPlugin provides an interface for implementing plugins in a generic statusbar.
 * <p>
 * Methods from the {@linkplain StatusBarPluginExtension}, that are already implemented in the plugin,
 * need an default minimal implementation because they can't be left empty.
 * Further information are given by {@linkplain AbstractStatusBarPluginExtension} and {@linkplain AbstractStatusBarPlugin}.
 *
 */
public interface StatusBarPlugin  extends StatusBarPluginExtension
{
  /**
   * Installs the given extension in this plugin and adds the extension to the list of
   * all installed extensions. If this plugin could manage the extension then the extension
   * will be manged by this plugin.
   * If the extension is already installed and tries to install again nothing will happen.
   *
   * @param extension The extension to manage by this plugin.
   */
  void installExtension(StatusBarPluginExtension extension);

  /**
   * Installs the given extension in this plugin and adds the extension to the list of
   * all installed extensions. If this plugin could manage the extension then the extension
   * will be manged by this plugin.
   * The given listener could manage interactions with the extension.
   * If the extension is already installed and tries to install again nothing will happen.
   *
   * @param extension The extension to manage by this plugin.
   * @param listener The listener which manages the extension.
   */
  void installExtension(StatusBarPluginExtension extension, MouseListener listener);

  /**
   * Removes the given extension from the list of all registered extensions and from the
   * management of this plugin.
   * If the extension was never installed nothing will happen.
   *
   * @param extension The extension to remove from the managed extensions of this plugin.
   */
  void removeExtension(StatusBarPluginExtension extension);

  /**
   * Returns a list of all installed extensions.
   *
   * @return List with all installed extensions.
   */
  List<StatusBarPluginExtension> getExtensions();

  /**
   * Starts this extension.
   * If this extension was already running nothing will happen.
   * To stop the extension {@linkplain #stop()} is usable.
   */
  @Override
  public void start();

  /**
   * Stops this extension.
   * If this extension was not running nothing will happen.
   * To start this extension {@linkplain #start()} is usable.
   */
  @Override
  public void stop();

  /**
   * Forwards the given Mouse-Event to the needed extension.
   * This could be some kind of workaround which controlling the installed extensions
   * if Mouse-Events occurs.
   *
   * @param e The MouseEvent to dispatch.
   */
  void dispatchMouseEvent(MouseEvent e);
}
