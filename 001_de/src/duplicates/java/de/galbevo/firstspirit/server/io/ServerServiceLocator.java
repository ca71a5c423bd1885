/*
 * Resolves a service on the server by looking up the manager registered under the service's name
 * at the root of the manager provider chain. When the metadata names a proxy class, the manager is
 * wrapped in a new proxy bound to the connection. createService is the hook the base locator
 * calls, and it works with the provider and connection given to the constructor.
 */
package de.galbevo.firstspirit.server.io;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.manager.ServiceMetaData;
import de.galbevo.firstspirit.module.ServiceProxy;
import de.galbevo.firstspirit.server.DelegatingManagerProvider;
import de.galbevo.firstspirit.server.ManagerNotFoundException;
import de.galbevo.firstspirit.server.ManagerProvider;

/**
 * Server service locator implementation.
 */
public class ServerServiceLocator extends AbstractServiceLocator
{

	public ServerServiceLocator(ManagerProvider managerProvider, Connection connection)
	{
		super(managerProvider, connection);
	}

	protected Object createService(final ServiceMetaData metaData, final ClassLoader classLoader)
	{
		Object service;
		try
		{
			// The lookup always starts at the root provider, so delegating wrappers around
			// getManagerProvider() are bypassed. A missing manager becomes an
			// IllegalStateException that names the service.
			service = DelegatingManagerProvider.Util.getRootManagerProvider(getManagerProvider()).getManager(metaData.getName());
		}
		catch (final ManagerNotFoundException e)
		{
			throw new IllegalStateException("service not found: " + metaData.getName());
		}

		if (metaData.getProxyClassName() != null)
		{
			//load the proxy class via the class loader of the service itself
			//(instead of the given class loader)

			final ServiceProxy proxy;
			try
			{
				final Class<?> proxyClass = service.getClass().getClassLoader().loadClass(metaData.getProxyClassName());
				proxy = (ServiceProxy) proxyClass.newInstance();
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}

			try
			{
				// The proxy's init fails with a ClassCastException when the manager does not match
				// the proxy's expectations, and that failure is rethrown with the manager's class
				// in the message.
				proxy.init(service, getConnection());
			}
			catch (final ClassCastException e)
			{
				final ClassCastException detailedException = new ClassCastException(service.getClass() + " should implement the service interface");
				detailedException.initCause(e);
				throw detailedException;
			}

			service = proxy;
		}

		return service;
	}
}
