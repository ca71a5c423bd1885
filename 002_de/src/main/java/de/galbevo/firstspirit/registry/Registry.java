package de.galbevo.firstspirit.registry;

import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.io.FixedLengthInputStream;
import de.galbevo.storage.BackupAware;
import de.galbevo.storage.Cache;

import java.io.Closeable;
import java.io.File;
import java.util.List;

/**
 * Access to a registry database. Read operations may run on follower instances; write operations
 * run only on the leading instance. Every operation accepts a null transaction.
 */
public interface Registry extends BackupAware, Closeable {

	/**
	 * Touches this Registry to prevent it from being closed due to inactivity.
	 */
	void touch();

	/**
	 * @return The time in milliseconds since January 1, 1970 of the last use of this Registry.
	 */
	long getLastUsed();

	/**
	 * @return {@code true} if this Registry is opened as read-only.
	 */
	boolean isReadOnly();

	/**
	 * @return The File handle to the Registry home directory.
	 */
	File getHomeDir();

	/**
	 * @return {@code true} if this registry is currently open.
	 */
	boolean isOpen();

	/** @return The {@link Cache} of this Registry. */
	Cache getCache();

	/**
	 * Creates a new database with the provided name and keys inside the specified namespace.
	 * The operation is only executed on the master/leading server instance and is rejected on follower/slave server instances.
	 *
	 * @param namespace The namespace of the new database.
	 * @param name The name of the new database.
	 * @param primaryKey The primary key of the new database.
	 * @param transaction The {@link Transaction} in which this operation should be executed. May be {@code null}.
	 * @return {@code true} if the database was created by the call.
	 */
	boolean createDb(String namespace, String name, Key<?> primaryKey, Transaction transaction) throws RegistryException;

	/**
	 * Removes a database from the provided namespace.
	 * The operation is only executed on the master/leading server instance and is rejected on follower/slave server instances.
	 *
	 * @param namespace The namespace of the database to delete.
	 * @param name The name of the database to delete.
	 * @param transaction The {@link Transaction} in which this operation should be executed. May be {@code null}.
	 * @return {@code true} if the database was removed by the call.
	 */
	boolean removeDb(String namespace, String name, Transaction transaction) throws RegistryException;

	/**
	 * Lists the databases for a given namespace or filters the detected databases by the namespace pattern.
	 * It is allowed to call this operation on follower/slave server instances.
	 * 
	 * @param namespace The namespace of the databases to list. Can be a pattern.
	 * @param transaction The {@link Transaction} in which this operation should be executed. May be {@code null}.
	 * @return The resulting list in which each pair maps the namespace to the database name.
	 */
	List<Pair<String, String>> listDbs(String namespace, Transaction transaction) throws RegistryException;

	/**
	 * Lists all databases available on this Registry directory.
	 * It is allowed to call this operation on follower/slave server instances.
	 *
	 * @param transaction The {@link Transaction} in which this operation should be executed. May be {@code null}.
	 * @return The resulting list in which each pair maps the namespace to the database name.
	 * @see de.galbevo.firstspirit.registry.Registry#listDbs(String, Transaction)
	 */
	List<Pair<String, String>> listAllDbs(Transaction transaction) throws RegistryException;

	/**
	 * Returns the primary key of a database or null if the primary key is auto generated or if no database exists.
	 * It is allowed to call this operation on follower/slave server instances.
	 * 
	 * @param namespace The namespace of the database.
	 * @param name The name of the database.
	 * @param transaction The {@link Transaction} in which this operation should be executed. May be {@code null}.
	 * @return The primary key of the database or null.
	 */
	Key<?> getPrimaryKey(String namespace, String name, Transaction transaction) throws RegistryException;

	/**
	 * Returns a list of all secondary keys of a database.
	 * It is allowed to call this operation on follower/slave server instances.
	 * 
	 * @param namespace The namespace of the database.
	 * @param name The name of the database.
	 * @param transaction The {@link Transaction} in which this operation should be executed. May be {@code null}.
	 * @return The list of secondary keys.
	 */
	List<Key<?>> getSecondaryKeys(String namespace, String name, Transaction transaction) throws RegistryException;

	/**
	 * Adds a secondary key to a database.
	 * The operation is only executed on the master/leading server instance and is rejected on follower/slave server instances.
	 * 
	 * @param namespace The namespace of the database.
	 * @param name The name of the database.
	 * @param key The secondary key to add.
	 * @param transaction The {@link Transaction} in which this operation should be executed. May be {@code null}.
	 */
	void addSecondaryKey(String namespace, String name, Key<?> key, Transaction transaction) throws RegistryException;

	/**
	 * Removes a secondary key from a database.
	 * The operation is only executed on the master/leading server instance and is rejected on follower/slave server instances.
	 * 
	 * @param namespace The namespace of the database.
	 * @param name The name of the database.
	 * @param key The secondary key to remove.
	 * @param transaction The {@link Transaction} in which this operation should be executed. May be {@code null}.
	 */
	void removeSecondaryKey(String namespace, String name, Key<?> key, Transaction transaction) throws RegistryException;

	/**
	 * Retrieves a {@link ValueMap} from a database by a specified key and a value.
	 * It is allowed to call this operation on follower/slave server instances.
	 * 
	 * @param namespace The namespace of the database.
	 * @param name The name of the database.
	 * @param key The key to search.
	 * @param value The lookup value to search.
	 * @param transaction The {@link Transaction} in which this operation should be executed. May be {@code null}.
	 * @return The retrieved {@link ValueMap} or {@code null} if no entry is found.
	 */
	<T> ValueMap<?> getFirstValue(String namespace, String name, Key<T> key, T value, Transaction transaction) throws RegistryException;

	/**
	 * Retrieves a list of all values matching the specified key and a value.
	 * It is allowed to call this operation on follower/slave server instances.
	 * 
	 * @param namespace The namespace of the database.
	 * @param name The name of the database.
	 * @param key The key to search. May be {@code null} to search all values.
	 * @param value The lookup value to search. May be {@code null} to search all values.
	 * @param transaction The {@link Transaction} in which this operation should be executed. May be {@code null}.
	 * @return The retrieved {@link ValueMap ValueMaps} as a {@link List} or {@code null} if no results were found.
	 */
	<T> List<ValueMap<?>> getValues(String namespace, String name, Key<T> key, T value, Transaction transaction) throws RegistryException;

	/**
	 * Returns the number of values matching the specified key and a value.
	 * It is allowed to call this operation on follower/slave server instances.
	 * 
	 * @param namespace The namespace of the database.
	 * @param name The name of the database.
	 * @param key The key to search. May be {@code null} to search all values.
	 * @param value The lookup value to search. May be {@code null} to search all values.
	 * @param transaction The {@link Transaction} in which this operation should be executed. May be {@code null}.
	 * @return The retrieved values count.
	 */
	<T> int getValueCount(String namespace, String name, Key<T> key, T value, Transaction transaction) throws RegistryException;

	/**
	 * Creates or updates an entry within a database with the specified {@link ValueMap}.
	 * The operation is only executed on the master/leading server instance and is rejected on follower/slave server instances.
	 * 
	 * @param namespace The namespace of the database.
	 * @param dbName The name of the database.
	 * @param valueMap The {@link ValueMap} to be stored and inserted into the database.
	 * @param uniqueKey The value of a unique key in the value map, must be provided if updating the value map and if the database has a unique primary key.
	 * @param create Whether this should be a create operation (and throw an exception on duplicate keys).
	 * @param transaction The {@link Transaction} in which this operation should be executed. May be {@code null}.
	 */
	void setValue(String namespace, String dbName, ValueMap<?> valueMap, Object uniqueKey, boolean create, Transaction transaction) throws RegistryException;

	/**
	 * Removes an entry from a database inside the specified namespace.
	 * The operation is only executed on the master/leading server instance and is rejected on follower/slave server instances.
	 * 
	 * @param namespace The namespace of the database.
	 * @param name The name of the database.
	 * @param key The key to search.
	 * @param value The lookup value to search.
	 * @param transaction The {@link Transaction} in which this operation should be executed. May be {@code null}.
	 * @return {@code true} if the value was removed by this call.
	 */
	<T> boolean removeValue(String namespace, String name, Key<T> key, T value, Transaction transaction) throws RegistryException;

	/**
	 * Iterates over all values in a database which contain the specified key (and optional value).
	 * The iteration is aborted if the listener returns false for a received value.
	 * It is allowed to call this operation on follower/slave server instances.
	 * 
	 * @param namespace The namespace of the database.
	 * @param name The name of the database.
	 * @param key The key to search. May be {@code null} to search all values.
	 * @param value The lookup value to search. If {@code null}, all values containing the key are listed.
	 * @param listener A {@link ValueListener} to receive the iterated {@link ValueMap ValueMaps} and to control when the iteration should be aborted.
	 * @param close Whether the registry should be closed when the listener returns {@code false}.
	 * @param transaction The {@link Transaction} in which this operation should be executed. May be {@code null}.
	 */
	<T> void iterateValues(String namespace, String name, Key<T> key, T value, ValueListener listener, boolean close, Transaction transaction) throws RegistryException;

	/**
	 * Iterates over all values in the specified database and where the value of the primary key is greater than the specified primaryKey parameter.
	 * The iteration is aborted if the listener returns false for a received value.
	 * It is allowed to call this operation on follower/slave server instances.
	 * 
	 * @param namespace The namespace of the database.
	 * @param name The name of the database.
	 * @param primaryKey The primary key of a database which must be exceeded by each iterated value.
	 * @param listener A {@link ValueListener} to receive the iterated {@link ValueMap ValueMaps} and to control when the iteration should be aborted. 
	 * @param transaction The {@link Transaction} in which this operation should be executed. May be {@code null}.
	 */
	void iterateValues(String namespace, String name, long primaryKey, ValueListener listener, Transaction transaction) throws RegistryException;

	/**
	 * Returns the next free Blob ID.
	 *
	 * @param transaction The {@link Transaction} in which this operation should be executed. May be {@code null}.
	 * @return The ID for a new Blob.
	 */
	long getNextBlobId(Transaction transaction) throws RegistryException;

	/**
	 * Returns a {@link FixedLengthInputStream} for reading the Blob.
	 * It is allowed to call this operation on follower/slave server instances.
	 * @param blobId The id of the Blob to read.
	 * @param transaction The {@link Transaction} in which this operation should be executed. May be {@code null}.
	 * @return An input stream for the BLOB or {@code null} if the BLOB does not exist.
	 * @throws RegistryException
	 */
	FixedLengthInputStream getBlobValue(long blobId, Transaction transaction) throws RegistryException;

	/**
	 * Writes the Blob value from the given stream.
	 * The operation is only executed on the master/leading server instance and is rejected on follower/slave server instances.
	 * @param blobId The id of the Blob to be written.
	 * @param stream The stream containing the Blob value.
	 * @param create Whether this should be a create operation.
	 * @param transaction The {@link Transaction} in which this operation should be executed. May be {@code null}.
	 */
	void setBlobValue(long blobId, FixedLengthInputStream stream, boolean create, Transaction transaction) throws RegistryException;

	/**
	 * Removes a Blob from the registry.
	 * The operation is only executed on the master/leading server instance and is rejected on follower/slave server instances.
	 *
	 * @param blobId The id of the Blob to be removed.
	 * @param transaction The {@link Transaction} in which this operation should be executed. May be {@code null}.
	 * @return {@code true} If the Blob was found and removed.
	 */
	boolean deleteBlob(long blobId, Transaction transaction) throws RegistryException;

	/**
	 * Starts a new {@link Transaction}.
	 * 
	 * @see Registry#commitTransaction(Transaction)
	 * @see Registry#abortTransaction(Transaction)
	 * @param name A name for the new {@link Transaction}
	 * @return A new {@link Transaction} object.
	 */
	Transaction createTransaction(String name) throws RegistryException;

	/**
	 * Aborts the {@link Transaction}.
	 * 
	 * @param transaction The {@link Transaction} to be aborted.
	 * @throws RegistryException
	 */
	void abortTransaction(Transaction transaction) throws RegistryException;

	/**
	 * Commits the {@link Transaction}. No operations can be made to this {@link Transaction} afterwards.
	 * 
	 * @param transaction The {@link Transaction} to be committed.
	 * @throws RegistryException
	 */
	void commitTransaction(Transaction transaction) throws RegistryException;
}
