/*
 * Resolves classes and resources through the loader that loaded this class first, and through a
 * caller-supplied fallback loader only when that fails. It can also combine both loaders into one
 * DelegationClassLoader.
 */
package de.galbevo.common.impl;

import de.galbevo.common.GenericClassFactory;
import de.galbevo.common.classloader.DelegationClassLoader;

import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class GenericClassFactoryImpl implements GenericClassFactory {

	/**
	 * This is the first loader tried by all three methods.
	 */
	private final static ClassLoader LOADER = GenericClassFactoryImpl.class.getClassLoader();

	@Override
	public Class<?> loadClass(final String className, final ClassLoader fallback) throws ClassNotFoundException {
		try {
			return LOADER.loadClass(className);
		} catch (ClassNotFoundException e) {
			// With no fallback loader, the ClassNotFoundException thrown by the own loader reaches
			// the caller.
			if (fallback != null) {
				return fallback.loadClass(className);
			}
			throw e;
		}
	}

	@Override
	public URL getResource(final String name, final ClassLoader fallback) {
		final URL resource = LOADER.getResource(name);
		// A null result from the own loader is the only case in which the fallback is asked.
		if (resource == null && fallback != null) {
			return fallback.getResource(name);
		}
		return resource;
	}

	@Override
	public ClassLoader getClassLoader(final ClassLoader fallback) {
		// A fallback equal to the own loader adds nothing, so only a distinct one gets a new
		// DelegationClassLoader, and each such call builds a fresh one. The own loader is added
		// before the fallback, and the loader is created inside doPrivileged so that it is made
		// with this code's permissions.
		if (fallback != null && !fallback.equals(LOADER)) {
			return AccessController.doPrivileged((PrivilegedAction<ClassLoader>) () -> {
				final DelegationClassLoader loader = new DelegationClassLoader();
				loader.addClassLoader(LOADER);
				loader.addClassLoader(fallback);
				return loader;
			});
		} else {
			return LOADER;
		}
	}
}
