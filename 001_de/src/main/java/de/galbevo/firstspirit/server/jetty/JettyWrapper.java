package de.galbevo.firstspirit.server.jetty;

import de.galbevo.firstspirit.access.AccessIOException;
import de.galbevo.firstspirit.server.CMSManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Wrapper between CMSManager and JettyManagerImpl. The manager is loaded through the given class loader, a proxy
 * delegates all calls to JettyManagerImpl.
 */
public final class JettyWrapper {

	/**
	 * Create the jetty manager and return it as CMSManager instance.
	 * @param classLoader class loader to load JettyManagerImpl
	 * @return a cms manager
	 * @throws AccessIOException if something goes wrong
	 */
	public static CMSManager create(final ClassLoader classLoader) throws AccessIOException {
		// Loads the implementation through the given loader and wraps it in a proxy. Callers
		// outside the loader then see only the JettyManager and CMSManager interfaces.
		try {
			final Class<? extends JettyManager> _managerClass = (Class<? extends JettyManager>) classLoader
					.loadClass("de.galbevo.firstspirit.server.jetty.JettyManagerImpl");
			final JettyManager jettyManager = _managerClass.newInstance();
			// The manager is told which loader it came from before the proxy is made available.
			jettyManager.setClassLoader(classLoader);

			return CMSManager.class.cast(Proxy.newProxyInstance(classLoader, new Class[] { JettyManager.class, CMSManager.class },
				new InvocationHandler() {
				@Override
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					try {
						return method.invoke(jettyManager, args);
					}
					catch (final InvocationTargetException e) {
						// The exception thrown by the target is unwrapped, so callers see the
						// original exception rather than the reflection wrapper.
						throw e.getTargetException();
					}
				}
			}));
		}
		catch (final RuntimeException e) {
			// Runtime exceptions pass through unchanged. Checked exceptions from loading or
			// creating the manager are wrapped in AccessIOException.
			throw e;
		}
		catch (final Exception e) {
			throw new AccessIOException("Error creating jetty manager: " + e.getMessage(), e);
		}
	}
}
