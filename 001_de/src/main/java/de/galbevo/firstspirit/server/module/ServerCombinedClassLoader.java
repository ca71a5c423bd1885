/*
 * Resolves classes and resources that modules share globally, choosing for each name a concrete
 * resource version from the owning handler's availability map. Class loads go to the parent first,
 * then to candidate versions in sorted order; the first version that succeeds is pinned for that
 * name and for the other names that version provides. Later lookups of any pinned name return the
 * same version. The pins are cleared by reset and close, and the handler reads them to decide
 * which resource loaders and cached files are still needed.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.firstspirit.module.ResourceVersionInfo;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Holds a ModuleClassLoader for each module and knows how to load a global resource from the correct module.<br>
 */
class ServerCombinedClassLoader extends ExtendedUrlClassLoader {

	private final ServerClassLoaderHandler _owner;
	private final ModuleInfo.Mode _mode;
	/**
	 * Maps each pinned version to its holder; its values are the loaders this combined loader
	 * keeps in use.
	 */
	private final Map<ResourceVersionInfo, ResourceVersionLoader> _usedLoaders;
	/**
	 * Maps a resource entry name to the holder pinned for it; filled by putLoadedResource.
	 */
	private final Map<String, ResourceVersionLoader> _usedResources;

	ServerCombinedClassLoader(final ServerClassLoaderHandler owner, final ModuleInfo.Mode mode, final String moduleName, final ClassLoader delegate) {
		super("mode=" + mode + ", module=" + moduleName, delegate, new URL[0], null);
		_owner = owner;
		_mode = mode;

		_usedLoaders = new ConcurrentHashMap<>();
		_usedResources = new ConcurrentHashMap<>();
	}

	void reset() {
		_usedLoaders.clear();
		_usedResources.clear();
	}

	@Override
	public Class<?> loadClass(final String name) throws ClassNotFoundException {
		try {
			// super.loadClass(name, false) is used instead of the resolve overload below, which
			// would call back into this method.
			return super.loadClass(name, false); // only parent
		} catch (final ClassNotFoundException e) {
			// For example "a.b.C" becomes "a/b/C.class", matching the keys of the availability
			// map.
			final String resourceNameOfClass = name.replace(".", "/") + ".class";
			for (final ResourceVersionLoader loader : findResourceLoader(resourceNameOfClass)) {
				try {
					final Class<?> clazz = loader.getClassLoader().loadClassLocally(name);
					putLoadedResource(resourceNameOfClass, loader);
					return clazz;
				} catch (final ClassNotFoundException ignore) {
					// try another class loader
				}
			}
		}
		// Reached when the parent and every candidate fail; the parent's exception is not chained.
		throw new ClassNotFoundException(name);
	}

	@Override
	protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
		// Delegates to loadClass(name), so the global-version fallback applies here too.
		final Class<?> loadedClass = loadClass(name);
		if (resolve) {
			resolveClass(loadedClass);
		}
		return loadedClass;
	}

	@Override
	public URL getResource(final String name) {
		// Versioned candidates come first and pin their result; then every global loader of the
		// mode is tried without pinning, and the parent is tried only if both fail.
		for (final ResourceVersionLoader loader : findResourceLoader(name)) {
			final URL url = loader.getClassLoader().findResource(name);
			if (url != null) {
				putLoadedResource(name, loader);
				return url;
			}
		}
		for (final GlobalResourceLoader classLoader : _owner.getGlobalResourceLoaders(_mode)) {
			final URL resource = classLoader.findResource(name);
			if (resource != null) {
				return resource;
			}
		}
		return super.getResource(name);
	}

	@Override
	public Enumeration<URL> getResources(final String name) throws IOException {
		// Takes at most one URL from the versioned candidates, then all URLs from each global
		// loader and the parent; the LinkedHashSet drops duplicates but keeps this order.
		final Set<URL> urls = new LinkedHashSet<>();
		for (final ResourceVersionLoader loader : findResourceLoader(name)) {
			final URL url = loader.getClassLoader().findResource(name);
			if (url != null) {
				putLoadedResource(name, loader);
				urls.add(url);
				break;
			}
		}
		for (final GlobalResourceLoader classLoader : _owner.getGlobalResourceLoaders(_mode)) {
			addAll(urls, classLoader.findResources(name));
		}
		addAll(urls, super.getResources(name));
		return Collections.enumeration(urls);
	}

	/**
	 * Returns the live key view of the map, so later pins and resets show through it.
	 */
	public Set<ResourceVersionInfo> getResourceInfos() {
		return _usedLoaders.keySet();
	}

	public Set<GlobalResourceLoader> getResourceLoaders() {
		return _usedLoaders.values().stream().map(ResourceVersionLoader::getClassLoader).collect(Collectors.toCollection(HashSet::new));
	}

	/**
	 * Sorted by ResourceVersionInfo's natural order because the TreeSet has no comparator.
	 */
	public Set<ResourceVersionInfo> getUsedResources(final GlobalResourceLoader loader) {
		return _usedLoaders.values().stream()
			.filter(entry -> loader.equals(entry.getClassLoader()))
			.map(ResourceVersionLoader::getResourceVersionInfo)
			.collect(Collectors.toCollection(TreeSet::new));
	}

	@Override
	public void close() throws IOException {
		_usedResources.clear();
		_usedLoaders.clear();
		super.close();
	}

	@Override
	public String toString() {
		return "ServerCombinedClassLoader-" + getId() + '{' +
			getDebugInfo() +
			_usedResources.size() + " resources, " +
			getResourceLoaders().size() + " loaders, " +
			"parent=" + getParent() +
			'}';
	}

	/**
	 * Only the first loader recorded for a name wins. For example, if version v serves "a/B.class"
	 * and the map also lists "a/C.class" under {v, w} and "META-INF/MANIFEST.MF" under {v}, then
	 * "a/C.class" is pinned to v too, but the manifest is not, since only META-INF/services/
	 * entries are pinned under META-INF. The fan-out uses put, so it replaces earlier pins for
	 * those names.
	 */
	private void putLoadedResource(final String resourceName, final ResourceVersionLoader resourceLoader) {
		if (_usedResources.putIfAbsent(resourceName, resourceLoader) == null) {
			_usedLoaders.put(resourceLoader.getResourceVersionInfo(), resourceLoader);
			_owner.getAvailableGlobalResources(_mode).entrySet().stream()
				.filter(entry -> entry.getValue().contains(resourceLoader.getResourceVersionInfo()))
				.filter(entry -> entry.getKey().startsWith("META-INF/services/") || !entry.getKey().startsWith("META-INF/"))
				.forEach(entry -> _usedResources.put(entry.getKey(), resourceLoader));
		}
	}

	/**
	 * A pinned name gives a single-element list; otherwise candidates follow the set's sorted
	 * order, skipping versions without a loader; an unknown name gives an empty list.
	 */
	private List<ResourceVersionLoader> findResourceLoader(final String resourceEntryName) {
		final ResourceVersionLoader loader = _usedResources.get(resourceEntryName);
		if (loader != null) {
			return Collections.singletonList(loader);
		}
		final SortedSet<ResourceVersionInfo> versions = _owner.getAvailableGlobalResources(_mode).get(resourceEntryName);
		if (versions != null) {
			final List<ResourceVersionLoader> loaders = new ArrayList<>();
			for (final ResourceVersionInfo resourceInfo : versions) {
				final ResourceVersionLoader versionLoader = getResourceVersionLoader(resourceInfo);
				if (versionLoader != null) {
					loaders.add(versionLoader);
				}
			}
			return loaders;
		}
		return Collections.emptyList();
	}

	private ResourceVersionLoader getResourceVersionLoader(final ResourceVersionInfo resourceInfo) {
		// An already pinned holder is reused; otherwise a new, unpinned holder is built from the
		// module's global loader.
		final ResourceVersionLoader resourceLoader = _usedLoaders.get(resourceInfo);
		if (resourceLoader != null) {
			return resourceLoader;
		}
		final GlobalResourceLoader moduleLoader = _owner.getGlobalResourceLoader(_mode, resourceInfo.getModuleName());
		if (moduleLoader == null) {
			// might be null, if the module has been reset
			return null;
		}
		return new ResourceVersionLoader(resourceInfo, moduleLoader);
	}

	/**
	 * Drains the enumeration into the collection; a set target drops duplicates.
	 */
	private static void addAll(final Collection<URL> list, final Enumeration<URL> urls) {
		while (urls.hasMoreElements()) {
			list.add(urls.nextElement());
		}
	}

	/**
	 * Holder for a ResourceInfo and the Loader, that loaded this resource.<br>
	 */
	static class ResourceVersionLoader {

		/**
		 * Immutable pair of a resource version and the global loader that serves it.
		 */
		private final ResourceVersionInfo _resourceInfo;
		private final GlobalResourceLoader _loader;

		ResourceVersionLoader(final ResourceVersionInfo resourceInfo, final GlobalResourceLoader loader) {
			_resourceInfo = resourceInfo;
			_loader = loader;
		}

		public String getModuleName() {
			return _resourceInfo.getModuleName();
		}

		public ResourceVersionInfo getResourceVersionInfo() {
			return _resourceInfo;
		}

		public GlobalResourceLoader getClassLoader() {
			return _loader;
		}

	}

}
