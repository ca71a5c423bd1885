/*
 * Builds and keeps the classloader tree for server modules: two combined global chains (isolated,
 * whose parent is the runtime classloader, and legacy, on a unifying loader over the
 * implementation classloader, the isolated chain and, with TS_205398 enabled, a remote system
 * loader), per-module global loaders hooked into those chains, and per-module private loaders
 * wrapped in MutableClassLoaders. Re-adding or removing private resources swaps the delegate of
 * the existing MutableClassLoader, so references handed out earlier stay usable while the old
 * delegate is closed. Both combined chains get the available global resources from
 * ServerModuleManager at construction, on refresh and after each global removal. With TS_205398
 * enabled, system resources are fetched from the server through a cache that stores misses as the
 * NULL marker.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.GenericClassFactory;
import de.galbevo.common.ResourcesIndex;
import de.galbevo.common.base.Logging;
import de.galbevo.common.bootstrap.Application;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.CachingFactory;
import de.galbevo.common.util.CachingFactory.ValueCreationStrategy;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.module.descriptor.AbstractDescriptor.ResourceDescriptor;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

class ClassLoaderHandlerImpl implements ClassLoaderHandler {
  /**
   * A class object is passed to Logging as the category in place of a logger instance.
   */
  private static final Class<?> LOGGER = ClassLoaderHandlerImpl.class;

  /**
   * Used as a result when CachingFactory does not allow null.
   */
  private static final byte[] NULL = new byte[0];

  /**
   * Wraps the combined global legacy chain, whose unifying parent includes the isolated chain, so
   * the server loader reaches both kinds of global resources.
   */
  private final MutableClassLoader _serverClassLoader;
  /**
   * Parent of the isolated chain and of the empty placeholder loader that removePrivateResources
   * installs.
   */
  private final ClassLoader _runtimeClassLoader = Application.class.getClassLoader();
  /**
   * Per-module global loaders are registered into these two chains by module name, and each chain
   * holds the same available-resources map.
   */
  private final CombinedClassLoader _combinedGlobalLegacyClassLoader;
  private final CombinedClassLoader _combinedGlobalIsolatedClassLoader;

  /**
   * Hold the same instances registered in the combined chains, so re-registration or removal can
   * close exactly those loaders.
   */
  private final Map<String, SafeFindUrlClassLoader> _globalLegacyClassLoaders;
  private final Map<String, SafeFindUrlClassLoader> _globalIsolatedClassLoaders;

  /**
   * Concurrent map because getModuleClassLoader reads it without the lock the mutating methods
   * hold; entries are never removed, only their delegates replaced.
   */
  private final Map<String, MutableClassLoader> _moduleClassLoaders;

  /**
   * Starts with no members and is reset to every module loader each time addPrivateResources runs.
   */
  private final UnifyingClassLoader _unifiedClassLoader;

  private final ModuleResourceLoaderFactory _resourceLoaderFactory;
  /**
   * Values are never null: a resource missing on the server is stored as the NULL marker so the
   * negative result is cached too.
   */
  private final CachingFactory<String, byte[]> _serverSystemResourcesCache;
  private final ServerModuleManager _serverModuleManager;

  /**
   * The default factory ignores moduleName, isolated and trusted and turns the map's URLs into
   * plain URL classloaders.
   */
  ClassLoaderHandlerImpl(ServerModuleManager serverModuleManager) {
    this(serverModuleManager, ClassLoader.getSystemClassLoader(), new ModuleResourceLoaderFactory() {
      @Override
      public SafeFindUrlClassLoader createGlobalResourceLoader(String moduleName, Map<ResourceDescriptor, URL> resources, ClassLoader delegate, boolean isolated, boolean trusted) {
        List<URL> urls = new ArrayList<>(resources.values());
        return new SafeFindUrlClassLoader(urls.toArray(new URL[0]), delegate);
      }

      @Override
      public ExtendedUrlClassLoader createLocalResourceLoader(String moduleName, Map<ResourceDescriptor, URL> resources, ClassLoader delegate, boolean isolated, boolean trusted) {
        List<URL> urls = new ArrayList<>(resources.values());
        return ExtendedUrlClassLoader.createExtendedUrlClassLoader(urls.toArray(new URL[0]), delegate);
      }
    });
  }

  /**
   * The cache is created before the legacy chain because the remote system loader's lambda reads
   * it on each lookup.
   */
  ClassLoaderHandlerImpl(ServerModuleManager serverModuleManager,
                         ClassLoader systemClassLoader,
                         ModuleResourceLoaderFactory moduleResourceLoaderFactory) {
    _resourceLoaderFactory = moduleResourceLoaderFactory;
    _serverModuleManager = serverModuleManager;

    _moduleClassLoaders = new ConcurrentHashMap<>();

    _serverSystemResourcesCache = createServerSystemResourcesCache();

    // initialize all global classloaders, those will always be available
    ClassLoader implClassLoader = FactoryRegistry.getFactory(GenericClassFactory.class).getClassLoader(null);
    // One snapshot is handed to both combined loaders, so they start with identical availability.
    Map<String, Set<String>> availableGlobalResources = _serverModuleManager.getAvailableGlobalResources();

    // global isolated delegates to the runtime classloader
    _combinedGlobalIsolatedClassLoader = new CombinedClassLoader("Global Isolated", _runtimeClassLoader);
    _combinedGlobalIsolatedClassLoader.setAvailableResources(availableGlobalResources);

    // Legacy lookups can reach the isolated chain, while the isolated chain's only parent is the
    // runtime classloader, so isolated code does not see legacy resources through it.
    UnifyingClassLoader globalLegacyClassLoader = UnifyingClassLoader.createUnifyingClassLoader(systemClassLoader);
    if (TsFeatures.TS_205398.isEnabled()) {
      RemoteSystemClassLoader remoteSystemClassLoader = RemoteSystemClassLoader.createRemoteSystemClassLoader(systemClassLoader,
        name -> unmaskNull(_serverSystemResourcesCache.get(name)));
      globalLegacyClassLoader.setClassLoaders(implClassLoader, _combinedGlobalIsolatedClassLoader, remoteSystemClassLoader);
    } else {
      globalLegacyClassLoader.setClassLoaders(implClassLoader, _combinedGlobalIsolatedClassLoader);
    }
    _unifiedClassLoader = UnifyingClassLoader.createUnifyingClassLoader(systemClassLoader);

    _combinedGlobalLegacyClassLoader = new CombinedClassLoader("Global Legacy", globalLegacyClassLoader);
    _combinedGlobalLegacyClassLoader.setAvailableResources(availableGlobalResources);

    _globalLegacyClassLoaders = new ConcurrentHashMap<>();
    _globalIsolatedClassLoaders = new ConcurrentHashMap<>();

    // The system classloader is passed alongside the combined legacy chain.
    _serverClassLoader = MutableClassLoader.createMutableClassLoader(_combinedGlobalLegacyClassLoader, systemClassLoader);
  }

  @Override
  public MutableClassLoader getServerClassLoader() {
    return _serverClassLoader;
  }

  @Override
  public MutableClassLoader getModuleClassLoader(String name) {
    return _moduleClassLoaders.get(name);
  }

  @Override
  public ClassLoader getUnifiedClassLoader() {
    return _unifiedClassLoader;
  }

  @Override
  public synchronized void addGlobalResources(ModuleDescriptor moduleDescriptor,
                                              Map<ResourceDescriptor, URL> resources,
                                              boolean trusted) {
    // Re-registering a module first runs removeGlobalResources (same lock, reentrant), which
    // closes and detaches the old loaders before new ones are built.
    final String moduleName = moduleDescriptor.getName();
    // drop the classloaders of a previous registration of this module
    if (_globalLegacyClassLoaders.containsKey(moduleName) || _globalIsolatedClassLoaders.containsKey(moduleName)) {
      removeGlobalResources(moduleName);
    }
    final Map<ResourceDescriptor, URL> legacyResources = new HashMap<>();
    final Map<ResourceDescriptor, URL> isolatedResources = new HashMap<>();
    final ResourceInfo<ModuleDescriptor> resourceInfo = new ResourceInfo<>();

    // filter and separate legacy versus isolated global resources
    for (Entry<ResourceDescriptor, URL> entry : resources.entrySet()) {
      ResourceDescriptor resource = entry.getKey();
      URL url = entry.getValue();
      // Names ending in .GLOBAL.LEGACY or .GLOBAL.ISOLATED pick their chain by suffix alone,
      // skipping both the jar conflict check and isLegacy.
      if (resource.getName() != null && resource.getName().endsWith(".GLOBAL.LEGACY")) {
        // legacy: added to legacy chain
        legacyResources.put(resource, url);
      } else if (resource.getName() != null && resource.getName().endsWith(".GLOBAL.ISOLATED")) {
        // isolated: added to isolated chain
        isolatedResources.put(resource, url);
      } else {
        // Jars go through ResourceInfo; a jar rejected with ResourceConflictException is logged
        // and ends up in neither map, while non-jar entries are sorted by isLegacy.
        if (resource.isJar()) {
          // try to add the resource information
          try {
            resourceInfo.addResource(moduleDescriptor, resource);
          } catch (ResourceConflictException e) {
            Logging.logError("module " + moduleName + ": conflict detected, resource will be ignored (" + resource.getResource() + "): " + e, LOGGER);
          }
        } else {
          // non-jar resource... just dump it where it belongs
          if (resource.isLegacy()) {
            legacyResources.put(resource, url);
          } else {
            isolatedResources.put(resource, url);
          }
        }
      }
    }

    // jar resources without conflicts (included in the resourceInfo)
    for (Pair<ModuleDescriptor, ResourceDescriptor> pair : resourceInfo.getResources()) {
      // The URL is looked up again in the caller's map by descriptor, since ResourceInfo yields
      // descriptors but not URLs.
      ResourceDescriptor resourceDescriptor = pair.getValue();
      if (resourceDescriptor.isLegacy()) {
        legacyResources.put(resourceDescriptor, resources.get(resourceDescriptor));
      } else {
        isolatedResources.put(resourceDescriptor, resources.get(resourceDescriptor));
      }
    }

    // add new global classloaders
    SafeFindUrlClassLoader globalLegacyClassLoader = _resourceLoaderFactory.createGlobalResourceLoader(moduleName,
      legacyResources, _combinedGlobalLegacyClassLoader, false, trusted);
    // Both loaders are built even from empty maps, so a registered module always has one entry in
    // each chain; each loader's parent is the chain it is then added to.
    _globalLegacyClassLoaders.put(moduleName, globalLegacyClassLoader);
    _combinedGlobalLegacyClassLoader.addClassLoader(moduleName, globalLegacyClassLoader);

    SafeFindUrlClassLoader globalIsolatedClassLoader = _resourceLoaderFactory.createGlobalResourceLoader(moduleName,
      isolatedResources, _combinedGlobalIsolatedClassLoader, true, trusted);
    _globalIsolatedClassLoaders.put(moduleName, globalIsolatedClassLoader);
    _combinedGlobalIsolatedClassLoader.addClassLoader(moduleName, globalIsolatedClassLoader);
  }

  @Override
  public void refreshAvailableGlobalResources() {
    // Not synchronized; it only replaces the availability map on both chains and leaves the
    // registered loaders alone.
    Map<String, Set<String>> availableGlobalResources = _serverModuleManager.getAvailableGlobalResources();
    _combinedGlobalLegacyClassLoader.setAvailableResources(availableGlobalResources);
    _combinedGlobalIsolatedClassLoader.setAvailableResources(availableGlobalResources);
  }

  @Override
  public synchronized void removeGlobalResources(String moduleName) {
    // Removal from the maps happens before closing, so the closed instances are no longer
    // reachable through them.
    IoUtil.safeClose(_globalLegacyClassLoaders.remove(moduleName));
    IoUtil.safeClose(_globalIsolatedClassLoaders.remove(moduleName));
    _combinedGlobalLegacyClassLoader.removeClassLoader(moduleName);
    _combinedGlobalIsolatedClassLoader.removeClassLoader(moduleName);

    // Availability is re-read after detaching, the same way refreshAvailableGlobalResources does
    // it.
    Map<String, Set<String>> availableGlobalResources = _serverModuleManager.getAvailableGlobalResources();
    _combinedGlobalLegacyClassLoader.setAvailableResources(availableGlobalResources);
    _combinedGlobalIsolatedClassLoader.setAvailableResources(availableGlobalResources);
  }

  @Override
  public synchronized void addPrivateResources(String moduleName, Map<ResourceDescriptor,URL> resources, boolean trusted) {
    // Private resources are split by isLegacy only, with no name-suffix rule and no conflict
    // check.
    Map<ResourceDescriptor,URL> isolatedResources = new HashMap<>();
    Map<ResourceDescriptor,URL> legacyResources = new HashMap<>();
    for (Entry<ResourceDescriptor, URL> entry : resources.entrySet()) {
      if (entry.getKey().isLegacy()) {
        legacyResources.put(entry.getKey(), entry.getValue());
      } else {
        isolatedResources.put(entry.getKey(), entry.getValue());
      }
    }

    // Each local loader's parent is the matching global chain, so module code falls back to global
    // resources of its own kind.
    ExtendedUrlClassLoader isolatedModuleClassLoader =
      _resourceLoaderFactory.createLocalResourceLoader(moduleName, isolatedResources, _combinedGlobalIsolatedClassLoader, true, trusted);
    ExtendedUrlClassLoader legacyModuleClassLoader =
      _resourceLoaderFactory.createLocalResourceLoader(moduleName, legacyResources, _combinedGlobalLegacyClassLoader, false, trusted);
    UnifyingClassLoader unifyingClassLoader = UnifyingClassLoader.createUnifyingClassLoader();
    unifyingClassLoader.setClassLoaders(isolatedModuleClassLoader, legacyModuleClassLoader);
    // Swapping the delegate keeps the MutableClassLoader that callers may already hold; the
    // previous delegate is closed only after lookups are routed to the new one.
    if (_moduleClassLoaders.containsKey(moduleName)) {
      MutableClassLoader moduleClassLoader = _moduleClassLoaders.get(moduleName);
      ExtendedUrlClassLoader previousDelegate = moduleClassLoader.getDelegate();
      moduleClassLoader.setDelegate(unifyingClassLoader);
      IoUtil.safeClose(previousDelegate);
    } else {
      // After either branch the unified loader is reset from a HashSet of all module loaders, so
      // it carries no defined order.
      _moduleClassLoaders.put(moduleName, MutableClassLoader.createMutableClassLoader(unifyingClassLoader));
    }

    // update the unified classloader
    _unifiedClassLoader.setClassLoaders(new HashSet<ClassLoader>(_moduleClassLoaders.values()));
  }

  @Override
  public synchronized void removePrivateResources(String moduleName) {
    // Unknown module names are ignored.
    if (!_moduleClassLoaders.containsKey(moduleName)) {
      return;
    }
    // The entry stays mapped and its delegate becomes an empty loader on the runtime classloader,
    // so the module loader still resolves runtime classes but none of the module's own; the
    // unified loader needs no update since it holds the same MutableClassLoader.
    ExtendedUrlClassLoader previousClassLoader = _moduleClassLoaders.get(moduleName).getDelegate();
    _moduleClassLoaders.get(moduleName).setDelegate(new ExtendedUrlClassLoader(new URL[0], _runtimeClassLoader));
    IoUtil.safeClose(previousClassLoader);
  }

  @Override
  public void clearServerSystemResourcesCache() {
    // Clearing drops cached misses as well, so a later lookup asks the server again.
    _serverSystemResourcesCache.clear();
  }

  @Override
  public synchronized void close() throws IOException {
    // Combined chains, server and unified loaders are closed first, then the per-module global
    // loaders still in the maps.
    IoUtil.safeClose(_combinedGlobalIsolatedClassLoader, _combinedGlobalLegacyClassLoader,
      _serverClassLoader, _unifiedClassLoader);
    IoUtil.safeClose(_globalIsolatedClassLoaders.values());
    IoUtil.safeClose(_globalLegacyClassLoaders.values());
  }

  private CachingFactory<String, byte[]> createServerSystemResourcesCache() {
    // With the feature off, every name maps to NULL, which unmaskNull turns into null; the remote
    // system loader is not created in that case.
    if (TsFeatures.TS_205398.isEnabled()) {
      // The index is filled with the server's system resource list; names that mightContain rules
      // out are cached as misses without a server call.
      final ResourcesIndex systemResources = FactoryRegistry.getFactory(ResourcesIndex.class);
      systemResources.init(_serverModuleManager.getSystemResources());
      return CachingFactory.create(resourceName -> {
        byte[] resource;
        if (systemResources.mightContain(resourceName)) {
          resource = _serverModuleManager.getSystemResource(resourceName);
          if (Logging.isTraceEnabled(LOGGER)) {
            String message = "Requesting resource '" + resourceName + "' from server -> " + (resource != null ? "found, " + resource.length + " bytes." : "not found.");
            // The Exception carries the current stack trace, showing which code triggered the
            // request.
            Logging.logTrace(message, new Exception(message), LOGGER);
          }
        } else {
          resource = null;
        }
        // Example: the server returns null for a name, NULL is cached, and the constructor's
        // lambda later turns it back into null.
        return maskNull(resource);
      }, ValueCreationStrategy.PREVENT_DUPLICATE_CREATION, CacheType.SOFT, 256);
    } else {
      // do not cache at all
      return CachingFactory.create(name -> NULL, ValueCreationStrategy.ALLOW_DUPLICATE_CREATION, CacheType.BYPASS);
    }
  }

  /**
   * masks a given <code>resource</code> - if the given resource equals <code>null</code>,
   * then an empty byte array is returned which is then used as return value in the cache for negative results (= null).
   * This substitution is necessary because CachingFactory does not allow NULL in the construction function.
   *
   * @param resource the resource, which should be masked
   * @return <code>resource</code> or, if the resource equals <code>null</code>, an empty byte array.
   */
  private static byte[] maskNull(byte[] resource) {
    // Every miss maps to the one shared NULL instance, which unmaskNull recognises by identity.
    if (resource == null) {
      return NULL;
    }
    return resource;
  }

  /**
   * unmasks a given <code>resource</code> - if the given resource is the {@link #NULL} marker array,
   * then <code>null</code> is returned. otherwise, the input is simply returned as output.
   *
   * @param resource the resource, which should be unmasked
   * @return <code>null</code> if the resource is the {@link #NULL} marker, otherwise the input.
   */
  private static byte[] unmaskNull(byte[] resource) {
    // Identity comparison: an empty array the server really returned is a different instance from
    // NULL, so it passes through as a zero-length resource rather than null.
    if (resource == NULL) {
      return null;
    }
    return resource;
  }
}
