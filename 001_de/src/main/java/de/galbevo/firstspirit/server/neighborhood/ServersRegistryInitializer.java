/*
 * Sets up the storage behind ServersRegistry for handle 0 only. It makes sure the servers table
 * exists in the server neighborhood namespace, keyed by URL.
 */
package de.galbevo.firstspirit.server.neighborhood;

import de.galbevo.firstspirit.manager.RegistryManager;
import de.galbevo.firstspirit.registry.AbstractRegistryDbInitializer;
import de.galbevo.firstspirit.registry.Key;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.server.ManagerHost;

/**
 * Initializes the registry file of the {@link ServersRegistry}
 */
public class ServersRegistryInitializer extends AbstractRegistryDbInitializer
{
    public boolean accept(long handle)
    {
        //registry database is on server
        return handle == 0;
    }

    public String getNamespace()
    {
        return ServersRegistry.NAMESPACE;
    }

    public void initializeDb(ManagerHost host, long projectId, long sessionId, RegistryManager registryManager) throws RegistryException
    {
        // projectId and sessionId are passed through unchanged, and the empty Key array makes
        // URL_KEY the only key.
        checkCreateDb(registryManager, projectId, sessionId, ServersRegistry.NAMESPACE, ServersRegistry.SERVERS_DB_NAME, ServersRegistry.URL_KEY, new Key[0]);
    }
}
