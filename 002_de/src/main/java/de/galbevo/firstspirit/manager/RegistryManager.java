package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;
import de.galbevo.common.ServerCallCompression;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.io.FixedLengthInputStream;
import de.galbevo.firstspirit.registry.Key;
import de.galbevo.firstspirit.registry.RegistryError;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.registry.RegistryOperation;
import de.galbevo.firstspirit.registry.ValueMap;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

/**
 * The RegistryManager provides access to the registry database.
 * <p/>
 * This manager defines a simple but powerful database which is used to store arbitrary Java objects.
 * A registry database consists of one primary key and an arbitrary number of secondary keys that are used for lookup.
 * It is not possible to have more than one secondary key of the same type (String, Long, etc.).
 * It is in a responsibility of a developer to map Java objects to the appropriate
 * structure which is used to access the registry database.
 * Primary and secondary keys must be serializable values inherited from <code>{@link OR_Serializable}</code>.
 * Each entry in the database is represented by the material which is a serializable <code>{@link java.util.Map}</code> and
 * it contains all keys, including the primary one, and its values.
 */
@PublicManager
public interface RegistryManager {
    /**
     * Name of this manager.
     */
    String NAME = "RegistryManager";

    /**
     * Name of the registry directory.
     */
    String REGISTRY_DIR = "registry";

    /**
     * Common prefix to be used for the names of all properties which are dedicated to the connection registry.
     */
    String PROPERTY_PREFIX = "registry.";

    /**
     * Project Id denoting the server registry (see {@link #getValues(long, String, String, Key, Object)}).
     */
    long SERVER_REGISTRY = 0;

    /**
     * Closes the registry of the given project (or {@link #SERVER_REGISTRY}); it is opened again on its next use.
     */
    void closeRegistry(Long handle);

    /**
     * <p>
     * Creates a new registry database for the given database type
     * and the given database name with a primary key.
     * </p>
     * <p>
     * A primary key is the identifier of a single entry (material) in the database's content.
     * It consists of a key name and a value which must be serializable. Serializable values must be
     * inherited from <code>{@link OR_Serializable}</code>.
     * </p>
     *
     * @param projectId        The Id of the project. You can use <code>{@link RegistryManager#SERVER_REGISTRY}</code> if
     *                         you need to create a server-side database.
     * @param principalId      The Id of the client principal.
     * @param dbName           The name of the database.
     * @param dbType           The type of the database.
     * @param primaryKeyAllias A primary key which is used to identify entries in the database.
     *
     * @return Returns <code>true</code> if and only if the database was created.
     */
    boolean createDb(long projectId, long principalId, String dbName, String dbType, Key<?> primaryKeyAllias) throws RegistryException;

    /**
     * Removes a particular registry database.
     *
     * @param projectId   The Id of the project. You can use <code>{@link RegistryManager#SERVER_REGISTRY}</code> if
     *                    you need to delete a server-side database.
     * @param principalId The Id of the client principal.
     * @param dbName      The name of the database.
     * @param dbType      The type of the database.
     *
     * @return Returns <code>true</code> if and only if the database was removed.
     */
    boolean removeDb(long projectId, long principalId, String dbName, String dbType) throws RegistryException;

    /**
     * Lists all database types together the names of the databases for the given project.
     *
     * @param projectId The Id of the project. You can use <code>{@link RegistryManager#SERVER_REGISTRY}</code> if
     *                  you need access to server-side databases.
     *
     * @return Returns a list (double) of database types (the first string) and their names (the second string).
     */
    List<Pair<String, String>> listAllDbs(long projectId) throws RegistryException;

    /**
     * Lists all database names for a particular database type which belongs to the given project.
     *
     * @param projectId The Id of the project. You can use <code>{@link RegistryManager#SERVER_REGISTRY}</code> if
     *                  you need access to server-side databases.
     * @param dbType    The type of the database.
     *
     * @return Returns a list (double) of database types (the first string) and their names (the second string).
     */
    List<Pair<String, String>> listDbNames(long projectId, String dbType) throws RegistryException;

    /**
     * Returns a primary key associated with the given database.
     *
     * @param projectId The Id of the project. You can use <code>{@link RegistryManager#SERVER_REGISTRY}</code> if
     *                  you need access to server-side databases.
     * @param dbName    The name of the database.
     * @param dbType    The type of the database.
     *
     * @return Returns a primary key which identifies an entry in the database.
     */
    Key<?> getPrimaryKey(long projectId, String dbName, String dbType) throws RegistryException;

    /**
     * Returns all secondary keys which belong to the given database.
     *
     * @param projectId The Id of the project. You can use <code>{@link RegistryManager#SERVER_REGISTRY}</code> if
     *                  you need access to server-side databases.
     * @param dbName    The name of the database.
     * @param dbType    The type of the database.
     *
     * @return Returns a list of secondary keys registered for the database.
     */
    List<Key<?>> getSecondaryKeys(long projectId, String dbName, String dbType) throws RegistryException;

    /**
     * Adds a new secondary key to a particular database.
     *
     * @param projectId   The Id of the project. You can use <code>{@link RegistryManager#SERVER_REGISTRY}</code> if
     *                    you need access to server-side databases.
     * @param principalId The Id of the client principal.
     * @param dbName      The name of the database.
     * @param dbType      The type of the database.
     * @param secondaryKey     A secondary key which will be added to <code>dbName</code>. Note that it must not duplicate
     *                    an existing secondary key.
     */
    void addSecondaryKey(long projectId, long principalId, String dbName, String dbType, Key<?> secondaryKey) throws RegistryException;

    /**
     * Removes a secondary key from the database.
     *
     * @param projectId   The Id of the project. You can use <code>{@link RegistryManager#SERVER_REGISTRY}</code> if
     *                    you need access to server-side databases.
     * @param principalId The Id of the client principal.
     * @param dbName      The name of the database.
     * @param dbType      The type of the database.
     * @param key   A secondary key which will be removed from the secondary keys of <code>dbName</code>.
     */
    void removeSecondaryKey(long projectId, long principalId, String dbName, String dbType, Key<?> key) throws RegistryException;

    /**
     * Fetches a first material which matches the given primary/secondary key/value pair.
     *
     * @param projectId The Id of the project. You can use <code>{@link RegistryManager#SERVER_REGISTRY}</code> if
     *                  you need access to server-side databases.
     * @param dbName    The name of the database.
     * @param dbType    The type of the database.
     * @param key       A key to be used for value lookup.
     * @param value     The actual value of the key.
     * @param <T>       Type of a searched-for value.
     *
     * @return Returns a single value of <code>ValueMap</code>.
     */
    <T> ValueMap<?> getFirstValue(long projectId, String dbName, String dbType, Key<T> key, T value) throws RegistryException;

    /**
     * Fetches all values that match to the given key/value pair.
     *
     * @param projectId The Id of the project. You can use <code>{@link RegistryManager#SERVER_REGISTRY}</code> if
     *                  you need access to server-side databases.
     * @param dbName    The name of the database.
     * @param dbType    The type of the database.
     * @param key       A key to be used for value lookup.
     * @param value     The actual value of the key.
     * @param <T>       Type of a searched-for value.
     *
     * @return Returns a list of <code>ValueMap</code> values.
     */
    @ServerCallCompression(parameters = ServerCallCompression.Compression.CONNECTION, result = ServerCallCompression.Compression.DEFLATE_SPEED)
    <T> List<ValueMap<?>> getValues(long projectId, String dbName, String dbType, Key<T> key, T value) throws RegistryException;

    /**
     * Returns a number of contents that match to the given key/value pair.
     *
     * @param projectId The Id of the project. You can use <code>{@link RegistryManager#SERVER_REGISTRY}</code> if
     *                  you need access to server-side databases.
     * @param dbName    The name of the database.
     * @param dbType    The type of the database.
     * @param key       A key to be used for value lookup.
     * @param value     The actual value of the key.
     * @param <T>       Type of a searched-for value.
     *
     * @return Returns a number of materials that match to the given key/value pattern.
     */
    <T> int getValueCount(long projectId, String dbName, String dbType, Key<T> key, T value) throws RegistryException;

    /**
     * Stores a value to the database.
     *
     * @param projectId   The Id of the project. You can use <code>{@link RegistryManager#SERVER_REGISTRY}</code> if
     *                    you need access to server-side databases.
     * @param principalId The Id of the client principal.
     * @param dbName      The name of the database.
     * @param dbType      The type of the database.
     * @param valueMap    A value which will be stored in the database.
     * @param allowUpdate Whether an existing value with the same primary key may be overwritten.
     */
    void setValue(long projectId, long principalId, String dbName, String dbType, ValueMap<?> valueMap, boolean allowUpdate) throws RegistryException;

    /**
     * Removes an entry in the database which best matches to the given key/value pair.
     *
     * @param projectId   The Id of the project. You can use <code>{@link RegistryManager#SERVER_REGISTRY}</code> if
     *                    you need access to server-side databases.
     * @param principalId The Id of the client principal.
     * @param dbName      The name of the database.
     * @param dbType      The type of the database.
     * @param key         A key to be used for value lookup.
     * @param value       The actual value of the key.
     * @param <T>         Type of a searched-for value.
     *
     * @return Returns <code>true</code> if and only if a material was removed.
     */
    <T> boolean removeValue(long projectId, long principalId, String dbName, String dbType, Key<T> key, T value) throws RegistryException;

    /**
     * Fetches a number of contents that match to the given key/value pair.
     * Fetched values are encoded as a byte stream.
     *
     * @param projectId The Id of the project. You can use <code>{@link RegistryManager#SERVER_REGISTRY}</code> if
     *                  you need access to server-side databases.
     * @param dbName    The name of the database.
     * @param dbType    The type of the database.
     * @param key       A key to be used for value lookup.
     * @param value     The actual value of the key.
     * @param ascending Sorts the list of fetched objects.
     * @param maxCount  A maximum number of elements to be fetched.
     * @param <T>       Type of a searched-for value.
     *
     * @return Returns the serialized values.
     */
    @ServerCallCompression(parameters = ServerCallCompression.Compression.CONNECTION, result = ServerCallCompression.Compression.DEFLATE_SPEED)
    <T> InputStream listValues(long projectId, String dbName, String dbType, Key<T> key, T value, boolean ascending, int maxCount) throws RegistryError;

    /**
     * Fetches a number of contents starting from a given primary key id.
     *
     * @param projectId   The Id of the project. You can use <code>{@link RegistryManager#SERVER_REGISTRY}</code> if
     *                    you need access to server-side databases.
     * @param dbName      The name of the database.
     * @param dbType      The type of the database.
     * @param startingKey The key starting from which items should be fetched.
     * @param maxCount    A maximum number of elements to be fetched.
     */
    InputStream listValues(long projectId, String dbName, String dbType, long startingKey, int maxCount) throws RegistryError;

    /**
     * Returns a limited number of values (up to a given maximum) matching the given filter.
     *
     * @param projectId   The Id of the project. You can use <code>{@link RegistryManager#SERVER_REGISTRY}</code> if
     *                    you need access to server-side databases.
     * @param dbName      The name of the database.
     * @param dbType      The type of the database.
     * @param filter      The filter to use.
     * @param startingKey The key starting from which items should be fetched.
     * @param maxCount    A maximum number of elements to be fetched.
     */
    InputStream listValues(long projectId, String dbName, String dbType, Filter<ValueMap<?>> filter, long startingKey, int maxCount) throws RegistryError;

    /**
     * Executes a collection of {@link RegistryOperation}s.
     * <p/>
     * Use this method for performance if you can bundle update operations for the same database.
     *
     * @param projectId  The Id of the project. You can use <code>{@link RegistryManager#SERVER_REGISTRY}</code> if
     *                   you need access to server-side databases.
     * @param operations the collection of {@link RegistryOperation}s
     * @return list of return values.
     */
    List<?> call(long projectId, long principalId, Collection<? extends RegistryOperation<?>> operations) throws RegistryException;

    // CONTENT MANAGING METHOD FOR REGISTRY BLOBS

    /**
     * Request a new blob identifier for future use.
     *
     * @param projectId The Id of the project.
     */
    long getNextBlobId(long projectId) throws RegistryException;

    /**
     * Create a blob from content in an InputStream with fixed length.
     *
     * @param projectId The Id of the project.
     */
    void setBlobValue(long projectId, long blobId, FixedLengthInputStream inputStream, boolean overwrite) throws RegistryException;

    /**
     * @return null if blob does not exists or an inputstream of the blob.
     */
    FixedLengthInputStream getBlobValue(long projectId, long blobId) throws RegistryException;

    /**
     * deletes a blob.
     *
     * @return true if the blob existed and was deleted, else false
     */
    boolean deleteBlob(long projectId, long blobId) throws RegistryException;
}
