/*
 * Maps strings to integer ids and back through two Berkeley DB databases in one environment, one
 * keyed by the string bytes and one keyed by the id bytes. Both public lookups go through
 * hard-referencing caching factories whose loaders read the databases. A string with no id yet is
 * given the next counter value, written first to the string-to-id database and then to the reverse
 * one. The counter is seeded in openDbs from the last key of the id-to-string database, so openDbs
 * must run before any new id is handed out. RegistryException is carried through the caches as the
 * private LoadException and unwrapped again in the public lookups.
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

import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.CachingFactory;
import de.galbevo.firstspirit.registry.RegistryException;

import java.io.Closeable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * De/serializes strings as integers.
 *
 */
public class BerkeleyStringDb implements Closeable {

    static final String STRING2ID_DB_NAME = "berkeleyRegistry#stringLookupDb";
    static final String ID2STRING_DB_NAME = "berkeleyRegistry#stringLookupDbIndex";

    private final Environment _environment;
    private final boolean _readOnly;

    /**
     * Holds the last id handed out and is incremented before use, so an empty store gives its
     * first string the id 1.
     */
    private final AtomicInteger _idCounter;
    private Database _string2IdDb;
    private Database _id2StringDb;

    private final CachingFactory<String, Integer> _string2id;
    private final CachingFactory<Integer, String> _id2string;

    public BerkeleyStringDb(final Environment environment, final boolean readOnly) throws RegistryException {
        _environment = environment;
        _readOnly = readOnly;
        _idCounter = new AtomicInteger();

        // The loader rethrows RegistryException as the unchecked LoadException, which lookupString
        // unwraps back into the checked exception.
        _id2string = CachingFactory.create(new UnaryFunction<String, Integer>() {
            @Override
            public String invoke(Integer id) {
                try {
                    return loadString(id);
                } catch (RegistryException e) {
                    throw new LoadException(e);
                }
            }
        }, CachingFactory.ValueCreationStrategy.PREVENT_DUPLICATE_CREATION, CacheType.HARD);

        _string2id = CachingFactory.create(new UnaryFunction<Integer, String>() {
            @Override
            public Integer invoke(String string) {
                try {
                    return loadId(string);
                } catch (RegistryException e) {
                    throw new LoadException(e);
                }
            }
        }, CachingFactory.ValueCreationStrategy.PREVENT_DUPLICATE_CREATION, CacheType.HARD);

        openDbs();
    }

    /**
     * @param id The id to deserialize
     * @return The associated string of the id
     * @throws RegistryException
     */
    public String lookupString(int id) throws RegistryException {
        try {
            return _id2string.get(id);
        } catch (LoadException e) {
            // The cast holds because LoadException can only be built with a RegistryException as
            // its cause.
            throw (RegistryException) e.getCause();
        }
    }

    /**
     * @param string The string to serialize
     * @return The associated id of the string
     * @throws RegistryException
     */
    public int lookupId(String string) throws RegistryException {
        try {
            return _string2id.get(string);
        } catch (LoadException e) {
            throw (RegistryException) e.getCause();
        }
    }

    private String loadString(int id) throws RegistryException {
        // The key must use the same int encoding that storeId used when it wrote the reverse
        // entry, or the lookup finds nothing.
        final DatabaseEntry key = new DatabaseEntry(BerkeleyBindingUtil.intToBytes(id));
        final DatabaseEntry data = new DatabaseEntry();
        try {
            final OperationStatus status = _id2StringDb.get(null, key, data, LockMode.DEFAULT);
            // Any status other than SUCCESS is an error; a missing id gets its own message.
            if (!status.equals(OperationStatus.SUCCESS)) {
                if (status.equals(OperationStatus.NOTFOUND)) {
                    throw new RegistryException("String with id " + id + " not found!");
                } else {
                    throw new RegistryException("Unexpected OperationStatus: " + (status));
                }
            }
            return BerkeleyBindingUtil.bytesToString(data.getData());
        } catch (final DatabaseException e) {
            throw BerkeleyDbUtil.wrapDatabaseException(e);
        }
    }

    private int loadId(String string) throws RegistryException {
        final DatabaseEntry key = new DatabaseEntry(BerkeleyBindingUtil.stringToBytes(string));
        final DatabaseEntry data = new DatabaseEntry();

        try {
            OperationStatus status;
            // Reads the id, and on NOTFOUND claims a new one and inserts it without overwriting.
            // If a concurrent insert of the same string wins (KEYEXIST), the loop reads again and
            // returns that id. The claimed counter value is not reused, so ids can have gaps.
            do {
                status = _string2IdDb.get(null, key, data, LockMode.DEFAULT);

                if (OperationStatus.SUCCESS.equals(status)) {
                    return BerkeleyBindingUtil.bytesToInt(data.getData());
                }

                if (!OperationStatus.NOTFOUND.equals(status)) {
                    throw new RegistryException("Unexpected OperationStatus: " + status);
                }

                // try to store new key
                final int newId = _idCounter.incrementAndGet();
                data.setData(BerkeleyBindingUtil.intToBytes(newId));
                if (storeId(key, data)) {
                    return newId;
                }

                // starting again
            } while (true);
        } catch (final DatabaseException e) {
            throw BerkeleyDbUtil.wrapDatabaseException(e);
        }
    }

    /**
     * Returns false and writes nothing when the string already has an id. Otherwise it writes
     * string to id, then id to string, and returns true.
     */
    private boolean storeId(final DatabaseEntry key, final DatabaseEntry data) throws DatabaseException, RegistryException {
        OperationStatus status;
        status = _string2IdDb.putNoOverwrite(null, key, data);
        if (OperationStatus.KEYEXIST.equals(status)) {
            return false;
        }

        if (!OperationStatus.SUCCESS.equals(status)) {
            throw new RegistryException("Unexpected OperationStatus: " + (status));
        }

        // The entries are swapped here, so the id bytes become the key and the string bytes the
        // value.
        status = _id2StringDb.putNoOverwrite(null, data, key);
        if (!OperationStatus.SUCCESS.equals(status)) {
            throw new RegistryException("Unexpected OperationStatus: " + (status));
        }

        return true;
    }

    @Override
    public void close() {
        BerkeleyDbUtil.safeClose(_string2IdDb);
        _string2IdDb = null;
        BerkeleyDbUtil.safeClose(_id2StringDb);
        _id2StringDb = null;
    }

    /**
     * Both databases get the same settings: non-transactional, no duplicate keys, and created only
     * when writable. A read-only open therefore needs them to exist already.
     */
    void openDbs() throws RegistryException {
        try {
            final DatabaseConfig stringDbConfig = new DatabaseConfig();
            stringDbConfig.setTransactional(false);
            stringDbConfig.setReadOnly(_readOnly);
            stringDbConfig.setAllowCreate(!_readOnly);
            stringDbConfig.setSortedDuplicates(false);
            _string2IdDb = _environment.openDatabase(null, STRING2ID_DB_NAME, stringDbConfig);

            final DatabaseConfig indexDbConfig = new DatabaseConfig();
            indexDbConfig.setTransactional(false);
            indexDbConfig.setReadOnly(_readOnly);
            indexDbConfig.setAllowCreate(!_readOnly);
            indexDbConfig.setSortedDuplicates(false);
            _id2StringDb = _environment.openDatabase(null, ID2STRING_DB_NAME, indexDbConfig);

            // cache the highest id in use
            final DatabaseEntry key = new DatabaseEntry();
            final DatabaseEntry value = new DatabaseEntry();

            Cursor cursor = null;
            try {
                cursor = _id2StringDb.openCursor(null, CursorConfig.DEFAULT);
                // On a fresh cursor getPrev moves to the last record, meaning the greatest key in
                // the database's byte order. On an empty database it returns NOTFOUND and the
                // counter stays at 0.
                final OperationStatus status = cursor.getPrev(key, value, LockMode.DEFAULT);

                if (status.equals(OperationStatus.SUCCESS)) {
                    // For example, if the last key holds id 42, the next new string gets 43.
                    _idCounter.set(BerkeleyBindingUtil.bytesToInt(key.getData()));
                }
            } finally {
                // Runs even when getPrev throws; the cursor is still null if openCursor failed.
                BerkeleyDbUtil.safeClose(cursor);
            }
        } catch (final DatabaseException e) {
            throw BerkeleyDbUtil.wrapDatabaseException(e);
        }
    }

    int getStringIdCounter() {
        return _idCounter.get();
    }

    /**
     * Unchecked wrapper that lets RegistryException pass through the cache loaders. Its
     * constructor accepts only RegistryException.
     */
    private static class LoadException extends RuntimeException {

        private static final long serialVersionUID = 8726841190279955456L;

        LoadException(RegistryException cause) {
            super(cause);
        }
    }
}
