package de.galbevo.firstspirit.registry;

import de.galbevo.firstspirit.manager.RegistryManager;
import de.galbevo.firstspirit.server.ManagerHost;

/**
 * RegistryDbInitializers create or configure (resolve) registry namespaces, databases and its keys.
 */
public interface RegistryDbInitializer {

    /**
     * Checks if this RegistryDbInitializer accepts the project with the given {@code projectId}.
     * 
     * @param projectId The project ID.
     * @return {@code true} if this RegistryDbInitializer applies to the given project, {@code false} otherwise.
     */
    boolean accept(long projectId);

    /**
     * @return this RegistryDbInitializer's namespace.
     */
    String getNamespace();

    /**
     * Method used to initialize/update a database.
     * 
     * @param host The {@link ManagerHost} of the server.
     * @param projectId The project ID.
     * @param sessionId The session ID.
     * @param registryManager The {@link RegistryManager}.
     * @throws RegistryException If database cannot be created or an existing database cannot be opened.
     */
    void initializeDb(
            ManagerHost host,
            long projectId,
            long sessionId,
            RegistryManager registryManager)
        throws RegistryException;
}
