package de.galbevo.firstspirit.server.module;

import de.galbevo.firstspirit.module.descriptor.AbstractDescriptor.ResourceDescriptor;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;

import java.io.Closeable;
import java.net.URL;
import java.util.Map;

/**
 * Implementations own the class loaders they create, and close releases them.
 */
interface ClassLoaderHandler extends Closeable {

  /**
   * Provides access to the server classloader, which sees the global module resources.
   *
   * @return the server classloader
   */
  MutableClassLoader getServerClassLoader();

  /**
   * Provides direct access to the module classloader of a specific module.
   *
   * @param name the qualified name of the module.
   * @return the module classloader of the module with the specified name.
   */
  MutableClassLoader getModuleClassLoader(String name);

  /**
   * Get as unified module classloader. This classloader allows all modules to see each
   * others resources.
   *
   * @return the unified module classloader
   */
  ClassLoader getUnifiedClassLoader();

  /**
   * Adds the given global resources as described in the <tt>resources</tt> map to the global classloaders.
   * @param moduleDescriptor the moduleDescriptor used for resource conflict detection.
   * @param resources map of resources as specified in the server-module file of the module.
   * @param trusted determines if the resource set is trusted.
   * @see #removeGlobalResources(String)
   * @see #addPrivateResources(String, Map, boolean)
   */
  void addGlobalResources(ModuleDescriptor moduleDescriptor, Map<ResourceDescriptor, URL> resources, boolean trusted);

  /**
   * Update the resource information for the global classloaders.
   */
  void refreshAvailableGlobalResources();

  /**
   * Removes global resource for given module.
   * @param moduleName The name of the module.
   * @see #addGlobalResources(ModuleDescriptor, Map, boolean)
   * @see #removePrivateResources(String)
   */
  void removeGlobalResources(final String moduleName);

  /**
   * Adds module local resources for the provided module.
   * @param moduleName The name of the module.
   * @param resources Map of resources as defined in server-module file.
   * @param trusted Determines if the resource set is trusted or not.
   * @see #removePrivateResources(String)
   * @see #addGlobalResources(ModuleDescriptor, Map, boolean)
   */
  void addPrivateResources(final String moduleName, final Map<ResourceDescriptor, URL> resources, boolean trusted);

  /**
   * Removes all module local resources for the provided module.
   * @param moduleName the name of the module.
   * @see #addPrivateResources(String, Map, boolean)
   * @see #removeGlobalResources(String)
   */
  void removePrivateResources(final String moduleName);

  /**
   * Clears the internal cache for server system resources.
   */
  void clearServerSystemResourcesCache();
}
