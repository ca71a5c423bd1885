/*
 * Builds service instances for a remote connection. A service interface becomes a dynamic proxy
 * whose calls go through a RemoteManagerCaller under the service's name. A configured
 * service-proxy class is then instantiated and initialised with that proxy, which may be null, and
 * the connection. When the feature flag is on, module events on the connection clear the base
 * locator's cache.
 */
package de.galbevo.firstspirit.server.io;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ServiceNotFoundException;
import de.galbevo.firstspirit.client.io.RemoteManagerCaller;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.DefaultClientHandler;
import de.galbevo.firstspirit.io.ExtendedClientHandler;
import de.galbevo.firstspirit.io.ManagerCaller;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ServiceMetaData;
import de.galbevo.firstspirit.module.ServiceProxy;
import de.galbevo.firstspirit.server.ManagerNotFoundException;
import de.galbevo.firstspirit.server.ManagerProvider;
import de.galbevo.firstspirit.server.event.ModuleEventFilter;

import java.io.Closeable;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Locates remote service and service proxies.
 *
 */
public class RemoteServiceLocator extends AbstractServiceLocator {

	private static final Class<?> LOGGER = RemoteServiceLocator.class;

	private final ManagerCaller _caller;
	private final DefaultClientHandler _handler;

	public RemoteServiceLocator(final ManagerProvider managerProvider, final ManagerCaller caller, final Connection connection) {
		super(managerProvider, connection);
		_caller = caller;
		// A single handler, initialised with the provider and the caller, is shared by every
		// service proxy this locator creates.
		_handler = new ExtendedClientHandler();
		_handler.init(managerProvider, _caller);

		if (TsFeatures.TS_215013.isEnabled()) {
			managerProvider.getManager(EventManager.class)
					.addCollectableEventListener(new ModuleEventFilter(), e -> clearCache(), connection);
		}
	}

	@Override
	protected Object createService(final ServiceMetaData metaData, final ClassLoader classLoader) {
		Object service = null;
		try {
			final String serviceIntfName = metaData.getServiceInterfaceName();
			if (serviceIntfName != null) {
				final Class<?> clazz = classLoader.loadClass(serviceIntfName);
				if (Logging.isDebugEnabled(LOGGER)) {
					Logging.logDebug("loaded class " + serviceIntfName + " / class loader " + clazz.getClassLoader(), LOGGER);
				}
				final String serviceName = metaData.getName();
				final RemoteManagerCaller caller = new RemoteManagerCaller(_caller, serviceName, _handler) {
					@Override
					public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
						try {
							return super.invoke(proxy, method, args);
						} catch (final ManagerNotFoundException e) {
							// Only a missing manager whose message equals this service's name
							// becomes a ServiceNotFoundException; other missing managers propagate
							// unchanged.
							if (serviceName.equals(e.getMessage())) {
								throw new ServiceNotFoundException(serviceName, e);
							}
							throw e;
						}
					}
				};
				// The caller gets the same loader that was used to resolve the interface.
				caller.setClassLoader(classLoader);
				service = Proxy.newProxyInstance(classLoader, new Class<?>[]{clazz}, caller);
			}
			if (metaData.getProxyClassName() != null) {
				final Class<?> clazz = classLoader.loadClass(metaData.getProxyClassName());
				if (Logging.isDebugEnabled(LOGGER)) {
					Logging.logDebug("loaded class " + metaData.getProxyClassName() + " / class loader " + clazz.getClassLoader() + " / " + ServiceProxy.class.isAssignableFrom(clazz), LOGGER);
				}
				// The proxy class needs an accessible no-arg constructor. A Closeable proxy is
				// registered with the caller before init.
				final ServiceProxy<Object> proxy = (ServiceProxy<Object>) clazz.newInstance();
				if (proxy instanceof Closeable) {
					_caller.registerCloseable((Closeable) proxy);
				}
				proxy.init(service, getConnection());
				service = proxy;
			}
			if (service == null) {
				throw new IllegalStateException("neither service-interface nor service-proxy specified: " + metaData.getName());
			}
			return service;
		} catch (final RuntimeException e) {
			throw e;
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		}
	}

}
