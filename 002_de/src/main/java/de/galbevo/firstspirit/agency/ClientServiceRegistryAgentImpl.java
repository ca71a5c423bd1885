/*
 * Forwards registration and removal of client side services straight to a ServerConnection, and
 * keeps no state of its own beyond that connection.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.io.ServerConnection;

/**
 * Default implementation of {@link ClientServiceRegistryAgent}.
 *
 * <p>Delegates to {@link de.galbevo.firstspirit.io.ServerConnection#registerClientService(java.lang.Class, java.lang.Object)}</p>
 *
 * @see ClientServiceRegistryAgent
 */
public class ClientServiceRegistryAgentImpl implements ClientServiceRegistryAgent {

  private final ServerConnection _delegate;

  public ClientServiceRegistryAgentImpl(final ServerConnection delegate) {
    this._delegate = delegate;
  }

  @Override
  public <T> void registerClientService(final Class<T> clientServiceType, final T clientService) {
    // Both arguments reach the connection unchanged, so the connection decides how duplicates or
    // null values are handled.
    _delegate.registerClientService(clientServiceType, clientService);
  }

  @Override
  public <T> void unregisterClientService(final T clientService) {
    // Removal needs only the service instance, not its type.
    _delegate.unregisterClientService(clientService);
  }
}
