/*
 * Supplies the client side of the service manager. init builds a wrapper that forwards
 * ServiceManager calls to the server through a dynamic proxy, while direct manager calls are
 * refused. The wrapper caches running-state answers for five seconds. It also caches service
 * metadata, including a sentinel for services reported missing. A start, a successful stop or a
 * module event clears both caches. The remaining calls, apart from getServiceLocator, pass
 * straight through to the server.
 */
package de.galbevo.firstspirit.server.module;

import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.CachingFactory;
import de.galbevo.common.util.CollectionUtil;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.access.ServiceLocator;
import de.galbevo.firstspirit.access.ServiceNotFoundException;
import de.galbevo.firstspirit.client.io.RemoteManagerCaller;
import de.galbevo.firstspirit.io.ExtendedClientHandler;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.io.ManagerCaller;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.MetaData;
import de.galbevo.firstspirit.manager.ServiceManager;
import de.galbevo.firstspirit.manager.ServiceMetaData;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.ModuleEvent;
import de.galbevo.firstspirit.server.event.ModuleEventFilter;
import de.galbevo.firstspirit.server.io.CallContext;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

/**
 * A {@link ManagerCallHandler} for the {@link ServiceManager} which caches requests for service meta data.
 *
 */
public class ServiceManagerProxy implements ManagerCallHandler {

  /**
   * Each call creates a fresh wrapper with its own caches and its own event listener registration.
   */
  @Override
  public Object init(final ManagerProvider managerProvider, final ManagerCaller managerCaller) {
    return new ClientServiceManager(managerProvider, managerCaller);
  }

  @Override
  public Object callManager(final String interfaceName, final Method method, final Object[] args, final ClassLoader classLoader, final CallContext callContext) {
    throw new UnsupportedOperationException();
  }

  /**
   * The service manager wrapper for the client side.
   * <p>This implementation uses a {@link RemoteManagerCaller}
   * to connect to the server service manager.
   * </p>
   */
  private static class ClientServiceManager implements ServiceManager, EventListener<ModuleEvent> {
    /**
     * Age after which a cached running state is fetched again from the server.
     */
    private static final long RUNNING_CACHE_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(5);
    /**
     * Sentinel stored in the metadata cache for names the server reported as missing; it is
     * recognised only by identity.
     */
    private static final ServiceMetaData SERVICE_NOT_FOUND = new ServiceNotFoundMetaData();

    /**
     * The service manager for the server.
     */
    private final ServiceManager _serverServiceManager;

    /**
     * Caching info about whether a service is running or not.
     */
    private final CachingFactory<String, Pair<Long, Boolean>> _runningCache;

    /**
     * Caching {@link ServiceMetaData}.
     */
    private final ConcurrentMap<String, ServiceMetaData> _metaDataCache;

    /**
     * Builds the remote proxy before the cache loader that calls it, and registers this wrapper
     * for module events so both caches are cleared when modules change.
     */
    private ClientServiceManager(final ManagerProvider managerProvider, final ManagerCaller managerCaller) {
      final ExtendedClientHandler handler = new ExtendedClientHandler();
      handler.init(managerProvider, managerCaller);
      // Each ServiceManager method on this proxy is sent to the server's ServiceManager through a
      // RemoteManagerCaller.
      _serverServiceManager = (ServiceManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ServiceManager.class}, new RemoteManagerCaller(
          managerCaller, "ServiceManager", handler));

      // Loader for missing entries: asks the server and stamps the answer with System.nanoTime so
      // its age can be checked later.
      _runningCache = CachingFactory.create(new UnaryFunction<Pair<Long, Boolean>, String>() {
        @Override
        public Pair<Long, Boolean> invoke(final String serviceName) {
          final boolean running = _serverServiceManager.isServiceRunning(serviceName);
          return Pair.create(System.nanoTime(), running);
        }
      }, CachingFactory.PREVENT_DUPLICATE_CREATION, CacheType.HARD);

      _metaDataCache = new ConcurrentHashMap<String, ServiceMetaData>();

      // listen to module events to clear caches if necessary
      managerProvider.getManager(EventManager.class).addEventListener(new ModuleEventFilter(), this);
    }

    @Override
    public Set<String> getServices() {
      return _serverServiceManager.getServices();
    }

    @Override
    public void startService(final String serviceName) {
      _serverServiceManager.startService(serviceName);
      // Both caches are dropped after the start so later queries ask the server again.
      clearCaches();
    }

    @Override
    public boolean stopService(final String serviceName) {
      // Caches are only cleared when the server reports that it stopped the service.
      if (_serverServiceManager.stopService(serviceName)) {
        clearCaches();
        return true;
      }
      return false;
    }

    @Override
    public boolean isServiceRunning(final String serviceName) {
      // Loops until it gets an entry younger than five seconds: an expired entry is removed and
      // the next get loads a fresh one. E.g. an answer stamped 6 s ago is dropped and refetched,
      // while one stamped 2 s ago is returned. Subtracting nanoTime values keeps the age correct
      // across counter overflow.
      while (true) {
        final Pair<Long, Boolean> info = _runningCache.get(serviceName);
        final boolean isExpired = System.nanoTime() - info.getKey() >= RUNNING_CACHE_TIMEOUT_NANOS;
        if (!isExpired) {
          return info.getValue();
        }
        // remove the expired element
        // only remove if it's still the same (so if it was changed in the meantime no elements are removed accidentally)
        _runningCache.remove(serviceName, info);
      }
    }

    @Override
    public boolean isAutostartEnabled(final String serviceName) {
      return _serverServiceManager.isAutostartEnabled(serviceName);
    }

    @Override
    public boolean isAutostartAllEnabled() {
      return _serverServiceManager.isAutostartAllEnabled();
    }

    @Override
    public boolean setAutostartMode(final String serviceName, final boolean on) {
      return _serverServiceManager.setAutostartMode(serviceName, on);
    }

    @Override
    public ServiceMetaData getServiceMetaData(final String name) throws ServiceNotFoundException {
      // test if meta data is cached
      ServiceMetaData cached = _metaDataCache.get(name);
      // Identity check against the sentinel: a service reported missing keeps failing without a
      // server call until the caches are cleared.
      if (cached == SERVICE_NOT_FOUND) {
        throw new ServiceNotFoundException(name);
      }
      if (cached != null) {
        return cached;
      }

      // If another thread stored an entry first, that entry is returned instead of the freshly
      // fetched one.
      try {
        // add the meta data if absent and then return the final value
        return CollectionUtil.putIfAbsentAndGet(_metaDataCache, name, _serverServiceManager.getServiceMetaData(name));
      } catch (ServiceNotFoundException e) {
        // putIfAbsent keeps any real metadata another thread cached meanwhile; the exception is
        // still rethrown.
        _metaDataCache.putIfAbsent(name, SERVICE_NOT_FOUND);
        throw e;
      }
    }

    @Override
    public ServiceLocator getServiceLocator() {
      throw new UnsupportedOperationException();
    }

    @Override
    public void onEvent(final ModuleEvent event) {
      // clear the caches on module events
      clearCaches();
    }

    /**
     * Shared by startService, stopService and onEvent.
     */
    private void clearCaches() {
      _metaDataCache.clear();
      _runningCache.clear();
    }

    /**
     * Only its identity matters; every getter returns null and compareTo reports each object as
     * equal.
     */
    private static class ServiceNotFoundMetaData implements ServiceMetaData {
      private static final long serialVersionUID = 1L;

      @Override
      public String getProxyClassName() {
        return null;
      }

      @Override
      public String getServiceInterfaceName() {
        return null;
      }

      @Override
      public String getDescription() {
        return null;
      }

      @Override
      public String getName() {
        return null;
      }

      @Override
      public String getModule() {
        return null;
      }

      @Override
      public int compareTo(final MetaData o) {
        return 0;
      }
    }
  }
}
