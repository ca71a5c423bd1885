package de.galbevo.firstspirit.registry;

import de.galbevo.firstspirit.manager.RegistryManager;

import java.util.List;

/**
 * ServerRegistryManager interface.
 * 
 * 
 * @see RegistryManager
 */
public interface ServerRegistryManager extends RegistryManager {

    /**
     * <em>Method only available for server internal use.</em>
     * Iterates values of a database by a key and value.
     * 
     * @param projectId The id of the project.
     * @param nameSpace The namespace of the database.
     * @param dbName The name of the database.
     * @param key The {@link Key} to check against the value.
     * @param value The value to be checked.
     * @param listener The {@link ValueListener} which receives the iterated {@link ValueMap}s and can stop the iteration.
     * @param close Whether the registry should be closed when the listener returns {@code false}.
     * @throws de.galbevo.firstspirit.registry.RegistryException see {@link RegistryException}.
     */
    <T> void iterateValues(
            long projectId,
            String nameSpace,
            String dbName,
            Key<T> key,
            T value,
            ValueListener listener,
            boolean close)
        throws RegistryException;

    /**
     * <em>Method only available for server internal use.</em>
     * Iterates values of a database whose primary key exceeds the given value ID.
     * 
     * @param projectId The id of the project.
     * @param nameSpace The namespace of the database.
     * @param dbName The name of the database.
     * @param listener The {@link ValueListener} which receives the iterated {@link ValueMap}s and can stop the iteration.
     * @param valueId The valueId of the primary key to be exceeded by all iterated values.
     * @throws de.galbevo.firstspirit.registry.RegistryException see {@link RegistryException}.
     */
    void iterateValues(
            long projectId,
            String nameSpace,
            String dbName,
            ValueListener listener,
            long valueId)
        throws RegistryException;

    /**
     * <em>Method only available for server internal use.</em>
     * Registers a {@link RegistryDbInitializer} with the {@link ServerRegistryManager} on server startup.
     * 
     * @param className name of the initializer class file.
     * @return {@code true} if the {@link RegistryDbInitializer} was successfully registered, {@code false} if an initializer for this namespace was already registered.
     * @throws InstantiationException If no initializer implementation could be instantiated.
     */
    boolean registerRegistryInitializer(String className) throws InstantiationException;

    /**
     * <em>Method only available for server internal use.</em>
     * Unregisters a {@link RegistryDbInitializer} with the {@link ServerRegistryManager} on server shutdown.
     * 
     * @param className name of the initializer class.
     * @return The initializer implementation which has been unregistered. {@code null} 
     * if a {@link RegistryDbInitializer} with the given name was not registered.
     */
    RegistryDbInitializer unregisterRegistryInitializer(String className);

    /**
     * <em>Method only available for server internal use.</em>
     * 
     * @return All registered {@link RegistryDbInitializer}s.
     */
    List<RegistryDbInitializer> getRegistryDbInitializers();
    
    /**
     * <em>Method only available for server internal use.</em>
     * Registers a {@link RegistryImporter}.
     * 
     * @param className name of the implementing class.
     * @return {@code true} if the {@link RegistryImporter} was successfully registered, {@code false} if an importer for this namespace was already registered.
     * @throws InstantiationException If no importer implementation could be instantiated.
     */
    boolean registerRegistryImporter(String className) throws InstantiationException;

    /**
     * <em>Method only available for server internal use.</em>
     * Unregisters a {@link RegistryImporter}.
     * 
     * @param className name of the implementation class.
     * @return The importer implementation which has been unregistered. {@code null} if a {@link RegistryImporter} was not registered.
     */
    RegistryImporter unregisterRegistryImporter(String className);

    /**
     * <em>Method only available for server internal use.</em>
     * 
     * @return All registered {@link RegistryImporter}s.
     */
    List<RegistryImporter> getRegistryImporters();

}
