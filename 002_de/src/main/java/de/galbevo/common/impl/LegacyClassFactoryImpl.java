/*
 * Finds classes, resources and class loaders with exactly one loader: the caller's fallback when
 * one is given, otherwise this class's own loader.
 */
package de.galbevo.common.impl;

import de.galbevo.common.GenericClassFactory;

import java.net.URL;

/**
 * @hide
 */
public class LegacyClassFactoryImpl implements GenericClassFactory {

  /**
   * the class loader for this package
   */
  private static final ClassLoader LOADER = LegacyClassFactoryImpl.class.getClassLoader();

  public LegacyClassFactoryImpl() {
  }

  @Override
  public Class<?> loadClass(String className, final ClassLoader fallback) throws ClassNotFoundException {
    // A non-null fallback replaces the package loader entirely, so a class visible only to this
    // class's loader is not found here.
    return fallback == null ? LOADER.loadClass(className) : fallback.loadClass(className);
  }

  @Override
  public URL getResource(String name, final ClassLoader fallback) {
    return fallback == null ? LOADER.getResource(name) : fallback.getResource(name);
  }

  @Override
  public ClassLoader getClassLoader(final ClassLoader fallback) {
    return fallback == null ? LOADER : fallback;
  }
}
