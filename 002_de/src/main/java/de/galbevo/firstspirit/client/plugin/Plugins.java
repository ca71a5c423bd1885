/*
 * Finds plug-in classes registered as module components, then instantiates, configures and sets up
 * each one. getPlugins drives the flow. First, getPluginComponents asks the ModuleManager for
 * descriptors of the requested type, loads each public class through its module's class loader,
 * and maps each class to its descriptor. Next, createPlugin instantiates each class and hands
 * Configurable instances their configuration. Finally, setUpPlugin calls setUp when a context is
 * given. A failure in one plug-in is logged and that plug-in is left out; the others are still
 * returned.
 */
package de.galbevo.firstspirit.client.plugin;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.GenericClassFactory;
import de.galbevo.common.base.Logging;
import de.galbevo.common.util.OrderDecoratingMap;
import de.galbevo.common.xml.Property;
import de.galbevo.firstspirit.access.BaseContext;
import de.galbevo.firstspirit.io.ServerConnection;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.module.descriptor.ComponentDescriptor;
import de.galbevo.firstspirit.module.descriptor.PublicClassDescriptor;
import de.galbevo.firstspirit.server.module.MutableClassLoader;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;

public enum Plugins {
  /**
   * Enum with no constants, so it can never be instantiated; it only holds static helpers.
   */
  ;

  public static <T> Collection<T> getPlugins(ServerConnection connection, Class<T> pluginType, BaseContext context) {
    Collection<T> plugins = new LinkedList<>();

    Map<Class<? extends T>, ComponentDescriptor> pluginTypes = getPluginComponents(connection, pluginType);

    for (Map.Entry<Class<? extends T>, ComponentDescriptor> entry : pluginTypes.entrySet()) {
      Class<? extends T> type = entry.getKey();
      ComponentDescriptor descriptor = entry.getValue();
      try {
        T plugin = createPlugin(type, descriptor);
        // Only Plugin instances are set up; any other type is added exactly as created.
        if (plugin instanceof Plugin) {
          setUpPlugin((Plugin) plugin, context);
        }
        plugins.add(plugin);
      } catch (PluginException e) {
        // The failing plug-in is skipped after logging, and the loop continues with the next
        // entry.
        Logging.logError(e.getMessage(), e.getCause(), Plugins.class);
      }
    }

    return plugins;

  }

  public static <T> T createPlugin(Class<? extends T> type, ComponentDescriptor descriptor) throws PluginException {
    try {
      // Class.newInstance needs an accessible no-argument constructor. Anything thrown here,
      // including an Error, is wrapped in a PluginException by the catch below.
      T plugin = type.newInstance();
      if (plugin instanceof Configurable) {
        final String configuration = descriptor.getConfiguration();
        // A Configurable plug-in without configuration is still returned, but unconfigured.
        // AbstractConfigurablePlugin subclasses then fail as soon as they read their
        // configuration.
        if (configuration == null) {
          Logging.logWarning("Configurable plug-in without configuration: " +descriptor.getName(), Plugins.class);
        } else {
          ((Configurable) plugin).configure(descriptor.getName(), new Property(configuration));
        }
      }
      return plugin;
    } catch (Throwable t) {
      throw new PluginException("Failed creating plug-in '" + type.getName() + "'", t);
    }
  }

  public static <T> Map<Class<? extends T>, ComponentDescriptor> getPluginComponents(ServerConnection connection, Class<T> pluginType) {
    Map<Class<? extends T>, ComponentDescriptor> pluginComponents = new OrderDecoratingMap<>();
    ModuleManager moduleManager = connection.getManager(ModuleManager.class);
    Collection<ComponentDescriptor> descriptors = moduleManager.getComponents(pluginType);
    GenericClassFactory classFactory = FactoryRegistry.getFactory(GenericClassFactory.class);

    for (ComponentDescriptor descriptor : descriptors) {
      // Only PublicClassDescriptor entries are used; every other kind of component descriptor is
      // skipped.
      if (descriptor instanceof PublicClassDescriptor) {
        MutableClassLoader moduleClassLoader = moduleManager.getClassLoader(descriptor.getModuleName());
        try {
          String className = Objects.requireNonNull(descriptor.getComponentClass());
          // asSubclass confirms that the loaded class is a pluginType before it becomes a map key.
          Class<? extends T> pluginClass = classFactory.loadClass(className, moduleClassLoader).asSubclass(pluginType);
          pluginComponents.put(pluginClass, descriptor);
        } catch (ClassNotFoundException | LinkageError e) {
          Logging.logInfo(e.toString(), Plugins.class);
        }
      }
    }
    return pluginComponents;
  }

  /**
   * Returns the module of the first PublicClassDescriptor found for the type, or null if there is
   * none; later matches are ignored.
   */
  public static <T extends Plugin> String getModuleName(ServerConnection connection, Class<T> pluginType) {
    ModuleManager moduleManager = connection.getManager(ModuleManager.class);
    Collection<ComponentDescriptor> descriptors = moduleManager.getComponents(pluginType);
    for (ComponentDescriptor descriptor : descriptors) {
      if (descriptor instanceof PublicClassDescriptor) {
        return descriptor.getModuleName();
      }
    }
    return null;
  }

  public static <T extends Plugin> void setUpPlugin(T plugin, BaseContext context) throws PluginException {
    // With no context, setup is skipped without notice and the plug-in is used as it is.
    if (context == null) {
      return;
    }
    try {
      Logging.logInfo("Setting up plug-in '" +plugin.getClass().getName() + "'.", Plugins.class);
      plugin.setUp(context);
      Logging.logInfo("Setup completed for plug-in '" +plugin.getClass().getName() + "'.", Plugins.class);
    } catch (Throwable t) {
      // The error is logged here and then rethrown, and getPlugins logs the rethrown exception
      // again.
      Logging.logError("Failed setting up plug-in '" + plugin.getClass().getName() + "' - " + t, t, Plugins.class, false);
      throw new PluginException("Failed setting up plug-in '" + plugin.getClass().getName() + "'", t);
    }
  }

  /**
   * Checked exception carrying the cause when creating or setting up a single plug-in fails.
   */
  public static class PluginException extends Exception {
    private static final long serialVersionUID = 1L;

    public PluginException(String message, Throwable cause) {
      super(message, cause);
    }
  }

}
