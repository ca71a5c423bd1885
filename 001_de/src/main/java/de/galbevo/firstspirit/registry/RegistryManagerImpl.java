/*
 * Keeps one Registry per handle (0 for the server, otherwise a project id), opens it lazily
 * through a caching factory, and runs every registry access under a per-handle read/write lock and
 * inside a transaction. Each operation looks up or loads the registry and takes the read lock. A
 * matching RegistryDbInitializer then prepares the namespace once per registry instance, and the
 * operation runs in a transaction that is committed or aborted. Closing a registry takes the write
 * lock, so it waits for running operations; this happens on project events, on idle unloading by a
 * periodic task and on manager stop. Backup mode is a shared flag applied to every loaded registry
 * and to each registry opened while it is set. Streaming reads run on a background task and return
 * a compressed object stream ended by a null.
 */
package de.galbevo.firstspirit.registry;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.ServerCallCompression;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.io.BufferedStream;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.CachingFactory;
import de.galbevo.common.util.CachingFactory.ValueCreationStrategy;
import de.galbevo.common.util.DocumentedMBean;
import de.galbevo.common.util.Filter;
import de.galbevo.common.util.Pair;
import de.galbevo.common.util.Synchronizer;
import de.galbevo.common.util.SynchronizerUtil;
import de.galbevo.common.util.WeakKeyCache;
import de.galbevo.firstspirit.common.GidRegistryInitializer;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.generate.path.URLRegistryInitializer;
import de.galbevo.firstspirit.io.DefaultServerHandler;
import de.galbevo.firstspirit.io.FixedLengthInputStream;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.manager.BackupManager;
import de.galbevo.firstspirit.manager.CacheSizeManager;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.RegistryManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.manager.StreamManager;
import de.galbevo.firstspirit.registry.operation.AddSecondaryKey;
import de.galbevo.firstspirit.registry.operation.CreateDb;
import de.galbevo.firstspirit.registry.operation.GetFirstValue;
import de.galbevo.firstspirit.registry.operation.GetPrimaryKey;
import de.galbevo.firstspirit.registry.operation.GetSecondaryKeys;
import de.galbevo.firstspirit.registry.operation.GetValueCount;
import de.galbevo.firstspirit.registry.operation.GetValues;
import de.galbevo.firstspirit.registry.operation.ListDbNames;
import de.galbevo.firstspirit.registry.operation.RemoveDb;
import de.galbevo.firstspirit.registry.operation.RemoveSecondaryKey;
import de.galbevo.firstspirit.registry.operation.RemoveValue;
import de.galbevo.firstspirit.registry.operation.SetValue;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.backup.ProjectBackupListener;
import de.galbevo.firstspirit.server.backup.ServerBackupListener;
import de.galbevo.firstspirit.server.event.Event;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.ProjectEvent;
import de.galbevo.firstspirit.server.event.RegistryEventImpl;
import de.galbevo.firstspirit.server.event.TypeEventFilter;
import de.galbevo.firstspirit.server.export.importhandler.registryhandler.GidRegistryImporter;
import de.galbevo.firstspirit.server.export.importhandler.registryhandler.UrlRegistryImporter;
import de.galbevo.firstspirit.server.neighborhood.ServersRegistryInitializer;
import de.galbevo.firstspirit.server.sessionmanagement.Session;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.storage.Cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Server side manager providing access to the {@link Registry}s of the server and its projects.
 * Registries not used for a configurable time are unloaded periodically.
 */
public class RegistryManagerImpl extends AbstractManager implements ServerRegistryManager, EventListener<ProjectEvent>, ServerBackupListener, ProjectBackupListener {
	/**
	 * Server property holding the idle time, in seconds, after which a registry is unloaded; read
	 * once in startManager.
	 */
	private static final String UNLOAD_TIME_KEY = "registry.unloadTime";
	/**
	 * Server property holding, in seconds, how long a close or backup start waits for the write
	 * lock of a registry.
	 */
	private static final String CLOSE_TIMEOUT_KEY = "registry.closeTimeout";

	private static final Class<?> LOGGER = RegistryManagerImpl.class;
	/**
	 * Period of the unload check task in milliseconds: 3 * 60 * 1000 = 180000.
	 */
	private static final int CHECK_CYCLE = 3 * 60 * 1000; // 3 minutes
	/**
	 * Default idle time in seconds; startManager multiplies it by 1000, so 1800 s becomes 1800000
	 * ms.
	 */
	private static final int DEFAULT_UNLOAD_TIME = 30 * 60; // 30 minutes
	/**
	 * Default close timeout in seconds, used by getCloseRegistryLock for both the wait slice and
	 * the overall deadline.
	 */
	private static final int DEFAULT_CLOSE_TIMEOUT = 300; // 300s

	private static final String JMX_NAME = "de.galbevo.firstspirit.manager:type=RegistryManager";

	/**
	 * Size in bytes of each BufferedStream used by the streaming listValues methods: 64 * 1024 =
	 * 65536.
	 */
	private static final int IO_BUFFER_SIZE = 64 * 1024;

    /**
     * Keyed by class name, so the same class cannot be registered twice; a ConcurrentHashMap lets
     * initDb iterate the values while entries are added or removed.
     */
    private final Map<String,RegistryDbInitializer> _initializers = new ConcurrentHashMap<String,RegistryDbInitializer>();
    private final Map<String,RegistryImporter> _importers = new ConcurrentHashMap<String,RegistryImporter>();

	/**
	 * Open registries keyed by handle: 0 is the server registry, any other value a project id.
	 * Entries are removed before a registry is closed, so the next get opens a fresh instance.
	 */
	private final CachingFactory<Long, Registry> _registries;
	/**
	 * One read/write lock per handle. Operations hold the read lock; closing and starting backup
	 * hold the write lock. The lock is separate from the registry instance, so it does not depend
	 * on whether a registry is currently open.
	 */
	private final CachingFactory<Long, ReentrantReadWriteLock> _registryOpenCloseSynchronizer;

	/**
	 * Namespaces already handed to an initializer, per registry instance; the entry is removed
	 * when that instance is closed, so a reopened registry is initialized again.
	 */
	private final WeakKeyCache<Registry,List<String>> _initializedNamespaces;
	/**
	 * Monitors chosen by project id, guarding creation of the per-registry namespace list in
	 * initDb.
	 */
	private final Synchronizer<Object> _initializerSync;

	/**
	 * Idle time in milliseconds; registries last used further back than this are closed by
	 * checkRepositories.
	 */
	private long _registryUnloadLimit = DEFAULT_UNLOAD_TIME * 1000L;
	/**
	 * In seconds; zero until startManager reads the property.
	 */
	private long _closeTimeout;
	private ScheduledFuture<?> _checkTask;
	/**
	 * Set between backupPrepare and backupDone; the registry factory reads it, so registries
	 * opened in the meantime also start in backup mode.
	 */
	private boolean _backupMode;

	/**
	 * Constructs a new registry manager instance.
	 */
	public RegistryManagerImpl() {

		_registries = CachingFactory.create(handle -> {
			try {
				File dir;
				// Handle 0 uses <baseDir>/data/registry; a project uses <baseDir>/<project
				// path>/registry.
				if (handle == 0) {
					dir = new File(getHost().getBaseDir(), "data");
				} else {
					final ProjectManager projectManager = getHost().getManager(ProjectManager.class);
					dir = new File(getHost().getBaseDir(), projectManager.getProjectPath(handle));
				}
				dir = new File(dir, "registry");
				Logging.logInfo("Registry open: " + dir.getPath(), LOGGER);

				final Map<String, String> properties = new HashMap<String, String>();
				final ServerManager sm = getManager(ServerManager.class);

				// Property names are fetched once and scanned twice, once per prefix, with the
				// prefix stripped from each copied name.
				Set<String> names = sm.getPropertyNames();
				for (String name : names) {
					final String prefix = "repository.";
					if (name.startsWith(prefix)) {
						final String value = sm.getProperty(name);
						final String propName = name.substring(prefix.length());
						properties.put(propName, value);
					}
				}

				// This pass runs after the repository pass, so for the same stripped name the
				// registry value wins: repository.x=1 and registry.x=2 give x=2.
				for (String name : names) {
					final String prefix = "registry.";
					if (name.startsWith(prefix)) {
						final String value = sm.getProperty(name);
						final String propName = name.substring(prefix.length());
						properties.put(propName, value);
					}
				}

				final Registry registry = new RegistryImpl(dir, false, properties, getHost().getClassLoader());

				// The registry's cache is shared with the CacheSizeManager here and removed from
				// it again in _closeRegistry.
				final Cache cache = registry.getCache();
				if (cache != null) {
					getManager(CacheSizeManager.class).addSharedCache(cache);
				}

				// A registry opened during a backup must enter backup mode like those already
				// open.
				if (_backupMode) {
					registry.startBackupMode();
				}

				return registry;
			} catch (RegistryException | IOException e) {
				// Checked failures leave the factory unchecked, so callers of getRegistry see an
				// IllegalStateException, not a RegistryException, when opening fails.
				throw new IllegalStateException("Error creating registry " + handle + " - " + e, e);
			}
		}, ValueCreationStrategy.PREVENT_DUPLICATE_CREATION, CacheType.HARD);
		_registryOpenCloseSynchronizer = CachingFactory.create(handle -> new ReentrantReadWriteLock());

		_initializedNamespaces = new WeakKeyCache<Registry, List<String>>();
		_initializerSync = Synchronizer.create(SynchronizerUtil.getDefaultSynchronizerSize());
		_backupMode = false;
	}

	@Override
	public String getName() {
		return "RegistryManager";
	}

	@Override
	public Class<?> getManagerInterface() {
		return RegistryManager.class;
	}

	@Override
	public Class<? extends ManagerCallHandler> getClientHandler() {
		return RegistryClientHandler.class;
	}

	@Override
	public ManagerCallHandler _getServerHandler() {
		return new DefaultServerHandler(getHost(), this);
	}

	@Override
	public void onEvent(ProjectEvent event) {
		// Events arriving while the manager is not started are ignored. Deactivating, deleting or
		// unloading a project closes its registry; other project operations leave it open.
		if (isStarted()) {
			switch (event.getOperation()) {
				case PROJECT_DEACTIVATED:
				case PROJECT_DELETED:
				case PROJECT_UNLOADED:
					final Long projectId = event.getProjectId();
					closeRegistry(projectId);
					break;
			}
		}
	}

	@Override
	public void startManager() {
		// The property is given in seconds and stored in milliseconds.
		_registryUnloadLimit = getManager(ServerManager.class).getLongProperty(UNLOAD_TIME_KEY, DEFAULT_UNLOAD_TIME) * 1000L;
		_closeTimeout = getManager(ServerManager.class).getLongProperty(CLOSE_TIMEOUT_KEY, DEFAULT_CLOSE_TIMEOUT);
		Logging.logInfo("registry close timeout (in seconds) = " + _closeTimeout, LOGGER);

		// The check task closes idle registries every CHECK_CYCLE; the future is kept so
		// stopManager can cancel it.
		_checkTask = getManager(ExecutionManager.class).scheduleAtFixedRate(new CheckTask(), "RegistryManagerTask", CHECK_CYCLE);
		// The type filter lets only PROJECT events reach onEvent.
		getManager(EventManager.class).addEventListener(new TypeEventFilter(Event.EventType.PROJECT), this);

		try {
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			// A failed MBean registration is only logged and does not stop the manager from
			// starting.
			mbs.registerMBean(new DocumentedMBean(new RegistryManagerMBeanImpl(), RegistryManagerMBean.class), new ObjectName(JMX_NAME));
		} catch (final Exception e) {
			Logging.logError("couldn't register mbean!", e, SessionManager.class);
		}

        // Defaults are registered on every start because stopManager clears both maps.
        registerDefaultInitializers();
        registerDefaultImporters();

		getManager(CacheSizeManager.class); // register the cache size manager

		final BackupManager backupManager = getManager(BackupManager.class);
		backupManager.addServerBackupListener(this);
		backupManager.addProjectBackupListener(this);

		super.startManager();
	}

	private void registerDefaultInitializers() {
        // Keys are class names, the same form registerRegistryInitializer checks, so a later
        // registration of one of these classes by name returns false.
        this._initializers.put(GidRegistryInitializer.class.getName(), new GidRegistryInitializer());
        this._initializers.put(URLRegistryInitializer.class.getName(), new URLRegistryInitializer());
        this._initializers.put(ServersRegistryInitializer.class.getName(), new ServersRegistryInitializer());
	}

    private void registerDefaultImporters() {
        this._importers.put(UrlRegistryImporter.class.getName(), new UrlRegistryImporter());
        this._importers.put(GidRegistryImporter.class.getName(), new GidRegistryImporter());
    }

    @Override
	public void stopManager() {
		// After the base stop, backup and event listeners, the MBean and the check task are
		// removed before every open registry is closed and the initializer and importer maps are
		// emptied.
		super.stopManager();

		final BackupManager backupManager = getManager(BackupManager.class);
		backupManager.removeProjectBackupListener(this);
		backupManager.removeServerBackupListener(this);

		try {
			final ObjectName name = new ObjectName(JMX_NAME);
			final MBeanServer mBeanServer = getMBeanServer();
			if (mBeanServer.isRegistered(name)) {
				mBeanServer.unregisterMBean(name);
			}
		} catch (RuntimeException | InstanceNotFoundException | MalformedObjectNameException | MBeanRegistrationException e) {
			Logging.logError("Couldn't unregister MBean!", e, LOGGER);
		}

		if (_checkTask != null) {
			// cancel(true) may interrupt a check that is running at this moment.
			_checkTask.cancel(true);
			_checkTask = null;
		}

		getManager(EventManager.class).removeEventListener(this);

		// Each registry is removed from the factory before it is closed under its write lock.
		closeAllRegistries();
        this._initializers.clear();
		this._importers.clear();
	}

	@Override
	public void closeRegistry(final Long handle) {
		// With the feature enabled, the close runs asynchronously on the repository's low-IO queue
		// and this method returns at once; otherwise it runs on the calling thread.
		if (TsFeatures.CORE_12838.isEnabled()) {
			final ServerRepositoryManager repositoryManager = getManager(ServerRepositoryManager.class);
			getManager(ExecutionManager.class).execute(() -> _closeRegistry(handle), "CloseRegistry" + handle, repositoryManager.getLowIoQueue());
		}else {
			// Scans the keys for the matching handle; remove returns null if another thread
			// removed the entry first, so this path closes a given instance at most once.
			final Iterator<Long> it = _registries.keys();
			while (it.hasNext()) {
				final Long id = it.next();
				if (handle.equals(id)) {
					final Registry registry = _registries.remove(id);
					if (registry != null) {
						_closeRegistry(id, registry);
					}
				}
			}
		}
	}

	/**
	 * Like every single-operation method below, this wraps its arguments in an operation object
	 * and runs it through call, which supplies the registry, the read lock, namespace
	 * initialization and the transaction; the cast unboxes the operation's result.
	 */
	@Override
	public boolean createDb(final long projectId, final long sessionId, final String namespace, final String name, final Key<?> primaryKey) throws RegistryException {
		final CreateDb operation = new CreateDb(namespace, name, primaryKey);
		return (boolean)call(projectId, sessionId, operation);
	}

	@Override
	public boolean removeDb(long projectId, final long sessionId, final String namespace, final String name) throws RegistryException {
		final RemoveDb operation = new RemoveDb(namespace, name);
		return (boolean)call(projectId, sessionId, operation);
	}
	/**
	 * Read-only operations pass -1 as the session id; getUserInfo then reports no user in trace
	 * messages.
	 */
	public List<Pair<String,String>> listDbNames(long projectId, final String namespace) throws RegistryException {
		final ListDbNames operation = new ListDbNames(namespace);
		return call(projectId, -1, operation);
	}

	@Override
	public Key<?> getPrimaryKey(long projectId, final String namespace, final String name) throws RegistryException {
		final GetPrimaryKey operation = new GetPrimaryKey(namespace, name);
		return call(projectId, -1, operation);
	}

	@Override
	public List<Key<?>> getSecondaryKeys(long projectId, final String namespace, final String name) throws RegistryException {
		final GetSecondaryKeys operation = new GetSecondaryKeys(namespace, name);
		return call(projectId, -1, operation);
	}

	@Override
	public void addSecondaryKey(long projectId, final long sessionId, final String namespace, final String name, final Key<?> secondaryKey) throws RegistryException {
		final AddSecondaryKey operation = new AddSecondaryKey(namespace, name, secondaryKey);
		call(projectId, sessionId, operation);
	}

	public void removeSecondaryKey(long projectId, final long sessionId, final String namespace, final String name, final Key<?> secondaryKey) throws RegistryException {
		final RemoveSecondaryKey operation = new RemoveSecondaryKey(namespace, name, secondaryKey);
		call(projectId, sessionId, operation);
	}

    @SuppressWarnings("rawtypes")
    public List<RegistryDbInitializer> getRegistryDbInitializers() {
        // A snapshot copy is returned, so later registrations do not appear in it.
        return Collections.unmodifiableList(new ArrayList<>(_initializers.values()));
    }

    /**
     * Returns false without loading anything if the class name is already registered. Otherwise
     * the class is loaded through the host class loader and built with its no-argument
     * constructor. A missing class becomes an IllegalArgumentException and an inaccessible
     * constructor an IllegalStateException; an InstantiationException is passed on.
     */
    public boolean registerRegistryInitializer(final String initializerClassName) throws InstantiationException {
        for (final String s : _initializers.keySet()) {
            if (s.equals(initializerClassName)){
                return false;
            }
        }
        try {
            @SuppressWarnings("unchecked")
			final Class<RegistryDbInitializer> clazz = (Class<RegistryDbInitializer>) getHost().getClassLoader().loadClass(initializerClassName);
            final RegistryDbInitializer initializer = clazz.newInstance();
            _initializers.put(initializerClassName, initializer);
            return true;
        } catch (final ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        } catch (final IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the removed initializer, or null if the name was not registered; namespaces already
     * initialized in open registries stay marked.
     */
    public RegistryDbInitializer unregisterRegistryInitializer(final String initializerClassName) {
        return this._initializers.remove(initializerClassName);
    }

	/**
	 * Same rules as registerRegistryInitializer, applied to the importer map.
	 */
	public boolean registerRegistryImporter(final String importerClassName) throws InstantiationException{
		for (final String s : _importers.keySet())
			if (s.equals(importerClassName))
				return false;
		try {
			@SuppressWarnings("unchecked")
			final Class<RegistryImporter> clazz = (Class<RegistryImporter>) getHost().getClassLoader().loadClass(importerClassName);
			final RegistryImporter importer = clazz.newInstance();
			_importers.put(importerClassName, importer);
			return true;
		} catch (final ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		} catch (final IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}


    /**
     * Returns the removed importer, or null if the name was not registered.
     */
    public RegistryImporter unregisterRegistryImporter(final String importerClassName){
		return _importers.remove(importerClassName);
	}

	/**
	 * A snapshot copy, as for the initializers.
	 */
	@Override
	public List<RegistryImporter> getRegistryImporters(){
		return Collections.unmodifiableList(new ArrayList<>(_importers.values()));
	}

	@Override
	public <T> ValueMap<?> getFirstValue(long projectId, final String namespace, final String name, final Key<T> key, final T keyValue) throws RegistryException {
		final GetFirstValue<T> operation = new GetFirstValue<T>(namespace, name, key, keyValue);
		return call(projectId, -1, operation);
	}

	@ServerCallCompression(parameters = ServerCallCompression.Compression.CONNECTION, result = ServerCallCompression.Compression.DEFLATE_SPEED)
	public <T> List<ValueMap<?>> getValues(long projectId, final String namespace, final String name, final Key<T> key, final T keyValue) throws RegistryException {
		final GetValues<T> operation = new GetValues<T>(namespace, name, key, keyValue);
		return call(projectId, -1, operation);
	}

	public <T> int getValueCount(long projectId, final String namespace, final String name, final Key<T> key, final T keyValue) throws RegistryException {
		final GetValueCount<T> operation = new GetValueCount<T>(namespace, name, key, keyValue);
		return (int)call(projectId, -1, operation);
	}

	@Override
	public void setValue(long projectId, final long sessionId, final String namespace, final String name, final ValueMap<?> value, final boolean ignoreConcurrentChanges) throws RegistryException,
			ConcurrentModificationException {
		final SetValue operation = new SetValue(namespace, name, value, ignoreConcurrentChanges);
		call(projectId, sessionId, operation);
	}

	@Override
	public <T> boolean removeValue(long projectId, final long sessionId, final String namespace, final String name, final Key<T> primaryKey, final T primaryKeyValue) throws RegistryException {
		final RemoveValue<T> operation = new RemoveValue<T>(namespace, name, primaryKey, primaryKeyValue);
		return (boolean)call(projectId, sessionId, operation);
	}

	/**
	 * Returns at once with the read side of a buffer while a background task iterates the values
	 * and writes them. The consumer reads serialized ValueMaps from the deflated object stream
	 * until it reads null. Errors inside the task become a RegistryError on that task, not on the
	 * caller.
	 */
	public <T> InputStream listValues(final long projectId, final String namespace, final String name, final Key<T> key, final T keyValue, final boolean ascending, final int maxResultCount)
			throws RegistryError {
		final BufferedStream buffer = new BufferedStream(IO_BUFFER_SIZE);
		BufferedListener listener = new BufferedListener(buffer) {
			@Override
			public boolean nextValue(final ValueMap<?> value) {
				// Returning false ends the iteration. With maxResultCount 3, the third write makes
				// getCount() 3, 3 < 3 is false and iteration stops; zero or a negative count means
				// no limit.
				write(value);
				return maxResultCount <= 0 || getCount() < maxResultCount;
			}
		};
		getManager(ExecutionManager.class).execute(() -> {
            try {
                iterateValues(projectId, namespace, name, key, keyValue, listener, ascending);
            } catch (final RegistryException e) {
                throw new RegistryError(e);
            } finally {
                // The closing null is written even after a failure, so the reading side still
                // reaches an end marker.
                listener.finish();
            }
        }, "RegistryManager.listValues");
		return buffer.getInputStream();
	}

	@Override
	public InputStream listValues(final long projectId, final String namespace, final String name, final long startId, final int maxResultCount) throws RegistryError {
		// A null filter makes _listValues accept every value.
		return _listValues(projectId, namespace, name, null, startId, maxResultCount);
	}

	public InputStream listValues(final long projectId, final String namespace, final String name, final Filter<ValueMap<?>> filter, final long startId, final int maxResultCount)
			throws RegistryError {
		return _listValues(projectId, namespace, name, filter, startId, maxResultCount);
	}
	/**
	 * Same background streaming as the keyed listValues, but iterating from startId and optionally
	 * filtering values before they are written.
	 */
	private InputStream _listValues(final long projectId, final String namespace, final String name, final Filter<ValueMap<?>> filter, final long startId, final int maxResultCount)
			throws RegistryError {
		final BufferedStream buffer = new BufferedStream(IO_BUFFER_SIZE);
		BufferedListener listener = new BufferedListener(buffer) {
			@Override
			public boolean nextValue(final ValueMap<?> value) {
				// Only accepted values are written and counted, so the limit applies to returned
				// values, not scanned ones: with a limit of 2 and every other value rejected, four
				// values are scanned.
				if (filter == null || filter.accept(value)) {
					write(value);
				}
				return maxResultCount <= 0 || getCount() < maxResultCount;
			}
		};
		getManager(ExecutionManager.class).execute(() -> {
            try {
				iterateValues(projectId, namespace, name, listener, startId);
            } catch (final RegistryException e) {
                throw new RegistryError(e);
            } finally {
                listener.finish();
            }
        }, "RegistryManager.listValues");
		return buffer.getInputStream();
	}

	/**
	 * Runs all operations in one transaction. Namespaces of all operations are initialized first,
	 * outside the transaction. Then each operation runs in order, and its result goes to the same
	 * index of the returned list. Any failure aborts the whole transaction, but events for
	 * operations that already ran have been fired.
	 */
	@SuppressWarnings("unchecked")
    public List<?> call(final long projectId, final long sessionId, final Collection<? extends RegistryOperation<?>> operations) throws RegistryException {

		final Registry registry = getRegistry(projectId);
		// The read lock is taken after the lookup and released in finally on every path; it keeps
		// a close of this handle waiting until the transaction ends.
		final ReadLock lock = getOpenRegistryLock(projectId);
		Transaction transaction = null;
		try {

			for (RegistryOperation<?> operation : operations) {
				initDb(registry, projectId, sessionId, operation.getNamespace());
			}

			transaction = registry.createTransaction("call");
			final List<Object> result = new ArrayList<Object>(operations.size());
			for (RegistryOperation<?> operation : operations)
				result.add(call(projectId, sessionId, registry, operation, transaction));
			registry.commitTransaction(transaction);
			return result;
		} catch (RegistryException | RuntimeException e) {
			// safeAbort is given null when initDb or createTransaction failed before a transaction
			// existed.
			RegistryUtil.safeAbort(registry, transaction);
			throw e;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Single-operation form with the same lock, initialization and abort rules as the batch form;
	 * the transaction is named after the operation class.
	 */
	private <T> T call(final long projectId, final long sessionId, final RegistryOperation<? extends T> operation) throws RegistryException {

		final Registry registry = getRegistry(projectId);
		final ReadLock lock = getOpenRegistryLock(projectId);
		Transaction transaction = null;
		try {
			initDb(registry, projectId, sessionId, operation.getNamespace());
			transaction = registry.createTransaction(operation.getClass().getSimpleName());
			final T result = call(projectId, sessionId, registry, operation, transaction);
			registry.commitTransaction(transaction);
			return result;
		} catch (RegistryException | RuntimeException e) {
			RegistryUtil.safeAbort(registry, transaction);
			throw e;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Executes one operation inside a transaction owned by the caller, which commits or aborts it.
	 * Value maps among the arguments are first bound to this manager, the stream manager and the
	 * project. After execution, a RegistryEventImpl carrying the operation and its result is
	 * fired, before the caller commits.
	 */
	private <T> T call(final long projectId, final long sessionId, final Registry registry, final RegistryOperation<? extends T> operation, Transaction transaction) throws RegistryException {
		// The message, including the session lookup, is built only when trace logging is on.
		if (Logging.isTraceEnabled(LOGGER)) {
			final StringBuilder message = new StringBuilder();
			final Object userInfo = getUserInfo(sessionId);
			message.append("Executing ").append(operation.getClass().getSimpleName()).append(" on db '");
			if (operation.getNamespace() != null) message.append(operation.getNamespace()).append('/');
			message.append(operation.getDbName()).append('\'');
			final String paramDebugInfo = operation.getParameterDebugString();
			if (paramDebugInfo != null) message.append(", parameters: (").append(paramDebugInfo).append(')');
			message.append(", project ").append(projectId);
			if (userInfo != null) message.append(", ").append(userInfo);
			Logging.logTrace(message.toString(), LOGGER);
		}
		final StreamManager streamManager = getManager(StreamManager.class);
		final Collection<?> arguments = operation.getArguments();
		// getArguments may return null, in which case no value maps are bound.
		if (arguments != null) {
			for (final Object obj : arguments) {
				initValueMaps(this, streamManager, projectId, obj);
			}
		}
		final T result = operation.execute(getHost(), sessionId, registry, transaction);
		getEventManager().fireEvent(new RegistryEventImpl(operation, result));
		return result;
	}

	public int getPriority() {
		return 100;
	}

	boolean isInBackupMode() {
		return _backupMode;
	}

	/**
	 * The flag is set first, so registries opened during the loop also start in backup mode. For
	 * each loaded registry the write lock is taken, which waits for running operations to end; if
	 * it cannot be had within the close timeout, backup mode starts without it. An IOException
	 * stops the loop, leaving later registries as they were.
	 */
	@Override
	public void backupPrepare(long backupTimeout) {
		this._backupMode = true;
		final Iterator<Long> it = _registries.keys();
		while (it.hasNext()) {
			final Long handle = it.next();
			// get opens the registry again if its entry was removed after the key was read, as it
			// does in getRegistry.
			final Registry registry = _registries.get(handle);
			if (registry != null) {
				final WriteLock lock = getCloseRegistryLock(handle);
				try {
					registry.startBackupMode();
				} catch (final IOException e) {
					throw new IllegalStateException("Error starting backup mode - " + e, e);
				} finally {
					if (lock != null) {
						lock.unlock();
					}
				}
			}
		}

		// If a backup timeout is given and if this timeout is > 0
		// then we run a timer, which will terminate the backup mode of the
		// registries after the timeout.
		if (backupTimeout > 0) {
			// The timer runs on a separate task; an interrupted sleep still calls backupDone,
			// which then ends backup mode early.
			getManager(ExecutionManager.class).execute(() -> {
                try {
                    Thread.sleep(backupTimeout);
                } catch (final InterruptedException e) {
                    Logging.logWarning("Timeout thread interrupted - " + e, e, LOGGER);
                }
                backupDone();
            }, "Registry-Backup-Timeout");
		}
	}

	/**
	 * Clears the flag first, so registries opened from now on start normally. It then ends backup
	 * mode on each loaded registry while holding only the read lock, which does not block running
	 * operations.
	 */
	@Override
	public void backupDone() {
		this._backupMode = false;
		final Iterator<Long> it = _registries.keys();
		while (it.hasNext()) {
			final Long handle = it.next();
			final Registry registry = _registries.getIfSet(handle);
			if (registry != null) {
				final ReadLock lock = getOpenRegistryLock(handle);
				try {
					registry.endBackupMode();
				} catch (final IOException e) {
					throw new IllegalStateException("Error stopping backup mode - " + e, e);
				} finally {
					lock.unlock();
				}
			}
		}
	}

	/**
	 * Loads the registry of this project if needed and puts it into backup mode under the write
	 * lock; failures are logged, not thrown.
	 */
	@Override
	public void startBackup(long projectId) {
		final WriteLock lock = getCloseRegistryLock(projectId);
		try {
			getRegistry(projectId).startBackupMode();
		} catch (RegistryException | IOException e) {
			Logging.logError("Error loading registry for id " + projectId + " - " + e, LOGGER);
		} finally {
			if (lock != null) {
				lock.unlock();
			}
		}
	}

	/**
	 * Loads the registry if needed and ends its backup mode under the read lock; failures are
	 * logged, not thrown.
	 */
	@Override
	public void endBackup(long projectId) {
		final ReadLock lock = getOpenRegistryLock(projectId);
		try {
			getRegistry(projectId).endBackupMode();
		} catch (RegistryException | IOException e) {
			Logging.logError("Error loading registry for id " + projectId + " - " + e, LOGGER);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The blob and listing methods call the registry directly: they skip initDb and fire no event,
	 * but keep the same read lock and transaction handling.
	 */
	public long getNextBlobId(final long projectId) throws RegistryException {
		if (Logging.isTraceEnabled(LOGGER)) {
			final StringBuilder message = new StringBuilder();
			message.append("Creating next BLOB id");
			message.append(", project ").append(projectId);
			Logging.logTrace(message.toString(), LOGGER);
		}

		final Registry registry = getRegistry(projectId);
		final ReadLock lock = getOpenRegistryLock(projectId);
		Transaction transaction = null;
		try {
			transaction = registry.createTransaction("getNextBlobId");
			final long result = registry.getNextBlobId(transaction);
			registry.commitTransaction(transaction);
			return result;
		} catch (RegistryException | RuntimeException e) {
			RegistryUtil.safeAbort(registry, transaction);
			throw e;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The stream is obtained inside a transaction that is committed before this method returns it
	 * to the caller.
	 */
	@Override
	public FixedLengthInputStream getBlobValue(final long projectId, final long blobId) throws RegistryException {

		final Registry registry = getRegistry(projectId);
		final ReadLock lock = getOpenRegistryLock(projectId);
		Transaction transaction = null;

		try {
			transaction = registry.createTransaction("getBlobValue");
			final FixedLengthInputStream result = registry.getBlobValue(blobId, transaction);
			registry.commitTransaction(transaction);
			return result;
		} catch (RegistryException | RuntimeException e) {
			RegistryUtil.safeAbort(registry, transaction);
			throw e;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void setBlobValue(final long projectId, final long blobId, final FixedLengthInputStream inputStream, final boolean append) throws RegistryException {
		// inputStream is dereferenced here for its length, so it must be non-null whenever trace
		// logging is on.
		if (Logging.isTraceEnabled(LOGGER)) {
			final StringBuilder message = new StringBuilder();
			message.append("Setting BLOB ").append(blobId).append(" value");
			message.append(", length=").append(inputStream.getLength());
			message.append(", append=").append(append);
			message.append(", project ").append(projectId);
			Logging.logTrace(message.toString(), LOGGER);
		}

		final Registry registry = getRegistry(projectId);
		final ReadLock lock = getOpenRegistryLock(projectId);
		Transaction transaction = null;
		try {
			transaction = registry.createTransaction("setBlobValue");
			registry.setBlobValue(blobId, inputStream, append, transaction);
			registry.commitTransaction(transaction);
		} catch (RegistryException | RuntimeException e) {
			RegistryUtil.safeAbort(registry, transaction);
			throw e;
		} finally {
			lock.unlock();
		}
	}

	public boolean deleteBlob(long projectId, final long blobId) throws RegistryException {
		if (Logging.isTraceEnabled(LOGGER)) {
			final StringBuilder message = new StringBuilder();
			message.append("Deleting BLOB ").append(blobId);
			message.append(", project ").append(projectId);
			Logging.logTrace(message.toString(), LOGGER);
		}
		final Registry registry = getRegistry(projectId);
		final ReadLock lock = getOpenRegistryLock(projectId);
		Transaction transaction = null;
		try {
			transaction = registry.createTransaction("deleteBlob");
			final boolean result = registry.deleteBlob(blobId, transaction);
			registry.commitTransaction(transaction);
			return result;
		} catch (RegistryException | RuntimeException e) {
			RegistryUtil.safeAbort(registry, transaction);
			throw e;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public List<Pair<String, String>> listAllDbs(long projectId) throws RegistryException {

		final Registry registry = getRegistry(projectId);
		final ReadLock lock = getOpenRegistryLock(projectId);
		Transaction transaction = null;
		try {
			transaction = registry.createTransaction("listAllDbs");
			final List<Pair<String, String>> result = registry.listAllDbs(transaction);
			registry.commitTransaction(transaction);
			return result;
		} catch (RegistryException | RuntimeException e) {
			RegistryUtil.safeAbort(registry, transaction);
			throw e;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Calls the listener for each value matching key and keyValue in the requested order, all
	 * inside one transaction; the namespace is initialized first with session -1.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> void iterateValues(final long projectId, final String namespace, final String name, final Key<T> key, final T keyValue, final ValueListener listener, final boolean ascending)
			throws RegistryException {

		final Registry registry = getRegistry(projectId);
		final ReadLock lock = getOpenRegistryLock(projectId);

		Transaction transaction = null;
		try {
			initDb(registry, projectId, -1, namespace);
			transaction = registry.createTransaction("iterateValues");
			registry.iterateValues(namespace, name, key, keyValue, listener, ascending, transaction);
			registry.commitTransaction(transaction);
		} catch (RegistryException | RuntimeException e) {
			RegistryUtil.safeAbort(registry, transaction);
			throw e;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Variant without a key that starts at startId; same initialization, locking and abort
	 * handling as the keyed form.
	 */
	@Override
	public void iterateValues(final long projectId, final String namespace, final String name, final ValueListener listener, final long startId) throws RegistryException {
		final Registry registry = getRegistry(projectId);
		final ReadLock lock = getOpenRegistryLock(projectId);

		Transaction transaction = null;
		try {
			initDb(registry, projectId, -1, namespace);
			transaction = registry.createTransaction("iterateAllValues");
			registry.iterateValues(namespace, name, startId, listener, transaction);
			registry.commitTransaction(transaction);
		} catch (RegistryException | RuntimeException e) {
			RegistryUtil.safeAbort(registry, transaction);
			throw e;
		} finally {
			lock.unlock();
		}
	}


	/**
	 * The returned lock is already held and must be unlocked in finally; lock() blocks while a
	 * close holds the write lock of this handle.
	 */
	private ReadLock getOpenRegistryLock(Long handle) {
		final ReentrantReadWriteLock lock = getLock(handle);
		final ReadLock readLock = lock.readLock();
		readLock.lock();
		return readLock;
	}

	/**
	 * Waits for the write lock in slices of _closeTimeout seconds until a deadline _closeTimeout
	 * seconds after entry, then returns null, and callers go on without the lock. With 300 s, the
	 * first tryLock can wait 300 s, after which the deadline has passed and null is returned. An
	 * interrupt restarts the wait but keeps the original deadline.
	 */
	private WriteLock getCloseRegistryLock(final Long handle) {
		final ReentrantReadWriteLock lock = getLock(handle);
		final WriteLock writeLock = lock.writeLock();
		long timeout = System.currentTimeMillis() + _closeTimeout * 1000L;
		while (true) try {
			while (!writeLock.tryLock(_closeTimeout, TimeUnit.SECONDS)) {
				if (System.currentTimeMillis() > timeout) {
					Logging.logWarning("Unable to acquire close registry lock...", LOGGER);
					return null;
				}
				// This one-second pause is reached only when tryLock gave up before the deadline,
				// for example with a zero timeout before startManager has run.
				LockSupport.parkNanos(TimeUnit.MILLISECONDS.toNanos(1000));
			}
			return writeLock;
		} catch (final InterruptedException ignored) {
			// interrupted while waiting -> try again
		}
	}

	/**
	 * Locks are created on demand by the factory; requireNonNull turns an unexpected null into an
	 * immediate NullPointerException.
	 */
	private ReentrantReadWriteLock getLock(Long handle) {
		return Objects.requireNonNull(_registryOpenCloseSynchronizer.get(handle));
	}

	/**
	 * Returns the registry of the given project, creating it if necessary, else returning
	 * the cached instance.
	 * @param projectId The id of the project identifying the registry.
	 * @return The newly loaded or cached registry instance.
	 */
	Registry getRegistry(long projectId) throws RegistryException {
		// An already interrupted thread fails at once instead of opening a registry.
		if (Thread.currentThread().isInterrupted()) {
			throw new RegistryException("Thread interrupted!");
		}
		while (true) {
			final Registry registry = Objects.requireNonNull(_registries.get(projectId));
			// touch runs on every lookup, before the open check; checkRepositories later compares
			// getLastUsed with the unload limit.
			registry.touch();
			if (registry.isOpen()) {
				return registry;
			}
			// registry was closed -> drop the cached instance and try again
			try {
				_registries.remove(projectId);
				_closeRegistry(projectId, registry);
			} catch (Throwable e) {
				// ignored, the registry is reloaded in the next loop
			}
		}
	}

	/**
	 * Finds the first initializer whose namespace equals the requested one and runs it once per
	 * registry instance. A null namespace, and a namespace without an initializer, is left alone.
	 * The per-project monitor guards creation of the list, and the list itself is then locked so
	 * another thread waits until initialization ends. The namespace stays marked even if
	 * initializeDb throws.
	 */
	private void initDb(Registry registry, long projectId, long sessionId, String namespace) throws RegistryException {
		if (namespace == null) return;
		for(final RegistryDbInitializer initializer : _initializers.values()) {
			if (!namespace.equals(initializer.getNamespace())) continue;

			final List<String> namespaces;
			synchronized (_initializerSync.get(projectId)) {
				List<String> ns = _initializedNamespaces.get(registry);
				if(ns == null) {
					ns = new ArrayList<>();
					_initializedNamespaces.set(registry, ns);
				}
				namespaces = ns;
			}

			// Java monitors are reentrant, so the initializer's own calls back into this manager
			// re-enter this lock on the same thread and find the namespace already listed.
			synchronized (namespaces) {
				if (namespaces.contains(namespace)) {
					// already initialized
					break;
				}

				namespaces.add(namespace); // add it here already, because the initializer must call operations
				                           // of this manager (leading again to initDb) which may fail
				                           // if the namespace is not initialized
				Logging.logInfo("Initializing namespace '" + namespace + "' for registry: " + registry.getHomeDir(), LOGGER);
				initializer.initializeDb(getHost(), projectId, sessionId, this);
			}

			break;
		}
	}


	private void checkRepositories() {
		// limit is the newest last-use time still counted as idle: with the default 1800000 ms and
		// now = 5000000, registries last used before 3200000 are closed. Closing goes through
		// closeRegistry, so it is asynchronous when the feature is enabled.
		final long limit = System.currentTimeMillis() - _registryUnloadLimit;
		final Iterator<Long> it = _registries.keys();
		while (it.hasNext()) {
			final Long handle = it.next();
			final Registry registry = _registries.getIfSet(handle);
			if (registry != null && registry.getLastUsed() < limit) {
				Logging.logInfo("Registry " + handle + " unload, last usage was "
						+ StringUtil.getDateString(registry.getLastUsed()), LOGGER);
				closeRegistry(handle);
			}
		}
	}

	/**
	 * Closes synchronously on the calling thread whatever the feature flag says; each close still
	 * waits for its write lock.
	 */
	private void closeAllRegistries() {
		final Iterator<Long> it = _registries.keys();

		while (it.hasNext()) {
			final Long handle = it.next();
			final Registry registry = _registries.remove(handle);
			if (registry != null) {
				_closeRegistry(handle, registry);
			}
		}
	}
	

	/**
	 * Target of the asynchronous close; does nothing if the handle was already removed.
	 */
	private void _closeRegistry(final Long handle) {
		final Registry registry = _registries.remove(handle);
		if (registry != null) {
			_closeRegistry(handle, registry);
		}
	}

	/**
	 * The entry is already out of _registries, so a new lookup opens a fresh instance, but its
	 * read lock waits until this close releases the write lock. The close itself waits for
	 * operations still holding the read lock, up to the close timeout. An IOException is logged,
	 * and the lock is released only if it was acquired.
	 */
	@SuppressWarnings("resource")
	private void _closeRegistry(final Long handle, final Registry registry) {
		final WriteLock lock = getCloseRegistryLock(handle);
		try {
			Logging.logInfo("Registry close: " + registry.getHomeDir().getPath(), LOGGER);
			final Cache cache = registry.getCache();
			if (cache != null) {
				getManager(CacheSizeManager.class).removeSharedCache(cache);
			}
			registry.close();
			_initializedNamespaces.remove(registry);
		} catch (final IOException e) {
			Logging.logError("Error closing registry " + handle + " - " + e, e, LOGGER);
	} finally {
			if(lock != null) {
				lock.unlock();
			}
		}
	}

	/**
	 * Returns the login name for a positive session id with an existing session, else null; read
	 * operations pass -1 and get null.
	 */
	private Object getUserInfo(long sessionId) {
		if (sessionId > 0) {
			final Session session = getManager(SessionManager.class).getSession(sessionId);
			if (session != null) {
				final UserDTO user = session.getUser();
				return user.getLoginName();
			}
		}
		return null;
	}

	/**
	 *
	 * This method returns the event-manager for this registry-manager
	 *
	 *
	 * @return the eventManager
	 */
	EventManager getEventManager() {
		return getHost().getManager(EventManager.class);
	}

	/**
	 * Recurses into collections, so ValueMaps inside lists, or lists of lists, are bound too;
	 * other objects are ignored.
	 */
	private static void initValueMaps(RegistryManager registryManager, StreamManager streamManager, long projectId, Object obj) {
		if (obj instanceof ValueMap) {
			((ValueMap<?>) obj).init(registryManager, streamManager, projectId);
		} else if (obj instanceof Collection) {
			for (final Object colObj : (Collection<?>) obj) {
				initValueMaps(registryManager, streamManager, projectId, colObj);
			}
		}
	}


	/**
	 * Writes ValueMaps with Java serialization through a fast deflate compressor into a
	 * BufferedStream; subclasses decide in nextValue what to write and when to stop. Any
	 * IOException is rethrown as the unchecked RegistryError.
	 */
	abstract static class BufferedListener implements ValueListener {
		private final ObjectOutputStream _out;
		/**
		 * Number of values written, not values seen.
		 */
		private int _counter;

		BufferedListener(final BufferedStream buffer) {
			try {
				final Deflater deflater = new Deflater(Deflater.BEST_SPEED);
				_out = new ObjectOutputStream(new DeflaterOutputStream(buffer.getOutputStream(), deflater));
				_counter = 0;
			} catch (IOException e) {
				throw new RegistryError("Error writing values - " + e, e);
			}
		}

		public int getCount() {
			return _counter;
		}

		public void write(final ValueMap<?> value) {
			try {
				_out.writeObject(value);
				_counter++;
			} catch (IOException e) {
				throw new RegistryError("Error writing values - " + e, e);
			}
		}

		public void finish() {
			try {
				// The null object marks the end for the reader; closing the stream also finishes
				// the deflater and flushes its remaining output.
				_out.writeObject(null);
				_out.close();
			} catch (IOException e) {
				throw new RegistryError("Error writing values - " + e, e);
			}
		}
	}

	/**
	 * Catches every exception, so a failed unload is logged and does not escape the scheduled run.
	 */
	private class CheckTask implements Runnable {

		CheckTask() {}

		@Override
		public void run() {
			try {
				checkRepositories();
			} catch (final Exception e) {
				Logging.logError("Error unloading registry - " + e, e, LOGGER);
			}
		}
	}

	/**
	 * Used for {@link DocumentedMBean} generation.
	 *
	 */
	public interface RegistryManagerMBean {
		@ApiDoc(comment = "Delete the specified registry for the specified project - params: 1 = project id, 2 = registry name", since = "5.0.9")
		void deleteRegistry(long projectId, String namespace) throws RegistryException;
	}

	/**
	 * Deletes every db found by listDbNames for the project and namespace, treating an empty
	 * namespace like null. Finding no db throws an IllegalStateException instead of doing nothing.
	 */
	public class RegistryManagerMBeanImpl implements RegistryManagerMBean {

		private RegistryManagerMBeanImpl() {}

		@Override
		public void deleteRegistry(final long projectId, String namespace) throws RegistryException {
			if (namespace == null || namespace.isEmpty()) {
				namespace = null;
			}
			final List<Pair<String, String>> names = listDbNames(projectId, namespace);
			if (names.isEmpty()) {
				if (namespace == null) {
					throw new IllegalStateException("no registry found for project " + projectId + '.');
				} else {
					throw new IllegalStateException("registry " + namespace + " not found for project " + projectId + '.');
				}
			} else {
				for (Pair<String, String> pair : names) {
					// Each removeDb runs in its own transaction with session -1, so a failure
					// leaves the dbs already removed deleted.
					removeDb(projectId, -1, pair.getKey(), pair.getValue());
				}
			}
		}
	}
}
