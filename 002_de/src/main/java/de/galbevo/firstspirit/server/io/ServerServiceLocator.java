/*
 * Resolves services in-process. The service is looked up by name from the root manager provider.
 * If a proxy class is configured, it is loaded from the service's own class loader, created and
 * initialised with the service and the connection.
 */
package de.galbevo.firstspirit.server.io;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.manager.ServiceMetaData;
import de.galbevo.firstspirit.module.ServiceProxy;
import de.galbevo.firstspirit.server.DelegatingManagerProvider;
import de.galbevo.firstspirit.server.ManagerNotFoundException;
import de.galbevo.firstspirit.server.ManagerProvider;

/**
 * Locates services via the root manager provider and wraps them in their service proxies.
 */
public class ServerServiceLocator extends AbstractServiceLocator {

	public ServerServiceLocator(final ManagerProvider managerProvider, final Connection connection) {
		super(managerProvider, connection);
	}

	@Override
	protected Object createService(final ServiceMetaData metaData, final ClassLoader classLoader) {
		final ServiceProxy<?> proxy;
		Object service;
		try {
			service = DelegatingManagerProvider.Util.getRootManagerProvider(getManagerProvider()).getManager(metaData.getName());
		} catch (final ManagerNotFoundException e) {
			// Only the service name is reported; the lookup exception is not attached as the
			// cause.
			throw new IllegalStateException("service not found: " + metaData.getName());
		}
		if (metaData.getProxyClassName() != null) {
			try {
				// The classLoader argument is not used here, so the proxy class must be visible to
				// the loader that defined the service.
				final Class<?> clazz = service.getClass().getClassLoader().loadClass(metaData.getProxyClassName());
				proxy = (ServiceProxy<?>) clazz.newInstance();
			} catch (final Exception e) {
				throw new IllegalStateException(e);
			}
			try {
				((ServiceProxy<Object>)proxy).init(service, getConnection());
				service = proxy;
			} catch(final ClassCastException e) {
				ClassCastException detailedException = new ClassCastException(service.getClass() +
						" should implement the service interface");
				detailedException.initCause(e);
				throw detailedException;
			}
		}
		return service;
	}

}
