package de.galbevo.firstspirit.client.root.tags;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.project.Project;
import de.galbevo.firstspirit.client.io.WebConnection;
import de.galbevo.firstspirit.client.plugin.Plugins;
import de.galbevo.firstspirit.client.root.RootResourceBundle;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.server.application.ApplicationPlugin;
import de.galbevo.firstspirit.server.application.ApplicationPluginContext;
import de.galbevo.firstspirit.server.module.ModuleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Container for application plugins.
 *
 */
public class ApplicationPluginList extends ArrayList<ApplicationPlugin> {

  private final static long serialVersionUID = 1L;

  /**
   * Only plugin types present here can be added; addByType ignores any other type, so this map is
   * the whitelist of installed components.
   */
  private final Map<Class<? extends ApplicationPlugin>, ComponentDescriptor> _components;
  /**
   * Maps a component identifier to its plugin class; if two components share an identifier, the
   * later entry from the loop wins.
   */
  private final Map<String, Class<? extends ApplicationPlugin>> _id2plugin;
  /**
   * Transient with its fields left unset, so a deserialized list cannot set up further plugins.
   */
  private final transient ApplicationPluginContext _context;

  /**
   * Creates a new empty list.
   * @param connection the user connection
   * @param request request for current locale
   * @param project current project
   */
  public ApplicationPluginList(final WebConnection connection, final HttpServletRequest request, final Project project) {
    _components = Plugins.getPluginComponents(connection, ApplicationPlugin.class);
    _id2plugin = new HashMap<String, Class<? extends ApplicationPlugin>>();
    for (final Map.Entry<Class<? extends ApplicationPlugin>, ComponentDescriptor> entry : _components.entrySet()) {
      // Only ids produced by ModuleUtil.getComponentIdentifier resolve later; a configuration
      // entry in any other form is dropped.
      _id2plugin.put(ModuleUtil.getComponentIdentifier(entry.getValue()), entry.getKey());
    }
    final Locale locale = RootResourceBundle.getCurrentLocale(request);
    _context = ApplicationPluginContext.from(connection, locale, project);
  }

  /**
   * Adds a list of application plugin to this list by id.
   * @param configuration the plugin configuration
   * @return true, if the plugin configuration added further plugins, otherwise false
   */
  public boolean addByConfiguration(final String configuration) {
    if (configuration != null) {
      // The return value compares sizes, so it reports whether anything was added, not whether
      // every id resolved.
      final int before = size();
      // Ids are not trimmed, so "a, b" looks up " b" and finds nothing. An empty string yields one
      // empty id, which also adds nothing.
      for (final String id : configuration.split(",")) {
        addById(id);
      }
      return before < size();
    }
    return false;
  }

  /**
   * Adds the application plugin for the given id to this list.
   * @param id the plugin id
   */
  private void addById(final String id) {
    final Class<? extends ApplicationPlugin> type = _id2plugin.get(id);
    // Unknown ids are skipped silently.
    if (type != null) {
      addByType(type);
    }
  }

  /**
   * Adds the application plugin for the given type to this list.
   * @param type the plugin class
   */
  public void addByType(final Class<? extends ApplicationPlugin> type) {
    final ComponentDescriptor descriptor = _components.get(type);
    if (descriptor != null) {
      // Each call builds a fresh instance, so adding the same type twice lists it twice.
      final ApplicationPlugin plugin = initPlugin(_context, type, descriptor);
      if (plugin != null) {
        add(plugin);
      }
    }
  }

  /**
   * Initialize the application plugin.
   * @param context the plugin context
   * @param type the application plugin type
   * @param descriptor the component descriptor
   * @return the initialized plugin or null when initialization fails
   */
  private static ApplicationPlugin initPlugin(final ApplicationPluginContext context, final Class<? extends ApplicationPlugin> type, final ComponentDescriptor descriptor) {
    try {
      final ApplicationPlugin plugin = Plugins.createPlugin(type, descriptor);
      plugin.setUp(context);
      return plugin;
    }
    catch (Throwable t) {
      Logging.logError("Initialize plugin " + type + " failed", t, ApplicationPluginList.class, false);
      return null;
    }
  }
}
