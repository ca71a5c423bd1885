/*
 * Fetches system resources from the server on demand and serves them to a class loader built
 * around a shared cache. A resources index, filled once at construction, filters names so that
 * only possible hits cause a server request. A miss is cached as an empty-array sentinel, so
 * repeated misses are not refetched. The loader's lookup turns the sentinel back into null.
 * `clearCache` drops every entry.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.ResourcesIndex;
import de.galbevo.common.base.Logging;
import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.CachingFactory;

public class ImplResourceCache
    implements ImplResourceHandler
{

  private static final Class<?> LOGGER = ImplResourceCache.class;

  /**
   * Compared by identity, so a zero-length resource from the server stays distinct from a miss.
   */
  private static final byte[] NULL = new byte[0];

  private final ServerModuleManager _serverModuleManager;
  private final ClassLoader _runtimeClassLoader;
  private final CachingFactory<String, byte[]> _implResourcesCache;


  ImplResourceCache(final ServerModuleManager serverModuleManager,
                    final ClassLoader runtimeClassLoader) {
    _serverModuleManager = serverModuleManager;
    _runtimeClassLoader = runtimeClassLoader;

    _implResourcesCache = createImplResourcesCache();
  }


  @Override
  public ClassLoader createClassLoader() {
    // Each call makes a new loader, but all of them read the same cache.
    return RemoteSystemClassLoader.createRemoteSystemClassLoader(
        _runtimeClassLoader,
        name -> unmaskNull(_implResourcesCache.get(name)));
  }


  @Override
  public void clearCache() {
    _implResourcesCache.clear();
  }


  private CachingFactory<String, byte[]> createImplResourcesCache() {
    final ResourcesIndex implResources = FactoryRegistry.getFactory(ResourcesIndex.class);
    implResources.init(_serverModuleManager.getSystemResources());

    // Concurrent requests for one name create its value once; entries are held softly and may be
    // dropped and refetched later.
    return CachingFactory.create(
        new UnaryFunction<byte[], String>() {
          @Override
          public byte[] invoke(final String resourceName) {
            final byte[] resource;

            // A false answer skips the server round trip entirely.
            if (implResources.mightContain(resourceName)) {
              resource = _serverModuleManager.getSystemResource(resourceName);
              if (Logging.isTraceEnabled(LOGGER)) {
                final String message = "Requesting resource '" + resourceName + "' from server -> " +
                                       (resource != null ? "found, " + resource.length + " bytes." : "not found.");
                // The exception is created only to record the calling stack in the trace log.
                Logging.logTrace(message, new Exception(message), LOGGER);
              }
            } else {
              resource = null;
            }

            return maskNull(resource);
          }
        },
        CachingFactory.ValueCreationStrategy.PREVENT_DUPLICATE_CREATION,
        CacheType.SOFT,
        256);
  }

  private static byte[] maskNull(final byte[] resource) {
    if (resource == null) return NULL;
    return resource;
  }

  private static byte[] unmaskNull(final byte[] resource) {
    // Identity check: only the sentinel itself maps back to null.
    if (resource == NULL) return null;
    return resource;
  }

}
