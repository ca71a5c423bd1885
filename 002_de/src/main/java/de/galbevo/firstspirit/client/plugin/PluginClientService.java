/*
 * Service lookup that returns the plug-ins of a requested type for a given context.
 */
package de.galbevo.firstspirit.client.plugin;

import de.galbevo.firstspirit.access.BaseContext;

import java.util.Collection;

public interface PluginClientService {

  <T extends Plugin> Collection<T> getPlugins(Class<T> pluginType, BaseContext context);

}
