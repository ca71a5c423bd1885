package de.galbevo.firstspirit.agency;

/**
 * The agent for registering or de-registering a client side service.
 *
 * <p>A client side service is used to execute client actions from the server side.</p>
 */
public interface ClientServiceRegistryAgent {

  /**
   * the type definition for this agent
   */
  SpecialistType<ClientServiceRegistryAgent> TYPE = new SpecialistType<ClientServiceRegistryAgent>() {
    // empty
  };

  /**
   * Register a client side service that can receive client side actions.
   *
   * @param clientServiceType the service type
   * @param clientService     the service to be registered
   */
  <T> void registerClientService(final Class<T> clientServiceType, final T clientService);


  /**
   * De-registers a previously registered client side service.
   *
   * @param clientService the service to be de-registered
   */
  <T> void unregisterClientService(final T clientService);
}
