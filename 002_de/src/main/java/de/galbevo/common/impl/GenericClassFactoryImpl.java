/*
 * Finds classes, resources and a class loader by trying the loader of this class first and the
 * caller's fallback loader second. Class and resource lookups turn to the fallback only when the
 * first loader finds nothing. getClassLoader instead joins both into a DelegationClassLoader, but
 * only when the fallback differs from this class's loader.
 */
package de.galbevo.common.impl;

import de.galbevo.common.GenericClassFactory;
import de.galbevo.common.classloader.DelegationClassLoader;

import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Base implementation of the {@link de.galbevo.common.GenericClassFactory} interface.
 *
 * @hide
 */
public class GenericClassFactoryImpl implements GenericClassFactory {

  /**
   * the class loader for this package
   */
  private static final ClassLoader LOADER = GenericClassFactoryImpl.class.getClassLoader();

  public GenericClassFactoryImpl() {
  }

  @Override
  public Class<?> loadClass(String className, ClassLoader fallback) throws ClassNotFoundException {
    try {
      // The fallback is asked only after a ClassNotFoundException; when there is no fallback, that
      // original exception is rethrown.
      return LOADER.loadClass(className);
    } catch (ClassNotFoundException e) {
      if (fallback != null) {
        return fallback.loadClass(className);
      }
      throw e;
    }
  }

  @Override
  public URL getResource(String name, ClassLoader fallback) {
    URL resource = LOADER.getResource(name);
    if (resource == null && fallback != null) {
      resource = fallback.getResource(name);
    }
    return resource;
  }

  @Override
  public ClassLoader getClassLoader(final ClassLoader fallback) {
    // Passing null or this class's own loader returns that loader directly instead of wrapping it
    // in a delegating loader.
    if (fallback != null && !fallback.equals(LOADER)) {
      // The loader is created inside a privileged block, so creation is allowed under a security
      // manager even when less privileged code is on the call stack.
      return AccessController.doPrivileged(new PrivilegedAction<ClassLoader>() {
        @Override
        public ClassLoader run() {
          DelegationClassLoader loader = new DelegationClassLoader();
          loader.addClassLoader(LOADER);
          loader.addClassLoader(fallback);
          return loader;
        }
      });
    }
    return LOADER;
  }
}
