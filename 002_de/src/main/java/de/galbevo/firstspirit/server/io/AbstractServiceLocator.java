/*
 * Resolves services by name and caches the instances in a map owned by this locator. On a miss it
 * checks with the ServiceManager that the service is running, takes its metadata, picks a class
 * loader (the one set through setClassLoader, otherwise the module's loader from the
 * ModuleManager) and lets the subclass build the instance in createService. Each new instance is
 * cached under several keys, so later lookups by name, proxy class or interface return the same
 * object. The typed lookup goes through the name lookup with the class name. clearCache drops
 * every cached instance, so the next lookup creates it anew.
 */
package de.galbevo.firstspirit.server.io;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ServiceLocator;
import de.galbevo.firstspirit.access.ServiceNotFoundException;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.ServiceManager;
import de.galbevo.firstspirit.manager.ServiceMetaData;
import de.galbevo.firstspirit.module.ServiceProxy;
import de.galbevo.firstspirit.server.ManagerProvider;

import java.io.Closeable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractServiceLocator implements ServiceLocator {

    private final ManagerProvider _managerProvider;
    private final Connection _connection;
    /**
     * Maps each name or alias to a service instance, and one instance may sit under several keys;
     * the concurrent map allows lookups from several threads.
     */
    private final Map<String, Object> _name2service;
    /**
     * When set, this loader is used for every service instead of the loader of the service's
     * module.
     */
    private ClassLoader _classLoader;


    public AbstractServiceLocator(ManagerProvider managerProvider, Connection connection) {
        this._managerProvider = managerProvider;
        this._connection = connection;
        this._name2service = new ConcurrentHashMap<>();
    }

    protected ManagerProvider getManagerProvider() {
        return _managerProvider;
    }

    @Override
    public Object getService(String serviceName) {
        Object o = _name2service.get(serviceName);

        // A miss throws ServiceNotFoundException when the service is not running; a
        // RuntimeException from createService is also rethrown as ServiceNotFoundException, with
        // the original as cause.
        if (o == null) {
            final ServiceMetaData metaData = getServiceMetaData(_managerProvider, serviceName);
            final ClassLoader cl = getClassLoader(metaData.getModule());

            try {
                o = createService(metaData, cl);
            } catch (final RuntimeException e) {
                throw new ServiceNotFoundException(serviceName, e);
            }

            // lookup via any alias
            _name2service.put(metaData.getName(), o);
            if (metaData.getProxyClassName() != null) {
                _name2service.put(metaData.getProxyClassName(), o);
            }
            // Only interfaces declared directly by the runtime class are registered, and
            // ServiceProxy is skipped, so getService(Foo.class) finds an instance whose class
            // implements Foo.
            for (final Class<?> clazz : o.getClass().getInterfaces()) {
                if (clazz != ServiceProxy.class) {
                    _name2service.put(clazz.getName(), o);
                }
            }

        }
        return o;
    }

    protected abstract Object createService (ServiceMetaData metaData, ClassLoader cl);

    private ServiceMetaData getServiceMetaData(ManagerProvider managerProvider, String serviceName) {
        ServiceManager serviceManager = managerProvider.getManager(ServiceManager.class);
        if (!serviceManager.isServiceRunning(serviceName)) throw new ServiceNotFoundException(serviceName);
        return serviceManager.getServiceMetaData(serviceName);
    }

    private ClassLoader getClassLoader(String moduleName) {
        if (_classLoader != null) {
            return _classLoader;
        }
        return _managerProvider.getManager(ModuleManager.class).getClassLoader(moduleName);
    }

    public void setClassLoader(ClassLoader classLoader) {
        _classLoader = classLoader;
    }

    @Override
    public <T> T getService(Class<T> serviceClass) {
        Object service = getService(serviceClass.getName());
        // A mismatch is only logged; the cast below then throws ClassCastException.
        if (!serviceClass.isAssignableFrom(service.getClass())) {
            Logging.logWarning(
                    "incompatible class loaders? " +
                            serviceClass.getClassLoader() +
                            " / " +
                            service.getClass().getClassLoader(),
                    AbstractServiceLocator.class);
        }

        return serviceClass.cast(service);
    }


    protected Connection getConnection() {
        return _connection;
    }

    public void clearCache() {
        // Closeable services are closed only while TS_215013 is enabled; the map is emptied either
        // way.
        if (TsFeatures.TS_215013.isEnabled()) {
            _name2service.values().stream()
                    .filter(service -> service instanceof Closeable)
                    .map(Closeable.class::cast)
                    .forEach(IoUtil::safeClose);
        }
        _name2service.clear();
    }

}
