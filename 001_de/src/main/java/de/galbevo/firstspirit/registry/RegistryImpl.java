/*
 * Keeps a registry of named databases in one home directory on top of a backend that
 * BerkeleyFactory creates and opens in the constructor. Most operations first refresh the last-use
 * time with touch(), then refuse to run once close() has cleared the open flag. Next they turn a
 * namespace and name into one database name of the form "namespace/name", and finally pass the
 * call to the backend with the caller's transaction. createDb makes sure each database carries
 * four internal secondary keys. setValue adds a version check, or a bounded retry loop when
 * concurrent changes are to be ignored.
 */
package de.galbevo.firstspirit.registry;

import de.galbevo.common.FactoryRegistry;
import de.galbevo.common.util.Pair;
import de.galbevo.firstspirit.io.FixedLengthInputStream;
import de.galbevo.firstspirit.registry.backend.RegistryBackend;
import de.galbevo.firstspirit.registry.key.LongKey;
import de.galbevo.firstspirit.registry.key.StringKey;
import de.galbevo.firstspirit.storage.BerkeleyFactory;
import de.galbevo.storage.BackupAware;
import de.galbevo.storage.Cache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RegistryImpl implements Registry {
  /**
   * These four keys are added as secondary keys to every database by checkCreateInternalKeys;
   * their names are also in RegistryUtil's reserved set, so checkName refuses them as database
   * names.
   */
  private static final LongKey CREATION_TIME_KEY = new LongKey("_creationTime");
  private static final StringKey CREATED_BY_KEY = new StringKey("_createdBy");
  private static final StringKey CHANGED_BY_KEY = new StringKey("_changedBy");

  /**
   * Upper bound on setValue attempts: retry starts at 1 and is only raised while below this value,
   * so at most five writes are tried before the DuplicateKeyException is rethrown.
   */
  private static final int RETRY_COUNT = 5;

  public static final LongKey LAST_CHANGED_KEY = new LongKey("_lastChanged");

  private final File _homeDir;
  private final boolean _readOnly;
  private final RegistryBackend _backend;

  /**
   * Wall-clock milliseconds of the last touch(); read back through getLastUsed, and also refreshed
   * for each value a TouchValueListener delivers.
   */
  private long _lastUsed;
  /**
   * Becomes true only after the backend has been opened; close() clears it, and the data and
   * transaction methods then throw IllegalStateException.
   */
  private boolean _open;

  RegistryImpl(final File homeDir, final boolean readOnly,
               final Map<String, String> properties,
               final ClassLoader classLoader) throws RegistryException {
    _homeDir = homeDir;
    _readOnly = readOnly;

    touch();

    // The exists() check comes first because mkdirs() returns false for a directory that is
    // already there; only a directory that is still missing after mkdirs() fails.
    if (!_homeDir.exists() && !_homeDir.mkdirs()) {
      throw new IllegalStateException("Unable to create registry directory: " + _homeDir);
    }

    // If the factory or open() throws, the constructor fails and no instance is returned, so _open
    // is never true on a half-built registry.
    _backend = FactoryRegistry.getFactory(BerkeleyFactory.class).createRegistryBackend(_homeDir, _readOnly, classLoader);
    _backend.open(properties);

    _open = true;
  }

  @Override
  public void touch() {
    _lastUsed = System.currentTimeMillis();
  }

  @Override
  public long getLastUsed() {
    return _lastUsed;
  }

  public boolean isReadOnly() {
    touch();
    return _readOnly;
  }

  @Override
  public File getHomeDir() {
    touch();
    return _homeDir;
  }

  @Override
  public void close() throws IOException {
    touch();

    // The backend is closed before the flag is cleared; if close() throws an IOException, isOpen()
    // keeps reporting true.
    _backend.close();

    _open = false;
  }

  @Override
  public boolean isOpen() {
    return _open;
  }

  @Override
  public Cache getCache() {
    // Returns the backend itself when it also acts as a Cache; otherwise callers get null and must
    // check for it.
    if (_backend instanceof Cache) {
      return (Cache) _backend;
    }

    return null;
  }

  public boolean createDb(final String namespace, final String name,
                          final Key<?> primaryKey, final Transaction transaction) throws RegistryException {
    touch();

    if (!_open) {
      throw new IllegalStateException("Registry closed");
    }

    // getDbName first validates the name, so a reserved name or one with '/', '#' or a char above
    // 127 fails here, before the backend is touched.
    final String dbName = getDbName(namespace, name);

    final List<String> dbNames = _backend.listDbNames(transaction);
    if (dbNames.contains(dbName)) {
      // db already exists, check primary key
      checkCreateInternalKeys(dbName, transaction);
      final Key<?> testKey = _backend.getPrimaryKey(dbName, transaction);
      // An existing database with a different primary key is an error, not a false result; false
      // means the database already existed with the same key.
      if (!primaryKey.equals(testKey)) {
        throw new IllegalStateException("Primary key '" + primaryKey.getName() + " (" + primaryKey.getType().getSimpleName() + ")' " +
            "mismatch: db '" + dbName + "' already exists with primary key '" + testKey.getName() + " (" + testKey.getType().getSimpleName() + ")'");
      }
      return false;
    } else {
      // A new database is created first, and then gets its internal keys inside the same
      // transaction.
      _backend.createDb(dbName, primaryKey, transaction);
      checkCreateInternalKeys(dbName, transaction);
      return true;
    }
  }

  public boolean removeDb(final String namespace, final String name,
                          final Transaction transaction) throws RegistryException {
    touch();

    if (!_open) {
      throw new IllegalStateException("Registry closed");
    }

    final String dbName = getDbName(namespace, name);

    final List<String> dbNames = _backend.listDbNames(transaction);
    if (dbNames.contains(dbName)) {
      // db exists, remove it
      _backend.removeDb(dbName, transaction);
      return true;
    }

    return false;
  }

  public List<Pair<String, String>> listDbs(final String namespace,
                                            final Transaction transaction) throws RegistryException {
    touch();

    if (!_open) {
      throw new IllegalStateException("Registry closed");
    }

    // With namespace "a" only names starting with "a/" pass, which includes "a/b/c"; that one is
    // split at its last slash into ("a/b", "c"). A null namespace keeps every name.
    final String searchString;
    if (namespace != null) {
      searchString = namespace + '/';
    } else {
      searchString = null;
    }

    final List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
    for (final String name : _backend.listDbNames(transaction)) {
      if (searchString != null && !name.startsWith(searchString)) {
        continue;
      }
      // Names without any slash belong to no namespace and are returned with a null first element.
      final int i = name.lastIndexOf('/');
      if (i != -1) {
        result.add(Pair.create(name.substring(0, i), name.substring(i + 1)));
      } else {
        result.add(Pair.create(null, name));
      }
    }

    return result;
  }

  @Override
  public List<Pair<String, String>> listAllDbs(final Transaction transaction) throws RegistryException {
    touch();

    if (!_open) {
      throw new IllegalStateException("Registry closed");
    }

    // Gives the same result as listDbs with a null namespace.
    final List<String> dbNames = _backend.listDbNames(transaction);

    final List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
    for (final String name : dbNames) {
      final int i = name.lastIndexOf('/');
      if (i != -1) {
        result.add(Pair.create(name.substring(0, i), name.substring(i + 1)));
      } else {
        result.add(Pair.create(null, name));
      }
    }

    return result;
  }

  public Key<?> getPrimaryKey(final String namespace, final String name,
                              final Transaction transaction) throws RegistryException {
    touch();

    if (!_open) {
      throw new IllegalStateException("Registry closed");
    }

    final String dbName = getDbName(namespace, name);
    return _backend.getPrimaryKey(dbName, transaction);
  }

  public List<Key<?>> getSecondaryKeys(final String namespace, final String name,
                                       final Transaction transaction) throws RegistryException {
    touch();

    if (!_open) {
      throw new IllegalStateException("Registry closed");
    }

    final String dbName = getDbName(namespace, name);
    return _backend.getSecondaryKeys(dbName, transaction);
  }

  public void addSecondaryKey(final String namespace, final String name,
                              final Key<?> secondaryKey, final Transaction transaction) throws RegistryException {
    touch();

    if (!_open) {
      throw new IllegalStateException("Registry closed");
    }

    final String dbName = getDbName(namespace, name);
    _backend.addSecondaryKey(dbName, secondaryKey, transaction);
  }

  public void removeSecondaryKey(final String namespace, final String name,
                                 final Key<?> secondaryKey, final Transaction transaction) throws RegistryException {
    touch();

    if (!_open) {
      throw new IllegalStateException("Registry closed");
    }

    final String dbName = getDbName(namespace, name);
    _backend.removeSecondaryKey(dbName, secondaryKey, transaction);
  }

  public <T> ValueMap<?> getFirstValue(final String namespace, final String name,
                                       final Key<T> key, final T keyValue,
                                       final Transaction transaction) throws RegistryException {
    touch();

    if (!_open) {
      throw new IllegalStateException("Registry closed");
    }

    final String dbName = getDbName(namespace, name);
    return _backend.getFirstValue(dbName, key, keyValue, transaction);
  }

  public <T> List<ValueMap<?>> getValues(final String namespace, final String name,
                                         final Key<T> key, final T keyValue,
                                         final Transaction transaction) throws RegistryException {
    touch();

    if (!_open) {
      throw new IllegalStateException("Registry closed");
    }

    final String dbName = getDbName(namespace, name);
    return _backend.getValues(dbName, key, keyValue, transaction);
  }

  public <T> int getValueCount(final String namespace, final String name,
                               final Key<T> key, final T keyValue,
                               final Transaction transaction) throws RegistryException {
    touch();

    if (!_open) {
      throw new IllegalStateException("Registry closed");
    }

    final String dbName = getDbName(namespace, name);
    return _backend.getValueCount(dbName, key, keyValue, transaction);
  }

  public void setValue(final String namespace, final String name,
                       final ValueMap<?> value, final Object userInfo,
                       final boolean ignoreConcurrentChanges,
                       final Transaction transaction) throws RegistryException, ConcurrentModificationException {
    touch();

    if (!_open) {
      throw new IllegalStateException("Registry closed");
    }

    final String dbName = getDbName(namespace, name);

    int retry = 1;
    while (true) {
      try {
        // get current persistent value
        final ValueMap<?> persistentValue = _backend.getPersistentValue(dbName, value, transaction);
        // When concurrent changes are ignored, the stored value is handed to
        // updateInternalAttributes and no version check is made. Otherwise the versions are
        // compared first, and only when a stored value exists.
        if (ignoreConcurrentChanges) {
          ((ValueMap) value).updateInternalAttributes(userInfo, persistentValue);
        } else {
          if (persistentValue != null) {
            // Throws ConcurrentModificationException when the stored "_version" is newer than the
            // caller's, so nothing is written.
            checkVersions(value, persistentValue);
          }
          ((ValueMap) value).updateInternalAttributes(userInfo, null);
        }
        _backend.setValue(dbName, value, persistentValue, transaction);
        break;
      } catch (final DuplicateKeyException e) {
        if (ignoreConcurrentChanges) {
          // reset id, we'll try again
          RegistryUtil.setId(value, e.getExistingValueId());
        }
        if (ignoreConcurrentChanges && retry < RETRY_COUNT) {
          // retry
          retry++;
        } else {
          // give up
          throw e;
        }
      }
    }
  }

  public <T> boolean removeValue(final String namespace, final String name,
                                 final Key<T> primaryKey, final T value,
                                 final Transaction transaction) throws RegistryException {
    touch();

    if (!_open) {
      throw new IllegalStateException("Registry closed");
    }

    final String dbName = getDbName(namespace, name);
    return _backend.removeValue(dbName, primaryKey, value, transaction);
  }

  @Override
  public <T> void iterateValues(final String namespace, final String name,
                                final Key<T> key, final T value,
                                final ValueListener listener, final boolean ascending,
                                final Transaction transaction) throws RegistryException {
    touch();

    if (!_open) {
      throw new IllegalStateException("Registry closed");
    }

    final String dbName = getDbName(namespace, name);
    // The listener is wrapped so that every value it receives calls touch(), and _lastUsed keeps
    // moving during a long iteration.
    _backend.iterateValues(dbName, key, value, new TouchValueListener(listener), ascending, transaction);
  }

  @Override
  public void iterateValues(final String namespace, final String name,
                            final long startId, final ValueListener listener,
                            final Transaction transaction) throws RegistryException {
    touch();

    if (!_open) {
      throw new IllegalStateException("Registry closed");
    }

    final String dbName = getDbName(namespace, name);
    _backend.iterateValues(dbName, startId, new TouchValueListener(listener), transaction);
  }

  @Override
  public long getNextBlobId(final Transaction transaction) {
    touch();

    if (!_open) {
      throw new IllegalStateException("Registry closed");
    }

    // The id comes from the backend alone; the transaction argument is not passed on.
    return _backend.getNextBlobId();
  }

  @Override
  public FixedLengthInputStream getBlobValue(final long blobId,
                                             final Transaction transaction) throws RegistryException {
    touch();

    if (!_open) {
      throw new IllegalStateException("Registry closed");
    }

    try {
      // IOExceptions from the blob store reach callers as RegistryException, with the message
      // prefixed "IO error - " and the cause kept.
      return _backend.getBlobValue(blobId);
    } catch (final IOException e) {
      throw RegistryUtil.wrapIOException(e);
    }
  }

  @Override
  public void setBlobValue(final long blobId, final FixedLengthInputStream inputStream, final boolean append,
                           final Transaction transaction) throws RegistryException {
    touch();

    if (!_open) {
      throw new IllegalStateException("Registry closed");
    }

    try {
      _backend.setBlobValue(blobId, inputStream, append);
    } catch (final IOException e) {
      throw RegistryUtil.wrapIOException(e);
    }
  }

  @Override
  public boolean deleteBlob(final long blobId, final Transaction transaction) throws RegistryException {
    touch();

    if (!_open) {
      throw new IllegalStateException("Registry closed");
    }

    try {
      return _backend.deleteBlob(blobId);
    } catch (final IOException e) {
      throw RegistryUtil.wrapIOException(e);
    }
  }

  @Override
  public Transaction createTransaction(final String name) throws RegistryException {
    touch();

    if (!_open) {
      throw new IllegalStateException("Registry closed");
    }

    return _backend.createTransaction(name);
  }

  @Override
  public void abortTransaction(final Transaction transaction) throws RegistryException {
    touch();

    if (!_open) {
      throw new IllegalStateException("Registry closed");
    }

    _backend.abortTransaction(transaction);
  }

  @Override
  public void commitTransaction(final Transaction transaction) throws RegistryException {
    touch();

    if (!_open) {
      throw new IllegalStateException("Registry closed");
    }

    _backend.commitTransaction(transaction);
  }

  /**
   * The backup methods neither touch nor check the open flag. With a backend that is not
   * BackupAware they do nothing, and this returns false.
   */
  public boolean isInBackupMode() {
    return _backend instanceof BackupAware && ((BackupAware) _backend).isInBackupMode();
  }

  @Override
  public void startBackupMode() throws IOException {
    if (_backend instanceof BackupAware) {
      ((BackupAware) _backend).startBackupMode();
    }
  }

  @Override
  public void endBackupMode() throws IOException {
    if (_backend instanceof BackupAware) {
      ((BackupAware) _backend).endBackupMode();
    }
  }

  /**
   * Builds the set of the four internal keys, drops those the database already has (by Key
   * equality), and adds the rest; a second call on the same database adds nothing.
   */
  private void checkCreateInternalKeys(final String dbName, Transaction transaction) throws RegistryException {
    final Set<Key<?>> keysToCreate = new HashSet<Key<?>>();
    keysToCreate.add(CREATION_TIME_KEY);
    keysToCreate.add(CREATED_BY_KEY);
    keysToCreate.add(LAST_CHANGED_KEY);
    keysToCreate.add(CHANGED_BY_KEY);

    keysToCreate.removeAll(_backend.getSecondaryKeys(dbName, transaction));

    for (final Key<?> key : keysToCreate) {
      _backend.addSecondaryKey(dbName, key, transaction);
    }
  }

  /**
   * Example: ("ns", "items") gives "ns/items" and (null, "items") gives "items". Only the name is
   * checked; the namespace is used as given.
   */
  private static String getDbName(final String namespace, final String name) {
    RegistryUtil.checkName(name);
    return RegistryUtil.getDbName(namespace, name);
  }

  /**
   * The caller's value passes only if its "_version" is at least the stored one. For example, 3
   * against 3 or 4 against 3 returns, while 2 against 3 or a null version throws
   * ConcurrentModificationException. A stored value without a version throws IllegalStateException
   * instead.
   */
  @SuppressWarnings("unchecked")
  private static void checkVersions(final ValueMap<?> value1, final ValueMap<?> value2) throws ConcurrentModificationException {
    final Long version1 = (Long) value1.get("_version");
    final Long version2 = (Long) value2.get("_version");

    if (version2 == null) {
      throw new IllegalStateException("Unknown version: " + value2);
    } else if (version1 != null && version1 >= version2) {
      return;
    }

    throw new ConcurrentModificationException("Version mismatch, concurrent change!");
  }

  /**
   * Inner class, so touch() here updates the enclosing registry's _lastUsed.
   */
  private class TouchValueListener implements ValueListener {
    private final ValueListener _parent;

    TouchValueListener(final ValueListener parent) {
      this._parent = parent;
    }

    @Override
    public boolean nextValue(final ValueMap<?> value) throws IOException {
      touch();
      // The parent's boolean is passed back unchanged, so the wrapped listener's decision whether
      // to continue still reaches the backend.
      return _parent.nextValue(value);
    }
  }
}
