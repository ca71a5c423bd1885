package de.galbevo.firstspirit.registry.backend;

import de.galbevo.firstspirit.registry.BlobBackend;
import de.galbevo.firstspirit.registry.Key;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.registry.Transaction;
import de.galbevo.firstspirit.registry.ValueListener;
import de.galbevo.firstspirit.registry.ValueMap;

import java.io.Closeable;
import java.util.List;
import java.util.Map;

/**
 * Registry backend SPI.
 *
 */
public interface RegistryBackend extends BlobBackend, Closeable {

  /**
   * Opens the backend with the given parameters.
   *
   * @param params backend parameters
   * @throws RegistryException if an error occurs during database operation
   */
  public void open(final Map<String, String> params) throws RegistryException;

  /**
   * Creates a database with the given name and indexes by the specified primary key field.
   *
   * @param dbName database name to create
   * @param primaryKey primary key to index with
   * @param tx transaction
   * @throws RegistryException if an error occurs during database operation
   */
  public void createDb(final String dbName, final Key<?> primaryKey, final Transaction tx) throws RegistryException;

  /**
   * Removes a database.
   *
   * @param dbName database name to remove
   * @param tx transaction
   * @throws RegistryException if an error occurs during database operation
   */
  public void removeDb(final String dbName, final Transaction tx) throws RegistryException;

  /**
   * All databases.
   *
   * @param tx transaction
   * @return all database names in the registry
   * @throws RegistryException if an error occurs during database operation
   */
  public List<String> listDbNames(final Transaction tx) throws RegistryException;

  /**
   * Returns the primary key of a database.
   *
   * @param dbName database name
   * @param tx transaction
   * @return primary database field
   * @throws RegistryException if an error occurs during database operation
   */
  public Key<?> getPrimaryKey(final String dbName, final Transaction tx) throws RegistryException;

  /**
   * Returns all secondary keys of a database.
   *
   * @param dbName database name
   * @param tx transaction
   * @return all secondary database fields
   * @throws RegistryException if an error occurs during database operation
   */
  public List<Key<?>> getSecondaryKeys(final String dbName, final Transaction tx) throws RegistryException;

  /**
   * Adds a secondary key to a database.
   *
   * @param dbName database name
   * @param key secondary key to add
   * @param tx transaction
   * @throws RegistryException if an error occurs during database operation
   */
  public void addSecondaryKey(final String dbName, final Key<?> key, final Transaction tx) throws RegistryException;

  /**
   * Removes a secondary key from a database.
   *
   * @param dbName database name
   * @param key secondary key to remove
   * @param tx transaction
   * @throws RegistryException if an error occurs during database operation
   */
  public void removeSecondaryKey(final String dbName, final Key<?> key, final Transaction tx) throws RegistryException;

  /**
   * First value that has the specified key.
   *
   * @param dbName database name
   * @param key database field
   * @param value field value
   * @param tx transaction
   * @param <T> database field type
   * @return value with the specified field, {@code null} of such value is not available
   * @throws RegistryException if an error occurs during database operation
   */
  public <T> ValueMap<?> getFirstValue(final String dbName, final Key<T> key, final T value, final Transaction tx) throws RegistryException;

  /**
   * All values that have the specified key.
   *
   * @param dbName database name
   * @param key database field
   * @param value field value
   * @param tx transaction
   * @param <T> database field type
   * @return all values with the specified field, an empty list of such values are not available
   * @throws RegistryException if an error occurs during database operation
   */
  public <T> List<ValueMap<?>> getValues(final String dbName, final Key<T> key, final T value, final Transaction tx) throws RegistryException;

  /**
   * Gives the number of values that has the specified key.
   *
   * @param dbName database name
   * @param key database field
   * @param value field value
   * @param tx transaction
   * @param <T> database field type
   * @return the number of values with the specified field, {@code 0} of such values are not available
   * @throws RegistryException if an error occurs during database operation
   */
  public <T> int getValueCount(final String dbName, final Key<T> key, final T value, final Transaction tx) throws RegistryException;

  /**
   * Creates or modifies a value.
   *
   * @param dbName database name
   * @param oldValues old value map or {@code null} if such value is not available
   * @param newValues new value map
   * @param tx transaction
   * @throws RegistryException if an error occurs during database operation
   */
  public void setValue(final String dbName, final ValueMap<?> oldValues, final ValueMap<?> newValues, final Transaction tx) throws RegistryException;

  /**
   * Removes all values that have the specified field.
   *
   * @param dbName database name
   * @param key database field
   * @param value field value
   * @param tx transaction
   * @param <T> database key type
   * @return whether any value has been removed
   * @throws RegistryException if an error occurs during database operation
   */
  public <T> boolean removeValue(final String dbName, final Key<T> key, final T value, final Transaction tx) throws RegistryException;

  /**
   * Returns a value by its ID.
   *
   * @param dbName database name
   * @param idValues ID value map (only used to create the return value)
   * @param tx transaction
   * @param <T> database field type
   * @return value with the specified ID, {@code null} if such value is not available
   * @throws RegistryException if an error occurs during database operation
   */
  public <T> ValueMap<?> getPersistentValue(final String dbName, final ValueMap<T> idValues, final Transaction tx) throws RegistryException;

  /**
   * Iterates over a sorted sequence of values, using a specified value field
   * as order criterion.
   *
   * @param dbName database name
   * @param key database field
   * @param start field value to start with (exclusive)
   * @param valueListener listener to process values
   * @param backwards iteration direction
   * @param tx transaction
   * @param <T> database field type
   * @throws RegistryException if an error occurs during database operation
   */
  public <T> void iterateValues(final String dbName, final Key<T> key, final T start, final ValueListener valueListener, final boolean backwards, final Transaction tx) throws RegistryException;

  /**
   * Iterates over a sorted sequence of values, using the ID field as
   * order criterion.
   *
   * @param dbName database name
   * @param start ID value to start with (exclusive)
   * @param valueListener listener to process values
   * @param tx transaction
   * @throws RegistryException if an error occurs during database operation
   */
  public void iterateValues(final String dbName, final long start, final ValueListener valueListener, final Transaction tx) throws RegistryException;

  /**
   * Starts a transaction if the backend supports it.
   *
   * @param origin free-form string that is associated with the transaction
   * @return transaction instance
   * @throws RegistryException if an error occurs during database operation
   */
  public Transaction createTransaction(final String origin) throws RegistryException;

  /**
   * Rolls back a transaction if the backend supports it.
   *
   * @param tx active transaction as returned by {@link #createTransaction(String)}
   * @throws RegistryException if an error occurs during database operation
   */
  public void abortTransaction(final Transaction tx) throws RegistryException;

  /**
   * Commits a transaction if the backend supports it.
   *
   * @param tx active transaction as returned by {@link #createTransaction(String)}
   * @throws RegistryException if an error occurs during database operation
   */
  public void commitTransaction(final Transaction tx) throws RegistryException;

}
