/*
 * Stores file records and access control lists in a Berkeley DB JE entity store in a given home
 * directory, keyed by file path and by ACL id, with secondary indices from files to their ACL id
 * and their last-update timestamp. open configures a non-transactional, shared-cache environment,
 * and _open then builds the store and indices, migrates an incompatible store from a renamed
 * backup directory, and starts the cache wrapper, cleaner and MBean. Public reads and writes go
 * through readLock or writeLock and then unlock, which use an optional read-write lock and sync
 * the environment whenever a write lock is released. Deleting files or giving them another ACL
 * removes ACLs that no file references, except the shared empty ACL.
 */
package de.galbevo.firstspirit.acl.bdb;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.je.LockMode;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.SecondaryIndex;
import com.sleepycat.persist.StoreConfig;
import com.sleepycat.persist.evolve.IncompatibleClassException;
import com.sleepycat.persist.evolve.Mutations;
import com.sleepycat.persist.evolve.Renamer;
import com.sleepycat.persist.raw.RawObject;
import com.sleepycat.persist.raw.RawStore;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.acl.Acl;
import de.galbevo.firstspirit.acl.Activity;
import de.galbevo.firstspirit.acl.db.AclDbDelegate;
import de.galbevo.firstspirit.common.FilenameCleaner;
import de.galbevo.firstspirit.manager.SharedCacheManager;
import de.galbevo.firstspirit.service.permission.Priority;
import de.galbevo.firstspirit.storage.StorageException;
import de.galbevo.firstspirit.storage.bdb.BerkeleyDplUtil;
import de.galbevo.storage.bdb.BerkeleyCleaner;
import de.galbevo.storage.bdb.BerkeleyDbCache;
import de.galbevo.storage.bdb.BerkeleyDbException;
import de.galbevo.storage.bdb.BerkeleyDbUtil;
import de.galbevo.storage.bdb.BerkeleyMBean;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * BerkeleyDb based implementation of the AccessControlDb.
 */
public class BerkeleyAccessControlDb implements AclDbDelegate {

  private static final Class<?> LOGGER = BerkeleyAccessControlDb.class;

  private final boolean _readOnly;
  /**
   * Lock timeouts in seconds. A read timeout of 0 means reads take no lock, and whenever _lock
   * exists the write timeout is positive.
   */
  private final int _readLockTimeoutSeconds;
  private final int _writeLockTimeoutSeconds;
  private final File _homeDir;
  private final SharedCacheManager _sharedCacheManager;

  /**
   * Null when neither timeout was positive. In that case readLock and writeLock return null and
   * every operation runs without locking.
   */
  private final ReadWriteLock _lock;
  /**
   * Set true only at the end of a successful _open, and cleared first thing in close.
   */
  private boolean _open;

  private Environment _environment;
  private EntityStore _store;
  private PrimaryIndex<String, FileEntity> _fileByPath; // PRIMARY
  private PrimaryIndex<Long, AclEntity> _aclById; // PRIMARY
  /**
   * Both secondary indices are keyed on FileEntity fields ("_acl" and "_lastUpdate") over the path
   * primary index, so writes to _fileByPath keep them current.
   */
  private SecondaryIndex<Long, String, FileEntity> _fileByAcl;
  private SecondaryIndex<Long, String, FileEntity> _fileByTimestamp;

  /**
   * Filled lazily by getEmptyAcl. Its id belongs to the one ACL that the unused-ACL cleanup never
   * deletes.
   */
  private Acl _emptyAcl;

  private BerkeleyDbCache _cache;
  private BerkeleyCleaner _cleaner;
  private BerkeleyMBean _mBean;

  public BerkeleyAccessControlDb(File homeDir, boolean readOnly, int readLockTimeoutSeconds, int writeLockTimeoutSeconds,
      SharedCacheManager sharedCacheManager) {
    // The directory must already exist; it is only re-created here during migration in _open.
    if (!homeDir.exists() || !homeDir.isDirectory()) {
      throw new IllegalArgumentException("Not a directory: " + homeDir);
    }
    _homeDir = homeDir;
    _readOnly = readOnly;
    _sharedCacheManager = sharedCacheManager;
    // A non-positive value counts as not provided. Example: read 10 and write 0 give read 10 and
    // write 10; read 0 and write 30 give read 0 (reads unlocked) and write 30; both 0 give no lock
    // object at all.
    final boolean readLockTimeoutProvided = readLockTimeoutSeconds > 0;
    final boolean writeLockTimeoutProvided = writeLockTimeoutSeconds > 0;
    if (readLockTimeoutProvided || writeLockTimeoutProvided) {
      _lock = new ReentrantReadWriteLock();
      if (!writeLockTimeoutProvided) {
        _readLockTimeoutSeconds = readLockTimeoutSeconds;
        _writeLockTimeoutSeconds = _readLockTimeoutSeconds;
      }
      else if (!readLockTimeoutProvided) {
        _readLockTimeoutSeconds = 0;
        _writeLockTimeoutSeconds = writeLockTimeoutSeconds;
      }
      else {
        _readLockTimeoutSeconds = readLockTimeoutSeconds;
        _writeLockTimeoutSeconds = writeLockTimeoutSeconds;
      }
      Logging.logInfo("Using write locks for database modifications, timeout time is " + getDurationString(_writeLockTimeoutSeconds), LOGGER);
      if (readLockTimeoutProvided) {
        Logging.logInfo("Using read locks for database requests, timeout time is " + getDurationString(_readLockTimeoutSeconds), LOGGER);
      }
      else {
        Logging.logInfo("Using no read locks for database requests", LOGGER);
      }
    }
    else {
      _lock = null;
      _readLockTimeoutSeconds = 0;
      _writeLockTimeoutSeconds = 0;
      Logging.logDebug("No usage of read and write locks for database requests", LOGGER);
    }
  }

  /**
   * Example: 1 gives "1 second" and 90 gives "90 seconds". 300 exceeds 120, so it is converted to
   * 300000 ms and formatted by StringUtil.
   */
  private static String getDurationString(long seconds) {
    if (seconds == 1) {
      return "1 second";
    }
    if (seconds > 120) {
      return StringUtil.getDurationString(TimeUnit.SECONDS.toMillis(seconds));
    }
    return seconds + " seconds";
  }

  @Override
  public void open() throws StorageException {
    try {
      EnvironmentConfig envConfig = new EnvironmentConfig();
      StoreConfig storeConfig = new StoreConfig();
      // Renamers map stored class names and versions to the current entity classes so existing
      // data can still be read. The File renamer applies to version 3 of the stored class; the
      // others apply to version 0.
      Mutations mutations = new Mutations();
      mutations.addRenamer(new Renamer("de.galbevo.firstspirit.acl.Acl", 0, AclEntity.class.getName()));
      mutations.addRenamer(new Renamer("de.galbevo.firstspirit.acl.Activity", 0, ActivityPersistent.class.getName()));
      mutations.addRenamer(new Renamer("de.galbevo.firstspirit.acl.File", 3, FileEntity.class.getName()));
      storeConfig.setMutations(mutations);

      // Environment
      BerkeleyDbUtil.setEnvironmentDefaults(envConfig);
      BerkeleyCleaner.setConfig(envConfig);
      // A shared cache lets several JE environments in the process draw on one cache.
      envConfig.setSharedCache(true);

      // Without transactions, every put and delete below passes a null transaction, and durability
      // comes from the explicit sync calls in unlock and close.
      envConfig.setTransactional(false);
      storeConfig.setTransactional(false);

      envConfig.setTxnNoSync(true);
      envConfig.setReadOnly(_readOnly);
      storeConfig.setReadOnly(_readOnly);

      // Store flags
      envConfig.setAllowCreate(true);
      storeConfig.setAllowCreate(!_readOnly);

      _open(envConfig, storeConfig);
    }
    catch (DatabaseException e) {
      throw new StorageException("AccessControlDb error - " + e, e);
    }
  }

  private void _open(EnvironmentConfig envConfig, StoreConfig storeConfig) throws DatabaseException {
    RawStore rawStore = null;
    _environment = BerkeleyDbUtil.openEnvironment(_homeDir, envConfig);
    try {
      _store = new EntityStore(_environment, "AccessControlDb", storeConfig);
    }
    catch (IncompatibleClassException e) {
      // Migration path: the current classes do not match the stored format even with the renamers.
      // The old data is moved aside and copied record by record into a fresh store.
      Logging.logWarning("Incompatible db format - " + e, e, LOGGER);

      // Stop original environment
      _environment.close();

      // Rename directory to "<home>_<milliseconds>"
      String path = _homeDir.getPath();
      // Example: home /data/acl becomes /data/acl_<current millis>, and that directory stays
      // behind as the backup after conversion.
      String rawPath = path + '_' + System.currentTimeMillis();
      File rawDir = new File(rawPath);
      // If the rename fails, the environment is already closed and open fails with
      // IllegalStateException.
      if (!_homeDir.renameTo(rawDir)) {
        throw new IllegalStateException("Unable to rename directory " + _homeDir + " to " + rawDir);
      }
      // Try opening raw store (may throw exception again)
      rawStore = new RawStore(new Environment(rawDir, BerkeleyDbUtil.newDefaultEnvironmentConfig()), "AccessControlDb", new StoreConfig());
      Logging.logWarning("Trying raw db conversion, backup created: " + rawDir.getPath(), LOGGER);

      // Re-create original directory
      if (!_homeDir.exists() && !_homeDir.mkdirs()) {
        throw new IllegalStateException("Unable to create directory " + _homeDir);
      }
      // The fresh store is opened with the caller's configs, while the raw backup store above uses
      // default settings and reads records as RawObject.
      _environment = new Environment(_homeDir, envConfig);
      _store = new EntityStore(_environment, "AccessControlDb", storeConfig);
    }
    // Primary indices
    _fileByPath = _store.getPrimaryIndex(String.class, FileEntity.class);
    _aclById = _store.getPrimaryIndex(Long.class, AclEntity.class);

    // Secondary indices
    _fileByAcl = _store.getSecondaryIndex(_fileByPath, Long.class, "_acl");
    _fileByTimestamp = _store.getSecondaryIndex(_fileByPath, Long.class, "_lastUpdate");

    // Convert data
    if (rawStore != null) {
      // Conversion must run after the indices exist because it writes through _aclById and
      // _fileByPath. The raw store's environment is fetched before the store closes so that it can
      // be closed as well.
      convertRawStore(rawStore);
      Environment env = rawStore.getEnvironment();
      rawStore.close();
      env.close();
    }

    // Setup cache
    _cache = new BerkeleyDbCache("AccessControlDb(" + FilenameCleaner.makeCleanWithoutCaseChange(_homeDir.getPath()) + ')', "BerkeleyDb", _homeDir, _environment);

    // Cleaner
    _cleaner = new BerkeleyCleaner(_environment, _homeDir);
    // The cleaner and MBean share this environment and are closed before it in close, through
    // safeClose.
    _cleaner.start();

    _mBean = new BerkeleyMBean(_environment, _homeDir, _cleaner);
    _mBean.register();

    // Registers this object, whose cache methods delegate to _cache, so _cache must already be
    // assigned.
    if (_sharedCacheManager != null) {
      _sharedCacheManager.addSharedCache(this);
    }
    _open = true;
  }

  /**
   * Copies ACLs before files, reading each old class under its stored class name. Objects that
   * convert to null are skipped, and field names unknown to the current classes are collected for
   * a single warning.
   */
  private void convertRawStore(RawStore rawStore) throws DatabaseException {
    long fileCount = 0, aclCount = 0;
    Set<String> unknownFields = new HashSet<String>();

    // Convert Acl raw objects
    PrimaryIndex<Object, RawObject> rawAclIndex = rawStore.getPrimaryIndex(Acl.class.getName());
    EntityCursor<RawObject> cursor = rawAclIndex.entities();
    try {
      for (RawObject rawObj : cursor) {
        AclEntity acl = (AclEntity) BerkeleyDplUtil.convertRawObject(unknownFields, rawObj);
        if (acl != null) {
          _aclById.put(acl);
          aclCount++;
        }
      }
    }
    finally {
      cursor.close();
    }
    // Convert File raw objects
    PrimaryIndex<Object, RawObject> rawFileIndex = rawStore.getPrimaryIndex(de.galbevo.firstspirit.acl.File.class.getName());
    cursor = rawFileIndex.entities();
    try {
      for (RawObject rawObj : cursor) {
        FileEntity file = (FileEntity) BerkeleyDplUtil.convertRawObject(unknownFields, rawObj);
        if (file != null) {
          _fileByPath.put(file);
          fileCount++;
        }
      }
    }
    finally {
      cursor.close();
    }
    // Joins names with commas in set order; for example {a, b} logs "Unknown fields: a, b".
    if (!unknownFields.isEmpty()) {
      StringBuilder sb = new StringBuilder();
      for (String field : unknownFields) {
        if (sb.length() > 0) {
          sb.append(", ");
        }
        sb.append(field);
      }
      Logging.logWarning("Unknown fields: " + sb, LOGGER);
    }
    Logging.logWarning("Converted " + fileCount + " File objects and " + aclCount + " Acl objects", LOGGER);
  }

  @Override
  public boolean isOpen() {
    return _open;
  }

  @Override
  public void close() {
    // Marked closed first so that isOpen reports false while teardown runs.
    _open = false;

    // The cache wrapper, MBean and cleaner are closed before the store and environment they were
    // built on.
    IoUtil.safeClose(_cache, _mBean, _cleaner);

    if (_sharedCacheManager != null) {
      _sharedCacheManager.removeSharedCache(this);
    }
    _mBean = null;
    _cleaner = null;
    // Unused ACLs are removed before the store closes, and the environment is synced before it
    // closes. Failures are logged, not thrown, and the field then stays set.
    if (_store != null) {
      try {
        cleanUp(); // Clean up
        _store.close();
        _store = null;
      }
      catch (DatabaseException | StorageException dbe) {
        Logging.logError("Error closing store - " + dbe, dbe, LOGGER);
      }
    }
    if (_environment != null) {
      try {
        sync(); // Sync
        _environment.close();
        _environment = null;
      }
      catch (DatabaseException | StorageException dbe) {
        Logging.logError("Error closing environment - " + dbe, dbe, LOGGER);
      }
    }
  }

  @Override
  public void clear() throws StorageException {
    Logging.logInfo("Deleting AccessControlDb in directory '" + _homeDir + '\'', LOGGER);

    // Close environment and stores
    IoUtil.safeClose(this);

    // Delete all files
    File[] files = _homeDir.listFiles();
    // listFiles returns null on an I/O error; nothing is deleted then, and open still runs. Only
    // the directory's contents are removed, so open finds the home directory in place.
    if (files != null) {
      for (File file : files) {
        IoUtil.deleteTree(file);
      }
    }

    // Re-open
    open();
  }

  private void cleanUp() throws DatabaseException, StorageException {
    // Nothing is deleted in read-only or memory-only environments, or once the store is gone.
    if (_store == null || !isPersistentWrite()) {
      return;
    }
    Lock lock = writeLock();
    try {
      _deleteUnusedAcls();
    }
    catch (DatabaseException | StorageException dbe) {
      // Errors are only logged so that close can go on to close the store.
      Logging.logWarning("Database clean up error - " + dbe, dbe, LOGGER);
    }
    finally {
      unlock(lock);
    }
  }

  private void sync() throws DatabaseException, StorageException {
    if (_environment == null || !isPersistentWrite()) {
      return;
    }
    Lock lock = writeLock();
    try {
      // Runs log cleaning and then writes everything to disk while the write lock is held.
      _environment.cleanLog();
      _environment.sync();
    }
    catch (DatabaseException | StorageException dbe) {
      Logging.logWarning("Database sync error - " + dbe, dbe, LOGGER);
    }
    finally {
      unlock(lock);
    }
  }

  private boolean isPersistentWrite() throws DatabaseException {
    // False when the environment is closed, read-only, or configured with je.log.memOnly set to
    // true. In those cases no locks are taken, and cleanUp and sync do nothing.
    return _environment != null && !_readOnly && !"true".equalsIgnoreCase(_environment.getConfig().getConfigParam("je.log.memOnly"));
  }

  @Override
  protected void finalize() throws Throwable {
    // Runs close when the object is collected; a store and environment already nulled by an
    // earlier close are skipped.
    close();
    super.finalize();
  }

  @Override
  public de.galbevo.firstspirit.acl.File getFile(String path) throws StorageException {
    try {
      // Lock errors leave readLock as StorageException; only database errors from the lookup are
      // wrapped here.
      Lock lock = readLock();
      try {
        // A path that is not stored yields null through toFile.
        return toFile(_fileByPath.get(null, path, LockMode.READ_COMMITTED));
      }
      finally {
        unlock(lock);
      }
    }
    catch (DatabaseException e) {
      throw new StorageException("AccessControlDb error - " + e, e);
    }
  }

  @Override
  public de.galbevo.firstspirit.acl.File createFile(String path, long elementId, String elementUid, String elementTag, long length,
      long lastModified, long crc32, long acl, long lastUpdate) throws StorageException {
    // The entity is built before the lock is taken, so the lock is held only for the insert.
    FileEntity file = new FileEntity();
    file.setPath(path);
    file.setElementId(elementId);
    file.setElementUid(elementUid);
    file.setElementTag(elementTag);
    file.setLength(length);
    file.setLastModified(lastModified);
    file.setCrc32(crc32);
    file.setAcl(acl);
    file.touchLastUpdate(lastUpdate);
    Lock lock = writeLock();
    try {
      // putNoOverwrite returns false when the path is already stored. The existing record stays
      // unchanged, and the lock is still released in finally.
      if (!_fileByPath.putNoOverwrite(null, file)) {
        throw new IllegalArgumentException("File already exists: " + path);
      }
    }
    catch (DatabaseException e) {
      throw new StorageException("AccessControlDb error - " + e, e);
    }
    finally {
      unlock(lock);
    }
    return file.toFile();
  }

  @Override
  public de.galbevo.firstspirit.acl.File createFile(String path, long elementId, String elementUid, String elementTag, long length,
      long lastModified, long crc32, long lastUpdate) throws StorageException {
    // getEmptyAcl may take and release the write lock itself before the other createFile takes it
    // again.
    return createFile(path, elementId, elementUid, elementTag, length, lastModified, crc32, getEmptyAcl().getId(), lastUpdate);
  }

  @Override
  public void putFile(de.galbevo.firstspirit.acl.File file) throws StorageException {
    Lock lock = writeLock();
    try {
      // put returns the previous entity. The old ACL is checked after the new record is stored, so
      // the secondary index no longer counts this file. Example: moving a file from ACL 5 to ACL 7
      // deletes ACL 5 when no other file uses it.
      FileEntity oldFile = _fileByPath.put(null, FileEntity.fromFile(file));
      if (oldFile != null && oldFile.getAcl() != file.getAcl()) {
        deleteAclIfUnused(oldFile.getAcl());
      }
    }
    catch (DatabaseException e) {
      throw new StorageException("AccessControlDb error - " + e, e);
    }
    finally {
      unlock(lock);
    }
  }

  @Override
  public void deleteFile(de.galbevo.firstspirit.acl.File file) throws StorageException {
    Lock lock = writeLock();
    try {
      // The ACL checked is the one on the passed object, not the one on the stored record.
      _fileByPath.delete(null, file.getPath());
      deleteAclIfUnused(file.getAcl());
    }
    catch (DatabaseException e) {
      throw new StorageException("AccessControlDb error - " + e, e);
    }
    finally {
      unlock(lock);
    }
  }

  @Override
  public void deleteDir(String path) throws StorageException {
    Lock lock = writeLock();
    try {
      long time = System.currentTimeMillis();
      long deleteCount = 0;
      // No index covers path prefixes, so every file is scanned, and any path whose string starts
      // with the given one is removed through the cursor.
      try (EntityCursor<FileEntity> cursor = _fileByPath.entities(null, CursorConfig.READ_COMMITTED)) {
        for (FileEntity file : cursor) {
          if (file.getPath().startsWith(path)) {
            cursor.delete();
            deleteCount++;
          }
        }
      }
      if (Logging.isDebugEnabled(LOGGER)) {
        Logging.logDebug("Deleted " + deleteCount + " files in " + (System.currentTimeMillis() - time) + " ms (path=" + path + ')', LOGGER);
      }
      // Runs while this method still holds the write lock. The reentrant lock lets
      // deleteUnusedAcls acquire it again, and that inner unlock syncs before this one does.
      deleteUnusedAcls();
    }
    catch (DatabaseException e) {
      throw new StorageException("AccessControlDb error - " + e, e);
    }
    finally {
      unlock(lock);
    }
  }

  @Override
  public List<de.galbevo.firstspirit.acl.File> getFiles(Acl acl) throws StorageException {
    Lock lock = readLock();
    try {
      return _getFiles(acl);
    }
    finally {
      unlock(lock);
    }
  }

  private List<de.galbevo.firstspirit.acl.File> _getFiles(Acl acl) throws StorageException {
    try {
      final List<de.galbevo.firstspirit.acl.File> result = new ArrayList<>();
      // The subindex on the ACL id visits only files that reference that ACL.
      try (EntityCursor<FileEntity> cursor = _fileByAcl.subIndex(acl.getId()).entities(null, CursorConfig.READ_COMMITTED)) {
        for (FileEntity file : cursor) {
          result.add(file.toFile());
        }
      }
      return result;
    }
    catch (DatabaseException e) {
      throw new StorageException("AccessControlDb error - " + e, e);
    }
  }

  @Override
  public void deleteOldFiles(String pathPrefix, long timestamp) throws StorageException {
    Lock lock = writeLock();
    try {
      long time = System.currentTimeMillis();
      long deleteCount = 0;
      // Covers the lowest timestamp, inclusive, up to timestamp, exclusive, and a null prefix
      // matches every path. Example: with timestamp 1000, a file updated at 999 is deleted and one
      // updated at 1000 is kept.
      try (EntityCursor<FileEntity> cursor = _fileByTimestamp.entities(null, null, true, timestamp, false, CursorConfig.READ_COMMITTED)) {
        for (FileEntity file : cursor) {
          if (pathPrefix == null || file.getPath().startsWith(pathPrefix)) {
            cursor.delete();
            deleteCount++;
          }
        }
      }
      if (Logging.isDebugEnabled(LOGGER)) {
        Logging.logDebug("Deleted " + deleteCount + " files in " + (System.currentTimeMillis() - time) + " ms (pathPrefix=" + pathPrefix
            + ", timestamp=" + timestamp + ')', LOGGER);
      }
      deleteUnusedAcls();
    }
    catch (DatabaseException e) {
      throw new StorageException("AccessControlDb error - " + e, e);
    }
    finally {
      unlock(lock);
    }
  }

  @Override
  public List<de.galbevo.firstspirit.acl.File> getFiles(String pathPrefix, long timestamp) throws StorageException {
    final List<de.galbevo.firstspirit.acl.File> result = new ArrayList<>();
    Lock lock = readLock();
    try {
      // The complementary range: timestamp inclusive with no upper bound. With 1000, a file
      // updated at 1000 is returned and one updated at 999 is not.
      try (EntityCursor<FileEntity> cursor = _fileByTimestamp.entities(null, timestamp, true, null, true, CursorConfig.READ_COMMITTED)) {
        for (FileEntity file : cursor) {
          if (pathPrefix == null || file.getPath().startsWith(pathPrefix)) {
            result.add(file.toFile());
          }
        }
      }
    }
    catch (DatabaseException e) {
      throw new StorageException("AccessControlDb error - " + e, e);
    }
    finally {
      unlock(lock);
    }
    return result;
  }

  @Override
  public List<de.galbevo.firstspirit.acl.File> getFiles(long elementId) throws StorageException {
    final List<de.galbevo.firstspirit.acl.File> result = new ArrayList<>();
    Lock lock = readLock();
    try {
      // Element id has no index, so every file is scanned and compared.
      try (EntityCursor<FileEntity> cursor = _fileByPath.entities(null, CursorConfig.READ_COMMITTED)) {
        for (FileEntity file : cursor) {
          if (file.getElementId() == elementId) {
            result.add(file.toFile());
          }
        }
      }
    }
    catch (DatabaseException e) {
      throw new StorageException("AccessControlDb error - " + e, e);
    }
    finally {
      unlock(lock);
    }
    return result;
  }

  @Override
  public Acl getAcl(long id) throws StorageException {
    Lock lock = readLock();
    try {
      // An id that is not stored yields null through toAcl.
      return toAcl(_aclById.get(null, id, LockMode.READ_COMMITTED));
    }
    catch (DatabaseException e) {
      throw new StorageException("AccessControlDb error - " + e, e);
    }
    finally {
      unlock(lock);
    }
  }

  @Override
  public boolean containsAcl(long id) throws StorageException {
    Lock lock = readLock();
    try {
      return _aclById.contains(null, id, LockMode.READ_COMMITTED);
    }
    catch (DatabaseException e) {
      throw new StorageException("AccessControlDb error - " + e, e);
    }
    finally {
      unlock(lock);
    }
  }

  @Override
  public List<Acl> getAcls() throws StorageException {
    final List<Acl> result = new ArrayList<>();
    Lock lock = readLock();
    try {
      try (EntityCursor<AclEntity> cursor = _aclById.entities(null, CursorConfig.READ_COMMITTED)) {
        for (AclEntity acl : cursor) {
          result.add(acl.toAcl());
        }
      }
    }
    catch (DatabaseException e) {
      throw new StorageException("AccessControlDb error - " + e, e);
    }
    finally {
      unlock(lock);
    }
    return result;
  }

  @Override
  public Acl getEmptyAcl() throws StorageException {
    // Checked without the lock first so that later calls skip locking, then checked again after
    // the write lock is taken and before the store is searched.
    if (_emptyAcl == null) {
      Lock lock = writeLock();
      try {
        if (_emptyAcl == null) {
          // Look for an existing empty acl first
          try (EntityCursor<AclEntity> cursor = _aclById.entities(null, CursorConfig.READ_COMMITTED)) {
            for (AclEntity acl : cursor) {
              if (acl.isEmpty()) {
                _emptyAcl = acl.toAcl();
                break;
              }
            }
          }
          if (_emptyAcl == null) {
            // When no stored ACL is empty, creates one with no document, activities or permissions
            // and Priority.ALLOW.
            _emptyAcl = _createAcl(null, Priority.ALLOW, null, null);
          }
        }
      }
      catch (DatabaseException e) {
        throw new StorageException("AccessControlDb error - " + e, e);
      }
      finally {
        unlock(lock);
      }
    }
    return _emptyAcl;
  }

  @Override
  public Acl createAcl(String document, Priority priority, List<String> activities, Map<String, Activity> permissions)
      throws StorageException {
    Lock lock = writeLock();
    try {
      return _createAcl(document, priority, activities, permissions);
    }
    catch (DatabaseException e) {
      throw new StorageException("AccessControlDb error - " + e, e);
    }
    finally {
      unlock(lock);
    }
  }

  private Acl _createAcl(String document, Priority priority, List<String> activities, Map<String, Activity> permissions)
      throws DatabaseException {
    AclEntity acl = new AclEntity();
    // The id is set to 0 before storing, and the Acl is built from the entity after put, so it
    // carries the id as stored.
    acl.setId(0L);
    acl.setDocument(document);
    acl.setPriority(priority);
    acl.setActivities(activities);
    acl.setPermissions(permissions);
    _aclById.put(null, acl);
    return acl.toAcl();
  }

  @Override
  public void putAcl(Acl acl) throws StorageException {
    Lock lock = writeLock();
    try {
      // put replaces any stored ACL with the same id.
      _aclById.put(null, AclEntity.fromAcl(acl));
    }
    catch (DatabaseException e) {
      throw new StorageException("AccessControlDb error - " + e, e);
    }
    finally {
      unlock(lock);
    }
  }

  @Override
  public void deleteAcl(long id) throws StorageException {
    Lock lock = writeLock();
    try {
      // No reference check is made here, unlike in deleteAclIfUnused.
      _aclById.delete(null, id);
    }
    catch (DatabaseException e) {
      throw new StorageException("AccessControlDb error - " + e, e);
    }
    finally {
      unlock(lock);
    }
  }

  @Override
  public void deleteUnusedAcls() throws StorageException {
    Lock lock = writeLock();
    try {
      _deleteUnusedAcls();
    }
    catch (DatabaseException e) {
      throw new StorageException("AccessControlDb error - " + e, e);
    }
    finally {
      unlock(lock);
    }
  }

  private Lock readLock() throws StorageException {
    try {
      // Returns null, meaning no locking, for non-persistent environments, when no lock exists, or
      // when only a write timeout was given. unlock accepts null.
      if (!isPersistentWrite() || _lock == null || _readLockTimeoutSeconds <= 0) {
        return null;
      }
      Lock lock = _lock.readLock();
      try {
        // tryLock waits up to the timeout; both a timeout and an interruption raise
        // BerkeleyDbException.
        if (!lock.tryLock(_readLockTimeoutSeconds, TimeUnit.SECONDS)) {
          throw new BerkeleyDbException("Read lock timeout");
        }
        return lock;
      }
      catch (InterruptedException e) {
        throw new BerkeleyDbException("Read lock interrupted", e);
      }
    }
    catch (DatabaseException e) {
      throw new StorageException("AccessControlDb error - " + e, e);
    }
  }

  private Lock writeLock() throws StorageException {
    try {
      // Whenever _lock exists the write timeout is positive, as set in the constructor.
      if (!isPersistentWrite() || _lock == null) {
        return null;
      }
      Lock lock = _lock.writeLock();
      try {
        if (!lock.tryLock(_writeLockTimeoutSeconds, TimeUnit.SECONDS)) {
          throw new BerkeleyDbException("Write lock timeout");
        }
        return lock;
      }
      catch (InterruptedException e) {
        throw new BerkeleyDbException("Write lock interrupted", e);
      }
    }
    catch (DatabaseException e) {
      throw new StorageException("AccessControlDb error - " + e, e);
    }
  }

  private void unlock(Lock lock) throws StorageException {
    try {
      try {
        // Flush modifications before releasing a write lock
        if (isWriteLock(lock) && _environment != null) {
          _environment.sync();
        }
      }
      finally {
        // Released in finally so that a failed sync still frees the lock.
        if (lock != null) {
          lock.unlock();
        }
      }
    }
    catch (DatabaseException e) {
      throw new StorageException("AccessControlDb error - " + e, e);
    }
  }

  private boolean isWriteLock(Lock lock) {
    // The identity check works because ReentrantReadWriteLock returns the same write-lock object
    // on every call, so a read lock or null never triggers a sync.
    return lock != null && _lock != null && _lock.writeLock() == lock;
  }

  private void _deleteUnusedAcls() throws DatabaseException, StorageException {
    // getEmptyAcl may create the empty ACL here, so cleanup can add one record before it deletes
    // others.
    long emptyAclId = getEmptyAcl().getId();
    try (EntityCursor<Long> cursor = _aclById.keys(null, CursorConfig.READ_COMMITTED)) {
      long time = System.currentTimeMillis();
      long deleteCount = 0;
      for (Long aclId : cursor) {
        // Keep the empty acl and every acl still referenced by a file
        if (aclId.longValue() == emptyAclId || _fileByAcl.contains(null, aclId, LockMode.READ_COMMITTED)) {
          continue;
        }
        // Deleting through the keys cursor removes the entry at the cursor position without a
        // second lookup.
        cursor.delete();
        deleteCount++;
      }
      if (Logging.isDebugEnabled(LOGGER)) {
        Logging.logDebug("Deleted " + deleteCount + " unused ACLs in " + (System.currentTimeMillis() - time) + " ms", LOGGER);
      }
    }
  }

  private void deleteAclIfUnused(long aclId) throws DatabaseException, StorageException {
    long emptyAclId = getEmptyAcl().getId();
    // Same rule as _deleteUnusedAcls, for one id; an id that is not stored makes delete remove
    // nothing.
    if (aclId != emptyAclId && !_fileByAcl.contains(null, aclId, LockMode.READ_COMMITTED)) {
      _aclById.delete(null, aclId);
    }
  }

  @Override
  public String getName() {
    // These cache methods delegate to the BerkeleyDbCache created in _open, so they need a prior
    // open.
    return _cache.getName();
  }

  @Override
  public String getSharedCacheKey() {
    return _cache.getSharedCacheKey();
  }

  @Override
  public void setSize(long size) {
    _cache.setSize(size);
  }

  @Override
  public long getSize() {
    return _cache.getSize();
  }

  @Override
  public double getWeight() {
    return _cache.getWeight();
  }

  @Override
  public void setWeight(double weight) {
    _cache.setWeight(weight);
  }

  @Override
  public long getPreferredSize() {
    return _cache.getPreferredSize();
  }

  @Override
  public long getMissCount() {
    return _cache.getMissCount();
  }

  /**
   * Null-safe conversions, so lookups of missing keys return null instead of failing.
   */
  private static de.galbevo.firstspirit.acl.File toFile(FileEntity fileEntity) {
    if (fileEntity != null) {
      return fileEntity.toFile();
    }
    return null;
  }

  private static Acl toAcl(AclEntity aclEntity) {
    if (aclEntity != null) {
      return aclEntity.toAcl();
    }
    return null;
  }
}
