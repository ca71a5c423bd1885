package de.galbevo.firstspirit.module;

import de.galbevo.firstspirit.access.ServiceLocator;

/**
 * Interface for components that need the web-application-specific {@link de.galbevo.firstspirit.access.ServiceLocator ServiceLocator}.
 *
 */
public interface SetServiceLocatorCallback
{
  /**
   * Sets the web-application-specific
   * {@link de.galbevo.firstspirit.access.ServiceLocator ServiceLocator}.
   *
   * @param serviceLocator the ServiceLocator
   */
  void setServiceLocator(ServiceLocator serviceLocator);
}
