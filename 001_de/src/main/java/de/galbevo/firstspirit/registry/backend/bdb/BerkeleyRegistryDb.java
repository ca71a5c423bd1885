/*
 * Holds the main registry database, keyed by generated long ids, together with one BerkeleyIndexDb
 * for the primary key and one for each secondary key. Key parameters are set first, through the
 * constructor, setPrimaryKeyParam and addSecondaryKeyParam; then open creates the databases and
 * resumes the id counter. createSecondaryKeyDatabase and removeSecondaryKeyDatabase change the
 * indexes while the registry is open. update and delete pass each change to every index database
 * in the caller's transaction, and drop removes all databases from the environment.
 */
package de.galbevo.firstspirit.registry.backend.bdb;

import com.sleepycat.je.Cursor;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;
import com.sleepycat.je.Transaction;

import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.registry.Key;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.registry.ValueMap;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Eine Datenbank, die die einzelnen Registry-Einträge enthält und einen Index für den Primärschlüssel (ID).
 */
class BerkeleyRegistryDb implements Closeable {

	private final Environment _environment;
	private final boolean _readOnly;

	/**
	 * Holds the last issued id; open seeds it from the last stored key, so ids continue after a
	 * reopen.
	 */
	private final AtomicLong _idCounter;

	private final String _dbName;
	private BerkeleyKeyDbParam _primaryKeyParam;
	/**
	 * Keyed by key name. The parameter map decides which indexes open creates and drop removes,
	 * and the database map is filled by open and createSecondaryKeyDatabase.
	 */
	private final Map<String, BerkeleyKeyDbParam> _secondaryKeyParams;

	private final Map<String, BerkeleyIndexDb> _secondaryKeyDatabases;

	private Database _database;
	private BerkeleyIndexDb _primaryKeyDatabase;

	BerkeleyRegistryDb(final Environment environment, final String dbName, final boolean readOnly) {
		_environment= environment;
		_dbName= dbName;
		_readOnly= readOnly;
		_idCounter= new AtomicLong();
		_secondaryKeyParams= new HashMap<>();
		_secondaryKeyDatabases= new HashMap<>();
	}

	/**
	 * Used for a new registry: it is always writable, and the primary index is described directly
	 * instead of being read from properties.
	 */
	BerkeleyRegistryDb(final Environment environment, final String dbName, final Key<?> primaryKey) {
		this(environment, dbName, false);
		_primaryKeyParam= new BerkeleyKeyDbParam(_dbName, primaryKey, true);
	}

	/**
	 * _primaryKeyParam must be set before this call, because the primary BerkeleyIndexDb is built
	 * from it.
	 */
	public void open(final Transaction txn) throws DatabaseException, RegistryException {
		final DatabaseConfig dbConfig= new DatabaseConfig();
		dbConfig.setTransactional(_environment.getConfig().getTransactional());
		dbConfig.setReadOnly(_readOnly);
		dbConfig.setAllowCreate(!_readOnly);
		dbConfig.setSortedDuplicates(false);
		_database= _environment.openDatabase(txn, _dbName, dbConfig);
		// Each BerkeleyIndexDb opens its database in its constructor, so every index exists once
		// this loop finishes.
		_primaryKeyDatabase= new BerkeleyIndexDb(txn, _environment, _readOnly, _primaryKeyParam, true);
		for(BerkeleyKeyDbParam secondaryKeyParam : _secondaryKeyParams.values()) {
			final BerkeleyIndexDb indexDb= new BerkeleyIndexDb(txn, _environment, _readOnly, secondaryKeyParam, false);
			_secondaryKeyDatabases.put(secondaryKeyParam.getKey().getName(), indexDb);
		}
		final DatabaseEntry key= new DatabaseEntry();
		final DatabaseEntry value= new DatabaseEntry();
		final Cursor cursor= _database.openCursor(txn, null);
		try {
			// getPrev on an unpositioned cursor returns the last record in key order, and its key
			// becomes the counter value. An empty database leaves the counter at 0, so the first
			// id issued is 1.
			final OperationStatus status = cursor.getPrev(key, value, LockMode.DEFAULT);
			if(status == OperationStatus.SUCCESS) {
				_idCounter.set(BerkeleyBindingUtil.bytesToLong(key.getData()));
			}
		} finally {
			BerkeleyDbUtil.safeClose(cursor);
		}
	}

	@Override
	public void close() {
		// The index handles are closed before the main database.
		for(BerkeleyIndexDb db : _secondaryKeyDatabases.values()) {
			IoUtil.safeClose(db);
		}
		IoUtil.safeClose(_primaryKeyDatabase);
		BerkeleyDbUtil.safeClose(_database);
	}

	/**
	 * Removes every index database and then the main database by name within txn, and forgets all
	 * parameters and handles; reopening needs new key parameters.
	 */
	public void drop(final Transaction txn) throws DatabaseException {
		for(BerkeleyKeyDbParam keyDbParam : _secondaryKeyParams.values()) {
			_environment.removeDatabase(txn, BerkeleyBindingUtil.getKeyDbName(keyDbParam));
		}
		_environment.removeDatabase(txn, BerkeleyBindingUtil.getKeyDbName(_primaryKeyParam));
		_environment.removeDatabase(txn, _dbName);
		_primaryKeyDatabase= null;
		_primaryKeyParam= null;
		_secondaryKeyDatabases.clear();
		_secondaryKeyParams.clear();
		_database= null;
	}

	public String getDbName() {
		return _dbName;
	}

	public BerkeleyKeyDbParam getPrimaryKeyParam() {
		return _primaryKeyParam;
	}

	public void setPrimaryKeyParam(final BerkeleyKeyDbParam keyDbParam) {
		_primaryKeyParam= keyDbParam;
	}

	public void addSecondaryKeyParam(final BerkeleyKeyDbParam keyDbParam) {
		_secondaryKeyParams.put(keyDbParam.getKey().getName(), keyDbParam);
	}

	public Map<String, BerkeleyKeyDbParam> getSecondaryKeyParams() {
		return _secondaryKeyParams;
	}

	/**
	 * Innerhalb einer Registry atomar hochzählender Wert. Achtung: Nicht für den gesamten Server, sondern nur für EINE Registry!
	 *
	 * @return der - innerhalb einer Registry - eindeutige Wert (atomar hochgezählt, ausgehend vom bereits hinterlegten Wert).
	 */
	public long getNextId() {
		return _idCounter.incrementAndGet();
	}

	public Database getDatabase() {
		return _database;
	}

	/**
	 * The primary index is matched by full key equality, and secondary indexes by name only; an
	 * unknown key returns null.
	 */
	public BerkeleyIndexDb getKeyDatabase(final Key<?> key) {
		if(_primaryKeyParam.getKey().equals(key)) {
			return _primaryKeyDatabase;
		}
		return _secondaryKeyDatabases.get(key.getName());
	}

	/**
	 * The parameter is registered as well, so a later drop also removes this index database.
	 */
	public BerkeleyIndexDb createSecondaryKeyDatabase(final Transaction txn, final Key<?> key) throws RegistryException {
		final BerkeleyKeyDbParam keyDbParam= new BerkeleyKeyDbParam(_dbName, key, false);
		addSecondaryKeyParam(keyDbParam);
		final BerkeleyIndexDb indexDb= new BerkeleyIndexDb(txn, _environment, _readOnly, keyDbParam, false);
		_secondaryKeyDatabases.put(key.getName(), indexDb);
		return indexDb;
	}

	/**
	 * Closes the open handle before removing the database by name; an unknown name does nothing.
	 */
	public void removeSecondaryKeyDatabase(final Transaction txn, final String name) throws DatabaseException {
		final BerkeleyIndexDb db= _secondaryKeyDatabases.remove(name);
		if(db != null) {
			IoUtil.safeClose(db);
		}
		final BerkeleyKeyDbParam keyDbParam= _secondaryKeyParams.remove(name);
		if(keyDbParam != null) {
			_environment.removeDatabase(txn, BerkeleyBindingUtil.getKeyDbName(keyDbParam));
		}
	}

	public void update(final Transaction txn, final ValueMap<?> valueMap, final ValueMap<?> oldValueMap) throws RegistryException {
		// The primary index goes first, so a changed or duplicate primary key throws before any
		// secondary index is written.
		_primaryKeyDatabase.update(txn, valueMap, oldValueMap);
		for(BerkeleyIndexDb db : _secondaryKeyDatabases.values()) {
			db.update(txn, valueMap, oldValueMap);
		}
	}

	public void delete(final Transaction txn, final ValueMap<?> valueMap) throws RegistryException {
		_primaryKeyDatabase.delete(txn, valueMap);
		for(BerkeleyIndexDb db : _secondaryKeyDatabases.values()) {
			db.delete(txn, valueMap);
		}
	}
}
