package de.galbevo.firstspirit.module;

import de.galbevo.firstspirit.access.Connection;

/**
 * The interface for proxy-classes.
 *
 * @param <T> the type of the service-interface
 *
 */
public interface ServiceProxy<T>
{
  /**
   * Initializes the proxy-class.
   *
   * @param service the service, that implements the service-interface.
   * @param connection the connection to use
   */
  void init(T service, Connection connection);
}
