package de.galbevo.firstspirit.module;

import de.galbevo.firstspirit.module.descriptor.ServiceDescriptor;

/**
 * A service that runs on server level.
 *
 * @param <T> the type of the service-interface
 */
public interface Service<T> extends Component<ServiceDescriptor, ServerEnvironment>
{
  /**
   * Initializes the service.
   */
  void start();

  /**
   * Tears down the service.
   */
  void stop();

  /**
   * @return <code>true</code>, if the service has been initialized already - and is not yet stopped.
   */
  boolean isRunning();

  /**
   * The interface of the service, that proxy-{@link ServiceProxy classes} should implement.
   *
   * @return the Class of the interface
   */
  Class<? extends T> getServiceInterface();

  /**
   * @return the proxy for the service, that implements {@link #getServiceInterface}.
   */
  Class<? extends ServiceProxy<T>> getProxyClass();

}
