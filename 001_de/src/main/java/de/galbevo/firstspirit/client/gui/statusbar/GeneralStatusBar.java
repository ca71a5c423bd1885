package de.galbevo.firstspirit.client.gui.statusbar;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.client.gui.StatusPanel;
import de.galbevo.firstspirit.common.gui.OpaquePanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * A generic status bar where each plugin can be added via {@linkplain #installPlugin(StatusBarPlugin)}.
 * The statusbar is divided into a left and a right {@link Component}.
 * The left side can be added components via {@linkplain #addLeftComponent(Component)}-Method.
 * The right side is used by the {@linkplain StatusPanel} if a plugin occupies it's space.
 *
 */
@findbugs.SuppressWarnings("SE_BAD_FIELD")
public class GeneralStatusBar extends OpaquePanel
{
  private static final Class<?> LOGGER = GeneralStatusBar.class;

  /**
   * The default height of the statusbar.
   * Note: no magic number because it is used a few times at a few different locations.
   */
  private static final int PANEL_HEIGHT = 30;

  /**
   * Contains all operation and status panels on the right side.
   */
  private StatusPanel _statusPanel;

  /**
   * Model of this statusbar.
   */
  private final StatusBarModel _model = new StatusBarModel();

  public GeneralStatusBar()
  {
    // Border layout: WEST holds left components, CENTER the right side.
    setLayout(new BorderLayout(0, 0));

    setName("statusRow");

    // Beide Border erzeugen ein Leeren Platz. Daher ist der linke Balkon rechts etwas breiter
    final Border border1 = super.getBorder();
    // Extra right padding on top of the inherited border, so the bar ends slightly inset on the
    // right.
    int rightOffset = 5;
    final Border border2 = BorderFactory.createEmptyBorder(0, 0, 0, rightOffset);

    setBorder(BorderFactory.createCompoundBorder(border1, border2));

    initGui();
  }

  private void initGui()
  {
    // Left panel (or main-panel). Will contain two panels (left and right panel).
    addLeftComponent(getStatusPanel().getComponent());

    // Correct the default-height
    setPreferredSize(new Dimension((int)getPreferredSize().getWidth(), PANEL_HEIGHT));
  }

  /**
   * Adds a component to the left side.
   * NOTE: in this code version the given component will be added to the left side,
   * because the component has to be a {@link javax.swing.JPanel} and to build a 'look',
   * the status-panel will be added to the right side.
   *
   * @param comp The component.
   */
  public void addLeftComponent(Component comp)
  {
    // See the note in the method description about the change of the left side
    this.add(comp, BorderLayout.WEST);
  }

  /**
   * Adds a component to the right side.
   * NOTE: in this code version the given component will be added to the left side,
   * because the component has to be a {@link javax.swing.JPanel} and to build a 'look',
   * the status-panel will be added to the right side.
   *
   * @param comp The component.
   */
  public void addRightComponent(Component comp)
  {
    // See the note in the method description about the change of the left side
    this.add(comp, BorderLayout.CENTER);
  }

  /**
   * Install a plugin and add its component, if plugin provides one.
   * Failures, e.g. a plugin with the same name being installed already, are only logged.
   *
   * @param plugin The plugin to install.
   */
  public void installPlugin(StatusBarPlugin plugin)
  {
    try
    {
      final JComponent comp = plugin.getComponent();
      if(comp != null)
      {
        // The component is added before registration, so on a duplicate name it stays in the status
        // panel even though registration fails.
        this.getStatusPanel().add(comp);
      }

      _model.registerPlugin(plugin);
    }
    catch(Exception e)
    {
      // Failures are logged only at debug level; the caller gets no signal.
      Logging.logDebug("Can not install StatusBarPlugin '" + plugin.getName() + "'", e, LOGGER);
    }
  }

  /**
   * Removes the plugin with the given plugin object if it was installed.
   * Nothing happens if the given plugin was not installed.
   *
   * @param plugin The plugin object to remove.
   */
  public void removePlugin(StatusBarPlugin plugin)
  {
    removePlugin(plugin.getName());
  }

  /**
   * Removes the plugin with the given name if it was installed.
   * Nothing happens if a plugin with the given name was not installed.
   *
   * @param pluginName String with the name of the plugin to remove.
   */
  public void removePlugin(String pluginName)
  {
    try
    {
      final StatusBarPlugin plugin = _model.getPluginByName(pluginName);
      if(plugin != null)
      {
        final JComponent comp = plugin.getComponent();
        if(comp != null)
        {
          // Removes from the status panel, where installPlugin added the component.
          this.getStatusPanel().remove(comp);
        }

        _model.unregisterPlugin(plugin);
      }
    }
    catch(Exception e)
    {
      Logging.logDebug("Can not remove StatusBarPlugin '" + pluginName + "'", e, LOGGER);
    }
  }

  /**
   * Provides a status panel with help of which component can be added to the right side.
   * NOTE: This panel is added to the right side because in this code version the component to add to the right
   *  side is added to the left side of the {@linkplain GeneralStatusBar}. But for a design sake an extra panel
   *  is needed. This is the extra panel and the reason why it is returned by this getter.
   *
   * @return The status panel.
   */
  private StatusPanel getStatusPanel()
  {
    if(_statusPanel == null)
    {
      _statusPanel = new StatusPanel();
      // Preferred width 40 with the common bar height.
      _statusPanel.getComponent().setPreferredSize(new Dimension(40, PANEL_HEIGHT));
    }

    return _statusPanel;
  }

  /**
   * Adds a visual separation-line to the statuspanel.
   */
  public void addSeparator()
  {
    this.getStatusPanel().addSeparator();
  }

  @Override
  public void addNotify()
  {
    // Plugins start once the bar joins a displayable hierarchy; those already running are skipped.
    super.addNotify();
    for(StatusBarPlugin plugin : _model.getPlugins())
    {
      if(!plugin.isRunning())
      {
        plugin.start();
      }
    }
  }

  @Override
  public void removeNotify()
  {
    // Plugins stop when the bar is removed; a re-add starts them again.
    super.removeNotify();
    for(StatusBarPlugin plugin : _model.getPlugins())
    {
      if(plugin.isRunning())
      {
        plugin.stop();
      }
    }
  }

  /**
   * Represents the model of a statusbar.
   */
  private static class StatusBarModel
  {
    // Contains all installed plugins
    private final Map<String, StatusBarPlugin> _plugins = new HashMap<String, StatusBarPlugin>();

    /**
     * Registers a plugin.
     *
     * @param plugin The plugin to register.
     *
     * @throws IllegalArgumentException Thrown if a plugin with the name of the given plugin is already installed.
     */
    public void registerPlugin(StatusBarPlugin plugin)
    {
      // Names are unique keys; a second plugin with the same name is rejected, not replaced.
      if(!_plugins.containsKey(plugin.getName()))
      {
        _plugins.put(plugin.getName(), plugin);
      }
      else
      {
        throw new IllegalArgumentException("Plugin with the name '" + plugin.getName() + "' already registered.");
      }
    }

    /**
     * Unregisters the given plugin.
     *
     * @param plugin The plugin to unregister.
     *
     * @throws IllegalArgumentException Thrown if the plugin was never installed.
     */
    public void unregisterPlugin(StatusBarPlugin plugin)
    {
      unregisterPlugin(plugin.getName());
    }

    /**
     * Unregisters the given plugin by its name.
     *
     * @param pluginName String with the name of the plugin to unregister.
     *
     * @throws IllegalArgumentException Thrown if no plugin with the given name is installed.
     */
    public void unregisterPlugin(String pluginName)
    {
      if(_plugins.containsKey(pluginName))
      {
        _plugins.remove(pluginName);
      }
      else
      {
        throw new IllegalArgumentException("Plugin with the name '" + pluginName + "' not registered.");
      }
    }

    /**
     * Returns a list with all installed plugins.
     *
     * @return List of all installed plugins.
     */
    public List<StatusBarPlugin> getPlugins()
    {
      // A snapshot: later registrations do not show up in the returned list, and its order follows
      // the hash map.
      final List<StatusBarPlugin> result = new ArrayList<StatusBarPlugin>(_plugins.size());
      for(Map.Entry<String, StatusBarPlugin> entry : _plugins.entrySet())
      {
        result.add(entry.getValue());
      }
      return Collections.unmodifiableList(result);
    }

    /**
     * Returns the installed plugin with the given name.
     *
     * @param pluginName String with name of the plugin to search.
     *
     * @return The plugin with the given name of <code>null</code> if no plugin with the given name exists.
     */
    public StatusBarPlugin getPluginByName(String pluginName)
    {
      // Unknown or null names yield null, not an exception.
      if(_plugins.containsKey(pluginName))
      {
        return _plugins.get(pluginName);
      }
      else
      {
        return null;
      }
    }
  }
}
