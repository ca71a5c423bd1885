/*
 * Maps the value of one key of a registry entry to the entry's numeric id, stored in its own
 * Berkeley DB JE database that serves either as a unique primary index or as a secondary index
 * allowing duplicate keys. The constructor opens the database at once. update and delete turn a
 * ValueMap into key bytes via getKeyEntry and write or remove the id, encoded as bytes, within the
 * caller's transaction. A primary index rejects a changed key and a key already held by another
 * id, while a secondary index skips entries whose key is missing or has the wrong type. close
 * releases the database handle.
 */
package de.galbevo.firstspirit.registry.backend.bdb;

import com.sleepycat.je.Cursor;
import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;
import com.sleepycat.je.Transaction;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.registry.DuplicateKeyException;
import de.galbevo.firstspirit.registry.Key;
import de.galbevo.firstspirit.registry.RegistryException;
import de.galbevo.firstspirit.registry.ValueMap;

import java.io.Closeable;

/**
 * Eine Datenbank, die einen Index in die einzelnen Datensätze weiterleitet.
 *
 *
 */
public class BerkeleyIndexDb implements Closeable {

	private static final Class<?> LOGGER= BerkeleyIndexDb.class;

	private final Environment _environment;

	private final BerkeleyKeyDbParam _keyParam;
	private final boolean _readOnly;
	private final boolean _primary;

	/**
	 * Set by open and nulled by close; the other methods dereference it, so they must not be
	 * called after close.
	 */
	private Database _database;

	public BerkeleyIndexDb(final Transaction txn, final Environment environment, final boolean readOnly, final BerkeleyKeyDbParam indexKey, final boolean primary) throws RegistryException {
		_environment= environment;
		_readOnly= readOnly;
		_keyParam= indexKey;
		_primary= primary;
		open(txn);
	}

	/**
	 * Writes the index entry for valueMap and, when oldValueMap (null for a new entry) yields a
	 * different key, first removes the old entry. keyEntry can be null only for a secondary index,
	 * because getKeyEntry throws for a primary index when the key is missing or mistyped.
	 */
	public void update(final Transaction txn, final ValueMap<?> valueMap, final ValueMap<?> oldValueMap) throws RegistryException {
		DatabaseEntry keyEntry= getKeyEntry(valueMap);
		DatabaseEntry oldKeyEntry= null;
		if (oldValueMap != null) {
			oldKeyEntry= getKeyEntry(oldValueMap);
		}
		if (oldKeyEntry != null) {
			assert oldValueMap != null;
			if (!oldKeyEntry.equals(keyEntry)) {
				if (_primary) {
					// Thrown before anything is written, so a primary index is never left with a
					// changed key.
					throw new RegistryException("Primary key is not mutable! " + '(' + "db=" + _keyParam.getDbName() + ", key=" + _keyParam.getKey().getName() + ", value=" + valueMap.get(getKey().getName()) + ')');
				}
				// from secondary key in db
				delete(txn, oldKeyEntry, valueMap.getId());
			}
		}
		if (keyEntry != null) {
			try {
				// The id is stored as the record data, so a lookup by key value yields the id of
				// the registry entry.
				final DatabaseEntry valueEntry= new DatabaseEntry(BerkeleyBindingUtil.longToBytes(valueMap.getId()));
				if (_primary) {
					// putNoOverwrite returns KEYEXIST instead of replacing, which also happens on
					// every update that keeps the primary key; the stored id is read back, and
					// only a different id counts as a duplicate. Example: key "a" is held by id 7,
					// and saving id 9 with key "a" throws DuplicateKeyException carrying 7 and 9.
					final OperationStatus status= _database.putNoOverwrite(txn, keyEntry, valueEntry);
					if(status.equals(OperationStatus.KEYEXIST)) {
						final long id= getId(txn, keyEntry);
						if (id != valueMap.getId()) {
							throw new DuplicateKeyException("Duplicate primary key! " + '(' + _keyParam.getDbName() + ", key=" + _keyParam.getKey().getName() + ", value=" + valueMap.get(getKey().getName()) + ", id1=" + valueMap.getId() + ", id2=" + id + ')', id, valueMap.getId());
						}
					}
					else if(!status.equals(OperationStatus.SUCCESS)) {
						throw new RegistryException("Unexpected OperationStatus: " + status);
					}
				}
				else {
					// Secondary indexes are opened with sorted duplicates, so one key may map to
					// many ids; KEYEXIST here means this exact key/id pair is already stored and
					// is treated as success.
					final OperationStatus status= _database.putNoDupData(txn, keyEntry, valueEntry);
					if(!status.equals(OperationStatus.SUCCESS) && !status.equals(OperationStatus.KEYEXIST)) {
						throw new RegistryException("Unexpected OperationStatus: " + status);
					}
				}
			} catch (DatabaseException e) {
				throw BerkeleyDbUtil.wrapDatabaseException(e);
			}
		}
	}

	/**
	 * A null key entry (a secondary index with no usable key) makes the delete a no-op.
	 */
	public void delete(final Transaction txn, final ValueMap<?> valueMap) throws RegistryException {
		final DatabaseEntry keyEntry= getKeyEntry(valueMap);
		delete(txn, keyEntry, valueMap.getId());
	}

	/**
	 * A primary key identifies one record, so deleting by key is enough and NOTFOUND is tolerated.
	 * Other ids may share a secondary key, so getSearchBoth positions the cursor on the exact
	 * key/id pair and deletes only that pair; a missing pair is ignored.
	 */
	void delete(final Transaction txn, final DatabaseEntry keyEntry, final long id) throws RegistryException {
		if (keyEntry != null) {
			try {
				if (_primary) {
					final OperationStatus status= _database.delete(txn, keyEntry);
					if (!OperationStatus.SUCCESS.equals(status) && !OperationStatus.NOTFOUND.equals(status)) {
						throw new RegistryException("Unexpected OperationStatus: " + status);
					}
				}
				else {
					final DatabaseEntry valueEntry= new DatabaseEntry(BerkeleyBindingUtil.longToBytes(id));
					Cursor cursor= null;
					try {
						cursor= _database.openCursor(txn, CursorConfig.DEFAULT);
						if (cursor.getSearchBoth(keyEntry, valueEntry, LockMode.DEFAULT).equals(OperationStatus.SUCCESS)) {
							final OperationStatus status= cursor.delete();
							if (!OperationStatus.SUCCESS.equals(status)) {
								throw new RegistryException("Unexpected OperationStatus: " + status);
							}
						}
					} finally {
						// Runs even when the search or delete throws, so no cursor is left open on
						// the database.
						BerkeleyDbUtil.safeClose(cursor);
					}
				}
			} catch (DatabaseException e) {
				throw BerkeleyDbUtil.wrapDatabaseException(e);
			}
		}
	}

	/**
	 * Reads the id stored under keyEntry; an absent key is an error, because update calls this
	 * only after putNoOverwrite has reported the key as present.
	 */
	long getId(final Transaction txn, final DatabaseEntry keyEntry) throws RegistryException {
		try {
			final DatabaseEntry valueEntry= new DatabaseEntry();
			final OperationStatus status= _database.get(txn, keyEntry, valueEntry, LockMode.DEFAULT);
			if (!OperationStatus.SUCCESS.equals(status)) {
				throw new RegistryException("Unexpected OperationStatus: " + status);
			}
			return BerkeleyBindingUtil.bytesToLong(valueEntry.getData());
		}
		catch(DatabaseException e) {
			throw BerkeleyDbUtil.wrapDatabaseException(e);
		}
	}

	public Key<?> getKey() {
		return _keyParam.getKey();
	}

	public Database getDb() {
		return _database;
	}

	@Override
	public void close() {
		BerkeleyDbUtil.safeClose(_database);
		_database= null;
	}

	/**
	 * Returns encoded key bytes only when valueMap holds a value of the key's declared type.
	 * Otherwise a primary index throws, and a secondary index returns null; it logs a warning only
	 * when a value is present but mistyped, so an absent optional key stays silent.
	 */
	DatabaseEntry getKeyEntry(final ValueMap<?> valueMap) throws RegistryException {
		final Object obj= valueMap.get(getKey().getName());
		if (obj != null && getKey().getType().isInstance(obj)) {
			return new DatabaseEntry(BerkeleyBindingUtil.keyToBytes(getKey(), obj));
		}
		if (_primary) {
			throw new RegistryException(getKeyTypeWarningMessage(valueMap, obj));
		}
		if (obj != null) {
			Logging.logWarning(getKeyTypeWarningMessage(valueMap, obj), LOGGER);
		}
		return null;
	}

	/**
	 * In read-only mode creation is disabled, so a missing index database fails to open instead of
	 * being created. Duplicates are enabled exactly for secondary indexes, and the transactional
	 * flag follows the environment.
	 */
	void open(final Transaction txn) throws RegistryException {
		try {
			final DatabaseConfig config= new DatabaseConfig();
			config.setReadOnly(_readOnly);
			config.setAllowCreate(!_readOnly);
			config.setSortedDuplicates(!_primary);
			config.setTransactional(_environment.getConfig().getTransactional());
			_database= _environment.openDatabase(txn, BerkeleyBindingUtil.getKeyDbName(_keyParam), config);
		} catch (DatabaseException e) {
			throw BerkeleyDbUtil.wrapDatabaseException(e);
		}
	}

	/**
	 * Names the database, the offending key and value, and the entry's primary key and value so
	 * the record can be located, then the expected type against the actual type, or notes that the
	 * value is null.
	 */
	String getKeyTypeWarningMessage(final ValueMap<?> valueMap, final Object value) {
		final StringBuilder sb= new StringBuilder();
		sb.append("Key type mismatch in database ").append(_keyParam.getDbName()).append(" for: ");
		sb.append(getKey().getName()).append('=').append(value);
		sb.append(", (").append(valueMap.getPrimaryKey().getName()).append('=').append(valueMap.getPrimaryKeyValue()).append(')');
		if (value != null) {
			sb.append(", expected type '").append(getKey().getType().getSimpleName()).append("', but is '").append(value.getClass().getSimpleName()).append('\'');
		}
		else {
			sb.append(", expected type '").append(getKey().getType().getSimpleName()).append("', but value is null");
		}
		return sb.toString();
	}
}
