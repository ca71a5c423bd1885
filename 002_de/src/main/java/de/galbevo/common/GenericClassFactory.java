package de.galbevo.common;

import java.net.URL;

/**
 * A wrapper for {@link Class#forName(String, boolean, ClassLoader)},
 * {@link Class#getClassLoader()}, {@link Class#getResource(String)}
 * and {@link ClassLoader#getResource(String)}.
 */
public interface GenericClassFactory {

  /**
   * Each lookup takes the class loader explicitly, so callers can replace direct class loading and
   * resource access.
   */
  Class<?> loadClass(String className, ClassLoader classLoader) throws ClassNotFoundException;

  URL getResource(String name, ClassLoader classLoader);

  ClassLoader getClassLoader(ClassLoader classLoader);

}
