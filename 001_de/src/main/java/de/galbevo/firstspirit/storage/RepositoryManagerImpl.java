/*
 * Manages the storage repositories of a server: one server repository, one per project and
 * temporary ones. It opens each on first use and closes it after a period without use, at
 * shutdown, or when its project is unloaded. Each public operation takes the per-handle read lock,
 * fetches or reopens the Repository through the caching factory and delegates to it, adding
 * revision events, metadata bookkeeping and user anonymization. Closing, unload checks and backup
 * preparation take the matching write lock, so they wait for running operations on that handle to
 * finish. Revision metadata is cached per handle, and for uncommitted revisions it is held in
 * memory until commit.
 */
package de.galbevo.firstspirit.storage;

import de.galbevo.common.ServerCallCompression;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.BufferedStream;
import de.galbevo.common.io.ByteArrayBuffer;
import de.galbevo.common.io.ByteArrayBufferOutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.Cache;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.CachingFactory;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Pair;
import de.galbevo.common.util.ReadWriteSynchronizer;
import de.galbevo.common.util.SynchronizerUtil;
import de.galbevo.firstspirit.access.ServerActionHandle;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.NoProjectsLeftException;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.manager.BackupManager;
import de.galbevo.firstspirit.manager.CacheSizeManager;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.manager.RepositoryManagerProxy;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.StoreManager;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.ServerShuttingDownException;
import de.galbevo.firstspirit.server.action.ServerActionManager;
import de.galbevo.firstspirit.server.backup.ProjectBackupListener;
import de.galbevo.firstspirit.server.backup.ServerBackupListener;
import de.galbevo.firstspirit.server.event.Event;
import de.galbevo.firstspirit.server.event.EventFilter;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.ProjectEvent;
import de.galbevo.firstspirit.server.event.RevisionEvent;
import de.galbevo.firstspirit.server.event.RevisionEventImpl;
import de.galbevo.firstspirit.server.event.TypeEventFilter;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.projectmanagement.ProjectStatisticDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleEntryControlDTO;
import de.galbevo.firstspirit.server.scheduler.ScheduleManager;
import de.galbevo.firstspirit.server.storemanagement.ServerStoreManager;
import de.galbevo.firstspirit.storage.backend.BerkeleyDbBackendAdapter;
import de.galbevo.firstspirit.storage.backend.BlobFileStoreAdapter;
import de.galbevo.firstspirit.store.access.AccessServerUtil;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.FileContent;
import de.galbevo.storage.FileContentListener;
import de.galbevo.storage.FileFilter;
import de.galbevo.storage.FileIterationParameters;
import de.galbevo.storage.FileListener;
import de.galbevo.storage.MaxCountFileListener;
import de.galbevo.storage.Repository;
import de.galbevo.storage.RepositoryProperties;
import de.galbevo.storage.RevisionImportListener;
import de.galbevo.storage.RevisionTimeoutListener;
import de.galbevo.storage.StorageUtil;
import de.galbevo.storage.Type;
import de.galbevo.storage.backend.FileImpl;
import de.galbevo.storage.backend.SunJceParameterTester;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * RepositoryManager implementation that delegates to a de.galbevo.storage.Repository
 */
public class RepositoryManagerImpl extends AbstractManager
	implements ServerRepositoryManager, EventListener<ProjectEvent>, ServerBackupListener, ProjectBackupListener {

    /**
     * Passed as the logging category to every Logging call in this class and its inner classes.
     */
    static final Class<?>     LOGGER                = RepositoryManagerImpl.class;
    /**
     * Period, in milliseconds, at which CheckTask runs checkRepositories; 3 * 60 * 1000 = 180000
     * ms.
     */
    private static final int    CHECK_CYCLE           = 3 * 60 * 1000;    // check whether to close individual repositories every three minutes
    /**
     * Capacity of the BufferedStream that iterateAllFiles(handle, parameters) fills in the
     * background; 5 * 1024 * 1024 = 5242880 bytes.
     */
    private static final int    ITERATE_BUFFER_SIZE   = 5 * 1024 * 1024;
    // iterate write timeout
    private static final long ITERATE_WRITE_TIMEOUT = TimeUnit.SECONDS.toMillis(900);
    /**
     * Default, in seconds, for how long getCloseRepositoryLock waits for the write lock;
     * overridden by the repository.closeTimeout server property in startManager.
     */
    private static final int CLOSE_TIMEOUT = 300;
    /**
     * Older name of the backend property file; loadBackendProperties renames it to repository.ini
     * when only the old file exists.
     */
    private static final String BERKELEY_PROPERTY_FILE_NAME = "bdb.ini";
	/**
	 * Tag names handed to Repository.importTags when importTags replaces rather than appends; the
	 * set is unmodifiable.
	 */
	private static final Set<String> SKIP_IMPORT_TAG_NAMES;

	static {
		Set<String> names = new HashSet<>();
		names.add("Import");
		names.add("SnapshotBackup");
		names.add("DifferentialBackup");
		names.add("IncrementalBackup");
		SKIP_IMPORT_TAG_NAMES = Collections.unmodifiableSet(names);
	}

	public static final char PATH_SEPARATOR = '/';
    public static final String REVISIONS_FILE = "revisions.txt";
    public static final String CONTENT_REVISIONS_FILE = "content_revisions.txt";
    public static final String TAGS_FILE = "tags.txt";
	private static final String REPOSITORY_UNLOAD_KEY = "REPOSITORY_UNLOAD_TIME";
	private static final String REVISION_METADATA_LRU_SIZE_KEY = "revision.metadata.lru_size";
	private static final String CLOSE_TIMEOUT_KEY = "repository.closeTimeout";

    /**
     * Open repositories keyed by handle: 0 is the server repository, a positive handle is a
     * project, a negative one is a temporary repository. get() creates a missing entry through
     * _initRepository, while getIfSet() only returns an existing one.
     */
    private final CachingFactory<Long, Repository>       _repositories;
    /**
     * Per-handle LRU caches of revision metadata keyed by revision id, created lazily in
     * getRevisionMetaData and dropped whenever the repository closes.
     */
    private final ConcurrentMap<Long, Cache<Long, RevisionMetaDataImpl>> _revisionMetaDataCaches;
    /**
     * Metadata of revisions that were still uncommitted when saveRevisionMetaData ran, keyed by
     * handle and then revision id; the entry is removed once the revision is saved in a closed
     * state.
     */
    private final ConcurrentMap<Long, ConcurrentMap<Long, RevisionMetaDataImpl>> _modifiedRevisionMetaData;
	/**
	 * Repository settings copied from the server properties with the "repository." prefix
	 * stripped, plus the memOnly flag and the encryption master key; shared by every Repository
	 * this manager creates.
	 */
	private final Map<String, String>                  _serverProperties;

    /**
     * Milliseconds a repository may stay unused before checkRepositories unloads it; startManager
     * replaces it with REPOSITORY_UNLOAD_TIME seconds times 1000.
     */
    private long    _repositoryUnloadLimit = 30 * 60 * 1000;     // 30 minutes
	/**
	 * Capacity of each per-handle revision metadata cache; read from revision.metadata.lru_size in
	 * startManager.
	 */
	private int _revisionMetaLruSize = 1024;

    /**
     * When set, revisions whose editor no longer exists in the UserManager are returned with an
     * anonymized editor name.
     */
    private boolean _anonymizeDeletedUsersData;

    /**
     * Handle of the scheduled CheckTask; cancelled and cleared in stopManager.
     */
    private ScheduledFuture<?> _checkTask;

	/**
	 * Passed to every server and project repository created afterwards; it also suppresses closing
	 * on project events and the writing of repository.ini.
	 */
	private boolean            _readonly;

    /**
     * Per-handle counters that suspend revision metadata updates: while a counter is above zero,
     * file creation does not record files in the metadata and change handlers are not run.
     */
    private final CachingFactory<Long, AtomicInteger> _modifyRevisionMetaData;

    /**
     * In-memory mode: forces je.log.memOnly=true, skips cache registration for projects, skips
     * writing repository.ini and ignores project unload events.
     */
    private final boolean _memOnly;
    /**
     * Set between backupPrepare and backupDone so that repositories opened during a backup also
     * start in backup mode.
     */
    private boolean  _backupMode;
    /**
     * Counts backupPrepare calls so that a timeout thread from an earlier backup does not end a
     * later one.
     */
    private final AtomicInteger _backupGeneration = new AtomicInteger();
	/**
	 * Wait limit for the close lock in seconds; set in startManager or through setCloseTimeout.
	 */
	private long _closeTimeoutSeconds;

	/**
	 * Master key read lazily from the configured key file; remains null while no valid key could
	 * be read.
	 */
	private char[] _encryptionMasterKey;

	/**
	 * One read/write lock per handle: every repository operation holds the read lock, while
	 * closing and starting backup mode take the write lock and so wait for operations in progress
	 * on that handle to end.
	 */
	private final CachingFactory<Long, ReentrantReadWriteLock> _repositoryOpenCloseSynchronizer;

	/**
	 * Creates a manager that persists repositories to disk.
	 */
	public RepositoryManagerImpl() {
		this(false);
	}

	/**
	 * Only builds the data structures; settings are read and tasks are started in startManager,
	 * and repositories are opened lazily on first access.
	 */
	public RepositoryManagerImpl(boolean memOnly) {
        super();
		_serverProperties = new HashMap<String, String>();
		// The factory wraps the checked IOException from _initRepository in the unchecked IOError,
		// because the creation lambda cannot throw IOException.
		_repositories = CachingFactory.create(handle -> {
			try {
				return _initRepository(handle);
			} catch (IOException e) {
				throw new IOError(e);
			}
		}, CachingFactory.ValueCreationStrategy.PREVENT_DUPLICATE_CREATION, CacheType.HARD);
        _revisionMetaDataCaches = new ConcurrentHashMap<>();
        _modifiedRevisionMetaData = new ConcurrentHashMap<>();
		_modifyRevisionMetaData = CachingFactory.create(handle -> new AtomicInteger(),
				CachingFactory.ValueCreationStrategy.PREVENT_DUPLICATE_CREATION, CacheType.HARD);
		// Striped lock that separates reading a revision's stored metadata from writing it, keyed
		// by handle and revision id.
		_revisionMetaReadWriteSynchronizer = new ReadWriteSynchronizer(SynchronizerUtil.getSynchronizerSize(127), false);
		// Hands out a fresh ReentrantReadWriteLock the first time a handle is asked for and the
		// same lock after that.
		_repositoryOpenCloseSynchronizer = CachingFactory.create(handle -> new ReentrantReadWriteLock());
		_memOnly            = memOnly;
        _backupMode         = false;
	}

    @Override
    public String getName() {
		return "RepositoryManager";
	}

    /**
     * Loads settings, registers listeners, builds the shared repository properties and schedules
     * the unload check, then marks the manager started through super.startManager.
     */
    @Override
    @SuppressWarnings("MagicNumber")
    public void startManager() {
		getHost().getManager( CacheSizeManager.class ).getGlobalCacheSize();

		ServerManager sm = getHost().getManager(ServerManager.class);
		// The property is in seconds and is converted to milliseconds; for example 600 gives
		// 600000 ms, and the default 30 * 60 gives 1800000 ms.
		_repositoryUnloadLimit = sm.getLongProperty(REPOSITORY_UNLOAD_KEY, 30 * 60) * 1000; // 30 minutes is the default
		_revisionMetaLruSize = sm.getIntProperty(REVISION_METADATA_LRU_SIZE_KEY, 1024);
		_anonymizeDeletedUsersData = sm.getBooleanProperty("privacy.anonymizeDeletedUsersData");
        // Registered before the manager counts as started; onEvent checks isStarted, so events
        // that arrive earlier are ignored.
        getHost().getManager(EventManager.class).addEventListener(new TypeEventFilter(Event.EventType.PROJECT), this);

        // Cleared first so that a restart does not keep properties that are no longer configured.
        _serverProperties.clear();
		Set<String> names = sm.getPropertyNames("repository.");
        for (String name : names) {
            String value = sm.getProperty(name);
            // Strips the prefix, so a server property "repository.x" becomes key "x" for the
            // backends.
            _serverProperties.put(name.substring("repository.".length()), value);
        }
        String memOnly = "je.log.memOnly";
        // In memOnly mode the flag is forced to "true"; otherwise it is removed even when
        // configured, so only the constructor argument decides.
        if (_memOnly) {
            _serverProperties.put(memOnly, "true");
        } else {
            _serverProperties.remove(memOnly);
        }
		char[] masterKey = getEncryptionMasterKey();
		// Without a valid key file no key is added and repositories get no encryptionMasterKey
		// property.
		if (masterKey != null) {
			_serverProperties.put("encryptionMasterKey", new String(masterKey));
		}
		_closeTimeoutSeconds = getManager(ServerManager.class).getLongProperty(CLOSE_TIMEOUT_KEY, CLOSE_TIMEOUT);
		Logging.logInfo("repository close timeout (in seconds) = " + _closeTimeoutSeconds, LOGGER);
		// Runs checkRepositories every CHECK_CYCLE milliseconds until stopManager cancels it.
		_checkTask = getManager(ExecutionManager.class).scheduleAtFixedRate(new CheckTask(), "RepositoryManagerTask", CHECK_CYCLE);
        BackupManager backupManager = getManager(BackupManager.class);
        backupManager.addServerBackupListener(this);
        backupManager.addProjectBackupListener(this);
        super.startManager();
    }

	/**
	 * Calls super.stopManager first so isStarted becomes false and onEvent stops acting, then
	 * detaches listeners and closes every loaded repository.
	 */
	@Override
	public void stopManager() {
		super.stopManager();
        BackupManager backupManager = getManager(BackupManager.class);
        backupManager.removeProjectBackupListener(this);
        backupManager.removeServerBackupListener(this);
        if(_checkTask != null) {
            _checkTask.cancel(true);
            _checkTask = null;
        }
        // A failure to remove the event listener is only logged, so shutdown goes on to close the
        // repositories.
        try {
            getHost().getManager(EventManager.class).removeEventListener(this);
        } catch (Exception e) {
            Logging.logWarning("failed to remove event listener - " + e, e, LOGGER);
        }

        // Uses getIfSet so that stopping never opens a repository; an IOException while closing
        // one is logged and the loop goes on with the next.
        Iterator<Long> it = _repositories.keys();
        while (it.hasNext()) {
            Long handle = it.next();
            Repository repository = _repositories.getIfSet(handle);
			if (repository != null) {
				try {
					_closeRepository(handle, repository);
				} catch (IOException e) {
					Logging.logError(
						"failure closing repository '" + repository.getBasePath() + "' when stopping manager - " + e, LOGGER);
				}
			}
        }
        _revisionMetaDataCaches.clear();
        _repositories.clear();
		// Dropping the queue makes getLowIoQueue create a new one after a restart.
		_lowIoQueue = null;

        RepositoryUtil.reset();
    }

    @Override
    public void setReadonly(boolean value) {
        _readonly = value;
    }

    @Override
    public boolean isReadonly() {
        return _readonly;
    }

	@Override
	public Class<?> getManagerInterface() {
		return RepositoryManager.class;
	}

	/**
	 * Sets the close-lock wait in seconds for this instance, bypassing the server property.
	 */
	void setCloseTimeout(long closeTimeout) {
		_closeTimeoutSeconds = closeTimeout;
	}

    @Override
	 public void onEvent(ProjectEvent event) {
		 if (this.isStarted()) {
			 switch (event.getOperation()) {
				 case PROJECT_CHANGED:
					 long projectId = event.getProjectId();
					 Repository repository = _repositories.getIfSet(projectId);
					 if (repository != null) {
						 // getProjectDto only asserts that the project exists, so with assertions
						 // off a missing project would cause a NullPointerException here.
						 ProjectDTO project = getProjectDto(projectId);
						 de.galbevo.storage.Cache cache = repository.getCache();
						 if (cache != null) {
							 cache.setWeight(project.getCacheWeight());
						 }
					 }
					 break;
				 case PROJECT_UNLOADED:
				 case PROJECT_DELETED:
				 case PROJECT_DEACTIVATED:
					 if (!_memOnly && !_readonly) {
						closeRepository(event.getProjectId());
					 }
					 break;
				 default:
					 break;
			 }
		 }
	}

	/**
	 * Returns an open repository for the handle, creating it if needed. The caller is expected to
	 * hold the handle's open lock. An interrupted thread gets an InterruptedIOException before
	 * anything is opened.
	 */
	Repository getRepository(Long handle) throws IOException {
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedIOException();
		}

		// A cached repository may have been closed underneath; it is then removed and closed
		// quietly, and the loop asks the factory again, which creates a fresh instance.
		while (true) {
			Repository repository = _repositories.get(handle);
			// Updating last-used on every access is what keeps checkRepositories from unloading a
			// repository in active use.
			repository.touch();
			if (repository.isOpen()) {
				return repository;
			}
			try {
				_repositories.remove(handle);
				_closeRepository(handle, repository);
			} catch (Throwable ignore) {
				// ignore
			}
		}
	}

	/**
	 * True only when the factory already holds an entry; unlike getRepository it never opens
	 * anything.
	 */
	boolean isRepositoryLoaded(Long handle) {
		return _repositories.containsKey(handle);
	}

	long getRepositoryUnloadLimit() {
		return _repositoryUnloadLimit;
	}

	/**
	 * Locks and returns the shared read lock for the handle; the caller must unlock it in a
	 * finally block. The lock is reentrant, so methods that call each other on the same handle can
	 * each take it.
	 */
	private ReentrantReadWriteLock.ReadLock getOpenRepositoryLock(Long handle) {
		final ReentrantReadWriteLock repositoryOpenCloseSync = _repositoryOpenCloseSynchronizer.get(handle);
		final ReentrantReadWriteLock.ReadLock readLock = repositoryOpenCloseSync.readLock();
		readLock.lock();

		return readLock;
	}

	/**
	 * Tries to get the exclusive lock for the handle and returns null when it cannot get it in
	 * time. Callers unlock only a non-null result, and otherwise go ahead without it.
	 */
	private ReentrantReadWriteLock.WriteLock getCloseRepositoryLock(Long handle) {

		final ReentrantReadWriteLock repositoryOpenCloseSync = _repositoryOpenCloseSynchronizer.get(handle);
		final ReentrantReadWriteLock.WriteLock writeLock = repositoryOpenCloseSync.writeLock();

		// Deadline for the whole attempt; for example, with a 300 s timeout, the first tryLock
		// waits up to 300 s, so when it fails the deadline has nearly always passed and null is
		// returned at once.
		final long timeout = System.currentTimeMillis() + _closeTimeoutSeconds * 1000;
		lock_repository:
		while (true) {
			try {
				while (!writeLock.tryLock(_closeTimeoutSeconds, TimeUnit.SECONDS)) {
					if (System.currentTimeMillis() > timeout) {
						Logging.logWarning("Unable to acquire close repository lock...", LOGGER);
						return null;
					}
					// Pauses one second between attempts that fail before the deadline.
					LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(1000));
				}
				break lock_repository;
			} catch (InterruptedException ignore) {
			}
		}
		return writeLock;
	}

	/**
	 * Called by CheckTask. Finds open repositories whose last use is older than the unload limit
	 * and unloads them: temporary ones are deleted, while server and project ones are closed and
	 * their project stores reset.
	 */
	void checkRepositories() throws IOException {
		Iterator<Long> it = _repositories.keys();
		while (it.hasNext()) {
			Long handle = it.next();
			Repository repository = _repositories.getIfSet(handle);
			// Skips closed or not yet created entries so the check never opens a repository.
			if (repository == null || !repository.isOpen()) {
				continue;
			}

			// ask again using lock
			boolean closeRepository = false;
			// Cut-off time; for example, with a 30 minute limit, a repository last used 31 minutes
			// ago has getLastUsed() < limit and is unloaded.
			final long limit = System.currentTimeMillis() - _repositoryUnloadLimit;

			// The state is read under the read lock so no close can run at the same moment. The
			// lock is released before closing, because the close takes the write lock and a
			// ReentrantReadWriteLock cannot be upgraded from read to write.
			final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
			try {
				if (repository.isInBackupMode()) {
					Logging.logTrace("Skipped repository " + handle + " unload, repository is in backup mode (last usage: " +
						StringUtil.getDateString(repository.getLastUsed()) + ')', LOGGER);
					// A repository in backup mode is touched so that it counts as freshly used and
					// is not unloaded during the backup.
					repository.touch();
				} else {
					if (repository.getLastUsed() < limit) {
						Logging.logInfo(
							"Repository " + handle + " unload, last usage was " + StringUtil.getDateString(repository.getLastUsed()),
							LOGGER);
						closeRepository = true;
					}
				}
			} finally {
				lock.unlock();
			}
			if (closeRepository) {
				RepositoryType type = typeOf(handle);
				if (type == RepositoryType.TEMPORARY) {
					removeTemporaryRepository(handle);
				} else {
					closeRepository(handle);
					getManager(StoreManager.class).resetProjectStores(handle);
				}
			}
		}
    }

    /**
     * Creation callback of the repository factory: registers backends and compressors, then builds
     * the server, project or temporary repository depending on the sign of the handle.
     */
    private Repository _initRepository(long handle) throws IOException {
        RepositoryUtil.registerBackends( getManager( ModuleManager.class ) );
        RepositoryUtil.registerCompressors( getHost().getClassLoader() );
        RepositoryType type = typeOf(handle);

        try {
            switch (type) {
                case SERVER:
                    return _initServerRepository();
                case PROJECT:
                    return _initProjectRepository(handle);
                case TEMPORARY:
                    return _initTemporaryRepository(handle);
                default:
                    throw new IllegalArgumentException(handle + " / " + type.toString());
            }
        } catch (IOException e) {
            // Failures are logged as fatal with the repository kind and then rethrown; the factory
            // turns them into IOError.
            Logging.logFatal("Error initializing " + type.toString().toLowerCase(Locale.ENGLISH) + " repository " + handle + " - " + e, e, LOGGER);
            throw e;
        }
    }

	/**
	 * Makes sure the directory exists, migrates bdb.ini to repository.ini, and loads the backend
	 * properties with the configured default backend class filled in.
	 */
	Map<String, String> loadBackendProperties(String basePath) throws IOException {
		File baseDir = new File(basePath);
		if (!baseDir.exists()) {
			if (!baseDir.mkdirs()) {
				throw new IOException("Unable to create directory: " + baseDir);
			}
		}

		// rename bdb.ini to repository.ini
		File repositoryIni = new File(baseDir, "repository.ini");
		File berkeleyIni = new File(baseDir, BERKELEY_PROPERTY_FILE_NAME);
		//noinspection ConstantConditions
		if (berkeleyIni.exists() && !repositoryIni.exists() && !berkeleyIni.renameTo(repositoryIni)) {
			throw new IOException("Unable to rename berkeley property file: " + berkeleyIni);
		}

		String defaultBackendClass = getDefaultBackendClass();
		Map<String, String> properties = RepositoryUtil.loadBackendProperties(repositoryIni, defaultBackendClass);
		RepositoryUtil.initBackendProperties(properties, defaultBackendClass);
		return properties;
	}

	/**
	 * Opens the server repository under <base dir>/data/repository with handle 0; it is registered
	 * in _repositories, given cache weight 1.0, and its backend properties are written back.
	 */
	private Repository _initServerRepository() throws IOException {
        String serverBasePath = getHost().getBaseDir().getAbsolutePath() + File.separatorChar + "data" + File.separatorChar + "repository";

		Map<String, String> backendProperties = loadBackendProperties(serverBasePath);
        Repository repository = new Repository(
			serverBasePath, serverBasePath, 0, _readonly, _serverProperties, backendProperties);
        repository.addTimeoutListener(new RevisionTimeoutListenerImpl(0));
        if (_backupMode) {
            repository.startBackupMode();
        }
        // Registered in the factory map during creation, before the cache is registered and the
        // properties are saved.
        _repositories.put(0L, repository);

        addRepositoryCache(null, repository);
		saveBackendProperties(serverBasePath, backendProperties);
		return repository;
	}

    /**
     * Creates a temporary repository in a new directory under the temp dir, named from the
     * absolute handle and the current time. It is never opened read-only.
     */
    private Repository _initTemporaryRepository(long id) throws IOException {
        String serverBasePath = getHost().getBaseDir().getAbsolutePath() + File.separatorChar + "data" + File.separatorChar + "repository";
        long tmpId = System.currentTimeMillis();
        String basePath;
        // Increments the time suffix until the path is free; for example handle -42 at time 1000
        // tries repository.42_1000, then repository.42_1001 if that exists.
        do {
            basePath = IoUtil.getTempDir().getPath() + File.separatorChar + "repository" + '.' + Math.abs(id) + '_' + tmpId;
            tmpId++;
        } while (new File(basePath).exists());

		Map<String, String> backendProperties = loadBackendProperties(basePath);
		Logging.logInfo("Temporary repository open: " + basePath, LOGGER);

        Repository repository = new Repository(serverBasePath, basePath, id, false, _serverProperties, backendProperties);
        repository.addTimeoutListener(new RevisionTimeoutListenerImpl(id));
        if (_backupMode) {
            repository.startBackupMode();
        }
        _repositories.put(id, repository);

        addRepositoryCache(null, repository);
		saveBackendProperties(basePath, backendProperties);
		return repository;
    }

	/**
	 * Opens the repository in the project's directory under "repository"; outside memOnly mode its
	 * cache gets the project's weight.
	 */
	private Repository _initProjectRepository(long projectId) throws IOException {
        File projectDir = new File(getHost().getBaseDir(), getHost().getManager(ProjectManager.class).getProjectPath(projectId));

		String serverBasePath = getHost().getBaseDir().getAbsolutePath() + File.separatorChar + "data" + File.separatorChar + "repository";
		String basePath = projectDir.getAbsolutePath() + File.separatorChar + "repository";

		Map<String, String> backendProperties = loadBackendProperties(basePath);
		Logging.logInfo("Repository open: " + basePath, LOGGER);

        Repository repository = new Repository(
			serverBasePath, basePath, projectId, _readonly, _serverProperties, backendProperties);
        repository.addTimeoutListener(new RevisionTimeoutListenerImpl(projectId));
        if (_backupMode) {
            repository.startBackupMode();
        }
        _repositories.put(projectId, repository);

        if (!_memOnly) {
            ProjectDTO projectDTO = getHost().getManager(ProjectManager.class).getProject(projectId);
            addRepositoryCache(projectDTO, repository);
        }
		saveBackendProperties(basePath, backendProperties);
		return repository;
    }

	/**
	 * Writes repository.ini next to the repository, except in memOnly or readonly mode.
	 */
	private void saveBackendProperties(String basePath, Map<String, String> backendProperties) throws IOException {
		if (!_memOnly && !this._readonly) {
			Path repPath = Paths.get(basePath);
			RepositoryUtil.saveBackendProperties(repPath.resolve("repository.ini"),
				backendProperties);
		}
    }

    /**
     * Registers the repository cache with the CacheSizeManager: weight from the project, or 1.0
     * when there is no project, and as a shared or an own cache depending on the repository.
     */
    private void addRepositoryCache(ProjectDTO projectDTO, Repository repository) {
        de.galbevo.storage.Cache cache = repository.getCache();
        if (cache != null) {
            if (projectDTO != null) {
                cache.setWeight(projectDTO.getCacheWeight());
            } else {
                cache.setWeight(1.0);
            }
            CacheSizeManager cacheManager = getHost().getManager(CacheSizeManager.class);
            if(repository.isSharedCache()){
                cacheManager.addSharedCache(cache);
            } else {
                cacheManager.addCache(cache);
            }
        }
    }

	/**
	 * Closes a server or project repository; temporary repositories must be closed through
	 * removeTemporaryRepository and are rejected here. With TsFeatures.CORE_12838 enabled the
	 * close runs asynchronously on the low-I/O queue, otherwise in the caller's thread.
	 */
	@Override
	public void closeRepository(long handle) {

		RepositoryType type = typeOf(handle);
		if (type != RepositoryType.PROJECT && type != RepositoryType.SERVER) {
			throw new IllegalArgumentException("Illegal repository type: " + handle);
		}
		if (TsFeatures.CORE_12838.isEnabled()) {
			getManager(ExecutionManager.class).execute(() -> _closeRepository(handle), "CloseRepository" + handle, getLowIoQueue());
		} else {
			_closeRepository(handle);
		}
	}

    /**
     * Takes the write lock, so it waits until running operations on the handle end, then removes
     * and closes the repository. An IOException is logged and not rethrown.
     */
    private void _closeRepository(long handle) {
		final ReentrantReadWriteLock.WriteLock lock = getCloseRepositoryLock(handle);
		try {
			// Removing the entry before closing makes later getRepository calls create a new
			// instance rather than reuse the closing one.
			Repository repository = _repositories.remove(handle);
			if (repository != null) {
				_closeRepository(handle, repository);
			}
		} catch (IOException e) {
			Logging.logError("Error closing repository " + handle + " - " + e.getCause(), e, LOGGER);
		} finally {
			if (lock != null) {
				lock.unlock();
			}
		}
    }

    /**
     * Stores the project's last-modified time, saves statistics and unregisters the cache, then
     * ends backup mode and closes. The metadata cache is always dropped, even when close fails.
     */
    private void _closeRepository(Long handle, Repository repository) throws IOException {
        Logging.logInfo("Repository close: " + repository.getBasePath(), LOGGER);
        try {
			ProjectManager projectManager = getHost().getManager(ProjectManager.class);
            if(typeOf(handle) == RepositoryType.PROJECT) {
                ProjectStatisticDTO statistic = projectManager.getProjectStatistic(handle);
                // A project's last modification is taken from the commit time of the latest
                // revision, or its creation time if not committed.
                statistic.setLastModified(new Date(repository.getLatestRevision().getCommitOrCreationTime()));
            }
            projectManager.saveProjectStatistics();
            de.galbevo.storage.Cache cache = repository.getCache();
            if (cache != null) {
                CacheSizeManager cacheManager = getHost().getManager(CacheSizeManager.class);
                if(repository.isSharedCache()){
                    cacheManager.removeSharedCache(cache);
                } else {
                    cacheManager.removeCache(cache);
                }
            }
        } catch (ServerShuttingDownException e) {
            // ignore
        } catch (IllegalStateException e) {
            Logging.logWarning("Ignoring error when closing RepositoryManager - " + e, e, LOGGER);
        }
        if (repository.isInBackupMode()) {
            repository.endBackupMode();
        }
		try {
			repository.close();
		} catch (IOException e) {
			// Close errors of read-only repositories are only logged; for writable repositories
			// they propagate.
			if (repository.isReadonly()) {
				// don't throw for repositories that are opened readonly
				Logging.logWarning("Error closing read only repository - " + e.getCause(), LOGGER);
			} else {
				throw e;
			}
		} finally {
			_revisionMetaDataCaches.remove(handle);
		}
	}

    @Override
@ServerCallCompression(parameters = ServerCallCompression.Compression.CONNECTION,
                           result = ServerCallCompression.Compression.DEFLATE_SPEED)
    public List<de.galbevo.storage.Tag> getTags(long handle, long maxTagId, int maxTagCount) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			return getRepository(handle).getTags(maxTagId, maxTagCount);
		} finally {
			lock.unlock();
		}
    }

    @Override
@ServerCallCompression(parameters = ServerCallCompression.Compression.CONNECTION,
                           result = ServerCallCompression.Compression.DEFLATE_SPEED)
    public List<de.galbevo.storage.Tag> getTagsForRevision(long handle, long revisionId) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			return getRepository(handle).getTagsForRevision(revisionId);
		} finally {
			lock.unlock();
		}
    }

	@ServerCallCompression(parameters = ServerCallCompression.Compression.CONNECTION,
						   result = ServerCallCompression.Compression.DEFLATE_SPEED)
	public List<de.galbevo.storage.Tag> getTagsForRevisions(long handle, long maxRevisionId, int maxRevisionCount) throws IOException {
		final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			return getRepository(handle).getTagsForRevisions(maxRevisionId, maxRevisionCount);
		} finally {
			lock.unlock();
		}
	}

    @Override
    public de.galbevo.storage.Tag createTag(long handle, long revisionId, String name, String editor, String comment, Map<String, String> properties) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			Repository repository = getRepository(handle);
			de.galbevo.storage.RevisionImpl revision = repository.getRevision(revisionId);
			if (Logging.isDebugEnabled(LOGGER)) {
				Logging.logDebug("Creating tag '" + name + "' for repository revision " + revisionId + " (projectId=" + handle + ", editor=" + editor + ')', LOGGER);
			}
			de.galbevo.storage.Tag tag = repository.createTag(revision, name, editor, comment, properties);
			for (de.galbevo.storage.File file : repository.getTagFiles(tag)) {
				addFileToRevisionMetaData(handle, tag.getRevision(), file);
			}
			return tag;
		} finally {
			lock.unlock();
		}
    }

    /**
     * Deletes the tag in the repository; revision metadata is not touched.
     */
    public void deleteTag(long handle, de.galbevo.storage.Tag tag) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			getRepository(handle).deleteTag(tag);
		} finally {
			lock.unlock();
		}
    }

    @Override
    public RevisionMetaDataImpl getRevisionMetaData(long handle, long revisionId) throws IOException {
        return getRevisionMetaData(handle, getStorageRevision(handle, revisionId));
    }

    @Override
    public void touchRevision(long handle, long revisionId) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			getRepository(handle).touchRevision(revisionId);
		} finally {
			lock.unlock();
		}
    }

	/**
	 * Refreshes the last-used state of several revisions in a single call.
	 */
	public void touchRevisions(long handle, Collection<Long> revisionsToTouch) throws IOException {
		final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			getRepository(handle).touchRevisions(revisionsToTouch);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Guards stored revision metadata: reads from disk take a read lock, and saving with removal
	 * from the pending map takes the write lock for the same handle and revision.
	 */
	private final ReadWriteSynchronizer _revisionMetaReadWriteSynchronizer;

	@Override
    public RevisionMetaDataImpl getRevisionMetaData(long handle, de.galbevo.storage.RevisionImpl revision) throws IOException {
        Cache<Long, RevisionMetaDataImpl> cache = _revisionMetaDataCaches.get(handle);
        if (cache == null) {
            cache = Cache.Factory.create(_revisionMetaLruSize);
            // putIfAbsent settles a race between two threads creating the cache for the same
            // handle; both then use whichever cache went in first.
            Cache<Long, RevisionMetaDataImpl> existing = _revisionMetaDataCaches.putIfAbsent(handle, cache);
            if(existing != null)
            {
                cache = existing;
            }
        }
        RevisionMetaDataImpl revisionMetaData = cache.get(revision.getId());
        if (revisionMetaData == null) {
			Lock readLock = _revisionMetaReadWriteSynchronizer.readLock(handle, revision.getId());
			try {
				InputStream in = getContentStream(handle, revision.getId(), Types.REVISION_META, 1);
				// getContentStream returns null when the revision has no metadata file; the null
				// case is then handled below.
				revisionMetaData = RevisionMetaDataPersistence.loadMetaData(in, revision);
			} finally {
				readLock.unlock();
			}

			if (revisionMetaData == null) {
				revisionMetaData = new RevisionMetaDataImpl(revision.getId());
			}
			// setIfAbsent keeps an instance another thread may have cached meanwhile, so all
			// callers share one object per revision.
			revisionMetaData = cache.setIfAbsent(revision.getId(), revisionMetaData);
		}
		return revisionMetaData;
	}

	@Override
    public void setRevisionOperation(long projectId, long revisionId, RevisionOperationImpl action, boolean saveMetaData)
        throws IOException {
        RevisionMetaDataImpl metaData = getRevisionMetaData(projectId, revisionId);
        metaData.setOperation(action);
        if (saveMetaData) {
            saveRevisionMetaData(projectId, getStorageRevision(projectId, revisionId), metaData);
        }
    }

    @Override
    public RevisionOperationImpl getRevisionOperation(long projectId, long revisionId) throws IOException {
        return getRevisionMetaData(projectId, revisionId).getOperation();
    }

    @Override
    public void iterateFiles(long handle, long id, Type type, long revisionId, boolean useBaseType, boolean ascending, FileListener listener) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			Repository repository = getRepository(handle);
			repository.iterateFiles(id, type, revisionId, useBaseType, ascending, listener);
		} finally {
			lock.unlock();
		}
    }

    /**
     * Writes metadata only for revisions no longer UNCOMMITTED; for an uncommitted revision it is
     * held in _modifiedRevisionMetaData, and commitRevision saves it again after committing.
     */
    private void saveRevisionMetaData(long handle, de.galbevo.storage.RevisionImpl revision, RevisionMetaDataImpl metaData) throws IOException {
        final ReentrantReadWriteLock.ReadLock repositoryLock = getOpenRepositoryLock(handle);
		try {
			boolean revisionClosed = revision.getState() != de.galbevo.storage.Revision.State.UNCOMMITTED;
            if (revisionClosed) {
                // Creating the metadata file is itself a file change, so a newly created metadata
                // file is added to the metadata before it is serialized.
                Pair<de.galbevo.storage.File, Boolean> file2Created = getRepository(handle).getCreateFile(
                    revision.getId(), Types.REVISION_META, 1);
                de.galbevo.storage.File metaFile = file2Created.getKey();
                if (file2Created.getValue()) {
                    metaData.addFile(metaFile);
                }
                // Serialized into memory first, so the striped write lock is held only while the
                // bytes are stored.
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();

				final DataOutputStream oos = new DataOutputStream(bos);
				RevisionMetaDataPersistence.save(metaData, oos);
				oos.close();

				final Lock lock = _revisionMetaReadWriteSynchronizer.writeLock(handle, revision.getId());
				try {
					setContent(handle, metaFile, bos.toByteArray());

					// Once the metadata is on disk, the pending entry for this revision is
					// removed.
					ConcurrentMap<Long, RevisionMetaDataImpl> concurrentMap = _modifiedRevisionMetaData.get(handle);
					if( concurrentMap != null)
					{
						concurrentMap.remove(revision.getId());
					}
				} finally {
					lock.unlock();
				}
			} else {
				ConcurrentMap<Long, RevisionMetaDataImpl> concurrentMap = _modifiedRevisionMetaData.get(handle);
				if(concurrentMap == null)
				{
					// Same putIfAbsent pattern as the metadata caches, so racing threads share one
					// pending map per handle.
					concurrentMap = new ConcurrentHashMap<>();
					ConcurrentMap<Long, RevisionMetaDataImpl> existing = _modifiedRevisionMetaData.putIfAbsent(handle, concurrentMap);
					if(existing != null)
					{
						concurrentMap = existing;
					}
				}
				concurrentMap.put(revision.getId(), metaData);
            }
		} finally {
			repositoryLock.unlock();
		}
    }

	/**
	 * Enables or disables the modification of revision meta data when files are modified.
	 *
	 * @param handle handle of the project or repository
	 * @param enableModification if true, modification of revision meta data is enabled ; if false, it will be disabled
	 */
	@Override
    public void toggleMetaDataModification(long handle, boolean enableModification)
    {
        // Counter semantics: each disable increments and each enable decrements; for example, two
        // disables and one enable leave 1, so updates stay suspended until the second enable.
        AtomicInteger disableModificationCounter = _modifyRevisionMetaData.get(handle);
        if( enableModification )
        {
            //Modification is enabled again once the counter is back at 0
            disableModificationCounter.decrementAndGet();
        }
        else
        {
            //Increments the counter to allow multiple locks
            disableModificationCounter.incrementAndGet();
        }
    }

    /**
     * Looks up the storage revision under the open lock; throws whatever the repository throws for
     * an unknown id.
     */
    private de.galbevo.storage.RevisionImpl getStorageRevision(long handle, long revisionId) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			return getRepository(handle).getRevision(revisionId);
		} finally {
			lock.unlock();
		}
    }


    /**
     * Wraps a storage revision for callers. If anonymization is on and the editor id is positive
     * but no longer known to the UserManager, the editor name is first replaced.
     */
    private RevisionImpl getRevision(long handle, de.galbevo.storage.RevisionImpl revision) {
        if (_anonymizeDeletedUsersData
            && (revision.getEditorId() > 0)
            && getManager(UserManager.class).getUserByID(revision.getEditorId()) == null) {
            // editor of the revision was deleted, anonymize the editor name
            revision = anonymize(revision);
        }

        return new RevisionImpl(handle, revision, this);
    }

	/**
	 * Copies every field of the revision except the editor name, which becomes "{DELETED_USER}";
	 * the editor id is kept.
	 */
	private static de.galbevo.storage.RevisionImpl anonymize(de.galbevo.storage.RevisionImpl revision) {
		return new de.galbevo.storage.RevisionImpl(
			revision.getId(),
			revision.getCreationTime(),
			revision.getEditorId(),
			"{DELETED_USER}",
			revision.getComment(),
			revision.getState(),
			revision.getLastStateChange(),
			revision.getLastUsed());
	}

	@Override
	public RevisionImpl getRevision(long handle, long id) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			return getRevision(handle, getRepository(handle).getRevision(id));
		} finally {
			lock.unlock();
		}
    }

    @Override
    public RevisionImpl getMatchingRevision(long handle, long id) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			Repository repository = getRepository(handle);
			de.galbevo.storage.RevisionImpl revision = repository.getMatchingRevision(id);
			if (revision == null) {
				// no matching revision, fall back to the latest revision
				revision = repository.getLatestRevision();
			}
			return getRevision(handle, revision);
		} finally {
			lock.unlock();
		}
    }

	/**
	 * Collects all revisions from the repository's latest-revisions iterator into a list, wrapping
	 * each one.
	 */
	public List<RevisionImpl> getLatestRevisions(long handle) throws IOException {
		final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			Iterator<de.galbevo.storage.RevisionImpl> iter = getRepository(handle).getLatestRevisions();
			List<RevisionImpl> revisions = new ArrayList<>();
			while (iter.hasNext()) {
				revisions.add(getRevision(handle, iter.next()));
			}
			return revisions;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns null without opening the repository when it is not loaded, so the unload timer is
	 * not reset.
	 */
	public RevisionImpl getLatestRevisionIfRepositoryIsOpen(long handle) throws IOException {
		if (isRepositoryLoaded(handle)) {
			return getLatestRevision(handle);
		} else {
			return null;
		}
	}

    @Override
    public RevisionImpl getLatestRevision(long handle) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			return getRevision(handle, getRepository(handle).getLatestRevision());
		} finally {
			lock.unlock();
		}
    }

    @Override
    public RevisionImpl getLatestClosedRevision(long handle) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			return getRevision(handle, getRepository(handle).getLatestClosedRevision());
		} finally {
			lock.unlock();
		}
    }

    @Override
    public RevisionImpl createRevision(long handle, String editor, String comment) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			de.galbevo.storage.RevisionImpl revision = getRepository(handle).createRevision(editor, comment);
			getHost().getManager(EventManager.class).fireEvent(
				new RevisionEventImpl(handle, revision, RevisionEvent.Operation.REVISION_CREATED));
			de.galbevo.storage.File revFile = getFile(handle, revision.getId(), Type.REVISION_TYPE, 1);
			addFileToRevisionMetaData(handle, revision, revFile);
			return getRevision(handle, revision);
		} finally {
			lock.unlock();
		}
    }

    @Override
    public RevisionImpl commitRevision(long handle, long revisionId) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			Repository repository = getRepository(handle);
			de.galbevo.storage.RevisionImpl revision = repository.getRevision(revisionId);
			repository.commitRevision(revision);
			saveRevisionMetaData(handle, revision, getRevisionMetaData(handle, revision));
			getHost().getManager(EventManager.class).fireEvent(
				new RevisionEventImpl(handle, revision, RevisionEvent.Operation.REVISION_COMMITTED));
			return getRevision(handle, revision);
		} finally {
			lock.unlock();
		}
    }

    @Override
    public void abortRevision(long handle, long revisionId, String cause) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			Repository repository = getRepository(handle);
			de.galbevo.storage.RevisionImpl revision = repository.getRevision(revisionId);
			repository.abortRevision(revision, RepositoryUtil.getAbortRevisionCause(revision, cause));
			getHost().getManager(EventManager.class).fireEvent(
				new RevisionEventImpl(handle, revision, RevisionEvent.Operation.REVISION_ABORTED));
		} finally {
			lock.unlock();
		}
	}

	@Override
    public de.galbevo.storage.File getFile(long handle, long revisionId, Type type, long id) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			Repository repository = getRepository(handle);
			return repository.getFile(revisionId, type, id);
		} finally {
			lock.unlock();
		}
    }

    @Override
    public de.galbevo.storage.File getNearestFile(long handle, long revisionId, Type type, long id) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			Repository repository = getRepository(handle);
			return repository.getNearestFile(revisionId, type, id);
		} finally {
			lock.unlock();
		}
    }

    @Override
    public de.galbevo.storage.File getLatestFile(long handle, Type type, long id) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			return getRepository(handle).getLatestFile(type, id);
		} finally {
			lock.unlock();
		}
    }

    @Override
    public List<RevisionImpl> getRevisions(
        final long handle, de.galbevo.storage.File startFile,
		final long minTime,
		final int resultCount,
		final Filter<Revision> filter) throws IOException {

        final List<RevisionImpl> result = new ArrayList<RevisionImpl>();
		if (startFile == null) {
			return result;
		}

		final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			getRepository(handle).iterateFiles(
				startFile.getId(), startFile.getType(), startFile.getRevisionId(), false, false, new FileListener() {
					private int count;

					@Override
					public boolean nextFile(de.galbevo.storage.File file) {
						de.galbevo.storage.RevisionImpl revision = file.getRevision();
						// Stops at the first revision older than minTime; Long.MIN_VALUE therefore
						// never stops the walk.
						if (revision.getCommitOrCreationTime() < minTime) {
							return false;
						}

						RevisionImpl fsRevision = getRevision(handle, revision);
						if (filter == null || filter.accept(fsRevision)) {
							result.add(fsRevision);
							// resultCount of zero or less means no limit; for example with 3, the
							// walk stops right after the third accepted revision.
							if (resultCount > 0) {
								count++;
								if (count >= resultCount) {
									return false;
								}
							}
						}

						return true;
					}
				});
			return result;
		} finally {
			lock.unlock();
		}
	}


    @Override
    public List<de.galbevo.storage.File> listNearestFiles(long handle, long revisionId, long id, Type type) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			Repository repository = getRepository(handle);
			de.galbevo.storage.RevisionImpl revision = repository.getRevision(revisionId);
			return repository.listNearestFiles(revision, id, type);
		} finally {
			lock.unlock();
		}
    }

    @Override
    public de.galbevo.storage.File createFile(long handle, long revisionId, Type type, long id) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			Repository repository = getRepository(handle);
			de.galbevo.storage.RevisionImpl revision = repository.getRevision(revisionId);
			de.galbevo.storage.File file = repository.createFile(revisionId, type, id);
			addFileToRevisionMetaData(handle, revision, file);
			return file;
		} finally {
			lock.unlock();
		}
    }

	/**
	 * Adds a file to the revision's metadata and saves it, which may only buffer it for
	 * uncommitted revisions; does nothing while the handle's suspend counter is above zero.
	 */
	private void addFileToRevisionMetaData(long handle, de.galbevo.storage.RevisionImpl revision, de.galbevo.storage.File file) throws IOException {
        AtomicInteger modifyCounter = _modifyRevisionMetaData.get(handle);
        if( modifyCounter.get() > 0)
        {
            return;
        }
        RevisionMetaDataImpl metaData = getRevisionMetaData(handle, revision);
        metaData.addFile(file);
        saveRevisionMetaData(handle, revision, metaData);
    }

    @Override
    public de.galbevo.storage.File getCreateFile(final long handle, long revisionId, Type type, long id) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			Repository repository = getRepository(handle);
			de.galbevo.storage.RevisionImpl revision = repository.getRevision(revisionId);
			Pair<de.galbevo.storage.File, Boolean> file2Created = repository.getCreateFile(revisionId, type, id);
			de.galbevo.storage.File file = file2Created.getKey();
			if (file2Created.getValue()) {
				addFileToRevisionMetaData(handle, revision, file);
			}
			return file;
		} finally {
			lock.unlock();
		}
    }

	@Override
	public de.galbevo.storage.File getCreateFile(long handle, de.galbevo.storage.RevisionImpl revision, Type type, long id) throws IOException {
		final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			Repository repository = getRepository(handle);
			Pair<de.galbevo.storage.File, Boolean> file2Created = repository.getCreateFile(revision.getId(), type, id);
			de.galbevo.storage.File file = file2Created.getKey();
			if (file2Created.getValue()) {
				addFileToRevisionMetaData(handle, revision, file);
			}
			((FileImpl)file).loadRevision(revision);
			return file;
		} finally {
			lock.unlock();
		}
	}

    @Override
    public boolean deleteFile(long handle, de.galbevo.storage.File file) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			return getRepository(handle).deleteFile(file);
		} finally {
			lock.unlock();
		}
    }

    @Override
    public int deleteFiles(long handle, boolean deleteInternal, FileFilter filter) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			Repository repository = getRepository(handle);
			DeleteFileListener listener = new DeleteFileListener(repository, deleteInternal, filter);
			repository.iterateAllFiles(null, listener);
			return listener.getCount();
		} finally {
			lock.unlock();
		}
    }

    /**
     * Creates a new revision that restores the state of oldRevisionId and commits it. Files
     * changed after the old revision get their old content copied into the new revision.
     */
    public RevisionImpl revert(long handle, String editor, long oldRevisionId) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			final Repository repository = getRepository(handle);
			final de.galbevo.storage.RevisionImpl newRevision = repository.createRevision(editor, "Revert to " + oldRevisionId);

			final Set<de.galbevo.storage.File> revertFiles = new HashSet<de.galbevo.storage.File>();
			FileListener listener = new FileListener() {
				@Override
				public boolean nextFile(de.galbevo.storage.File file) throws IOException {
					if (!Types.isInternal(file.getType())) {
						// Collects only non-internal files with a version newer than the old
						// revision; the set removes duplicates when a file has several newer
						// versions.
						if (file.getRevision().getId() > oldRevisionId) {
							revertFiles.add(repository.getNearestFile(newRevision.getId(), file.getType(), file.getId()));
						}
					}
					// Touching the new revision on each visited file keeps its last-used time
					// current during the long walk.
					newRevision.touch();
					return true;
				}
			};

			repository.iterateAllFiles(null, listener);

			for (de.galbevo.storage.File file : revertFiles) {
				// When no version existed at the old revision the content is null, and the new
				// file version is created without content.
				FileContent content = repository.getNearestFileContent(oldRevisionId, file.getType(), file.getId());
				de.galbevo.storage.File newFile = repository.createFile(newRevision.getId(), file.getType(), file.getId());
				if (content != null) {
					InputStream in = content.getInputStream();
					repository.setFileContent(newFile, content.getLength(), in);
					in.close();
				}
				newRevision.touch();
			}
			repository.commitRevision(newRevision);
			return getRevision(handle, newRevision.getId());
		} finally {
			lock.unlock();
		}
	}

	@Override
	public long getLength(long handle, de.galbevo.storage.File file) throws IOException {
		final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			return getRepository(handle).getLength(file);
		} finally {
			lock.unlock();
		}
    }

	@Override
	public byte[] getContent(long handle, long revisionId, Type type, long id) throws IOException {
		final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			Repository repository = getRepository(handle);
			return StorageUtil.toByteArray(repository.getFileContent(revisionId, type, id));
		} finally {
			lock.unlock();
		}
	}

	@Override
	public String getContentString(long handle, long revisionId, Type type, long id) throws IOException {
		final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			Repository repository = getRepository(handle);
			return StorageUtil.toString(repository.getFileContent(revisionId, type, id));
		} finally {
			lock.unlock();
		}
	}

	@Override
	public InputStream getContentStream(long handle, long revisionId, Type type, long id) throws IOException {
		final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			Repository repository = getRepository(handle);
			FileContent content = repository.getFileContent(revisionId, type, id);
			return content != null ? content.getInputStream() : null;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public byte[] getNearestContent(long handle, long revisionId, Type type, long id) throws IOException {
		FileContent fileContent = getNearestContentFile(handle, revisionId, type, id);
		return StorageUtil.toByteArray(fileContent);
	}

	@Override
	public String getNearestContentString(long handle, long revisionId, Type type, long id) throws IOException {
		FileContent fileContent = getNearestContentFile(handle, revisionId, type, id);
		return StorageUtil.toString(fileContent);
	}

	/**
	 * Shared lookup for the nearest-content getters; the lock covers only the lookup, not the
	 * conversion that follows.
	 */
	private FileContent getNearestContentFile(long handle, long revisionId, Type type, long id) throws IOException {
		final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			Repository repository = getRepository(handle);
			return repository.getNearestFileContent(revisionId, type, id);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public byte[] getLatestContent(long handle, Type type, long id) throws IOException {
		FileContent fileContent = getLatestContentFile(handle, type, id);
		return StorageUtil.toByteArray(fileContent);
	}

	@Override
	public String getLatestContentString(long handle, Type type, long id) throws IOException {
		FileContent fileContent = getLatestContentFile(handle, type, id);
		return StorageUtil.toString(fileContent);
	}

	/**
	 * Resolves the latest revision first and then asks for the nearest content relative to it.
	 */
	private FileContent getLatestContentFile(long handle, Type type, long id) throws IOException {
		final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			Repository repository = getRepository(handle);
			de.galbevo.storage.RevisionImpl revision = repository.getLatestRevision();
			return repository.getNearestFileContent(revision.getId(), type, id);
		} finally {
			lock.unlock();
		}
	}

    @Override
    public void setContent(
        long handle, de.galbevo.storage.File file, String string)
        throws IOException {

        setContent(handle, null, file, string);
    }

    @Override
	public void setContent(
		long handle, ContentMetaData<?> contentMetaData, de.galbevo.storage.File file, String string)
		throws IOException {

        EnumSet<ChangeTypeImpl> changeTypes = AccessServerUtil.getChangeType(file.getType().getBaseType());

        if (shouldCallChangeHandler(handle, contentMetaData, changeTypes)) {
            setContent(handle, changeTypes, contentMetaData, new ContentWrapper(handle, file, string, this));
        } else {
            setContent(handle, file, ContentWrapper.string2bytes(string));
        }
    }

    /**
     * Change handlers run only when the caller gave metadata, the base type has change types, and
     * metadata updates are not suspended for the handle.
     */
    private boolean shouldCallChangeHandler(long handle, ContentMetaData<?> contentMetaData,
        EnumSet<ChangeTypeImpl> changeTypes) {
        if (contentMetaData == null) {
            return false;
        }

        if (changeTypes == null || changeTypes.isEmpty()) {
            return false;
        }

        AtomicInteger disableModificationCounter = _modifyRevisionMetaData.get(handle);
        if( disableModificationCounter.get() != 0)
        {
            return false;
        }

        return true;
    }

    /**
     * Writes the wrapped content, then runs each change handler; the non-short-circuit |= makes
     * every handler run even after one reports a change.
     */
    private void setContent(long handle, EnumSet<ChangeTypeImpl> changeTypes, ContentMetaData<?> contentMetaData,
        ContentWrapper cw) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			getRepository(handle).setFileContent(cw.getFile(), cw.getByteContent());
			boolean changed = false;
			for (ChangeTypeImpl changeType : changeTypes) {
				changed |= changeType.getHandler().handle(contentMetaData, cw, getManager(ServerStoreManager.class));
			}
			// Metadata is saved only if some handler reported a change.
			if (changed) {
				saveRevisionMetaData(handle, cw.getFile().getRevision(), cw.getRevisionMetaData());
			}
		} finally {
			lock.unlock();
		}
	}

    @Override
	public void setContent(
		long handle, de.galbevo.storage.File file, byte[] bytes)
		throws IOException {

        setContent(handle, null, file, bytes);
    }

    @Override
    public void setContent(
        long handle, ContentMetaData<?> contentMetaData, de.galbevo.storage.File file, byte[] bytes)
        throws IOException {

        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
        try {
            EnumSet<ChangeTypeImpl> changeTypes = AccessServerUtil.getChangeType(file.getType().getBaseType());
            if (shouldCallChangeHandler(handle, contentMetaData, changeTypes)) {
                setContent(handle, changeTypes, contentMetaData, new ContentWrapper(handle, file, bytes, this));
            } else {
                getRepository(handle).setFileContent(file, bytes);
            }
        } finally {
            lock.unlock();
        }
    }

	@Override
	public void setContent(
        long handle, de.galbevo.storage.File file, long length, InputStream inputStream)
        throws IOException {

        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			getRepository(handle).setFileContent(file, length, inputStream);
		} finally {
			lock.unlock();
		}
	}

    /**
     * Deletes old versions of files: for each file the version seen by the latest revision is
     * kept, and other versions whose revision was created before olderThan are deleted. Revision
     * and tag files are skipped.
     */
    public void removeOldRevisionFiles(long handle, long olderThan) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			Repository repository = getRepository(handle);
			de.galbevo.storage.RevisionImpl latestRevision = repository.getLatestRevision();

			Set<de.galbevo.storage.File> latestFiles = new HashSet<>();
			FileListener listener = file -> {
				latestFiles.add(repository.getNearestFile(latestRevision.getId(), file.getType(), file.getId()));
				return true;
			};
			repository.iterateAllFiles(null, listener);

			for (de.galbevo.storage.File file : latestFiles) {
				if (file != null && file.getType() != Type.REVISION_TYPE && file.getType() != Type.TAG_TYPE) {
					// Long.MIN_VALUE, 0 and null make getRevisions return the file's full history
					// without a limit or filter.
					List<RevisionImpl> fsRevisions = getRevisions(handle, file, Long.MIN_VALUE, 0, null);
					for (RevisionImpl fsRevision : fsRevisions) {
						// Example: versions in revisions 5, 8 and 12 with 12 being current and
						// olderThan between the creation times of revisions 8 and 12 deletes the
						// versions of 5 and 8.
						if (!fsRevision.getStorageRevision().equals(file.getRevision()) && fsRevision.getCreationTime() < olderThan) {
							de.galbevo.storage.File deleteFile = repository.getFile(fsRevision.getStorageRevision().getId(), file.getType(), file.getId());
							repository.deleteFile(deleteFile);
						}
					}
				}
			}
		} finally {
			lock.unlock();
		}
	}

    /**
     * Deletes every version of each file whose id is not in usedIds, leaving revision and tag
     * files alone. Files are collected first and deleted after the walk ends.
     */
    public void removeUnusedFiles(long handle, final Set<Long> usedIds) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			final Repository repository = getRepository(handle);
			final Set<de.galbevo.storage.File> toDelete = new HashSet<>();
			FileListener listener = file -> {
				if (file.getType() != Type.REVISION_TYPE && file.getType() != Type.TAG_TYPE) {
					if (!usedIds.contains(file.getId())) {
						toDelete.add(file);
					}
				}
				return true;
			};
			repository.iterateAllFiles(null, listener);
			for (de.galbevo.storage.File file : toDelete) {
				repository.deleteFile(file);
			}
		} finally {
			lock.unlock();
		}
	}

    @Override
    public RevisionImpl getRevision(long handle, Date time) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			de.galbevo.storage.RevisionImpl revision = getRepository(handle).getRevisionForTime(time.getTime());
			if (revision == null) {
				throw new IllegalArgumentException("no revision " + time);
			}
			return getRevision(handle, revision);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public long getTemporaryRepository(long handle) {
		if (handle <= 0) {
			throw new IllegalArgumentException(Long.toString(handle));
		}
		return -handle;
	}

	/**
	 * The sign of the handle alone decides the kind: 0 is the server, negative is temporary,
	 * positive is a project.
	 */
	private RepositoryType typeOf(long handle) {
		if (handle == 0) {
			return RepositoryType.SERVER;
		} else if (handle < 0) {
			return RepositoryType.TEMPORARY;
		} else {
			return RepositoryType.PROJECT;
		}
	}

    @Override
    public void removeTemporaryRepository(long handle) throws IOException {
        if (typeOf(handle) != RepositoryType.TEMPORARY) {
            throw new IllegalArgumentException("not a temporary repository!");
        }
        Repository repository = _repositories.remove(handle);
        if (repository != null) {
            removeTemporaryRepository(repository);
        }
    }

    @Override
    public FileStore getFileStore(long handle) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			return Files.getFileStore(Paths.get(getRepository(handle).getBasePath()));
        } finally {
			lock.unlock();
        }
    }

    private ExecutionManager.Queue _lowIoQueue;

    @Override
	public synchronized ExecutionManager.Queue getLowIoQueue() {
		if (_lowIoQueue == null) {
			ExecutionManager executionManager = getManager(ExecutionManager.class);
			_lowIoQueue = executionManager.createQueue("RepositoryLowIoQueue", ExecutionManager.Queue.LOW);
		}
		return _lowIoQueue;
	}

	/**
	 * Reads and caches the key on the first successful call. A file shorter than 8 characters
	 * after trimming, or one that cannot be read, is logged as fatal and leaves the key null, so
	 * the next call tries again.
	 */
	private char[] getEncryptionMasterKey() {
		if (_encryptionMasterKey == null) {
			String keyFilePath = getManager(ServerManager.class).getProperty("repository.encryption.keyFilePath");
			if (!StringUtil.isEmpty(keyFilePath)) {
				FileInputStream in = null;
				try {
					in = new FileInputStream(keyFilePath);
					String key = StringUtil.readString(in, "UTF-8").trim();
					if (key.length() < 8) {
						Logging.logFatal("Encryption keyfile is too short (minimum is 8 characters)", LOGGER);
					} else {
						_encryptionMasterKey = key.toCharArray();
					}
				} catch (Throwable t) {
					Logging.logFatal("Error loading encryption keyfile '" + keyFilePath + "' - " + t, t, LOGGER);
				} finally {
					IoUtil.safeClose(in);
				}
			}
		}
		return _encryptionMasterKey;
	}

	@Override
	public boolean isEncryptionMasterKeySet() {
		// True when a key file is configured and holds a usable key.
		return getEncryptionMasterKey()!= null;
	}

	@Override
	public void testEncrypterParameters(Map<String, String> parameters) throws GeneralSecurityException, IOException {
		SunJceParameterTester.test(_serverProperties, parameters);
	}

	/**
	 * Unregisters the cache, clears and closes the repository, then deletes its directory tree; a
	 * failed delete is only logged.
	 */
	private void removeTemporaryRepository(Repository repository) throws IOException {
        de.galbevo.storage.Cache cache = repository.getCache();
		if (cache != null) {
			CacheSizeManager cacheManager = getHost().getManager(CacheSizeManager.class);
			if( repository.isSharedCache()){
				cacheManager.removeSharedCache(cache);
			} else {
				cacheManager.removeCache(cache);
			}
		}
        repository.clear();
		repository.close();

		boolean deleted = IoUtil.deleteTree(new File(repository.getBasePath()));
		if (!deleted) {
			Logging.logError("could not delete directory of temporary repository " + repository.getBasePath(), LOGGER);
		}
	}

    @Override
	public void iterateFileContents(
		final long handle,
        de.galbevo.storage.File startFile,
		final FileContentListener contentListener) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			getRepository(handle).iterateFileContents(startFile, contentListener);
		} finally {
			lock.unlock();
		}
	}

    @Override
    public void iterateAllFiles(final long handle, Long startId, FileListener listener) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			Repository repository = getRepository(handle);
			repository.iterateAllFiles(startId, listener);
		} finally {
			lock.unlock();
		}
	}

	@Override
    public void iterateFiles(final long handle, long startId, Type type, FileListener listener) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			Repository repository = getRepository(handle);
			repository.iterateFiles(startId, type, listener);
		} finally {
			lock.unlock();
		}
	}

	@Override
    public void iterateFileContents(final long handle, long id, Type type, FileContentListener listener) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			Repository repository = getRepository(handle);
			repository.iterateFileContents(id, type, listener);
		} finally {
			lock.unlock();
		}

	}

    @Override
	public void exportRevisions(
		final long handle, long minRevisionId, long maxRevisionId, OutputStream out, MaxCountFileListener listener)
        throws IOException {

        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			Repository repository = getRepository(handle);
			repository.exportRevisions(minRevisionId, maxRevisionId, out, listener);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void exportRevisions(long handle, Set<Long> revisionIds, OutputStream out, MaxCountFileListener listener) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			Repository repository = getRepository(handle);
			repository.exportRevisions(revisionIds, out, listener);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void exportRevisionsByTimeStamp(long handle, Set<Long> revisionTimeStamps, OutputStream out, MaxCountFileListener listener) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			Repository repository = getRepository(handle);
			repository.exportRevisionsByTimeStamp(revisionTimeStamps, out, listener);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void importRevisons(final long handle, InputStream in, boolean append) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			Repository repository = getRepository(handle);
			if (append) {
				repository.addRevisionsByImport(in);
			} else {
				repository.importRevisons(in);
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void adjustRevisions(long handle, RevisionImportListener revisionImportListener) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			Repository repository = getRepository(handle);
			repository.adjustRevisions(revisionImportListener);
		} finally {
			lock.unlock();
		}
    }

	@Override
	public void exportTags(
		final long handle, long minRevisionId, long maxRevisionId, OutputStream out, MaxCountFileListener listener)
        throws IOException {

        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			Repository repository = getRepository(handle);
			repository.exportTags(minRevisionId, maxRevisionId, out, listener);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void exportTags(long handle, Set<Long> revisionIds, OutputStream out, MaxCountFileListener listener) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			Repository repository = getRepository(handle);
			repository.exportTags(revisionIds, out, listener);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void importTags(long handle, InputStream in, boolean append) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			Repository repository = getRepository(handle);
			if (append) {
				repository.addTagsByImport(in);
			} else {
				repository.importTags(in, SKIP_IMPORT_TAG_NAMES);
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void clear(long handle) throws IOException {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			Repository repository = getRepository(handle);
			repository.clear();
		} finally {
			lock.unlock();
		}
	}

    @Override
	public void exportOldRevisionFiles(long handle, long olderThan, ZipOutputStream target) throws IOException {

        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			Repository repository = getRepository(handle);
			ExportFileListener exportListener = new ExportFileListener(handle, olderThan, target);
			repository.iterateAllFiles(null, exportListener);
			exportListener.writeFileHistory();
		} finally {
			lock.unlock();
		}
	}

    @Override
	public void importRevisionFiles(long handle, ZipInputStream repositoryData) throws IOException {

        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
		try {
			Repository repository = getRepository(handle);

			while (true) {
				final ZipEntry entry = repositoryData.getNextEntry();
				if (entry == null) {
					break;
				}

				if (entry.getName().startsWith("repository/")) {
					String name = entry.getName().substring("repository/".length());
					int i = name.lastIndexOf('/');
					if (i != -1) {
						// Example: entry repository/a$b/7_12 gives name a$b/7_12, type a/b with $
						// turned back into /, then id 7 and revision 12 split at the last
						// underscore.
						Type type = Type.createType(name.substring(0, i).replace('$', '/'));
						if (!type.equals(Type.REVISION_TYPE) && !type.equals(Type.TAG_TYPE)) {
							name = name.substring(i + 1);
							i = name.lastIndexOf('_');
							if (i != -1) {
								long revisionId = Long.parseLong(name.substring(i + 1));
								long id = Long.parseLong(name.substring(0, i));
								de.galbevo.storage.File repositoryFile = repository.getCreateFile(revisionId, type, id).getKey();
								repository.setFileContent(repositoryFile, readBytes(repositoryData));
							}
						}
					}
				}
			}
		} finally {
			lock.unlock();
		}
	}

    /**
     * Starts a background walk over all files and returns at once with the reading end of a
     * buffer. The reader gets serialized FileHandle objects, an IOException object if the walk
     * fails, and a null object at the end.
     */
    @Override
	public InputStream iterateAllFiles(final long handle, final FileIterationParameters parameters) {
        final BufferedStream buffer = new BufferedStream(ITERATE_BUFFER_SIZE, ITERATE_WRITE_TIMEOUT);
        final ExecutionManager executionManager = getManager(ExecutionManager.class);
        executionManager.execute(() -> {
            // The read lock is held by the background task for the whole walk, so the repository
            // cannot be closed while the stream is being filled.
            final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock( handle );
            try {
				IterateAllFilesListener listener = null;
				try {
					Repository repository = getRepository(handle);
					listener = new IterateAllFilesListener(repository, buffer, parameters);
					repository.iterateAllFiles( parameters != null ? parameters.startId() : null, listener);
                } catch (Throwable t) {
                    String message = "IterateAllFiles error - " + t;
                    if (listener != null) {
                        try {
                            // The error is also written into the stream so the reader learns about
                            // it before the end marker.
                            listener.addException(message, t);
                        } catch (Throwable t2) {
                            Logging.logError("IterateAllFiles error - " + t2, t2, LOGGER);
                        }
                    }
                    throw new IOError(message, t);
                } finally {
                    try {
                        // Either way the writing end is closed; without this the reader would wait
                        // until the write timeout.
                        if (listener != null) {
                            listener.finish();
                        } else {
                            buffer.getOutputStream().close();
                        }
                    } catch (Throwable e) {
                        Logging.logError("IterateAllFiles finish error - " + e, e, LOGGER);
                    }
                }
            } finally {
                lock.unlock();
            }
        }, "RepositoryViewerManager.iterateAllFiles");
        return buffer.getInputStream();
    }

	@Override
    public Map<String, String> getRepositoryProperties(long handle) throws IOException {
        TreeMap<String, String> properties = new TreeMap<String, String>();
        properties.putAll(_serverProperties);
        properties.putAll(getRepository(handle).getBackendProperties());
        removeTransientProperties(properties);
        return properties;
    }

    @Override
	public void setRepositoryProperties(long handle, Map<String, String> properties)
		throws IOException, RepositoryConversionException {

        Map<String, String> oldProperties = getRepositoryProperties(handle);
        List<RepositoryConversionException.PropertyChange> changes = RepositoryConversionException.getPropertyChanges(oldProperties, properties);
        if (!changes.isEmpty()) {
            for (Iterator<RepositoryConversionException.PropertyChange> it = changes.iterator(); it.hasNext(); ) {
                RepositoryConversionException.PropertyChange change = it.next();
                //noinspection ConstantConditions
                RepositoryProperties.Key<?> key = RepositoryProperties.REPOSITORY_KEYS.get(change.getKey());
                // Changes to known keys that do not trigger conversion are dropped; changes to
                // unknown keys stay and thus cause the exception.
                if (key != null && !key.triggersConversion()) {
                    it.remove();
                }
            }
            if (!changes.isEmpty()) {
                throw new RepositoryConversionException(changes);
            }
			Repository repository = getRepository(handle);
			saveBackendProperties(repository.getBasePath(), properties);
			closeRepository(handle);
        }
    }

	@Override
	public ServerActionHandle<RepositoryConversionProgress, Boolean> startRepositoryConversion(
		long handle, Map<String, String> newProperties, boolean tryFastPath)
		throws IOException {

		Repository repository = getRepository(handle);
		Path repositoryPath = repository.getRepositoryDir().toPath();
		Map<String, String> oldProperties = repository.getBackendProperties();
		Logging.logInfo("Deactivating project " + handle, LOGGER);
		ProjectManager projectManager = getManager(ProjectManager.class);
		// The arguments -1 and false are passed to deactivateProject as they are.
		projectManager.deactivateProject(handle, -1, false);
		waitForRunningProjectScheduleEntries(handle);
		closeRepository(handle);

		if (tryFastPath && acceptFastPathConversion(oldProperties, newProperties, repositoryPath)) {
			try {
				Logging.logInfo("Starting fastpath repository conversion for: " + repositoryPath, LOGGER);
				BerkeleyDbBackendAdapter.convert(repositoryPath, oldProperties, newProperties);
				BlobFileStoreAdapter.convert(repositoryPath, oldProperties, newProperties);
				saveBackendProperties(repositoryPath.toString(), newProperties);
				projectManager.activateProject(handle);
				return null;
			} catch (NoProjectsLeftException e) {
				throw new IllegalStateException(e);
			}
		} else {
			return getManager(ServerActionManager.class).startServerAction(
				new RepositoryConverter(
					projectManager, repository.getServerBasePath(), repository.getBasePath(), handle, getDefaultBackendClass(),
					_serverProperties, oldProperties, newProperties));
		}
	}

	/**
	 * Polls every 500 ms with no time limit until no running schedule entry belongs to the
	 * project.
	 */
	private void waitForRunningProjectScheduleEntries(long projectId) {
		if (hasRunningProjectScheduleEntries(projectId)) {
			Logging.logInfo("Waiting for running schedule entries to finish, project=" + projectId, LOGGER);
			while (hasRunningProjectScheduleEntries(projectId)) {
				LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(500));
			}
		}
	}

	/**
	 * True if any running schedule entry belongs to the project.
	 */
	private boolean hasRunningProjectScheduleEntries(long projectId) {
		for (ScheduleEntryControlDTO entry : getManager(ScheduleManager.class).getRunningEntries()) {
			if (entry.getScheduleEntry().getProjectId() == projectId) {
				return true;
			}
		}
		return false;
	}

	@Override
	public List<RepositoryProperties.Backend> getRepositoryBackends() {
		return RepositoryUtil.getRepositoryBackends();
	}

	@Override
	public List<RepositoryProperties.Compressor> getRepositoryCompressors() {
		List<RepositoryProperties.Compressor> compressors = new ArrayList<>();
		for (RepositoryProperties.Compressor c : RepositoryUtil.getRepositoryCompressors()) {
			if (!c.isLegacy()) {
				compressors.add(c);
			}
		}
		return compressors;
	}

	/**
	 * Reads the rest of the stream; a ByteArrayBuffer hands over its bytes directly.
	 */
	private static byte[] readBytes(InputStream in) throws IOException {
        if (in instanceof ByteArrayBuffer) {
            return ((ByteArrayBuffer) in).toByteArray();
        } else {
            return new ByteArrayBufferOutputStream(in).toByteArray();
        }
    }


    /**
     * Turns a repository revision timeout into a REVISION_TIMEOUT event carrying the repository
     * handle.
     */
    private class RevisionTimeoutListenerImpl implements RevisionTimeoutListener {
        private final long _handle;

        RevisionTimeoutListenerImpl(long handle) {
            _handle = handle;
        }

		@Override
        public void timeout(de.galbevo.storage.RevisionImpl revision) {
            getHost().getManager(EventManager.class).fireEvent(
                new RevisionEventImpl(_handle, revision, RevisionEvent.Operation.REVISION_TIMEOUT));
        }
    }

    /**
     * Looks up the project; the not-null check is an assert and works only with assertions
     * enabled.
     */
    private ProjectDTO getProjectDto(long projectId) {
        ProjectDTO dto = getHost().getManager(ProjectManager.class).getProject(projectId);
        assert dto != null : "project '" + projectId + "' not found!";
        return dto;
    }

    @Override
    public Class<? extends ManagerCallHandler> getClientHandler() {
		return RepositoryManagerProxy.class;
	}

	@Override
    public ManagerCallHandler _getServerHandler() {
		return new RevisionServerHandler(getHost(), this);
	}

    @Override
	public void backupPrepare(long backupTimeout) {
		// Generation captured by this call; the timeout thread compares it with the current one.
		final int generation = _backupGeneration.incrementAndGet();
		_backupMode = true;
        Iterator<Long> it = _repositories.keys();
        while(it.hasNext()) {
            Long handle = it.next();
            // Uses get rather than getIfSet, so an entry that is not set yet is created by the
            // factory.
            Repository repository = _repositories.get(handle);
			final ReentrantReadWriteLock.WriteLock lock = getCloseRepositoryLock( handle );
			try {
				repository.startBackupMode();
            } finally {
				if (lock != null) {
					lock.unlock();
				}
            }
        }

        // A positive timeout ends backup mode automatically if backupDone is not called in time.
        // backupDone may therefore run twice. A later backupPrepare voids the earlier timeout.
        if (backupTimeout > 0) {
            Thread t = new Thread(() -> {
				try {
					Thread.sleep(backupTimeout);
				} catch (InterruptedException e) {
					Logging.logWarning("Timeout thread interrupted - " + e, e, LOGGER);
				}
				if (_backupGeneration.get() == generation) {
					backupDone();
				}
			});
            t.start();
        }
    }

    @Override
	public void backupDone() {
		_backupMode = false;
        Iterator<Long> it = _repositories.keys();
        while(it.hasNext()) {
            Long handle = it.next();
            Repository repository = _repositories.getIfSet(handle);
			if (repository != null) {
				final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock(handle);
				try {
					repository.endBackupMode();
				} finally {
					lock.unlock();
				}
            }
        }
    }

    @Override
	public void startBackup(long projectId) {

        final ReentrantReadWriteLock.WriteLock lock = getCloseRepositoryLock( projectId );
		try {
			getRepository(projectId).startBackupMode();
		} catch (IOException e) {
			Logging.logError("Error loading repository for id " + projectId + " - " + e, LOGGER);
		} finally {
			if (lock != null) {
				lock.unlock();
			}
		}
    }

    @Override
	public void endBackup(long projectId) {
        final ReentrantReadWriteLock.ReadLock lock = getOpenRepositoryLock( projectId );
		try {
			getRepository(projectId).endBackupMode();
		} catch (IOException e) {
			Logging.logError("Error loading repository for id " + projectId + " - " + e, LOGGER);
		} finally {
			lock.unlock();
		}
    }

	public int getPriority() {
		return 200;
	}

    /**
     * Returns the repository.defaultBackend server property, or null when it is not set.
     */
    private String getDefaultBackendClass() {
        ServerManager manager = getManager(ServerManager.class);
		if (manager.hasProperty("repository.defaultBackend")) {
			return manager.getProperty("repository.defaultBackend");
        } else {
            return null;
        }
    }

    /**
     * Removes the three runtime-only keys and every key that RepositoryProperties does not define,
     * so callers never see the encryption master key.
     */
    private static void removeTransientProperties(Map<String, String> properties) {
        properties.remove("encryptionMasterKey");
        properties.remove("sharedCache");
		properties.remove("txTimeout");
        for (Iterator<String> it = properties.keySet().iterator(); it.hasNext();) {
            String keyName = it.next();
            //noinspection ConstantConditions
            RepositoryProperties.Key<?> key = RepositoryProperties.REPOSITORY_KEYS.get(keyName);
            if (key == null) {
                it.remove();
            }
        }
    }

	/**
	 * The fast path is allowed only when, ignoring creation date and last-opened time, the backend
	 * is the only changed property and both adapters accept. Example: old backend A and new
	 * backend B with different creation dates leaves exactly the backend key.
	 */
	private static boolean acceptFastPathConversion(
		Map<String, String> oldProperties, Map<String, String> newProperties, Path repositoryPath) {

		Set<String> changedProperties = getChangedPropertyKeys(oldProperties, newProperties);
		changedProperties.remove(RepositoryProperties.REPOSITORY_CREATION_DATE.getKey());
		changedProperties.remove(RepositoryProperties.REPOSITORY_LAST_OPENED.getKey());
		return changedProperties.size() <= 1 && changedProperties.contains(RepositoryProperties.REPOSITORY_BACKEND.getKey()) &&
			BerkeleyDbBackendAdapter.accept(repositoryPath, oldProperties, newProperties) &&
			BlobFileStoreAdapter.accept(repositoryPath);
	}

	/**
	 * Collects every key whose value differs between the maps, counting a key missing on one side
	 * as a change; comparison is null-aware.
	 */
	private static Set<String> getChangedPropertyKeys(
		Map<String, String> oldProperties, Map<String, String> newProperties) {
		Set<String> changed = new HashSet<>();
		Set<String> keys = new HashSet<>(oldProperties.keySet());
		keys.addAll(newProperties.keySet());
		for (String key : keys) {
			if (!Objects.equals(oldProperties.get(key), newProperties.get(key))) {
				changed.add(key);
			}
		}
		return changed;
	}

	/**
	 * Writes file handles into the buffer of iterateAllFiles as serialized objects, applying the
	 * filter, stopping on an id change and limiting the count.
	 */
	public static class IterateAllFilesListener implements FileListener {

        /**
         * Number of written objects after which the object stream's back-reference table is reset,
         * so it does not keep every written handle.
         */
        private static final int STREAM_RESET_LIMIT = 1000;

        private final Repository _repository;
        private final ObjectOutputStream _oout;
        private final boolean _breakOnIdChange;
        private final FileFilter _filter;
        private final Long _maxCount;

        private long _count;
        private long _lastFileId;

        /**
         * Without parameters every file is written; startId, when given, seeds the last-seen id
         * used for stopping on an id change.
         */
        public IterateAllFilesListener(Repository repository, BufferedStream buffer, FileIterationParameters parameters) throws IOException {
            _repository = repository;
            _oout = new ObjectOutputStream(buffer.getOutputStream());

            if (parameters != null) {
                _breakOnIdChange = parameters.breakOnIdChange();
                _maxCount = parameters.maxResultCount();
                _filter = parameters.fileFilter();
                if (parameters.startId() != null) {
					_lastFileId = parameters.startId();
                } else {
                    _lastFileId = -1;
                }
            } else {
                _breakOnIdChange = false;
                _maxCount = null;
                _filter = null;
                _lastFileId = -1;
            }

            _count = 0;
        }

        @Override
        public boolean nextFile(de.galbevo.storage.File file) throws IOException {
            boolean writeFile = true;
            boolean moreFiles = true;

            if (_filter != null) {
                writeFile = _filter.accept(file);
            }

            if (_breakOnIdChange) {
                // With breakOnIdChange the walk stops at the first file whose id differs from the
                // previous or starting id; that file is not written.
                if (_lastFileId != -1 && _lastFileId != file.getId()) {
                    writeFile = false;
                    moreFiles = false;
                }
            }

            if (writeFile) {
                 // Resets before the first object and then after every 1000 written, for example
                 // at counts 0, 1000 and 2000.
                 if (_count % STREAM_RESET_LIMIT == 0) {
                     _oout.reset();
                 }

                _oout.writeObject(new FileHandle(file, _repository.getLength(file)));
                _count++;
            }

            _lastFileId = file.getId();
            // Returning false ends the walk; for example, with a maximum of 2 it returns false
            // right after the second written file.
            return moreFiles && (_maxCount == null || _count < _maxCount);
        }

        /**
         * Writes the failure into the stream; non-IOException causes are wrapped in an IOException
         * with the message.
         */
        public void addException(String message, Throwable throwable) throws IOException {
            if (throwable instanceof IOException) {
                _oout.writeObject(throwable);
            } else {
                _oout.writeObject(new IOException(message, throwable));
            }
        }

        /**
         * The null object marks the end for the reader; closing the stream releases the buffer's
         * writing end.
         */
        public void finish() throws IOException {
            _oout.writeObject(null);
            _oout.close();
        }
    }

    /**
     * Deletes each visited file the filter accepts and counts deletions; internal types are
     * included only when deleteInternal is set. The filter is called without a null check.
     */
    public static class DeleteFileListener implements FileListener {
        private final Repository _repository;
        private final boolean _deleteInternal;
        private final FileFilter _filter;
        private int _count;

        public DeleteFileListener(Repository repository, boolean deleteInternal, FileFilter filter) {
            _repository = repository;
            _deleteInternal = deleteInternal;
            _filter = filter;
            _count = 0;
        }

        public int getCount() {
            return _count;
        }

        @Override
        public boolean nextFile(de.galbevo.storage.File file) throws IOException {
            if ((_deleteInternal || !Types.isInternal(file.getType())) && _filter.accept(file)) {
                _repository.deleteFile(file);
                _count++;
            }
            return true;
        }
    }

	/**
	 * Repository kind derived from the sign of the handle in typeOf.
	 */
	private enum RepositoryType {
		SERVER,
		PROJECT,
		TEMPORARY;
	}

	/**
	 * Scheduled unload check; every error is logged so a failure does not stop later runs.
	 */
	private class CheckTask implements Runnable {

		@Override
		public void run() {
			try {
				checkRepositories();
			} catch (Throwable e) {
				Logging.logError("Error unloading repository - " + e, e, LOGGER);
			}
		}
	}

    /**
     * Collects versions older than olderThan of one file at a time and writes them to the zip when
     * the next file begins. This relies on the walk delivering all versions of a file one after
     * another.
     */
    private class ExportFileListener implements FileListener {
        private final long _handle;
        private final ZipOutputStream _out;
        private final long _olderThan;
        private long _fileCount;
        private long _byteCount;
        private de.galbevo.storage.File _lastFile;
        private final LinkedList<de.galbevo.storage.File> _fileHistory;

        /**
         * Counters start at zero and grow as writeFileHistory writes entries and bytes.
         */
        ExportFileListener(long handle, long olderThan, ZipOutputStream out) {
            _handle = handle;
            _olderThan = olderThan;
            _out = out;
            _fileCount = 0;
            _byteCount = 0;
            _lastFile = null;
            _fileHistory = new LinkedList<>();
        }

        public long getFileCount() {
            return _fileCount;
        }

        public long getByteCount() {
            return _byteCount;
        }

        @Override
        public boolean nextFile(de.galbevo.storage.File file) throws IOException {
            if (file.getType() != Type.REVISION_TYPE && file.getType() != Type.TAG_TYPE) {
                // A change of file id or type flushes the versions gathered so far for the
                // previous file.
                if (!isSameFile(file)) {
                    if (_lastFile != null) {
                        writeFileHistory();
                    }
                }

                // Only versions from revisions created before olderThan are exported.
                if (file.getRevision().getCreationTime() < _olderThan) {
					_fileHistory.addLast(file);
				}

                _lastFile = file;
            }
            return true;
        }

        /**
         * Writes one zip entry per gathered version, named repository/<type with / as
         * $>/<id>_<revisionId>, and copies its content in 4096-byte chunks. A version without
         * content gets an empty entry.
         */
        private void writeFileHistory () throws IOException {
            for (de.galbevo.storage.File f : _fileHistory) {
                ZipEntry entry = new ZipEntry("repository/" + f.getType().toString().replace('/', '$') + '/' +
                                              f.getId() + '_' + f.getRevisionId());
                _out.putNextEntry(entry);
                _fileCount++;

				InputStream in = getContentStream(_handle, f.getRevisionId(), f.getType(), f.getId());
                if (in != null) {
                    try {
						byte[] buffer = new byte[4096];
                        while (true) {
                            int i = in.read(buffer);
                            if (i == -1) {
                                break;
                            } else {
                                _out.write(buffer, 0, i);
                                _byteCount += i;
                            }
                        }
                    } finally {
                        in.close();
                    }
                }
            }
            _fileHistory.clear();
        }

        /**
         * Same file means the same id and the same type as the previous visited file.
         */
        private boolean isSameFile(de.galbevo.storage.File file) {
            return _lastFile != null && file.getId() == _lastFile.getId() && file.getType().equals(_lastFile.getType());
        }
    }

}
