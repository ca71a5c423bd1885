/*
 * Keeps named registry databases in a Berkeley DB JE environment under one home directory, with
 * blob contents held as files by FileBlobBackend2 and database metadata plus the blob id counter
 * held in a properties file beside them. Each record is stored under a long id in its registry
 * database, and per-key index databases map key values to those ids, so lookups go key value, then
 * index, then id, then decoded ValueMap. The constructor only reads the meta file, and open must
 * run before any data method because it builds the environment, discovers and opens every registry
 * database, and starts the cleaner, cache, MBean and backup helper. Schema changes first sync the
 * environment and then rewrite the meta file, while close shuts the helpers, the registry
 * databases, the string db and finally the environment, in that order.
 */
package de.galbevo.firstspirit.registry.backend.bdb;

import com.sleepycat.je.Cursor;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;
import com.sleepycat.je.Transaction;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.io.FixedLengthInputStream;
import de.galbevo.firstspirit.registry.Key;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.registry.RegistryUtil;
import de.galbevo.firstspirit.registry.ValueListener;
import de.galbevo.firstspirit.registry.ValueMap;
import de.galbevo.firstspirit.registry.backend.FileBlobBackend2;
import de.galbevo.firstspirit.registry.backend.RegistryBackend;
import de.galbevo.storage.BackupAware;
import de.galbevo.storage.Cache;
import de.galbevo.storage.bdb.BerkeleyCleaner;
import de.galbevo.storage.bdb.BerkeleyDbBackupHelper;
import de.galbevo.storage.bdb.BerkeleyDbCache;
import de.galbevo.storage.bdb.BerkeleyMBean;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * {@link BerkeleyRegistry} is the JE storage implementation.
 */
public class BerkeleyRegistry implements RegistryBackend, Cache, BackupAware {
	/**
	 * Name of the properties file inside the home directory; the constructor reads it and
	 * saveMetaProperties rewrites it in full.
	 */
	static final String META_FILE_NAME = "bdb_registry.ini";

	/**
	 * Meta property holding the last issued blob id; open reads it back and getNextBlobId rewrites
	 * it on every increment.
	 */
	private static final String BLOB_ID_COUNTER_PROPERTY_KEY = "blobIdCounter";

	/**
	 * Passed to the Logging calls as the source class.
	 */
	private static final Class<?> LOGGER = BerkeleyRegistry.class;

	private final File _homeDir;

	private final boolean _readOnly;

	/**
	 * Registry databases by name, filled during open from the environment's database names and by
	 * createDb, and emptied by close; a plain HashMap with no locking.
	 */
	private final Map<String, BerkeleyRegistryDb> _registryDbs;

	/**
	 * In-memory copy of the meta file, holding key-db parameters and the blob counter; it also
	 * serves as the lock for the counter and for file writes.
	 */
	private final Properties _metaProperties;

	private final FileBlobBackend2 _blobBackend;

	private final ClassLoader _classLoader;


	/**
	 * Becomes true only as the last step of a successful open and false in close; most public
	 * methods check it before touching the environment.
	 */
	private boolean _open;

	private Environment _environment;

	private BerkeleyCleaner _cleaner;

	private BerkeleyMBean _mBean;

	private BerkeleyDbCache _cache;

	private BerkeleyDbBackupHelper _backupHelper;

	private BerkeleyStringDb _stringDb;

	/**
	 * Created in open and seeded from the meta property, so ids keep increasing across restarts.
	 */
	private AtomicLong _blobIdCounter;

	/**
	 * Validates the home directory and loads existing metadata; no database is opened here, so
	 * open must follow.
	 */
	public BerkeleyRegistry(final File homeDir, final boolean readOnly, final ClassLoader classLoader) {
		if (!homeDir.exists() || !homeDir.isDirectory()) {
			throw new IllegalArgumentException("Not a directory: " + homeDir);
		}
		_homeDir = homeDir;
		_readOnly = readOnly;
		_classLoader = classLoader;
		_registryDbs = new HashMap<String, BerkeleyRegistryDb>();
		_metaProperties = new Properties();
		_blobBackend = new FileBlobBackend2(_homeDir);
		// Load meta data
		final File metaFile = getMetaFile();
		// On a fresh directory the file is absent and the properties stay empty, which later means
		// no key params and a blob counter starting from zero.
		if (metaFile.exists()) {
			FileInputStream fin = null;
			try {
				fin = new FileInputStream(metaFile);
				_metaProperties.load(fin);
			} catch (IOException e) {
				throw new IllegalStateException("Error reading registry meta data - " + e, e);
			} finally {
				IoUtil.safeClose(fin);
			}
		}
	}

	/**
	 * Passing null properties means the MBean is not registered, because open treats a null map as
	 * "MBean.register=false".
	 */
	public void open() throws RegistryException {
		open(null);
	}

	/**
	 * Configures and opens the environment, rebuilds the registry database wrappers from the
	 * stored database names and meta params, opens them, and then starts the cache, cleaner,
	 * optional MBean and backup helper; any DatabaseException is rethrown wrapped as a
	 * RegistryException.
	 */
	@Override
	public void open(final Map<String, String> properties) throws RegistryException {
		try {
			// Open environment
			final EnvironmentConfig envConfig = new EnvironmentConfig();
			de.galbevo.storage.bdb.BerkeleyDbUtil.setEnvironmentDefaults(envConfig);
			de.galbevo.storage.bdb.BerkeleyDbUtil.setLogTables(envConfig);
			envConfig.setConfigParam("je.log.faultReadSize", "8192");
			// The environment is non-transactional, which is why the transaction helpers below
			// usually find no JE transaction to begin, commit or abort.
			envConfig.setTransactional(false);
			envConfig.setTxnNoSync(true);
			envConfig.setReadOnly(_readOnly);
			BerkeleyCleaner.setConfig(envConfig);
			envConfig.setSharedCache(true);
			envConfig.setAllowCreate(true);
			// Only entries whose keys start with "je." are forwarded, and they are applied after
			// the defaults above, so a caller value for the same parameter replaces the default;
			// other keys such as "MBean.register" are read further down.
			if (properties != null) {
				for (Map.Entry<String, String> entry : properties.entrySet()) {
					if (entry.getKey().startsWith("je.")) {
						envConfig.setConfigParam(entry.getKey(), entry.getValue());
					}
				}
			}
			_environment = de.galbevo.storage.bdb.BerkeleyDbUtil.openEnvironment(_homeDir, envConfig);

			// Open registry dbs
			final Set<String> illegalStateDbs = new HashSet<String>();
			// The two string lookup databases are not registry databases and are kept out of
			// _registryDbs.
			for (String name : _environment.getDatabaseNames()) {
				if (name.equals("berkeleyRegistry#stringLookupDb")
						|| name.equals("berkeleyRegistry#stringLookupDbIndex")) {
					continue;
				}
				String dbName = null;
				try {
					// A key database name carries both the owning database name and the key name;
					// the param built from the meta properties decides whether it becomes the
					// primary key or a secondary key of that registry database. getRegistryDb with
					// create=true works here even though _open is still false.
					if (BerkeleyBindingUtil.isKeyDb(name)) {
						dbName = BerkeleyBindingUtil.getDbName(name);
						final String keyName = BerkeleyBindingUtil.getKeyName(name);
						BerkeleyKeyDbParam keyDbParam = new BerkeleyKeyDbParam(dbName, keyName, _metaProperties);
						BerkeleyRegistryDb registryDb = getRegistryDb(keyDbParam.getDbName(), true);
						if (keyDbParam.isPrimary()) {
							registryDb.setPrimaryKeyParam(keyDbParam);
						} else {
							registryDb.addSecondaryKeyParam(keyDbParam);
						}
					} else {
						dbName = name;
						getRegistryDb(name, true);
					}
				} catch (IllegalStateException e) {
					if (dbName != null) {
						illegalStateDbs.add(dbName);
					}
					Logging.logError("Error loading registry database: " + name + " - " + e, e, LOGGER);
				} catch (IllegalArgumentException e) {
					if (dbName != null) {
						illegalStateDbs.add(dbName);
					}
					Logging.logError("Error loading registry database: " + name + " - " + e, e, LOGGER);
				}
			}
			// Broken databases are removed after the loop, so a registry database is dropped
			// entirely even if some of its key databases loaded before or after the failing one.
			for (String dbName : illegalStateDbs) {
				_registryDbs.remove(dbName);
			}

			// Initialize blob id counter
			_blobIdCounter = new AtomicLong();
			// When the property is missing the counter stays at 0, so the first getNextBlobId
			// returns 1.
			final String blobIdCounter = _metaProperties.getProperty(BLOB_ID_COUNTER_PROPERTY_KEY);
			if (blobIdCounter != null) {
				_blobIdCounter.set(Long.parseLong(blobIdCounter));
			}

			// StringDb holds a reference of the environment.
			// Make sure to close the StringDb before the environment!!
			_stringDb = new BerkeleyStringDb(_environment, _readOnly);

			// The environment is opened non-transactional, so beginTransaction returns null here
			// and each open runs without a transaction. On a DatabaseException the transaction
			// is aborted and open fails.
			Transaction txn = null;
			try {
				txn = beginTransaction("openRegistryDbs");
				// Opens every wrapper that survived the removal step above, all under the same
				// (here normally null) transaction.
				for (BerkeleyRegistryDb registryDb : _registryDbs.values()) {
					registryDb.open(txn);
				}
				if (txn != null) {
					txn.commit();
				}
			} catch (DatabaseException e) {
				BerkeleyDbUtil.safeAbort(txn);
				throw e;
			}

			// Initialize Cache
			_cache = new BerkeleyDbCache(BerkeleyMBean.getMBeanName(_homeDir), getClass().getSimpleName(), _homeDir, _environment);

			// Start cleaner
			_cleaner = new BerkeleyCleaner(_environment, _homeDir);
			// The cleaner runs until close, and startBackupMode and endBackupMode pause and resume
			// it.
			_cleaner.start();

			// Register mBean if enabled
			final String registerMBean = properties != null ? properties.get("MBean.register") : "false";
			if (registerMBean == null) {
				_mBean = new BerkeleyMBean(_environment, _homeDir, _cleaner);
				_mBean.register();
			} else if ("true".equalsIgnoreCase(registerMBean.trim())
					|| "yes".equals(registerMBean.trim())
					|| "1".equals(registerMBean.trim())) {
				_mBean = new BerkeleyMBean(_environment, _homeDir, _cleaner);
				_mBean.register();
			}

			// Initialize backup helper
			_backupHelper = new BerkeleyDbBackupHelper(_environment);

			// Reached only when every step above succeeded; a failure leaves _open false.
			_open = true;
		} catch (final DatabaseException e) {
			throw BerkeleyDbUtil.wrapDatabaseException(e);
		}
	}

	/**
	 * Closes the cache, MBean and cleaner first, then each registry database, the string db, and
	 * finally syncs and closes the environment, clearing the references so isOpen and the guards
	 * report the closed state.
	 */
	public void close() throws IOException {
		IoUtil.safeClose(new Closeable[]{_cache, _mBean, _cleaner});
		_mBean = null;
		_cleaner = null;
		_backupHelper = null;

		for (BerkeleyRegistryDb registryDb : _registryDbs.values()) {
			IoUtil.safeClose(registryDb);
		}
		_registryDbs.clear();
		if (_stringDb != null) {
			_stringDb.close();
			_stringDb = null;
		}
		de.galbevo.storage.bdb.BerkeleyDbUtil.safeSync(_environment);
		BerkeleyDbUtil.safeClose(_environment);
		_environment = null;

		_open = false;
	}

	public boolean isOpen() {
		return _open;
	}

	public boolean isReadOnly() {
		return _readOnly;
	}

	public ClassLoader getClassLoader() {
		return _classLoader;
	}

	public File getHomeDir() {
		return _homeDir;
	}

	/**
	 * Returns the distinct text before the first dot of each meta property name, sorted; a name
	 * such as "abc.x.y" contributes "abc", and the dotless blob counter key contributes nothing.
	 * The names come from metadata, whether or not the database was loaded.
	 */
	public SortedSet<String> listMetaDbNames() {
		final SortedSet<String> result = new TreeSet<String>();
		for (String name : _metaProperties.stringPropertyNames()) {
			final int i = name.indexOf('.');
			if (i != -1) {
				result.add(name.substring(0, i));
			}
		}
		return result;
	}

	/**
	 * The duplicate-name check comes before the read-only and open checks. After the database
	 * opens, its primary key param goes into the meta properties, the environment is synced, and
	 * only then is the meta file written.
	 */
	public void createDb(final String dbName, final Key<?> primaryKey, final de.galbevo.firstspirit.registry.Transaction transaction) throws RegistryException {
		if (_registryDbs.containsKey(dbName)) {
			throw new IllegalArgumentException("Database '" + dbName + "' already exists");
		}
		if (_readOnly) {
			throw new IllegalStateException("Registry is read only");
		}
		if (!_open) {
			throw new IllegalStateException("Registry is closed");
		}

		final com.sleepycat.je.Transaction txn = BerkeleyDbUtil.getBdbTransaction(transaction);
		try {
			BerkeleyRegistryDb registryDb = new BerkeleyRegistryDb(_environment, dbName, primaryKey);
			registryDb.open(txn);
			_registryDbs.put(dbName, registryDb);
			registryDb.getPrimaryKeyParam().write(_metaProperties);
			_environment.sync();
			saveMetaProperties();
		} catch (DatabaseException e) {
			throw BerkeleyDbUtil.wrapDatabaseException(e);
		}
	}

	/**
	 * An unknown name is ignored without error.
	 */
	public void removeDb(final String dbName, final de.galbevo.firstspirit.registry.Transaction transaction) throws RegistryException {
		if (_readOnly) {
			throw new IllegalStateException("Registry is read only");
		}
		if (!_open) {
			throw new IllegalStateException("Registry is closed");
		}

		BerkeleyRegistryDb registryDb = _registryDbs.remove(dbName);
		if (registryDb != null) {
			final BerkeleyKeyDbParam primaryParam = registryDb.getPrimaryKeyParam();
			// The secondary params are copied before the database is closed and dropped so their
			// meta entries can still be removed afterwards.
			final List<BerkeleyKeyDbParam> secondaryParams = new ArrayList<BerkeleyKeyDbParam>(registryDb.getSecondaryKeyParams().values());
			final com.sleepycat.je.Transaction txn = BerkeleyDbUtil.getBdbTransaction(transaction);
			try {
				registryDb.close();
				registryDb.drop(txn);
				_environment.sync();
			} catch (DatabaseException e) {
				throw BerkeleyDbUtil.wrapDatabaseException(e);
			}
			primaryParam.remove(_metaProperties);
			for (BerkeleyKeyDbParam param : secondaryParams) {
				param.remove(_metaProperties);
			}
			saveMetaProperties();
		}
	}

	/**
	 * Returns a sorted copy of the loaded database names; changing it does not affect the
	 * registry.
	 */
	public List<String> listDbNames(final de.galbevo.firstspirit.registry.Transaction transaction) {
		if (!_open) {
			throw new IllegalStateException("Registry is closed");
		}
		List<String> names = new ArrayList<String>(_registryDbs.keySet());
		Collections.sort(names);
		return names;
	}

	public Key<?> getPrimaryKey(final String dbName, final de.galbevo.firstspirit.registry.Transaction transaction) {
		if (!_open) {
			throw new IllegalStateException("Registry is closed");
		}
		final BerkeleyRegistryDb registryDb = _registryDbs.get(dbName);
		if (registryDb != null) {
			return registryDb.getPrimaryKeyParam().getKey();
		}
		throw new IllegalArgumentException("Database '" + dbName + "' not found");
	}

	/**
	 * Keys are sorted by their natural order, so the result does not depend on HashMap iteration
	 * order.
	 */
	public List<Key<?>> getSecondaryKeys(final String dbName, final de.galbevo.firstspirit.registry.Transaction transaction) {
		if (!_open) {
			throw new IllegalStateException("Registry is closed");
		}
		final BerkeleyRegistryDb registryDb = _registryDbs.get(dbName);
		if (registryDb != null) {
			List<Key<?>> keys = new ArrayList<Key<?>>(registryDb.getSecondaryKeyParams().size());
			for (BerkeleyKeyDbParam keyDbParam : registryDb.getSecondaryKeyParams().values()) {
				keys.add(keyDbParam.getKey());
			}
			Collections.sort(keys);
			return keys;
		}
		throw new IllegalArgumentException("Database '" + dbName + "' not found");
	}

	/**
	 * Rejects a name already used by the primary or a secondary key, then creates the index
	 * database and fills it by scanning every record of the primary database once.
	 */
	public void addSecondaryKey(final String dbName, final Key<?> secondaryKey, final de.galbevo.firstspirit.registry.Transaction transaction) throws RegistryException {
		if (!_open) {
			throw new IllegalStateException("Registry is closed");
		}
		final BerkeleyRegistryDb registryDb = _registryDbs.get(dbName);
		if (registryDb != null) {
			if (registryDb.getPrimaryKeyParam().getKey().getName().equals(secondaryKey.getName())) {
				throw new IllegalArgumentException("Primary key '" + secondaryKey.getName() + "' already exists");
			}
			if (registryDb.getSecondaryKeyParams().containsKey(secondaryKey.getName())) {
				throw new IllegalArgumentException("Secondary key '" + secondaryKey.getName() + "' already exists");
			}
			final com.sleepycat.je.Transaction txn = BerkeleyDbUtil.getBdbTransaction(transaction);
			try {
				BerkeleyIndexDb indexDb = registryDb.createSecondaryKeyDatabase(txn, secondaryKey);
				final DatabaseEntry keyEntry = new DatabaseEntry();
				final DatabaseEntry valueEntry = new DatabaseEntry();
				Cursor cursor = null;
				try {
					cursor = registryDb.getDatabase().openCursor(txn, CursorConfig.DEFAULT);
					for (OperationStatus status = cursor.getFirst(keyEntry, valueEntry, LockMode.DEFAULT); status == OperationStatus.SUCCESS; status = cursor
							.getNext(keyEntry, valueEntry, LockMode.DEFAULT)) {
						long id = BerkeleyBindingUtil.bytesToLong(keyEntry.getData());
						ValueMap<?> valueMap = BerkeleyBindingUtil.loadValueMap(this, registryDb.getPrimaryKeyParam().getKey(), id,
								valueEntry.getData());
						// A null previous value makes update treat each record as new, so every
						// existing record gains its entries in the new index.
						indexDb.update(txn, valueMap, null);
					}
				} finally {
					BerkeleyDbUtil.safeClose(cursor);
				}
				_environment.sync();
			} catch (DatabaseException e) {
				throw BerkeleyDbUtil.wrapDatabaseException(e);
			}
			// createSecondaryKeyDatabase has registered the new param in the map, so it can be
			// fetched here and persisted after the environment sync.
			registryDb.getSecondaryKeyParams().get(secondaryKey.getName()).write(_metaProperties);
			saveMetaProperties();
		} else {
			throw new IllegalArgumentException("Database '" + dbName + "' not found");
		}
	}

	/**
	 * Drops the index database, syncs, and then removes the param from the meta file; an unknown
	 * database or key name raises IllegalArgumentException.
	 */
	public void removeSecondaryKey(final String dbName, final Key<?> secondaryKey, final de.galbevo.firstspirit.registry.Transaction transaction) throws RegistryException {
		if (!_open) {
			throw new IllegalStateException("Registry is closed");
		}
		final BerkeleyRegistryDb registryDb = _registryDbs.get(dbName);
		if (registryDb != null) {
			final BerkeleyKeyDbParam param = registryDb.getSecondaryKeyParams().get(secondaryKey.getName());
			if (param != null) {
				final com.sleepycat.je.Transaction txn = BerkeleyDbUtil.getBdbTransaction(transaction);
				try {
					registryDb.removeSecondaryKeyDatabase(txn, secondaryKey.getName());
					_environment.sync();
				} catch (DatabaseException e) {
					throw BerkeleyDbUtil.wrapDatabaseException(e);
				}
				param.remove(_metaProperties);
				saveMetaProperties();
			} else {
				throw new IllegalArgumentException("Secondary key '" + secondaryKey.getName() + "' not found");
			}
		} else {
			throw new IllegalArgumentException("Database '" + dbName + "' not found");
		}
	}

	/**
	 * Resolves the first id stored under the exact key value in the key's index (primary or
	 * secondary), then loads that record. Returns null when the index has no entry, the record is
	 * missing, or a primary key check fails.
	 */
	public <T> ValueMap<?> getFirstValue(
			final String dbName,
			final Key<T> key,
			final T keyValue,
			final de.galbevo.firstspirit.registry.Transaction transaction) throws RegistryException {

		final BerkeleyRegistryDb db = getRegistryDb(dbName, false);
		final BerkeleyIndexDb keyDatabase = db.getKeyDatabase(key);
		if (keyDatabase == null) {
			throw new IllegalArgumentException("Key database '" + key.getName() + "' not found");
		}
		final DatabaseEntry keyEntry = new DatabaseEntry(BerkeleyBindingUtil.keyToBytes(key, keyValue));
		final DatabaseEntry valueEntry = new DatabaseEntry();
		final com.sleepycat.je.Transaction txn = BerkeleyDbUtil.getBdbTransaction(transaction);
		try {
			if (keyDatabase.getDb().get(txn, keyEntry, valueEntry, LockMode.DEFAULT) == OperationStatus.SUCCESS) {
				long id = BerkeleyBindingUtil.bytesToLong(valueEntry.getData());
				return getPersistentValue(db, id, key, keyValue, txn);
			}
		} catch (DatabaseException e) {
			throw BerkeleyDbUtil.wrapDatabaseException(e);
		}
		return null;
	}

	/**
	 * getSearchKey lands on the first index entry with the exact key value and getNextDup walks
	 * the remaining ids for that value. Ids whose record cannot be loaded are skipped, so the list
	 * can be shorter than getValueCount for the same key, for example 2 values for 3 index
	 * entries.
	 */
	public <T> List<ValueMap<?>> getValues(
			final String dbName,
			final Key<T> key,
			final T keyValue,
			final de.galbevo.firstspirit.registry.Transaction transaction) throws RegistryException {

		final BerkeleyRegistryDb db = getRegistryDb(dbName, false);
		final BerkeleyIndexDb keyDatabase = db.getKeyDatabase(key);
		if (keyDatabase == null) {
			throw new IllegalArgumentException("Key database '" + key.getName() + "' not found");
		}
		final List<ValueMap<?>> result = new ArrayList<ValueMap<?>>();
		final DatabaseEntry keyEntry = new DatabaseEntry(BerkeleyBindingUtil.keyToBytes(key, keyValue));
		final DatabaseEntry valueEntry = new DatabaseEntry();
		final com.sleepycat.je.Transaction txn = BerkeleyDbUtil.getBdbTransaction(transaction);
		Cursor cursor = null;
		try {
			cursor = keyDatabase.getDb().openCursor(txn, CursorConfig.DEFAULT);
			if (cursor.getSearchKey(keyEntry, valueEntry, LockMode.DEFAULT) == OperationStatus.SUCCESS) {
				long id = BerkeleyBindingUtil.bytesToLong(valueEntry.getData());
				ValueMap<?> valueMap = getPersistentValue(db, id, key, keyValue, txn);
				if (valueMap != null) {
					result.add(valueMap);
				}
				while (cursor.getNextDup(keyEntry, valueEntry, LockMode.DEFAULT) == OperationStatus.SUCCESS) {
					id = BerkeleyBindingUtil.bytesToLong(valueEntry.getData());
					valueMap = getPersistentValue(db, id, key, keyValue, txn);
					if (valueMap != null) {
						result.add(valueMap);
					}
				}
			}
		} catch (DatabaseException e) {
			throw BerkeleyDbUtil.wrapDatabaseException(e);
		} finally {
			BerkeleyDbUtil.safeClose(cursor);
		}
		return result;
	}

	/**
	 * Counts the index entries for the exact key value without loading any record.
	 */
	public <T> int getValueCount(String dbName, Key<T> key, T keyValue, de.galbevo.firstspirit.registry.Transaction transaction) throws RegistryException {
		final BerkeleyRegistryDb db = getRegistryDb(dbName, false);
		final BerkeleyIndexDb keyDatabase = db.getKeyDatabase(key);
		if (keyDatabase == null) {
			throw new IllegalArgumentException("Key database '" + key.getName() + "' not found");
		}
		int result = 0;
		final DatabaseEntry keyEntry = new DatabaseEntry(BerkeleyBindingUtil.keyToBytes(key, keyValue));
		final DatabaseEntry valueEntry = new DatabaseEntry();
		final com.sleepycat.je.Transaction txn = BerkeleyDbUtil.getBdbTransaction(transaction);
		Cursor cursor = null;
		try {
			cursor = keyDatabase.getDb().openCursor(txn, CursorConfig.DEFAULT);
			if (cursor.getSearchKey(keyEntry, valueEntry, LockMode.DEFAULT) == OperationStatus.SUCCESS) {
				result++;
				while (cursor.getNextDup(keyEntry, valueEntry, LockMode.DEFAULT) == OperationStatus.SUCCESS) {
					result++;
				}
			}
		} catch (DatabaseException e) {
			throw BerkeleyDbUtil.wrapDatabaseException(e);
		} finally {
			BerkeleyDbUtil.safeClose(cursor);
		}
		return result;
	}

	/**
	 * An id of -1 marks a value that has never been stored; it gets the next id from the database,
	 * and that id is written into the value before serialization. Changed blobs are saved before
	 * the record, and put overwrites any record with the same id. db.update then adjusts the
	 * indexes using persistentValue as the previous state.
	 */
	public void setValue(
			final String dbName,
			final ValueMap<?> value,
			final ValueMap<?> persistentValue,
			final de.galbevo.firstspirit.registry.Transaction transaction) throws RegistryException {

		final BerkeleyRegistryDb db = getRegistryDb(dbName, false);
		final Database database = db.getDatabase();
		long id = RegistryUtil.getId(value);
		final com.sleepycat.je.Transaction txn = BerkeleyDbUtil.getBdbTransaction(transaction);
		if (id == -1L) {
			id = db.getNextId();
			RegistryUtil.setId(value, id);
		}
		try {
			RegistryUtil.saveChangedBlobs(value);
			final DatabaseEntry keyEntry = new DatabaseEntry(BerkeleyBindingUtil.longToBytes(id));
			final DatabaseEntry valueEntry = new DatabaseEntry(BerkeleyBindingUtil.saveValueMap(this, value));
			final OperationStatus status = database.put(txn, keyEntry, valueEntry);
			if (status == OperationStatus.SUCCESS) {
				db.update(txn, value, persistentValue);
			} else {
				throw new RegistryException("Unexpected OperationStatus: " + status);
			}
		} catch (DatabaseException e) {
			throw BerkeleyDbUtil.wrapDatabaseException(e);
		}
	}

	/**
	 * Finds the record through the primary key index, deletes its blobs, then its record and index
	 * entries. Returns true only when the record delete succeeded; on NOTFOUND the index entries
	 * are still removed but the result is false.
	 */
	public <T> boolean removeValue(
			final String dbName,
			final Key<T> primaryKey,
			final T primaryKeyValue,
			final de.galbevo.firstspirit.registry.Transaction transaction) throws RegistryException {

		final BerkeleyRegistryDb db = getRegistryDb(dbName, false);
		final ValueMap<?> value = getFirstValue(dbName, primaryKey, primaryKeyValue, transaction);
		if (value != null) {
			final com.sleepycat.je.Transaction txn = BerkeleyDbUtil.getBdbTransaction(transaction);
			try {
				RegistryUtil.deleteAllBlobs(value);
				final Database database = db.getDatabase();
				final DatabaseEntry keyEntry = new DatabaseEntry(BerkeleyBindingUtil.longToBytes(RegistryUtil.getId(value)));
				final OperationStatus status = database.delete(txn, keyEntry);
				if (status == OperationStatus.SUCCESS) {
					db.delete(txn, value);
					return true;
				} else if (status == OperationStatus.NOTFOUND) {
					db.delete(txn, value);
				} else {
					throw new RegistryException("Unexpected OperationStatus: " + status);
				}
			} catch (DatabaseException e) {
				throw BerkeleyDbUtil.wrapDatabaseException(e);
			}
		}
		return false;
	}

	/**
	 * With no id (-1) the value is looked up by its primary key value; otherwise it is loaded by
	 * id and checked against its primary key value.
	 */
	public <T> ValueMap<?> getPersistentValue(String dbName, ValueMap<T> value, de.galbevo.firstspirit.registry.Transaction transaction) throws RegistryException {
		final BerkeleyRegistryDb db = getRegistryDb(dbName, false);
		long id = RegistryUtil.getId(value);
		if (id == -1L) {
			return getFirstValue(dbName, value.getPrimaryKey(), value.getPrimaryKeyValue(), transaction);
		} else {
			return getPersistentValue(db, id, value.getPrimaryKey(), value.getPrimaryKeyValue(), BerkeleyDbUtil.getBdbTransaction(transaction));
		}
	}

	public <T> void iterateValues(String dbName, Key<T> key, T keyValue, ValueListener listener, boolean ascending, de.galbevo.firstspirit.registry.Transaction transaction) throws
			RegistryException {
		if (ascending) {
			iterateValuesAscending(dbName, key, keyValue, listener, transaction);
		} else {
			iterateValuesDescending(dbName, key, keyValue, listener, transaction);
		}
	}

	/**
	 * Walks records in the primary database's key order starting at the stored key nearest at or
	 * above the encoded startId, or from the first record when startId is -1. Records are decoded
	 * without the primary key consistency check, and the walk stops once the listener returns
	 * false.
	 */
	public void iterateValues(String dbName, long startId, ValueListener listener, de.galbevo.firstspirit.registry.Transaction transaction) throws RegistryException {
		final BerkeleyRegistryDb db = getRegistryDb(dbName, false);
		final DatabaseEntry keyEntry = new DatabaseEntry(BerkeleyBindingUtil.longToBytes(startId));
		final DatabaseEntry valueEntry = new DatabaseEntry();
		final com.sleepycat.je.Transaction txn = BerkeleyDbUtil.getBdbTransaction(transaction);
		Cursor cursor = null;
		try {
			cursor = db.getDatabase().openCursor(txn, CursorConfig.DEFAULT);
			OperationStatus status;
			if (startId == -1) {
				status = cursor.getFirst(keyEntry, valueEntry, LockMode.DEFAULT);
			} else {
				status = cursor.getSearchKeyRange(keyEntry, valueEntry, LockMode.DEFAULT);
			}
			for (; status == OperationStatus.SUCCESS; status = cursor.getNext(keyEntry, valueEntry, LockMode.DEFAULT)) {
				long id = BerkeleyBindingUtil.bytesToLong(keyEntry.getData());
				ValueMap<?> valueMap = BerkeleyBindingUtil.loadValueMap(this, db.getPrimaryKeyParam().getKey(), id, valueEntry.getData());
				if (!listener.nextValue(valueMap)) {
					break;
				}
			}
		} catch (DatabaseException e) {
			throw BerkeleyDbUtil.wrapDatabaseException(e);
		} catch (IOException e) {
			throw RegistryUtil.wrapIOException(e);
		} finally {
			BerkeleyDbUtil.safeClose(cursor);
		}
	}

	/**
	 * Shares the _metaProperties lock with saveMetaProperties, and each id is written to the meta
	 * file before it is returned. For example, a stored counter of 41 yields 42 and persists 42,
	 * so after a restart the next call yields 43.
	 */
	public long getNextBlobId() {
		synchronized (_metaProperties) {
			long blobId = _blobIdCounter.incrementAndGet();
			_metaProperties.setProperty(BLOB_ID_COUNTER_PROPERTY_KEY, Long.toString(blobId));
			saveMetaProperties();
			return blobId;
		}
	}

	/**
	 * The blob methods forward straight to the file blob backend, which needs no open environment
	 * because it is created in the constructor.
	 */
	public FixedLengthInputStream getBlobValue(long blobId) throws IOException {
		return _blobBackend.readBlob(blobId);
	}

	public void setBlobValue(long blobId, FixedLengthInputStream inputStream, boolean append) throws IOException {
		_blobBackend.writeBlob(blobId, inputStream, append);
	}

	public long getBlobLength(long blobId) {
		return _blobBackend.getLength(blobId);
	}

	public boolean existsBlob(long blobId) {
		return _blobBackend.exists(blobId);
	}

	public boolean deleteBlob(long blobId) {
		return _blobBackend.delete(blobId);
	}
	
	/**
	 * Begins a named JE transaction only when the environment is transactional, which happens only
	 * if a "je." property overrides the setting made in open. Otherwise it returns a
	 * BerkeleyTransaction that carries a timestamp and the name but no JE transaction.
	 */
	public de.galbevo.firstspirit.registry.Transaction createTransaction(String name) throws RegistryException {
		try {
			if (_environment.getConfig().getTransactional()) {
				com.sleepycat.je.Transaction txn = _environment.beginTransaction(null, null);
				txn.setName(name);
				return new BerkeleyTransaction(txn);
			} else {
				return new BerkeleyTransaction(System.currentTimeMillis(), name);
			}
		} catch (DatabaseException e) {
			throw BerkeleyDbUtil.wrapDatabaseException(e);
		}
	}

	/**
	 * A BerkeleyTransaction without a JE transaction is accepted and nothing happens; any other
	 * object, including null, raises IllegalArgumentException.
	 */
	public void abortTransaction(de.galbevo.firstspirit.registry.Transaction transaction) throws RegistryException {
		if (transaction instanceof BerkeleyTransaction) {
			try {
				BerkeleyTransaction bdbTxn = (BerkeleyTransaction) transaction;
				if (bdbTxn.hasTransaction()) {
					bdbTxn.getTransaction().abort();
				}
			} catch (DatabaseException e) {
				throw BerkeleyDbUtil.wrapDatabaseException(e);
			}
		} else {
			throw new IllegalArgumentException("Not a berkeley db transaction: " + transaction);
		}
	}

	/**
	 * Same rules as abortTransaction, committing instead of aborting.
	 */
	public void commitTransaction(de.galbevo.firstspirit.registry.Transaction transaction) throws RegistryException {
		if (transaction instanceof BerkeleyTransaction) {
			try {
				BerkeleyTransaction bdbTxn = (BerkeleyTransaction) transaction;
				if (bdbTxn.hasTransaction()) {
					bdbTxn.getTransaction().commit();
				}
			} catch (DatabaseException e) {
				throw BerkeleyDbUtil.wrapDatabaseException(e);
			}
		} else {
			throw new IllegalArgumentException("Not a berkeley db transaction: " + transaction);
		}
	}

	/**
	 * The Cache methods all forward to _cache, which is assigned in open, so they need the
	 * registry to have been opened.
	 */
	public String getName() {
		return _cache.getName();
	}

	public String getSharedCacheKey() {
		return _cache.getSharedCacheKey();
	}

	public void setSize(long size) {
		_cache.setSize(size);
	}

	public long getSize() {
		return _cache.getSize();
	}

	public double getWeight() {
		return _cache.getWeight();
	}

	public void setWeight(double weight) {
		_cache.setWeight(weight);
	}

	public long getPreferredSize() {
		return _cache.getPreferredSize();
	}

	public long getMissCount() {
		return _cache.getMissCount();
	}

	BerkeleyDbBackupHelper getBackupHelper() {
		return _backupHelper;
	}

	/**
	 * Reports false when open has not run or close has cleared the helper.
	 */
	public boolean isInBackupMode() {
		return _backupHelper != null && _backupHelper.isInBackupMode();
	}

	/**
	 * The cleaner is stopped only after the helper confirms that backup mode started;
	 * DatabaseException is turned into IOException to fit the BackupAware signatures.
	 */
	public void startBackupMode() throws IOException {
		try {
			if (_backupHelper != null) {
				_backupHelper.startBackup();
				if (_backupHelper.isInBackupMode()) {
					_cleaner.stop();
				}
			}
		} catch (DatabaseException e) {
			throw new IOException("Database error: " + e, e);
		}
	}

	/**
	 * The cleaner restarts only once the helper reports that backup mode has ended.
	 */
	public void endBackupMode() throws IOException {
		try {
			if (_backupHelper != null) {
				_backupHelper.endBackup();
				if (!_backupHelper.isInBackupMode()) {
					_cleaner.start();
				}
			}
		} catch (DatabaseException e) {
			throw new IOException("Database error: " + e, e);
		}
	}

	/**
	 * The string lookups forward to _stringDb, which exists only between open and close.
	 */
	String lookupString(final int id) throws RegistryException {
		return _stringDb.lookupString(id);
	}

	int lookupId(final String string) throws RegistryException {
		return _stringDb.lookupId(string);
	}

	int getStringIdCounter() {
		return _stringDb.getStringIdCounter();
	}

	Environment getEnvironment() {
		return _environment;
	}

	/**
	 * getSearchKeyRange lands on the first index entry at or above keyValue, and getNext then runs
	 * to the end of the index, so this is a range scan over equal and greater keys, not an exact
	 * match. The key passed on for the primary check is decoded from the current entry, and
	 * entries whose record is missing are skipped without calling the listener.
	 */
	private <T> void iterateValuesAscending(String dbName, Key<T> key, T keyValue, ValueListener listener, de.galbevo.firstspirit.registry.Transaction transaction) throws
			RegistryException {
		final BerkeleyRegistryDb db = getRegistryDb(dbName, false);
		final BerkeleyIndexDb keyDatabase = db.getKeyDatabase(key);
		if (keyDatabase == null) {
			throw new IllegalArgumentException("Key database '" + key.getName() + "' not found");
		}
		final DatabaseEntry keyEntry = new DatabaseEntry(BerkeleyBindingUtil.keyToBytes(key, keyValue));
		final DatabaseEntry valueEntry = new DatabaseEntry();
		final com.sleepycat.je.Transaction txn = BerkeleyDbUtil.getBdbTransaction(transaction);
		Cursor cursor = null;
		try {
			cursor = keyDatabase.getDb().openCursor(txn, CursorConfig.DEFAULT);
			for (OperationStatus status = cursor.getSearchKeyRange(keyEntry, valueEntry, LockMode.DEFAULT); status == OperationStatus.SUCCESS; status = cursor
					.getNext(keyEntry, valueEntry, LockMode.DEFAULT)) {
				long id = BerkeleyBindingUtil.bytesToLong(valueEntry.getData());
				final ValueMap<?> valueMap = getPersistentValue(db, id, key, BerkeleyBindingUtil.bytesToKey(key, keyEntry.getData()), txn);
				if (valueMap != null) {
					if (!listener.nextValue(valueMap)) {
						break;
					}
				}
			}
		} catch (DatabaseException e) {
			throw BerkeleyDbUtil.wrapDatabaseException(e);
		} catch (IOException e) {
			throw RegistryUtil.wrapIOException(e);
		} finally {
			BerkeleyDbUtil.safeClose(cursor);
		}
	}

	private <T> void iterateValuesDescending(String dbName, Key<T> key, T keyValue, ValueListener listener, de.galbevo.firstspirit.registry.Transaction transaction) throws
			RegistryException {
		final BerkeleyRegistryDb db = getRegistryDb(dbName, false);
		final BerkeleyIndexDb keyDatabase = db.getKeyDatabase(key);
		if (keyDatabase == null) {
			throw new IllegalArgumentException("Key database '" + key.getName() + "' not found");
		}
		final DatabaseEntry keyEntry = new DatabaseEntry(BerkeleyBindingUtil.keyToBytes(key, keyValue));
		final DatabaseEntry valueEntry = new DatabaseEntry();
		final com.sleepycat.je.Transaction txn = BerkeleyDbUtil.getBdbTransaction(transaction);
		Cursor cursor = null;
		try {
			cursor = keyDatabase.getDb().openCursor(txn, CursorConfig.DEFAULT);
			// If no key is greater than or equal to keyValue, every entry lies below it, so the
			// search falls back to the last entry in the index.
			OperationStatus status = cursor.getSearchKeyRange(keyEntry, valueEntry, LockMode.DEFAULT);
			// A found key that differs from keyValue is the next greater one, so stepping back
			// once gives the largest key below it. An equal key is advanced through its
			// duplicates; the failing getNextDup leaves the cursor on the last one, and status is
			// reset so the loop starts there. With index keys 10,20,20,30: keyValue 20 or 25
			// visits 20,20,10, and keyValue 35 starts from 30 through getLast.
			if (status == OperationStatus.SUCCESS) {
				final T value = BerkeleyBindingUtil.bytesToKey(key, keyEntry.getData());
				if (!keyValue.equals(value)) {
					status = cursor.getPrev(keyEntry, valueEntry, LockMode.DEFAULT);
				} else {
					while (status == OperationStatus.SUCCESS) {
						status = cursor.getNextDup(keyEntry, valueEntry, LockMode.DEFAULT);
					}
					status = OperationStatus.SUCCESS;
				}
			} else {
				status = cursor.getLast(keyEntry, valueEntry, LockMode.DEFAULT);
			}
			for (; status == OperationStatus.SUCCESS; status = cursor.getPrev(keyEntry, valueEntry, LockMode.DEFAULT)) {
				long id = BerkeleyBindingUtil.bytesToLong(valueEntry.getData());
				final ValueMap<?> valueMap = getPersistentValue(db, id, key, BerkeleyBindingUtil.bytesToKey(key, keyEntry.getData()), txn);
				if (valueMap != null) {
					if (!listener.nextValue(valueMap)) {
						break;
					}
				}
			}
		} catch (DatabaseException e) {
			throw BerkeleyDbUtil.wrapDatabaseException(e);
		} catch (IOException e) {
			throw RegistryUtil.wrapIOException(e);
		} finally {
			BerkeleyDbUtil.safeClose(cursor);
		}
	}

	/**
	 * With create=true the closed check is skipped so open can build wrappers before _open is set,
	 * and a missing name gets a new wrapper. With create=false the registry must be open and the
	 * name must exist.
	 */
	private BerkeleyRegistryDb getRegistryDb(String dbName, boolean create) {
		if (!_open && !create) {
			throw new IllegalStateException("Registry is closed");
		}
		BerkeleyRegistryDb registryDb = _registryDbs.get(dbName);
		if (registryDb == null) {
			if (create) {
				registryDb = new BerkeleyRegistryDb(_environment, dbName, _readOnly);
				_registryDbs.put(dbName, registryDb);
			} else {
				throw new IllegalArgumentException("Database '" + dbName + "' not found");
			}
		}
		return registryDb;
	}

	private File getMetaFile() {
		return new File(_homeDir, META_FILE_NAME);
	}

	/**
	 * Rewrites the whole file under the shared lock. IOException surfaces as
	 * IllegalStateException, so schema methods can fail this way after their database changes were
	 * already synced.
	 */
	private void saveMetaProperties() {
		synchronized (_metaProperties) {
			FileOutputStream fout = null;
			try {
				fout = new FileOutputStream(getMetaFile());
				_metaProperties.store(fout, getClass().getSimpleName());
			} catch (IOException e) {
				throw new IllegalStateException("Error writing registry meta data - " + e, e);
			} finally {
				IoUtil.safeClose(fout);
			}
		}
	}

	/**
	 * An id of -1 yields null without reading. When the lookup key is the primary key, the stored
	 * field must equal keyValue, or null is returned with a warning; for example, an index mapping
	 * "a" to id 7 whose record now holds "b" gives null. Secondary key lookups are not checked
	 * this way.
	 */
	private <T> ValueMap<?> getPersistentValue(BerkeleyRegistryDb db, long id, Key<T> key, T keyValue, com.sleepycat.je.Transaction txn) throws
			RegistryException {
		ValueMap<?> valueMap;
		if (id == -1L) {
			valueMap = null;
		} else {
			final Database database = db.getDatabase();
			final DatabaseEntry keyEntry = new DatabaseEntry(BerkeleyBindingUtil.longToBytes(id));
			final DatabaseEntry valueEntry = new DatabaseEntry();
			try {
				final OperationStatus status = database.get(txn, keyEntry, valueEntry, LockMode.DEFAULT);
				if (status == OperationStatus.SUCCESS) {
					valueMap = BerkeleyBindingUtil.loadValueMap(this, db.getPrimaryKeyParam().getKey(), id, valueEntry.getData());
					if (valueMap != null && db.getPrimaryKeyParam().getKey().equals(key)) {
						final Object storedValue = valueMap.get(key.getName());
						if (!keyValue.equals(storedValue)) {
							valueMap = null;
							Logging.logWarning("Primary key index inconsistency detected! (db=" + db.getDbName() + ", key="
									+ key.getName() + ", value1=" + keyValue + ", value2=" + storedValue + ", id=" + id + ')', BerkeleyRegistry.class);
						}
					}
				} else if (status == OperationStatus.NOTFOUND) {
					valueMap = null;
				} else {
					throw new RegistryException("Unexpected OperationStatus: " + status);
				}
			} catch (DatabaseException e) {
				throw BerkeleyDbUtil.wrapDatabaseException(e);
			}
		}
		return valueMap;
	}

	/**
	 * Returns null for a non-transactional environment, so callers must null-check before commit,
	 * as open does.
	 */
	private com.sleepycat.je.Transaction beginTransaction(String name) throws DatabaseException {
		if (_environment.getConfig().getTransactional()) {
			com.sleepycat.je.Transaction txn = _environment.beginTransaction(null, null);
			txn.setName(name);
			return txn;
		} else {
			return null;
		}
	}
}
