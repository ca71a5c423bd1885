/*
 * Looks up services by forwarding each request to the connection it was created with, which serves
 * as the ServicesBroker.
 */
package de.galbevo.firstspirit.agency;

import de.galbevo.firstspirit.access.Connection;
import de.galbevo.firstspirit.access.ServiceNotFoundException;
import de.galbevo.firstspirit.access.ServicesBroker;

public class ServicesBrokerImpl implements ServicesBroker
{
    private ServicesBroker _broker;

    /**
     * Constructor
     *
     * @param connection the connection
     */
    public ServicesBrokerImpl(Connection connection)
    {
        _broker = connection;
    }

    @Override
    public <T> T getService(Class<T> serviceClass) throws ServiceNotFoundException
    {
        // Any ServiceNotFoundException from the connection passes through unchanged.
        return _broker.getService(serviceClass);
    }
}
