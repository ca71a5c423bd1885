/*
 * Builds the client-side class loaders for modules, keeping one combined global loader for each
 * mode. Each module loader it creates gets the same jar cache and resource-contents map. Global
 * loaders are registered in the combined loader for their mode, so that loader can find classes
 * and resources across modules. Local loaders are not registered. When resources change, a fresh
 * map of available resource entries is pushed into every combined loader.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.common.JarFileCache;
import de.galbevo.firstspirit.module.descriptor.AbstractDescriptor.ResourceDescriptor;
import de.galbevo.firstspirit.server.module.ModuleInfo.Mode;

import java.net.URL;
import java.util.Map;
import java.util.Set;

public class ClientClassLoaderHandler
    extends AbstractClassLoaderHandler<ClientCombinedClassLoader, CachingRemoteModuleClassLoader>
{

  /**
   * One cache for the handler's whole lifetime, shared by every loader it creates.
   */
  private final JarFileCache _jarFileCache;
  /**
   * The handler keeps the caller's map and passes that same reference to each loader.
   */
  private final Map<ResourceDescriptor, Set<String>> _resourceContents;


  protected ClientClassLoaderHandler(final ServerModuleManager serverModuleManager,
                                     final Map<ResourceDescriptor, Set<String>> resourceContents) {
    super(serverModuleManager);

    _jarFileCache = new JarFileCache(); // never cleared
    _resourceContents = resourceContents;
  }


  @Override
  protected ClientCombinedClassLoader createCombinedGlobalClassLoader(final Mode mode, final ClassLoader delegate) {
    // Only LEGACY gets the legacy name; any other mode gets the isolated one.
    if (Mode.LEGACY == mode) {
      return new ClientCombinedClassLoader("Global Legacy", delegate);
    } else { // isolated
      return new ClientCombinedClassLoader("Global Isolated", delegate);
    }
  }


  /**
   * Removes the module from both combined loaders, whatever mode it was registered in, before the
   * base class cleans up.
   */
  @Override
  public synchronized void removeGlobalResources(final String moduleName) {
    // remove global resources from both combined loaders
    getCombinedGlobalClassLoader(Mode.LEGACY).removeClassLoader(moduleName);
    getCombinedGlobalClassLoader(Mode.ISOLATED).removeClassLoader(moduleName);

    // do the rest
    super.removeGlobalResources(moduleName);
  }


  @Override
  public void refreshAvailableGlobalResources() {
    // When no change is reported, the combined loaders keep their previous maps; their name
    // lookups read these maps directly.
    if (resourcesChanged()) {
      final ServerModuleManager serverModuleManager = getServerModuleManager();

      for (final Mode mode : Mode.values()) {
        // push new available resources in all global combined loaders
        getCombinedGlobalClassLoader(mode)
            .setAvailableResources(serverModuleManager.getAvailableGlobalResourceEntries(mode));
      }
    }
  }


  @Override
  protected CachingRemoteModuleClassLoader createGlobalResourceLoader(final String moduleName,
                                                                      final Map<ResourceDescriptor, URL> resources,
                                                                      final Mode mode,
                                                                      final boolean trusted) {
    final ClientCombinedClassLoader combinedLoader = getCombinedGlobalClassLoader(mode);

    // The `true` argument marks a global loader, and the isolated flag is derived from the mode.
    final CachingRemoteModuleClassLoader loader =
        new CachingRemoteModuleClassLoader(moduleName, true, Mode.ISOLATED == mode, trusted, getServerModuleManager(),
                                           combinedLoader, resources, _resourceContents, _jarFileCache);

    // Registered only after construction; a second global loader for the same module and mode
    // makes `addClassLoader` throw `IllegalArgumentException`.
    combinedLoader.addClassLoader(moduleName, loader);

    return loader;
  }


  @Override
  protected ExtendedUrlClassLoader createLocalResourceLoader(final String moduleName,
                                                             final Map<ResourceDescriptor, URL> resources,
                                                             final Mode mode,
                                                             final boolean trusted) {
    // Built with `false` and never registered, so combined-loader lookups cannot see local
    // resources.
    return new CachingRemoteModuleClassLoader(moduleName, false, Mode.ISOLATED == mode, trusted, getServerModuleManager(),
                                              getCombinedGlobalClassLoader(mode), resources, _resourceContents, _jarFileCache);
  }

}
