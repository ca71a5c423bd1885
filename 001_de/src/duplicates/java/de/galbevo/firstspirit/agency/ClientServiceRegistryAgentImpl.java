/*
 * Forwards client service registration and unregistration to the ServerConnection given at
 * construction, adding no checks, caching or state of its own, so a service is registered exactly
 * as the connection handles it.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.io.ServerConnection;

/**
 * Implementation for {@link ClientServiceRegistryAgent}.
 * <p/>
 *
 */
public class ClientServiceRegistryAgentImpl implements ClientServiceRegistryAgent {

    private final ServerConnection _delegate;

    public ClientServiceRegistryAgentImpl(ServerConnection delegate) {
        _delegate = delegate;
    }

    @Override
    public <T> void registerClientService(final Class<T> clientServiceType, final T clientService) {
        _delegate.registerClientService(clientServiceType, clientService);
    }

    @Override
    public <T> void unregisterClientService(final T clientService) {
        _delegate.unregisterClientService(clientService);
    }
}
