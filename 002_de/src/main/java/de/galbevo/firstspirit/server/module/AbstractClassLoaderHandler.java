package de.galbevo.firstspirit.server.module;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.GenericClassFactory;
import de.galbevo.common.bootstrap.Application;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.module.descriptor.AbstractDescriptor.ResourceDescriptor;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import static de.galbevo.common.base.Logging.isDebugEnabled;
import static de.galbevo.common.base.Logging.logDebug;
import static de.galbevo.common.base.Logging.logError;
import static de.galbevo.firstspirit.common.TsFeatures.CORE_12898;

/**
 * This abstract implementation of {@link ClassLoaderHandler} is responsible for the creation
 * and closing of all server related {@code ClassLoaders}.
 *
 * @param <C> Type of the in the implementation used combined global class loader.
 * @param <G> Type of the in the implementation used global class loader.
 */
public abstract class AbstractClassLoaderHandler<C extends ExtendedUrlClassLoader, G extends ExtendedUrlClassLoader> implements ClassLoaderHandler {

    private static final Class<?> LOGGER = AbstractClassLoaderHandler.class;
    private static final URL[] EMPTY_URLS = new URL[0];

    private final ServerModuleManager _serverModuleManager;
    private final ClassLoader _runtimeClassLoader;
    private final MutableClassLoader _serverClassLoader;
    private final UnifyingClassLoader _unifiedClassLoader;

    private final ImplResourceHandler _implResourceHandler;
    private final Map<String, MutableClassLoader> _moduleClassLoaders;
    private final C _combinedGlobalLegacyClassLoader;
    private final C _combinedGlobalIsolatedClassLoader;
    private final Map<String, G> _globalLegacyClassLoaders;
    private final Map<String, G> _globalIsolatedClassLoaders;
    private final AtomicLong _resourcesStamp;

    protected AbstractClassLoaderHandler(final ServerModuleManager serverModuleManager) {
        _serverModuleManager = serverModuleManager;
        _globalLegacyClassLoaders = new ConcurrentHashMap<String, G>();
        _globalIsolatedClassLoaders = new ConcurrentHashMap<String, G>();
        _moduleClassLoaders = new ConcurrentHashMap<String, MutableClassLoader>();
        _resourcesStamp = new AtomicLong(-1L);
        _runtimeClassLoader = Application.class.getClassLoader();
        _unifiedClassLoader = UnifyingClassLoader.createUnifyingClassLoader(_runtimeClassLoader);

        // Server class loader hierarchy (top to bottom):
        //
        // |--resourceLoader         (fully isolated from modules; same for both modes; may be present more than once)
        // |--runtimeClassLoader     (irrelevant for modules)
        // |
        // |--globalLegacy           (classes accessible from all modules in legacy mode; combines resourceLoader and
        // |  |                       _combinedGlobalIsolatedClassLoader; else same as runtimeClassLoader)
        // |  |
        // |  |--implClassLoader     (classes from \impl\java\*; LEGACY MODE ONLY)
        // |  |
        // |  |--globalIsolated      (classes accessible from all modules; same for both modes;
        // |     |                    combines runtimeClassLoader and custom global resourceLoaders)
        // |     |
        // |     |--global1ResourceLoader
        // |     |--global2ResourceLoader
        // |
        // |--server                 (server classes plus non-module related classes; both modes identical)
        // |  |
        // |  |--globalLegacy        (see above)
        // |
        // |--unified                (combines module classes in modules; identical to server if no modules are loaded;
        //                            both modes identical; not used for server)

        // "globalIsolated" part:
        // All isolated (global and private) resources loaders are added to this shared loader.
        _combinedGlobalIsolatedClassLoader = createCombinedGlobalClassLoader(ModuleInfo.Mode.ISOLATED,
            _runtimeClassLoader);

        // "globalLegacy" part:
        // In this configuration, optional java/impl-classes are also delegated to the parent class loaders.
        // That's why the full legacy part has to be built around a new class loader.
        final UnifyingClassLoader globalLegacyClassLoader = UnifyingClassLoader.createUnifyingClassLoader(
            _runtimeClassLoader);
        // Passing null asks the registered class factory for its own default loader; it is placed
        // first in the legacy unifying loader, ahead of the shared isolated loader and the impl
        // loader.
        final ClassLoader localImplClassLoader =
            FactoryRegistry.getFactory(GenericClassFactory.class).getClassLoader(null);
        // Must run before the legacy unifying loader is wired, because that loader takes the impl
        // class loader created by this handler.
        _implResourceHandler = createImplResourceHandler();
        globalLegacyClassLoader.setClassLoaders(localImplClassLoader, _combinedGlobalIsolatedClassLoader,
            _implResourceHandler.createClassLoader());

        // Built around the legacy unifying loader rather than the runtime loader, so legacy
        // lookups also reach impl classes and everything in the combined isolated loader.
        _combinedGlobalLegacyClassLoader = createCombinedGlobalClassLoader(ModuleInfo.Mode.LEGACY,
            globalLegacyClassLoader);

        // init server class loader with runtime class loader as parent
        // use the correct delegate to ensure class loading on the server in LEGACY mode
        _serverClassLoader = MutableClassLoader.createMutableClassLoader(_combinedGlobalLegacyClassLoader,
            _runtimeClassLoader);

        // Called last, after every final field is assigned, because overriding init methods may
        // use any of them.
        init();
    }

    /**
     * Will be called at the end of the constructor, to be overridden if custom setup code should run after the default
     * steps have been done. <strong>Please note:</strong> The overriding method must call
     * {@code super.init()} to ensure the server starts properly.
     */
    protected void init() {
        // Runs once at construction, and again after each removal of global resources.
        refreshAvailableGlobalResources();
    }

    /**
     * Returns the {@link ServerModuleManager} which the {@code ClassLoaderHandler} belongs to.
     *
     * @return the {@link ServerModuleManager}
     */
    public ServerModuleManager getServerModuleManager() {
        return _serverModuleManager;
    }

    /**
     * Returns the current runtime class loader.
     *
     * @return the runtime class loader
     */
    public ClassLoader getRuntimeClassLoader() {
        return _runtimeClassLoader;
    }

    @Override
    public MutableClassLoader getServerClassLoader() {
        return _serverClassLoader;
    }

    @Override
    public ClassLoader getUnifiedClassLoader() {
        return _unifiedClassLoader;
    }

    @Override
    public synchronized void close() throws IOException {
        // Per-module global loaders are closed before the combined loaders and the server loader,
        // which sit above them in the hierarchy.
        closeLoader(_globalIsolatedClassLoaders.values());
        closeLoader(_globalLegacyClassLoaders.values());
        closeLoader(getCombinedGlobalClassLoader(ModuleInfo.Mode.ISOLATED),
            getCombinedGlobalClassLoader(ModuleInfo.Mode.LEGACY), _serverClassLoader, _unifiedClassLoader);
        closeLoader(_moduleClassLoaders.values());

        // The maps are cleared only after closing, so that every loader still registered gets
        // closed.
        _globalIsolatedClassLoaders.clear();
        _globalLegacyClassLoaders.clear();
        _moduleClassLoaders.clear();
        _implResourceHandler.clearCache();
    }

    /**
     * Returns the common global class loader associated with the specified {@link ModuleInfo.Mode}
     * Will be initialized in the constructor of this instance.
     *
     * @param mode the {@link ModuleInfo.Mode} of the requested class loader
     *
     * @return the combined global class loader
     */
    protected abstract C createCombinedGlobalClassLoader(final ModuleInfo.Mode mode, ClassLoader delegate);

    /**
     * Will be called when the resources for a global class loader was initialized.
     *
     * @param moduleName     the name of the global module
     * @param resources      the initial resources for the global class loader
     * @param mode           the {@link ModuleInfo.Mode} of the requested class loader
     * @param trustedContext if the class loader will be trusted as fully security context
     *
     * @return the initialized global class loader
     */
    protected abstract G createGlobalResourceLoader(final String moduleName,
                                                    final Map<ResourceDescriptor, URL> resources,
                                                    ModuleInfo.Mode mode, boolean trustedContext);

    /**
     * Returns the combined global class loader for the specified {@link ModuleInfo.Mode}.
     *
     * @param mode the {@link ModuleInfo.Mode} of the requested class loader
     *
     * @return the combined global class loader
     */
    protected C getCombinedGlobalClassLoader(final ModuleInfo.Mode mode) {
        // Any mode other than LEGACY, including null, selects the isolated loader.
        if (ModuleInfo.Mode.LEGACY == mode) {
            return _combinedGlobalLegacyClassLoader;
        }
        return _combinedGlobalIsolatedClassLoader;
    }

    /**
     * Returns the global resource loader associated with the specified {@link ModuleInfo.Mode}
     * and the name of the module.
     *
     * @param mode       the {@link ModuleInfo.Mode} of the requested class loader
     * @param moduleName name of the caller-module
     *
     * @return the global resource loader or {@code null} if non is available
     */
    protected G getGlobalResourceLoader(final ModuleInfo.Mode mode, final String moduleName) {
        // Any mode other than LEGACY, including null, reads the isolated map; the result is null
        // for an unknown module.
        if (ModuleInfo.Mode.LEGACY == mode) {
            return _globalLegacyClassLoaders.get(moduleName);
        }
        return _globalIsolatedClassLoaders.get(moduleName);
    }

    protected Collection<G> getGlobalResourceLoaders(ModuleInfo.Mode mode) {
        if (ModuleInfo.Mode.LEGACY == mode) {
            // This returns the live values view of a concurrent map, so it reflects later
            // additions and removals.
            return _globalLegacyClassLoaders.values();
        }
        return _globalIsolatedClassLoaders.values();
    }

    @Override
    public synchronized void addGlobalResources(final ModuleDescriptor moduleDescriptor,
                                                final Map<ResourceDescriptor, URL> resources,
                                                final boolean trustedContext) {
        String moduleName = moduleDescriptor.getName();

        // At first, check if there are global class loaders with same identifier (e.g. update of module)
        if (_globalLegacyClassLoaders.containsKey(moduleName) || _globalIsolatedClassLoaders.containsKey(moduleName)) {
            removeGlobalResources(moduleName);
        }

        final Map<ResourceDescriptor, URL> isolatedResources = new HashMap<ResourceDescriptor, URL>();
        final Map<ResourceDescriptor, URL> legacyResources = new HashMap<ResourceDescriptor, URL>();

        final ResourceInfo<ModuleDescriptor> resourceInfo = new ResourceInfo<ModuleDescriptor>();

        for (Entry<ResourceDescriptor, URL> entry : resources.entrySet()) {
            final ResourceDescriptor resource = entry.getKey();
            final URL url = entry.getValue();

            // The name suffix wins over the descriptor's legacy flag; a resource named with a
            // GLOBAL suffix skips the jar conflict check.
            if (resource.getName() != null && resource.getName().endsWith(".GLOBAL.LEGACY")) {
                legacyResources.put(resource, url);
            } else if (resource.getName() != null && resource.getName().endsWith(".GLOBAL.ISOLATED")) {
                isolatedResources.put(resource, url);
            } else if (resource.isJar()) {
                try {
                    resourceInfo.addResource(moduleDescriptor, resource);
                } catch (ResourceConflictException e) {
                    logError("module " + moduleName + ": conflict detected, resource will be ignored ("
                        + resource.getResource() + "): " + e, LOGGER);
                }
            } else if (resource.isLegacy()) {
                legacyResources.put(resource, url);
            } else {
                isolatedResources.put(resource, url);
            }
        }

        // Jars that passed the conflict check are sorted by their legacy flag; the URL is looked
        // up again in the original map.
        for (Pair<ModuleDescriptor, ResourceDescriptor> resourcePair : resourceInfo.getResources()) {
            final ResourceDescriptor resourceDescriptor = resourcePair.getValue();
            if (resourceDescriptor.isLegacy()) {
                legacyResources.put(resourceDescriptor, resources.get(resourceDescriptor));
            } else {
                isolatedResources.put(resourceDescriptor, resources.get(resourceDescriptor));
            }
        }

        // Both loaders are always created, even when one of the maps is empty, so both maps hold
        // an entry for every added module.
        _globalIsolatedClassLoaders.put(moduleName,
            createGlobalResourceLoader(moduleName, isolatedResources, ModuleInfo.Mode.ISOLATED, trustedContext));
        _globalLegacyClassLoaders.put(moduleName,
            createGlobalResourceLoader(moduleName, legacyResources, ModuleInfo.Mode.LEGACY, trustedContext));
    }


    @Override
    public synchronized void removeGlobalResources(String moduleName) {
        // An empty used set means both of the module's global loaders are always closed.
        removeGlobalResources(moduleName, Collections.<ExtendedUrlClassLoader>emptySet());
    }

    protected void removeGlobalResources(String moduleName, Set<? extends ExtendedUrlClassLoader> usedLoaders) {
        closeUnusedLoader(_globalLegacyClassLoaders.remove(moduleName), usedLoaders);
        closeUnusedLoader(_globalIsolatedClassLoaders.remove(moduleName), usedLoaders);
        refreshAvailableGlobalResources();
    }

    /**
     * Returns if the available resources has been changed after the last call of this method.
     *
     * @return {@code true}, if the available resources has been changed after the last call of this method,
     * {@code false} otherwise
     */
    protected boolean resourcesChanged() {
        // While the feature flag is disabled, every call reports a change and the stored stamp is
        // left untouched.
        if (CORE_12898.isDisabled()) {
            return true;
        }

        final long stamp = _serverModuleManager.getResourcesStamp();
        // Swapping the value atomically makes this a read-and-reset: two calls with no stamp
        // change between them return true and then false. The initial -1 forces true on the first
        // call unless the manager's stamp is also -1.
        final long valBefore = _resourcesStamp.getAndSet(stamp);

        return valBefore != stamp;
    }

    /**
     * Will be called when the resources for a private class loader was initialized.
     *
     * @param moduleName     the name of the private module
     * @param resources      the initial resources for the private class loader
     * @param mode           the {@link ModuleInfo.Mode} of the requested class loader
     * @param trustedContext if the class loader will be trusted as fully security context
     *
     * @return the initialized local class loader
     */
    protected abstract ExtendedUrlClassLoader createLocalResourceLoader(final String moduleName,
                                                                        final Map<ResourceDescriptor, URL> resources,
                                                                        ModuleInfo.Mode mode, boolean trustedContext);


    @Override
    public MutableClassLoader getModuleClassLoader(String moduleName) {
        return _moduleClassLoaders.get(moduleName);
    }

    @Override
    public synchronized void addPrivateResources(final String moduleName, final Map<ResourceDescriptor, URL> resources,
                                                 final boolean trustedContext) {
        final Map<ResourceDescriptor, URL> isolatedResources = new HashMap<ResourceDescriptor, URL>();
        final Map<ResourceDescriptor, URL> legacyResources = new HashMap<ResourceDescriptor, URL>();
        for (Entry<ResourceDescriptor, URL> entry : resources.entrySet()) {
            // Unlike global resources, private ones are sorted only by the legacy flag; names are
            // not checked and jars get no conflict check.
            if (entry.getKey().isLegacy()) {
                legacyResources.put(entry.getKey(), entry.getValue());
            } else {
                isolatedResources.put(entry.getKey(), entry.getValue());
            }
        }

        final ExtendedUrlClassLoader isolatedModuleClassLoader = createLocalResourceLoader(moduleName,
            isolatedResources, ModuleInfo.Mode.ISOLATED, trustedContext);
        final ExtendedUrlClassLoader legacyModuleClassLoader = createLocalResourceLoader(moduleName, legacyResources,
            ModuleInfo.Mode.LEGACY, trustedContext);

        UnifyingClassLoader unifyingClassLoader = UnifyingClassLoader.createUnifyingClassLoader();
        unifyingClassLoader.setClassLoaders(isolatedModuleClassLoader, legacyModuleClassLoader);

        // An existing wrapper is kept and only its delegate is replaced, so callers holding the
        // MutableClassLoader see the new classes; the old delegate is closed after the swap.
        if (_moduleClassLoaders.containsKey(moduleName)) {
            final MutableClassLoader moduleClassLoader = _moduleClassLoaders.get(moduleName);
            final ExtendedUrlClassLoader previousClassLoader = moduleClassLoader.getDelegate();
            moduleClassLoader.setDelegate(unifyingClassLoader);
            closeLoader(previousClassLoader);
        } else {
            _moduleClassLoaders.put(moduleName, MutableClassLoader.createMutableClassLoader(unifyingClassLoader));
        }

        // add all known module loaders to combined classloader
        _unifiedClassLoader.setClassLoaders(new HashSet<ClassLoader>(_moduleClassLoaders.values()));
    }

    @Override
    public synchronized void removePrivateResources(final String moduleName) {
        MutableClassLoader moduleClassLoader = getModuleClassLoader(moduleName);

        if (moduleClassLoader == null) {
            return;
        }

        ExtendedUrlClassLoader previousClassLoader = moduleClassLoader.getDelegate();

        // The wrapper stays registered, but its delegate is now an empty loader over the runtime
        // loader, so later lookups fall through to runtime classes.
        moduleClassLoader.setDelegate(new ExtendedUrlClassLoader("module=" + moduleName, _runtimeClassLoader));

        // The previous delegate is closed only after the swap, so the wrapper never points at a
        // closed loader.
        closeLoader(previousClassLoader);
    }

    protected ImplResourceHandler createImplResourceHandler() {
        return new ImplResourceCache(getServerModuleManager(), getRuntimeClassLoader());
    }

    @Override
    public void clearServerSystemResourcesCache() {
        _implResourceHandler.clearCache();
    }

    protected static void closeUnusedLoader(final ExtendedUrlClassLoader loader,
                                            final Set<? extends ExtendedUrlClassLoader> usedLoaders) {
        if (loader == null) {
            return;
        }

        // Loaders still listed as used by the caller are left open; matching follows the set's
        // equals.
        if (!usedLoaders.contains(loader)) {
            closeLoader(loader);
        } else if (isDebugEnabled(LOGGER)) {
            logDebug("Not closing, loader is still used: " + loader, LOGGER);
        }
    }

    protected static void closeLoader(final Closeable... loaders) {
        if (isDebugEnabled(LOGGER)) {
            for (Closeable loader : loaders) {
                if (loader != null) {
                    logDebug("Closing loader: " + loader, LOGGER);
                }
            }
        }

        // Null entries are skipped by the logging loop above; the close itself is left to
        // IoUtil.safeClose.
        IoUtil.safeClose(loaders);
    }

    protected static void closeLoader(final Collection<? extends Closeable> loaders) {
        if (isDebugEnabled(LOGGER)) {
            for (Closeable loader : loaders) {
                if (loader != null) {
                    logDebug("Closing loader: " + loader, LOGGER);
                }
            }
        }

        IoUtil.safeClose(loaders);
    }

    /**
     * Creates a {@code URL} array for the specified list of {@code URL}s.
     *
     * @param urls a list of {@code URL}s
     *
     * @return a {@code URL} array
     */
    protected static URL[] toURLs(final Collection<URL> urls) {
        // The collection is copied before toArray, so the caller's collection is only read, never
        // changed.
        return new ArrayList<URL>(urls).toArray(EMPTY_URLS);
    }

    /**
     * The Void argument is unused; it only gives this constructor a public signature of its own.
     */
    public AbstractClassLoaderHandler(final ServerModuleManager manager, final Void unused) {
        this(manager);
    }

    // Public accessors delegating to the protected members above.

    public static void fs_access_224(final Collection<? extends Closeable> loaders) {
        closeLoader(loaders);
    }

    public static void fs_access_221(final Closeable[] loaders) {
        closeLoader(loaders);
    }

    public static void fs_access_226(final ExtendedUrlClassLoader loader,
                                     final Set<? extends ExtendedUrlClassLoader> usedLoaders) {
        closeUnusedLoader(loader, usedLoaders);
    }

    public C fs_access_222(final ModuleInfo.Mode mode) {
        return getCombinedGlobalClassLoader(mode);
    }

    public Collection<G> fs_access_218(final ModuleInfo.Mode mode) {
        return getGlobalResourceLoaders(mode);
    }

    public G fs_access_219(final ModuleInfo.Mode mode, final String moduleName) {
        return getGlobalResourceLoader(mode, moduleName);
    }

    public void fs_access_223(final String moduleName, final Set<? extends ExtendedUrlClassLoader> usedLoaders) {
        removeGlobalResources(moduleName, usedLoaders);
    }

    public static URL[] fs_access_211(final Collection<URL> urls) {
        return toURLs(urls);
    }

}
