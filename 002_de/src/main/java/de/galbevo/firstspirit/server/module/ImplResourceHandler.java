package de.galbevo.firstspirit.server.module;

/**
 * Supplies class loaders for server-delivered impl resources and lets their cache be cleared.
 */
public interface ImplResourceHandler
{

  /**
   * Creates a classloader which can access the server-delivered impl resources.
   *
   * @return classloader with access to impl-resources
   */
  ClassLoader createClassLoader();

  /**
   * Clears the cache of server-delivered impl resources.
   */
  void clearCache();

}
