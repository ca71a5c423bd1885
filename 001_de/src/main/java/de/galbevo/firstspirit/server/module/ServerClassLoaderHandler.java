/*
 * Builds and tracks the class loaders that serve modules' global resources on the server,
 * separately for legacy and isolated mode. Each mode has one main combined loader plus one
 * combined loader per module, created on first use. Each GlobalResourceLoader reads its jars
 * through a shared GlobalResourceCache and uses its module's combined loader to reach other
 * modules' classes. The combined loaders read the per-mode maps of available resource versions
 * kept here, so refreshAvailableGlobalResources has to fill those maps before lookups can choose
 * versions. Removal and close walk every combined loader to find which resource loaders and cached
 * files are still in use.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.common.JarFileCache;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.module.ResourceVersionInfo;
import de.galbevo.firstspirit.module.descriptor.AbstractDescriptor;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages ClassLoaders for FirstSpirit server code execution.<br>
 * <br>
 * Keeps one {@link ServerCombinedClassLoader} per mode (isolated and legacy) and one per mode and module.
 */
public class ServerClassLoaderHandler extends AbstractClassLoaderHandler<ServerCombinedClassLoader, GlobalResourceLoader> {

	/**
	 * Class object used as the logging category for every debug and trace call below.
	 */
	private static final Class<?> LOGGER = ServerClassLoaderHandler.class;

	/**
	 * Supplies the URLs given to each GlobalResourceLoader; getCachedResources fills it and
	 * cleanUpGlobalResources prunes it.
	 */
	private final GlobalResourceCache _globalResourceCache;
	/**
	 * Maps a resource entry name such as "a/b/C.class" to the sorted versions that provide it in
	 * isolated mode; refreshAvailableGlobalResources replaces the whole content, and the legacy
	 * map below works the same way.
	 */
	private final Map<String, SortedSet<ResourceVersionInfo>> _globalIsolatedResources;
	private final Map<String, SortedSet<ResourceVersionInfo>> _globalLegacyResources;
	/**
	 * Maps a module name to that module's isolated combined loader; entries are created lazily and
	 * removed with the module's global resources.
	 */
	private final Map<String, ServerCombinedClassLoader> _combinedGlobalIsolatedClassLoaders;
	private final Map<String, ServerCombinedClassLoader> _combinedGlobalLegacyClassLoaders;

	/**
	 * Initializes the ClassLoaderHandler
	 * @param serverModuleManager the ServerModuleManager
	 */
	protected ServerClassLoaderHandler(final ServerModuleManager serverModuleManager) {
		super(serverModuleManager, null);

		_globalResourceCache = new GlobalResourceCache(new JarFileCache());
		_globalIsolatedResources = new ConcurrentHashMap<>();
		_globalLegacyResources = new ConcurrentHashMap<>();
		_combinedGlobalIsolatedClassLoaders = new ConcurrentHashMap<>();
		_combinedGlobalLegacyClassLoaders = new ConcurrentHashMap<>();

		// Base initialization runs here, after the cache and maps above are assigned; the
		// overridden init() does nothing, so any dynamic call to init() cannot reach them early.
		super.init();
	}

	@Override
	protected void init() {
	}

	/**
	 * Builds the main loader of a mode, with no module name, so its label reads "module=null".
	 */
	@Override
	protected ServerCombinedClassLoader createCombinedGlobalClassLoader(final ModuleInfo.Mode mode, final ClassLoader delegate) {
		final ServerCombinedClassLoader loader = new ServerCombinedClassLoader(this, mode, null, delegate);
		if (Logging.isDebugEnabled(LOGGER)) {
			Logging.logDebug("Combined loader created: " + loader, LOGGER);
		}
		return loader;
	}

	@Override
	public synchronized void removeGlobalResources(final String moduleName) {
		// remove combined classLoaders
		final ServerCombinedClassLoader legacyLoader = _combinedGlobalLegacyClassLoaders.remove(moduleName);
		// Both modes' loaders are removed, so later lookups for this module create fresh ones.
		final ServerCombinedClassLoader isolatedLoader = _combinedGlobalIsolatedClassLoaders.remove(moduleName);
		Set<GlobalResourceLoader> resourceLoaders = new HashSet<>();
		if (legacyLoader != null) {
			resourceLoaders.addAll(legacyLoader.getResourceLoaders());
		}
		if (isolatedLoader != null) {
			resourceLoaders.addAll(isolatedLoader.getResourceLoaders());
		}

		// close module combined loaders, reset main combined loaders, clean up
		closeLoader(new Closeable[]{legacyLoader, isolatedLoader});
		// The main loaders are reset before used loaders are gathered, so choices they recorded
		// for this module's resources cannot keep those resource loaders open.
		getCombinedGlobalClassLoader(ModuleInfo.Mode.LEGACY).reset();
		getCombinedGlobalClassLoader(ModuleInfo.Mode.ISOLATED).reset();
		final Set<GlobalResourceLoader> usedLoaders = getUsedResourceLoaders();
		// A collected resource loader is closed only if no remaining combined loader still records
		// it.
		resourceLoaders.forEach(loader -> closeUnusedLoader(loader, usedLoaders));
		removeGlobalResources(moduleName, usedLoaders);
	}

	@Override
	public void refreshAvailableGlobalResources() {
		final ServerModuleManager serverModuleManager = getServerModuleManager();

		_globalIsolatedResources.clear();
		_globalIsolatedResources.putAll(serverModuleManager.getAvailableGlobalResourceEntries(ModuleInfo.Mode.ISOLATED));
		// Each main loader is reset only after its map is refilled, so its name-to-loader choices
		// are rebuilt against the new versions; per-module combined loaders are not reset here.
		getCombinedGlobalClassLoader(ModuleInfo.Mode.ISOLATED).reset();

		_globalLegacyResources.clear();
		_globalLegacyResources.putAll(serverModuleManager.getAvailableGlobalResourceEntries(ModuleInfo.Mode.LEGACY));
		getCombinedGlobalClassLoader(ModuleInfo.Mode.LEGACY).reset();

		// Runs after both maps are refilled, so the cache keeps only versions that are still
		// listed or still recorded by a module loader.
		cleanUpGlobalResources();
	}

	Map<String, SortedSet<ResourceVersionInfo>> getAvailableGlobalResources(final ModuleInfo.Mode mode) {
		// Any mode other than LEGACY gets the isolated map.
		if (ModuleInfo.Mode.LEGACY == mode) {
			return _globalLegacyResources;
		}
		return _globalIsolatedResources;
	}

	@Override
	protected GlobalResourceLoader createGlobalResourceLoader(final String moduleName, final Map<AbstractDescriptor.ResourceDescriptor, URL> resources, final ModuleInfo.Mode mode, final boolean trusted) {
		// The loader reads the cached copies, not the URLs passed in, and delegates to the
		// module's combined loader, which is created here if absent.
		final Map<ResourceVersionInfo, URL> cachedResources = getCachedResources(moduleName, resources);
		final ServerCombinedClassLoader moduleCombinedLoader = getCombinedGlobalClassLoader(mode, moduleName);
		final GlobalResourceLoader loader = new GlobalResourceLoader(mode, moduleName, cachedResources, moduleCombinedLoader);
		if (Logging.isDebugEnabled(LOGGER)) {
			Logging.logDebug("Global loader created: " + loader, LOGGER);
		}
		return loader;
	}

	protected ExtendedUrlClassLoader createLocalResourceLoader(final String moduleName, final Map<AbstractDescriptor.ResourceDescriptor, URL> resources, final ModuleInfo.Mode mode, final boolean trusted) {
		// Unlike global loaders, a local loader uses the original URLs rather than cached copies.
		final LocalResourceLoader loader = new LocalResourceLoader(mode, moduleName, resources, getCombinedGlobalClassLoader(mode, moduleName));
		if (Logging.isDebugEnabled(LOGGER)) {
			Logging.logDebug("Module loader created: " + loader, LOGGER);
		}
		return loader;
	}

	protected ImplResourceHandler createImplResourceHandler() {
		return new ImplResourceHandler() {
			public ClassLoader createClassLoader() {
				// Implementation classes come from the loader that loaded IsolationModuleManager,
				// and clearCache has nothing to drop.
				return IsolationModuleManager.class.getClassLoader();
			}

			public void clearCache() {
			}
		};
	}

	@Override
	public synchronized void close() throws IOException {
		// Only the per-module combined loaders are closed here; the resource cache is closed
		// before super.close().
		closeLoader(_combinedGlobalLegacyClassLoaders.values());
		closeLoader(_combinedGlobalIsolatedClassLoaders.values());
		_globalLegacyResources.clear();
		_globalIsolatedResources.clear();
		_combinedGlobalLegacyClassLoaders.clear();
		_combinedGlobalIsolatedClassLoaders.clear();
		_globalResourceCache.close();
		super.close();
	}

	int getGlobalResourceCount() {
		return _globalResourceCache.count();
	}

	private ServerCombinedClassLoader getCombinedGlobalClassLoader(final ModuleInfo.Mode mode, final String moduleName) {
		if (ModuleInfo.Mode.LEGACY == mode) {
			// computeIfAbsent makes sure each module has at most one combined loader per mode,
			// even when called concurrently.
			return _combinedGlobalLegacyClassLoaders.computeIfAbsent(moduleName, n -> createCombinedGlobalClassLoader(mode, moduleName));
		}
		return _combinedGlobalIsolatedClassLoaders.computeIfAbsent(moduleName, n -> createCombinedGlobalClassLoader(mode, moduleName));
	}

	private Collection<ServerCombinedClassLoader> getCombinedGlobalClassLoaders(final ModuleInfo.Mode mode) {
		if (ModuleInfo.Mode.LEGACY == mode) {
			return _combinedGlobalLegacyClassLoaders.values();
		}
		return _combinedGlobalIsolatedClassLoaders.values();
	}

	private ServerCombinedClassLoader createCombinedGlobalClassLoader(final ModuleInfo.Mode mode, final String moduleName) {
		final ServerCombinedClassLoader combinedLoader = getCombinedGlobalClassLoader(mode);
		// The per-module loader takes the main loader's parent as its delegate, not the main
		// loader, so the main loader's recorded choices do not affect it.
		final ServerCombinedClassLoader loader = new ServerCombinedClassLoader(this, mode, moduleName, combinedLoader.getParent());
		if (Logging.isDebugEnabled(LOGGER)) {
			Logging.logDebug("Combined loader created: " + loader, LOGGER);
		}
		return loader;
	}

	private Map<ResourceVersionInfo, URL> getCachedResources(final String moduleName, final Map<AbstractDescriptor.ResourceDescriptor, URL> resources) {
		final ModuleInfo moduleInfo = getServerModuleManager().getModuleInfo(moduleName);
		// Each descriptor becomes a ResourceVersionInfo key for this module, mapped to the URL the
		// cache returns for it; an empty input yields an empty map.
		final Map<ResourceVersionInfo, URL> cachedResources = new HashMap<>(resources.size());
		for (final Map.Entry<AbstractDescriptor.ResourceDescriptor, URL> entry : resources.entrySet()) {
			cachedResources.put(
				new ResourceVersionInfo(moduleName, entry.getKey()),
				_globalResourceCache.getResource(moduleName, moduleInfo, entry.getKey(), entry.getValue()));
		}
		return cachedResources;
	}

	/**
	 * Collects every version still listed for either mode plus every version a per-module combined
	 * loader has recorded, and passes that set to the cache's cleanUp.
	 */
	private void cleanUpGlobalResources() {
		final Set<ResourceVersionInfo> usedResources = new HashSet<>();
		for (final ModuleInfo.Mode mode : ModuleInfo.Mode.values()) {
			getAvailableGlobalResources(mode).values().forEach(usedResources::addAll);
			getCombinedGlobalClassLoaders(mode).forEach(loader -> usedResources.addAll(loader.getResourceInfos()));
		}
		_globalResourceCache.cleanUp(usedResources);
	}

	protected Set<GlobalResourceLoader> getUsedResourceLoaders() {
		final Set<GlobalResourceLoader> usedLoaders = new HashSet<>();
		for (final ModuleInfo.Mode mode : ModuleInfo.Mode.values()) {
			// Covers main and per-module loaders of both modes; a resource loader absent from this
			// set is no longer referenced by any combined loader.
			usedLoaders.addAll(getCombinedGlobalClassLoader(mode).getResourceLoaders());
			getCombinedGlobalClassLoaders(mode).forEach(loader -> usedLoaders.addAll(loader.getResourceLoaders()));
		}

		if (Logging.isTraceEnabled(LOGGER)) {
			for (final GlobalResourceLoader loader : usedLoaders) {
				Logging.logTrace(loader + " is used by" + getUsageTraceInfo(loader), LOGGER);
			}
		}
		return usedLoaders;
	}

	/**
	 * Builds one line per resource version served by the given loader, each naming the combined
	 * loader that recorded it; used only for trace output.
	 */
	protected String getUsageTraceInfo(final GlobalResourceLoader resourceLoader) {
		final StringBuilder info = new StringBuilder();
		for (final ModuleInfo.Mode mode : ModuleInfo.Mode.values()) {
			for (final ResourceVersionInfo usedResource : getCombinedGlobalClassLoader(mode).getUsedResources(resourceLoader)) {
				info.append("\n\t").append(usedResource).append(" loaded by ").append(getCombinedGlobalClassLoader(mode));
			}
			for (final ServerCombinedClassLoader loader : getCombinedGlobalClassLoaders(mode)) {
				for (final ResourceVersionInfo usedResource : loader.getUsedResources(resourceLoader)) {
					info.append("\n\t").append(usedResource).append(" loaded by ").append(loader);
				}
			}
		}

		return info.toString();
	}

}
