/*
 * Tracks global module resources that were placed in a shared JarFileCache. Each key is built from
 * module name, resource path, hash and version, and maps to the cached jar URL. getResource works
 * out the resource's CRC, looks up or adds the jar in the JarFileCache and records the mapping.
 * cleanUp drops entries whose version info is no longer in use, and the ClassLoader lookup maps a
 * URLClassLoader's URLs back to the key that produced them. A ConcurrentHashMap holds the state,
 * so callers on different threads share one set of entries.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.common.JarFileCache;
import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.module.ResourceVersionInfo;
import de.galbevo.firstspirit.module.descriptor.AbstractDescriptor;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

class GlobalResourceCache implements Closeable {

    private static final Class<?> LOGGER = GlobalResourceCache.class;

    private final JarFileCache _jarFileCache;
    /**
     * Maps each key to its cached jar URL. The first URL stored for a key is kept for as long as
     * the entry lives.
     */
    private final ConcurrentMap<ModuleResourceDescriptor, URL> _resources;

    GlobalResourceCache(final JarFileCache jarFileCache) {
        _jarFileCache = jarFileCache;
        _resources = new ConcurrentHashMap<>();
    }

    /**
     * Invoked when a global resource is used. Adds the resource into the cache.
     *
     * @param moduleName         module name
     * @param moduleInfo         module info
     * @param resourceDescriptor resource descriptor
     * @param resourceUrl        url
     * @return URL to jar file cache
     */
    public URL getResource(final String moduleName, final ModuleInfo moduleInfo, final AbstractDescriptor.ResourceDescriptor resourceDescriptor, final URL resourceUrl) {
        try {
            // Gives -1 when no ModuleInfo is supplied, which getResourceHash treats as unknown.
            final long crc = getCrc(moduleInfo, resourceDescriptor);
            final URL jarUrl = getJarCacheUrl(crc, resourceDescriptor.getResource(), resourceUrl);
            // The key's hash is the CRC when it is known, and otherwise the hashCode of the cached
            // jar URL.
            final ModuleResourceDescriptor descriptor = new ModuleResourceDescriptor(moduleName, getResourceHash(crc, jarUrl), resourceDescriptor);
            // computeIfAbsent is atomic per key. If an equal key is already stored, its existing
            // URL is returned instead of jarUrl.
            return _resources.computeIfAbsent(descriptor, d -> jarUrl);
        } catch (final RuntimeException | IOException e) {
            Logging.logError("Error adding module '" + moduleName + "' global resource '" + resourceDescriptor.getResource() + "' to Jar cache - " + e, e, LOGGER);
            // On failure nothing is recorded, and the caller gets back the original resource URL
            // it passed in.
            return resourceUrl;
        }
    }

    /**
     * Removes all global resources from cache that are not inside "usedResources".
     *
     * @param usedResources collection of used resources
     */
    public void cleanUp(final Collection<ResourceVersionInfo> usedResources) {
        // removeIf on the entry-set view removes entries from the map itself. Membership uses
        // ResourceVersionInfo's own equals, so an empty collection removes every entry.
        _resources.entrySet().removeIf(entry -> {
            final ResourceVersionInfo info = entry.getKey().getResourceVersionInfo();
            if (!usedResources.contains(info)) {
                Logging.logInfo("Removing unused global resource: " + info, LOGGER);
                return true;
            }
            return false;
        });
    }

    /**
     * Clear global resources cache.
     *
     * @throws IOException
     */
    public void close() throws IOException {
        // Only empties this map. Jar files already added to the JarFileCache are not touched here.
        _resources.clear();
    }

    int count() {
        return _resources.size();
    }

    /**
     * Checks each URL of the loader, in order, against every cached URL and returns the key of the
     * first match. The cost is URLs times entries. Loaders that are not URLClassLoaders are
     * rejected with IllegalArgumentException.
     */
    Optional<ModuleResourceDescriptor> getResource(final ClassLoader classLoader) {
        if (!(classLoader instanceof URLClassLoader)) {
            throw new IllegalArgumentException("Not a URLClassLoader: " + classLoader);
        }
        for (final URL url : ((URLClassLoader) classLoader).getURLs()) {
            for (final Map.Entry<ModuleResourceDescriptor, URL> entry : _resources.entrySet()) {
                if (url.equals(entry.getValue())) {
                    return Optional.of(entry.getKey());
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Caches under the last path segment of the resource, so "lib/foo.jar" becomes "foo.jar". It
     * looks up that name with the CRC and copies from the source URL only when no cached jar is
     * returned.
     */
    private URL getJarCacheUrl(final long crc, final String resourceFile, final URL sourceUrl) throws IOException {
        String jarName = resourceFile;
        final int i = jarName.lastIndexOf('/');
        if (i != -1) {
            jarName = jarName.substring(i + 1);
        }
        URL cacheUrl = _jarFileCache.getJarFile(jarName, crc, false);
        if (cacheUrl == null) {
            cacheUrl = _jarFileCache.addJarFile(jarName, crc, sourceUrl);
        }
        return cacheUrl;
    }

    private static long getCrc(final ModuleInfo moduleInfo, final AbstractDescriptor.ResourceDescriptor descriptor) {
        if (moduleInfo != null) {
            return moduleInfo.getCrc(descriptor);
        }
        return -1;
    }

    /**
     * A CRC of -1 means unknown. The URL hashCode, widened to long, then stands in, so the same
     * jar URL always yields the same key hash.
     */
    private static long getResourceHash(final long crc, final URL url) {
        if (crc != -1) {
            return crc;
        }
        return url.hashCode();
    }

    /**
     * Cache key: equality covers module name, resource path, hash and version only. Descriptors
     * that differ just in name, minimum or maximum version therefore share one entry. Version info
     * is derived once, in the constructor.
     */
    static class ModuleResourceDescriptor {

        private final String _moduleName;
        private final long _resourceHash;
        private final AbstractDescriptor.ResourceDescriptor _resourceDescriptor;
        private final ResourceVersionInfo _versionInfo;

        ModuleResourceDescriptor(final String moduleName, final long resourceHash, final AbstractDescriptor.ResourceDescriptor resourceDescriptor) {
            _moduleName = moduleName;
            _resourceHash = resourceHash;
            _resourceDescriptor = resourceDescriptor;
            _versionInfo = new ResourceVersionInfo(moduleName, resourceDescriptor);
        }

        public String getModuleName() {
            return _moduleName;
        }

        public long getResourceHash() {
            return _resourceHash;
        }

        public String getResourceFile() {
            return _resourceDescriptor.getResource();
        }

        public String getResourceVersion() {
            return _resourceDescriptor.getVersion();
        }

        public ResourceVersionInfo getResourceVersionInfo() {
            return _versionInfo;
        }

        @Override
        public int hashCode() {
            // Hashes exactly the four fields that equals compares, keeping the pair consistent for
            // map lookups.
            return Objects.hash(_moduleName, _resourceDescriptor.getResource(), _resourceHash, _resourceDescriptor.getVersion());
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof ModuleResourceDescriptor)) {
                return false;
            }
            final ModuleResourceDescriptor mrd = (ModuleResourceDescriptor) obj;
            // Module name and resource path must be non-null, because they are compared with
            // equals. The version may be null on either side.
            return _moduleName.equals(mrd.getModuleName())
                    && _resourceDescriptor.getResource().equals(mrd.getResourceFile())
                    && _resourceHash == mrd.getResourceHash()
                    && Objects.equals(_resourceDescriptor.getVersion(), mrd.getResourceVersion());
        }

        @Override
        public String toString() {
            return "ModuleResourceDescriptor{" +
                    "module=" + _moduleName +
                    ", resource=" + _resourceDescriptor.getResource() +
                    ", hash=" + _resourceHash +
                    ", name=" + _resourceDescriptor.getName() +
                    ", version=" + _resourceDescriptor.getVersion() +
                    ", minVersion=" + _resourceDescriptor.getMinVersion() +
                    ", maxVersion=" + _resourceDescriptor.getMaxVersion() +
                    '}';
        }
    }
}
