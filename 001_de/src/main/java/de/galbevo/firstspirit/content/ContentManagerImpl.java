/*
 * Manages the server's database layers (named connection configurations) and the cached session
 * handlers that run queries, imports, exports, commits and schema syncs against them. Layers live
 * in `_layers` under that map's monitor, and each public change rewrites the layer config file and
 * closes every cached handler using the changed layer. Handlers are built lazily by
 * createSessionHandler from the layer named in the schema's template-store node XML, the latest
 * stored schema XML and any module configuration. Temporal schemas get a TemporalSessionHandler
 * whose holder, shared by the current and release handler of one schema, supplies a read/write
 * lock and the last-commit time used for query time -1. startManager must run first: it loads the
 * layers and registers the listeners that drop stale handlers.
 */
package de.galbevo.firstspirit.content;

import de.galbevo.common.ApiDoc;
import de.galbevo.common.ServerCallCompression;
import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;
import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.io.FileBufferedOutputStream;
import de.galbevo.common.io.IoUtil;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.CachingFactory;
import de.galbevo.common.util.Counter;
import de.galbevo.common.util.DocumentedMBean;
import de.galbevo.common.util.Pair;
import de.galbevo.common.xml.XmlUtilities;
import de.galbevo.firstspirit.access.AccessIOException;
import de.galbevo.firstspirit.access.ReferenceEntry;
import de.galbevo.firstspirit.access.UserService;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.access.store.templatestore.TemplateStoreRoot;
import de.galbevo.firstspirit.admin.database.LayerDTO;
import de.galbevo.firstspirit.admin.database.LayerImpl;
import de.galbevo.firstspirit.common.EntityGidEntry;
import de.galbevo.firstspirit.common.FileBackup;
import de.galbevo.firstspirit.common.GidRegistry;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.io.DefaultClientHandler;
import de.galbevo.firstspirit.io.DefaultServerHandler;
import de.galbevo.firstspirit.io.ManagerCallHandler;
import de.galbevo.firstspirit.manager.ContentManager;
import de.galbevo.firstspirit.manager.EventManager;
import de.galbevo.firstspirit.manager.ModuleManager;
import de.galbevo.firstspirit.manager.ProjectManager;
import de.galbevo.firstspirit.manager.RegistryManager;
import de.galbevo.firstspirit.manager.RepositoryManager;
import de.galbevo.firstspirit.manager.SessionHandlerIdentifier;
import de.galbevo.firstspirit.manager.SessionManager;
import de.galbevo.firstspirit.manager.UserManager;
import de.galbevo.firstspirit.module.descriptor.ModuleDescriptor;
import de.galbevo.firstspirit.server.AbstractManager;
import de.galbevo.firstspirit.server.ServerServerManager;
import de.galbevo.firstspirit.server.event.ContentEventImpl;
import de.galbevo.firstspirit.server.event.Event;
import de.galbevo.firstspirit.server.event.EventFilter;
import de.galbevo.firstspirit.server.event.EventListener;
import de.galbevo.firstspirit.server.event.ProjectEvent;
import de.galbevo.firstspirit.server.event.ReferenceInfos;
import de.galbevo.firstspirit.server.event.StoreEvent;
import de.galbevo.firstspirit.server.event.TypeEventFilter;
import de.galbevo.firstspirit.server.export.io.TgzOutputStream;
import de.galbevo.firstspirit.server.io.ServerConnectionImpl;
import de.galbevo.firstspirit.server.projectmanagement.ProjectDTO;
import de.galbevo.firstspirit.server.statistic.ServerStatisticLogger;
import de.galbevo.firstspirit.server.usermanagement.UserDTO;
import de.galbevo.firstspirit.storage.ContentOperationImpl;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.RevisionImpl;
import de.galbevo.firstspirit.storage.ServerArchiveManager;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.storage.cleanup.CleanUpContext;
import de.galbevo.firstspirit.storage.cleanup.CleanUpTaskResult;
import de.galbevo.firstspirit.store.access.AccessImplUtil;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.firstspirit.store.access.templatestore.DataImportHandler;
import de.galbevo.or.CaseMode;
import de.galbevo.or.ConnectionConfiguration;
import de.galbevo.or.ConnectionManager;
import de.galbevo.or.DumpData;
import de.galbevo.or.EntityInfo;
import de.galbevo.or.Layer;
import de.galbevo.or.ORException;
import de.galbevo.or.Session;
import de.galbevo.or.impl.AbstractSessionHandler;
import de.galbevo.or.impl.Command;
import de.galbevo.or.impl.ContentDataExport;
import de.galbevo.or.impl.ExportDataListener;
import de.galbevo.or.impl.IdentifierImpl;
import de.galbevo.or.impl.LayerUtil;
import de.galbevo.or.impl.LocalSessionHandler;
import de.galbevo.or.impl.OrUtil;
import de.galbevo.or.impl.PersistentContext;
import de.galbevo.or.impl.QueryResultList;
import de.galbevo.or.impl.ReleaseSessionHandler;
import de.galbevo.or.impl.ResultWrapper;
import de.galbevo.or.impl.SessionHandler;
import de.galbevo.or.impl.SessionImpl;
import de.galbevo.or.impl.TableDataListener;
import de.galbevo.or.impl.connection.ConnectionManagerFactory;
import de.galbevo.or.impl.schema.EntityInfoImpl;
import de.galbevo.or.impl.schema.SchemaImpl;
import de.galbevo.or.impl.schema.SchemaUtil;
import de.galbevo.or.impl.xml.SchemaSerializer;
import de.galbevo.or.impl.xml.SerializerContext;
import de.galbevo.or.query.FetchMode;
import de.galbevo.or.query.Select;
import de.galbevo.or.schema.Entity;
import de.galbevo.or.schema.EntityType;
import de.galbevo.or.schema.Identifier;
import de.galbevo.or.schema.KeyValue;
import de.galbevo.or.schema.Schema;
import de.galbevo.or.schema.SimpleAttribute;
import de.galbevo.or.schema.TemporalIdentifier;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.ObjectName;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ContentManagerImpl extends AbstractManager implements ServerContentManager {

	/**
	 * Object name for the Manager MBean; startManager registers it and stopManager unregisters it,
	 * both only when the manager is not in-memory.
	 */
	private static final String JMX_NAME = "de.galbevo.firstspirit.manager:type=ContentManager";
	private static final Class<ContentManagerImpl> LOGGER = ContentManagerImpl.class;

	/**
	 * Key for a layer's own name inside the layer property map; setLayer and deleteLayer also read
	 * it from each cached handler's layer to find which handlers use a given layer.
	 */
	private static final String LAYER_NAME_KEY = "name";
	/**
	 * Layer parameter naming a module; configure() merges that module's configuration into the
	 * layer properties and asks the module manager for its class loader.
	 */
	private static final String MODULE_NAME_PROPERTY = "module";

	/**
	 * Cap on stored value length, applied when reading (except for the DATABASES line) and again
	 * before writing, so a saved value has at most 16384 characters before encryption.
	 */
	private static final int MAX_PROPERTY_LENGTH = 16 * 1024; // 16K max.

	/**
	 * Config key whose comma-separated value lists the layer names; every other key has the form
	 * "layerName.parameter".
	 */
	private static final String DATABASES_KEY = "DATABASES";

	/**
	 * Layers by name; all reads and writes hold this map's monitor. addLayer and setLayer store
	 * copies and getLayer hands out copies, so callers of those methods never share an instance
	 * with the map.
	 */
	private final Map<String, LayerDTO> _layers;

	/**
	 * One session handler per identifier, weakly cached; a cache miss calls createSessionHandler.
	 * Entries are closed and removed when their layer changes or is deleted, their project is
	 * unloaded or their schema node changes.
	 */
	private final CachingFactory<SessionHandlerIdentifier, SessionHandler> _sessionHandlers;
	/**
	 * Last-commit timestamps per identifier, held hard so a handler that is evicted and rebuilt
	 * gets the same AtomicLong back; -1 means no commit recorded yet.
	 */
	private final CachingFactory<SessionHandlerIdentifier, AtomicLong> _sessionTimestamps;
	/**
	 * Layer overrides that createSessionHandler checks before the layer named in the schema node;
	 * an entry exists only while setLayerName is running.
	 */
	private final Map<SessionHandlerIdentifier, LayerDTO> _temporaryLayers;
	/**
	 * Handlers whose schema was last synced in import mode; installContentData removes its handler
	 * from this queue and stopManager clears it.
	 */
	private final ConcurrentLinkedQueue<SessionHandler> _importSessionHandlers;
	/**
	 * In-memory mode skips writing the layer file, creating the statistics counter and registering
	 * the manager MBean.
	 */
	private final boolean _inMemory;
	/**
	 * Set during loadLayers when decrypting a property reports that the file should be rewritten;
	 * startManager consumes it once.
	 */
	private final AtomicBoolean _saveLayers;
	/**
	 * Created in startManager only when not in-memory; read by Manager.getExecutedQueries, whose
	 * MBean is likewise registered only in that mode.
	 */
	private Counter _executedQueries;

	public ContentManagerImpl() {
		// Defaults to persistent mode, where layers are saved to the config file and JMX beans are
		// registered.
		this(false);
	}

	public ContentManagerImpl(final boolean inMemory) {
		_inMemory = inMemory;
		_layers = new HashMap<>();

		// PREVENT_DUPLICATE_CREATION keeps concurrent callers for the same identifier from
		// building two handlers, and so two connection pools, for one schema.
		_sessionHandlers = CachingFactory.create(new UnaryFunction<SessionHandler, SessionHandlerIdentifier>() {
			@Override
			public SessionHandler invoke(final SessionHandlerIdentifier parameter) {
				return createSessionHandler(parameter);
			}
		}, CachingFactory.ValueCreationStrategy.PREVENT_DUPLICATE_CREATION, CacheType.WEAK, 64);

		// A missing timestamp starts at -1, which TemporalSessionHandlerHolder.getLastCommitTime
		// maps to the current time; duplicate creation is allowed, and hard caching keeps the
		// value when the weakly held handler is gone.
		_sessionTimestamps = CachingFactory.create(new UnaryFunction<AtomicLong, SessionHandlerIdentifier>() {
			@Override
			public AtomicLong invoke(final SessionHandlerIdentifier parameter) {
				return new AtomicLong(-1L);
			}
		}, CachingFactory.ValueCreationStrategy.ALLOW_DUPLICATE_CREATION, CacheType.HARD, 0);

		_temporaryLayers = new ConcurrentHashMap<>();
		_importSessionHandlers = new ConcurrentLinkedQueue<>();
		_saveLayers = new AtomicBoolean();
	}

	@Override
	public void startManager() {
		// Layers are loaded before anything else so _saveLayers is known by the end of this
		// method; a load failure throws and aborts startup.
		loadLayers();
		if (!_inMemory) {
			_executedQueries = getHost().getManager(ServerStatisticLogger.class).createCounter();
			try {
				// A failed MBean registration is logged and startup continues without the bean.
				getMBeanServer().registerMBean(new DocumentedMBean(new Manager(), ContentManagerImpl.ManagerMBean.class), new ObjectName(JMX_NAME));
			} catch (Exception e) {
				Logging.logError("couldn't register mbean " + JMX_NAME + " - " + e, ContentManager.class);
			}
		}

		// Both caches are emptied before the base start so a restarted manager never reuses
		// handlers or timestamps from a previous run.
		_sessionHandlers.clear();
		_sessionTimestamps.clear();
		super.startManager();

		final EventManager manager = getHost().getManager(EventManager.class);
		manager.addEventListener(new TypeEventFilter(Event.EventType.PROJECT), new EventListener<ProjectEvent>() {
			@Override
			public void onEvent(final ProjectEvent event) {
				// On project unload each cached handler of that project is closed and removed,
				// releasing its connection resources.
				if (event.getOperation() == ProjectEvent.Operation.PROJECT_UNLOADED) {
					final Iterator<SessionHandlerIdentifier> it = _sessionHandlers.keys();
					while (it.hasNext()) {
						final SessionHandlerIdentifier id = it.next();
						if (id.getProjectId() == event.getProjectId()) {
							IoUtil.safeClose(_sessionHandlers.remove(id));
						}
					}
				}
			}
		});

		manager.addEventListener(new TypeEventFilter(Event.EventType.STORE), new EventListener<StoreEvent>() {
			@Override
			public void onEvent(final StoreEvent event) {
				// An element change whose id equals a handler's schema id drops that handler, so
				// the next call rebuilds it from the current schema XML and layer; e.g. project 5,
				// element 12 removes the handler for (5, 12).
				if (event.getOperation() == StoreEvent.Operation.ELEMENT_CHANGED) {
					final Iterator<SessionHandlerIdentifier> it = _sessionHandlers.keys();
					while (it.hasNext()) {
						final SessionHandlerIdentifier id = it.next();
						if (id.getProjectId() == event.getProjectId() && id.getSchemaId() == event.getId()) {
							IoUtil.safeClose(_sessionHandlers.remove(id));
						}
					}
				}
			}
		});

		// The connection pool MBean exists only while this feature flag is on; stopManager checks
		// the same flag before unregistering.
		if (TsFeatures.TS_198971.isEnabled()) {
			registerMBean("de.galbevo.or:type=ConnectionPool", ConnectionManagerFactory.ManagerMBean.class, new ConnectionManagerFactory.Manager());
		}

		// If loading found properties that ought to be rewritten, the file is saved once;
		// compareAndSet clears the flag so a later start does not save again without a new load
		// setting it.
		if (_saveLayers.compareAndSet(true, false)) {
			saveLayers();
		}
	}

	@Override
	public void stopManager() {
		// Shutdown order: base stop, clear layers, close every cached handler, drop the import
		// queue, unregister the MBean, then deinitialise all connection managers after no handler
		// uses them.
		super.stopManager();
		if (TsFeatures.TS_198971.isEnabled()) {
			unRegisterMBean("de.galbevo.or:type=ConnectionPool");
		}
		synchronized (_layers) {
			_layers.clear();
		}
		// Each handler is removed before being closed, so a concurrent lookup creates a new
		// handler instead of receiving a closed one.
		for (final Iterator<SessionHandlerIdentifier> it = _sessionHandlers.keys(); it.hasNext(); ) {
			IoUtil.safeClose(_sessionHandlers.remove(it.next()));
		}
		_importSessionHandlers.clear();
		if (!_inMemory) {
			try {
				getMBeanServer().unregisterMBean(new ObjectName(JMX_NAME));
			} catch (Exception e) {
				Logging.logError("couldn't unregister mbean " + JMX_NAME + " - " + e, LOGGER);
			}
		}
		ConnectionManagerFactory.deinit();
		Logging.logInfo("manager stopped", LOGGER);
	}

	@Override
	public String getName() {
		return "ContentManager";
	}

	@Override
	public Class<?> getManagerInterface() {
		return ContentManager.class;
	}

	@Override
	protected ManagerCallHandler _getServerHandler() {
		// Remote calls are dispatched by the default server handler directly onto this instance's
		// public methods.
		return new DefaultServerHandler(getHost(), this);
	}

	@Override
	public Class<? extends ManagerCallHandler> getClientHandler() {
		return DefaultClientHandler.class;
	}

	/* --------------------------------------------------------------------------------------------------------
         Layer Manager Implementation
      --------------------------------------------------------------------------------------------------------*/

	@Override
	public void addLayer(final LayerDTO layer) {
		// A duplicate name throws IllegalArgumentException and changes nothing; otherwise a copy
		// is stored and the whole file rewritten while the lock is still held, so map and file
		// change together.
		synchronized (_layers) {
			if (_layers.containsKey(layer.getName())) {
				throw new IllegalArgumentException("layer already exist!");
			} else {
				_layers.put(layer.getName(), layer.copy());
				saveLayers(_layers);
			}
		}
	}

	void loadLayers() {
		// Merges the file's layers into the map, adding or replacing but never removing;
		// stopManager's clear is what empties the map between runs.
		synchronized (_layers) {
			try {
				_layers.putAll(loadLayers(getPropertyFile()));
			} catch (IOException e) {
				// An I/O failure becomes an unchecked exception, which makes startManager fail.
				throw new IllegalStateException("couldn't load layers!", e);
			}
		}
	}

	void saveLayers() {
		synchronized (_layers) {
			// Saves a consistent snapshot because the map monitor is held for the whole write.
			saveLayers(_layers);
		}
	}

	private void saveLayers(final Map<String, LayerDTO> layers) {
		// In-memory mode writes nothing; a failed write is only logged, so after an error the file
		// can lag behind the map.
		if (!_inMemory) {
			try {
				saveLayers(layers, getPropertyFile());
				if (Logging.isDebugEnabled(ContentManager.class)) {
					Logging.logDebug("layers saved.", ContentManager.class);
				}
			} catch (IOException e) {
				Logging.logError("couldn't save layers!", e, ContentManager.class);
			}
		}
	}

	@Override
	public String[] getLayerNames() {
		// Works on a snapshot so sorting happens outside the lock; names follow LayerDTO's natural
		// ordering.
		final List<LayerDTO> layers = getAllLayers();
		Collections.sort(layers);
		final String[] names = new String[layers.size()];
		for (int i = 0; i < layers.size(); i++) {
			names[i] = layers.get(i).getName();
		}
		return names;
	}

	@Override
	public LayerDTO[] getLayers() {
		// The array holds the instances from the map, whereas getLayer(String) returns copies.
		final List<LayerDTO> layers = getAllLayers();
		Collections.sort(layers);
		return layers.toArray(new LayerDTO[layers.size()]);
	}

	List<LayerDTO> getAllLayers() {
		synchronized (_layers) {
			// A new list each call, so callers may sort or change it without affecting the map.
			return new ArrayList<>(_layers.values());
		}
	}

	/**
	 * Stores the given instances as they are, without saving the file or closing handlers; callers
	 * needing persistence call saveLayers afterwards.
	 */
	void updateLayerCache(final Collection<LayerDTO> layers) {
		synchronized (_layers) {
			for (final LayerDTO layer : layers) {
				_layers.put(layer.getName(), layer);
			}
		}
	}

	void updateLayerCache(final LayerDTO layer) {
		synchronized (_layers) {
			_layers.put(layer.getName(), layer);
		}
	}

	/**
	 * Removes only from the map; the file, cached handlers and connection managers are left as
	 * they are.
	 */
	void removeLayerFromCache(final String name) {
		synchronized (_layers) {
			_layers.remove(name);
		}
	}

	@Override
	public LayerDTO getLayer(final String name) {
		final LayerDTO layer;
		synchronized (_layers) {
			layer = _layers.get(name);
		}
		// Unknown names give null, and a found layer is copied so edits by the caller reach the
		// map only through setLayer.
		return layer != null ? layer.copy() : null;
	}

	@Override
	public void setLayer(final LayerDTO update) {
		// The layer must already exist; after the map and file are updated, every cached handler
		// on that layer is closed and the old connection manager removed, so the next call builds
		// a pool from the new settings.
		final String layerName = update.getName();

		LayerDTO oldLayer;
		// Copied before locking so the monitor is held only for the map change and file write.
		final LayerDTO copy = update.copy();
		synchronized (_layers) {
			// Remove then put replaces the entry; when the name is missing remove returns null and
			// the map stays unchanged before the exception.
			oldLayer = _layers.remove(layerName);
			if (oldLayer == null) {
				throw new IllegalArgumentException("layer doesn't exist!");
			} else {
				_layers.put(layerName, copy);
				saveLayers(_layers);
			}
		}
		for (java.util.Iterator<SessionHandlerIdentifier> it = _sessionHandlers.keys(); it.hasNext(); ) {
			final SessionHandlerIdentifier id = it.next();
			// getIfSet inspects only existing handlers, so no handler gets created just to check
			// its layer.
			SessionHandler handler = _sessionHandlers.getIfSet(id);
			if (handler != null && layerName.equals(handler.getLayer().getProperty(LAYER_NAME_KEY))) {
				IoUtil.safeClose(_sessionHandlers.remove(id));
			}
		}

		// invalidate layer caches...
		final Map<String, String> layerProperties = oldLayer.getParameters(false);
		layerProperties.put(LAYER_NAME_KEY, layerName);
		ConnectionManagerFactory.removeConnectionManager(layerProperties);
	}


	@Override
	public void deleteLayer(final String name) {
		LayerDTO layer;
		synchronized (_layers) {
			// An unknown name throws; otherwise the file is rewritten without the layer while the
			// lock is held.
			layer = _layers.remove(name);
			if (layer == null) {
				throw new IllegalArgumentException("layer '" + name + "' not found");
			}
			saveLayers(_layers);
		}

		// invalidate layer caches...
		ConnectionManagerFactory.removeConnectionManager(layer.getParameters(false));
		// Every cached handler whose layer carries the deleted name is closed and removed, so
		// later calls fail when resolving the layer instead of using the old pool.
		for (java.util.Iterator<SessionHandlerIdentifier> it = _sessionHandlers.keys(); it.hasNext(); ) {
			final SessionHandlerIdentifier id = it.next();
			SessionHandler handler = _sessionHandlers.getIfSet(id);
			if (handler != null && name.equals(handler.getLayer().getProperty(LAYER_NAME_KEY))) {
				IoUtil.safeClose(_sessionHandlers.remove(id));
			}
		}
	}

	@Override
	public void setLayerName(final SessionHandlerIdentifier identifier, final String layerName) {
		// Creates the handler for the identifier on the given layer instead of the one named in
		// the schema node; the override is visible only during this call, so an already cached
		// handler is kept as it is.
		final LayerDTO layer = getLayer(layerName);
		if (layer == null) {
			throw new IllegalArgumentException("Layer '" + layerName + "' does not exist");
		}
		_temporaryLayers.put(identifier, layer);
		try {
			getSessionHandler(identifier);
		} finally {
			// Removed in finally so a failed creation leaves no override behind for later lookups.
			_temporaryLayers.remove(identifier);
		}
	}


	/* --------------------------------------------------------------------------------------------------------
		Layer Utilities
	 --------------------------------------------------------------------------------------------------------*/

	private File getPropertyFile() {
		// Path is conf/fs-database.conf under the host's base directory.
		return new File(getHost().getBaseDir(), "/conf/fs-database.conf");
	}

	protected Map<String, LayerDTO> loadLayers(final File propertyFile) throws IOException {
		// Becomes true if any decrypted property reports that it should be saved again.
		boolean saveLayers = false;

		final ServerServerManager serverManager = getManager(ServerServerManager.class);
		final Map<String, LayerDTO> result = new HashMap<>();
		if (propertyFile.exists()) {
			final Properties config = new Properties();
			// Lines are split by hand at the first '=' instead of using Properties.load, so keys
			// and values are taken verbatim without escape processing; blank and '#' lines and
			// lines without '=' are ignored, and a later duplicate key wins.
			final LineNumberReader reader = new LineNumberReader(new InputStreamReader(new FileInputStream(propertyFile), "UTF-8"));
			try {
				Map<String, String> map = new HashMap<>();
				while (true) {
					String line = reader.readLine();
					if (line == null) break;
					if (line.isEmpty() || line.charAt(0) == '#') continue;
					int index = line.indexOf('=');
					if (index > -1) {
						String key = line.substring(0, index);
						int endIndex = line.length();
						if (!DATABASES_KEY.equals(key)) {
							// Example: a 20000-character value gives endIndex = index + 1 + 16384,
							// so only its first 16384 characters are kept; the DATABASES line is
							// never cut.
							endIndex = Math.min(line.length(), index + 1 + MAX_PROPERTY_LENGTH);
						}
						String value = line.substring(index + 1, endIndex);
						map.put(key, value);
					}
				}
				for (Map.Entry<String, String> entry : map.entrySet()) {
					config.setProperty(entry.getKey(), entry.getValue());
				}
			} catch (IOException e) {
				// A read error is logged and the keys read so far are still used to build layers.
				Logging.logFatal("failure reading " + propertyFile, e, LOGGER);
			} finally {
				IoUtil.safeClose(reader);
			}

			final String databaseNames = config.getProperty(DATABASES_KEY);
			if (databaseNames != null) {
				StringTokenizer names = new StringTokenizer(databaseNames, ",");
				while (names.hasMoreTokens()) {
					// Names are trimmed and StringTokenizer skips empty tokens, so "a, b,,c"
					// yields layers a, b and c.
					final String dbName = names.nextToken().trim();
					result.put(dbName, new LayerDTO(dbName));
				}

				/* set database properties */
				for (Map.Entry<Object, Object> entry : config.entrySet()) {
					String key = entry.getKey().toString();
					// The key is split at its first dot: "a.jdbc.URL" gives layer "a" and
					// parameter "jdbc.URL"; keys whose prefix is not a listed layer are dropped.
					int index = key.indexOf('.');
					if (index > -1) {
						final String dbName = key.substring(0, index);
						final LayerDTO layer = result.get(dbName);
						if (layer != null) {
							final String paramName = key.substring(index + 1);
							// Returns a pair of a needs-saving flag and the plain value; the flags
							// are OR-ed so one such property is enough to trigger a rewrite.
							Pair<Boolean, String> value = serverManager.decryptPasswordProperty(paramName, entry.getValue().toString());
							saveLayers |= value.getKey();
							String paramValue = value.getValue();
							if ("jdbc.layerclass".equals(paramName)) {
								// The stored layer class name goes through OrUtil.mapOldClassName
								// before being kept.
								paramValue = OrUtil.mapOldClassName(paramValue);
							}
							layer.setParameter(paramName, paramValue);
						}
					}
				}
			}
		}
		// Only turns the flag on, never off, so a pending save from an earlier load is not lost
		// when a later load finds nothing to re-save.
		_saveLayers.compareAndSet(false, saveLayers);
		return result;
	}

	private void saveLayers(final Map<String, LayerDTO> layers, final File propertyFile) throws IOException {
		// The previous file is backed up before it is overwritten.
		FileBackup.createBackupFile(propertyFile.getPath());
		final ServerServerManager serverManager = getManager(ServerServerManager.class);
		propertyFile.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(propertyFile);
		OutputStreamWriter writer = null;
		try {
			writer = new OutputStreamWriter(new BufferedOutputStream(out), "UTF-8");
			// Output format: a comment header, the DATABASES line, then one "layer.param=value"
			// line per parameter with a blank line after each layer.
			writer.write("#--- FIRSTspirit Server Database Configuration (saved " + new Date() + ") ---#\n");
			StringBuilder sb = new StringBuilder();
			for (final Map.Entry<String, LayerDTO> entry : layers.entrySet()) {
				sb.append(entry.getValue().getName()).append(',');
			}
			// The trailing comma is dropped: layers a and b give "a,b," and then "DATABASES=a,b";
			// an empty map writes "DATABASES=".
			writer.write("DATABASES=" + (sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "") + '\n');

			for (final Map.Entry<String, LayerDTO> entry : layers.entrySet()) {
				LayerDTO layer = entry.getValue();
				for (String paramName : layer.getParameterNames()) {
					String value = layer.getParameter(paramName);
					// Null values and the literal string "null" are not written, so such
					// parameters are absent after the next load.
					if (value != null && !"null".equals(value)) {
						writer.write(layer.getName());
						writer.write('.');
						writer.write(paramName);
						writer.write('=');
						if (value.length() > MAX_PROPERTY_LENGTH) {
							value = value.substring(0, MAX_PROPERTY_LENGTH);
						}
						// Encryption runs after truncation, so the written value may be longer
						// than the 16384-character limit.
						value = serverManager.encryptPasswordProperty(paramName, value);
						writer.write(value);
						writer.write('\n');
					}
				}
				writer.write('\n');
			}
			writer.flush();
		} finally {
			// Writer and stream are both closed even when writing fails part way.
			IoUtil.safeClose(writer, out);
		}
	}

	/* --------------------------------------------------------------------------------------------------------
	   Layer/Session Management API
   --------------------------------------------------------------------------------------------------------*/

	public void testLayerProperties(final ConnectionConfiguration config) throws SQLException {
		// Works on a copy of the generic properties; after module configuration is merged, the
		// resulting driver and layer class are written back into the config so the test uses them.
		final Map<String, String> props = new HashMap<>(config.getGenericProperties());
		final ClassLoader classLoader = configure(props);
		config.setDriver(props.get("jdbc.DRIVER"));
		config.setGenericProperty("jdbc.layerclass", props.get("jdbc.layerclass"));

		final String msg = LayerImpl.testLayerParameters(classLoader, config);
		if (msg != null) {
			// A non-null message from the layer test means failure and is raised as an
			// SQLException.
			throw new SQLException(msg);
		}
	}


	/* --------------------------------------------------------------------------------------------------------
		Session Management API
	 --------------------------------------------------------------------------------------------------------*/


	public QueryResultList<ResultWrapper> fetchByIdentifier(final SessionHandlerIdentifier handlerId, final Identifier identifier, final long queryTime) throws ORException {
		// Each of these calls goes to the cached handler for the identifier, creating it on first
		// use; for temporal schemas a query time of -1 becomes the last commit time.
		return getSessionHandler(handlerId).fetchByIdentifier(identifier, queryTime);
	}

	public QueryResultList<ResultWrapper> fetchByKeys(final SessionHandlerIdentifier handlerId, final List<KeyValue> keys, final List<FetchMode> fetchModes, final long queryTime) throws ORException {
		return getSessionHandler(handlerId).fetchByKeys(keys, fetchModes, queryTime);
	}

	public QueryResultList<ResultWrapper> fetchByGids(final SessionHandlerIdentifier handlerId, final String entityTypeName, final List<UUID> gids, final List<FetchMode> fetchModes, final long queryTime) throws ORException {
		return getSessionHandler(handlerId).fetchByGids(entityTypeName, gids, fetchModes, queryTime);
	}

	@ServerCallCompression(parameters = ServerCallCompression.Compression.CONNECTION, result = ServerCallCompression.Compression.DEFLATE)
	public <T> QueryResultList<T> executeQuery(final SessionHandlerIdentifier identifier, final Select select,
											   final long sessionTime, final SessionHandler.FetchType<T> fetchType) throws ORException {
		return getSessionHandler(identifier).executeQuery(select, sessionTime, fetchType);
	}

	@ServerCallCompression(parameters = ServerCallCompression.Compression.CONNECTION, result = ServerCallCompression.Compression.DEFLATE)
	public <T> QueryResultList<T> executeQuery(final SessionHandlerIdentifier identifier, final String entityTypeName,
											   final String sql, final long time, final SessionHandler.FetchType<T> fetchType) {
		return getSessionHandler(identifier).executeQuery(entityTypeName, sql, time, fetchType);
	}


	public void importData(final SessionHandlerIdentifier identifier, final DumpData data) throws ORException {
		getSessionHandler(identifier).importData(data);
	}

	public void importUpdateData(final SessionHandlerIdentifier identifier, final DumpData data) throws ORException {
		getSessionHandler(identifier).importUpdateData(data);
	}

	public DumpData exportData(final SessionHandlerIdentifier identifier, final String entityTypeName, final ContentDataExport.ExportParameter params) throws ORException {
		return getSessionHandler(identifier).exportData(entityTypeName, params);
	}

	public InputStream exportContentData(final SessionHandlerIdentifier identifier, final String entityTypeName, final ContentDataExport.ExportParameter params, final TableDataListener listener) throws ORException {
		return getSessionHandler(identifier).exportContentData(entityTypeName, params, listener);
	}

	public void exportContentData(final SessionHandlerIdentifier identifier, final String entityTypeName, final ContentDataExport.ExportParameter params, final TableDataListener listener, final Writer writer) throws ORException {
		getSessionHandler(identifier).exportContentData(entityTypeName, params, listener, writer);
	}

	public QueryResultList<ResultWrapper> getDeletedEntities(final SessionHandlerIdentifier identifier, final String entityTypeName, final UUID revisionGid) throws ORException {
		return getSessionHandler(identifier).getDeletedEntities(entityTypeName, revisionGid);
	}

	@Override
	public void installContentData(final long projectId, final long schemeId, final TableDataListener listener, final InputStream in, final boolean importUpdate) throws IOException {
		// The identifier is always the non-release one; its handler leaves the import queue,
		// foreign keys are dropped, and the XML dump is parsed through DataImportHandler into the
		// session.
		final SessionHandlerIdentifier identifier = new SessionHandlerIdentifier(projectId, schemeId, false);
		final SessionHandler sessionHandler = getSessionHandler(identifier);
		_importSessionHandlers.remove(sessionHandler);
		final SessionImpl session = new SessionImpl(sessionHandler);
		final SchemaImpl schema = (SchemaImpl) sessionHandler.getSchema();
		session.dropForeignKeysFromDB();
		try {
			final XMLReader xr = XmlUtilities.getSAXParser();
			final DataImportHandler handler = new DataImportHandler(null, session, schema, importUpdate);
			xr.setContentHandler(handler);
			xr.setErrorHandler(handler);
			handler.addImportListener(listener);
			final InputSource source = new InputSource(new InputStreamReader(in, "UTF-8"));
			// Any parse or import error becomes AccessIOException, and the schema sync and purge
			// below are then not run.
			xr.parse(source);
			// The listener is removed only after a successful parse.
			handler.removeImportListener(listener);
		} catch (Exception e) {
			throw new AccessIOException("Unable to import data: " + e, e);
		}
		// Aligns the database with the schema after the import; a layer flagged as DBA then also
		// has the schema purged.
		session.syncSchemaWithDB(schema, false);
		if (getLayer(identifier).isDba()) {
			session.purgeSchemaInDB();
		}
	}


	@Override
	public CleanUpTaskResult cleanUp(final CleanUpContext cleanUpContext, final ContentTaskParameters taskDto) {
		// For each scheme of the task, schemas on read-only layers are skipped and temporal
		// schemas let their handler write entities older than the minimum revision into a reused
		// buffer; a non-empty result is stored in the archive as "database/<schemaId>", and errors
		// per schema are logged while the loop continues.
		final Revision revision = cleanUpContext.getMinRevision();
		final ServerArchiveManager archiveManager = getManager(ServerArchiveManager.class);
		final CleanUpTaskResult taskResult = new CleanUpTaskResult();
		final TgzOutputStream archiveOut = cleanUpContext.getArchiveOut();
		// One buffer serves all schemas and is reset at the start of each.
		final FileBufferedOutputStream buffer = new FileBufferedOutputStream();
		final String encoding = "UTF-8";

		final long projectId = cleanUpContext.getCleanUpParameters().getProjectId();
		final int schemeCount = taskDto.getSchemes().size();
		int count = 0;
		for (Pair<Long, String> schemeId2Uid : taskDto.getSchemes()) {
			final Long schemaId = schemeId2Uid.getKey();
			final String schemaUid = schemeId2Uid.getValue();
			final SessionHandlerIdentifier identifier = new SessionHandlerIdentifier(projectId, schemaId, schemaUid, false);
			final SessionHandler sessionHandler = getSessionHandler(identifier);
			final String layerName = sessionHandler.getLayer().getProperty(LAYER_NAME_KEY);

			// A missing project throws here and ends the whole cleanup, not just this schema.
			ProjectDTO project = Objects.requireNonNull(getManager(ProjectManager.class).getProject(projectId), "Project " + projectId + " not found!");
			if (project.getReadOnlyLayers().contains(layerName)) {
				//Layer is read only, skip cleanup
				Logging.logInfo("cleanup for schema skipped, schema is read only - layer=\'" + layerName + "\', project=\'" +
						project.getName() + "\' (ID=" + projectId + "), schema=\'" + schemaUid + "\' (ID=" + schemaId + ')', LOGGER);
				continue;
			}

			if (sessionHandler.getSchema().isTemporal()) {
				// Only temporal schemas are counted, so the last logged "(n/m)" may stay below m.
				count++;

				Logging.logInfo("cleanup for schema='" + schemaUid + "' (ID=" + schemaId + ") (" + count + '/' + schemeCount + ") [project=" + projectId + ']',
						LOGGER);

				try {
					buffer.reset();
					final Writer writer = new BufferedWriter(new OutputStreamWriter(buffer, encoding));
					writer.write(XmlUtilities.getProlog(encoding));
					writer.write('<');
					writer.write("DATA");
					writer.write('>');
					writer.flush();
					// Length after the prolog and opening tag; comparing with it later tells
					// whether the export wrote any entity.
					final long initialLength = buffer.getLength();

					// The listener records each exported entity in the archive, counts it, and can
					// stop the export when the thread is interrupted or the buffer reaches its
					// cap.
					sessionHandler.cleanUp(writer, new ExportDataListenerImpl(schemaId, schemaUid, taskResult,
									cleanUpContext, archiveManager, buffer),
							revision.getCreationTime());

					writer.flush();
					final long length = buffer.getLength();
					// Example: initialLength 60 and still 60 after cleanUp means nothing was
					// exported, so no archive entry is written.
					if (length > initialLength) {
						try {
							writer.write("</");
							writer.write("DATA");
							writer.write(">");
							writer.flush();
							final String entryName = "database/" + schemaId;
							// The size is taken after the closing tag is flushed, so the entry
							// header matches exactly the bytes writeBack copies.
							archiveOut.putNextEntry(entryName, buffer.getLength());
							buffer.writeBack(archiveOut);
						} catch (IOException e) {
							Logging.logError("error writing archive data for schema '" + schemaId + "' - " + e, e, LOGGER);
						}
					} else {
						// Closing the buffer releases any temporary storage when nothing was
						// exported.
						buffer.close();
					}
				} catch (IOException e) {
					Logging.logError("error writing archive data for schema '" + schemaId + "' - " + e, e, LOGGER);
				}
			}
		}
		return taskResult;
	}


	public PersistentContext restore(final SessionHandlerIdentifier sessionHandlerId, final Identifier id, final long userId) throws ORException {
		// The restore becomes its own revision with the comment "revert".
		return getSessionHandler(sessionHandlerId).restore(id, userId, "revert");
	}

	public PersistentContext commit(final SessionHandlerIdentifier identifier, final long userId,
									final List<Command> commands, final String revisionComment) throws ORException {
		final SessionHandler sessionHandler = getSessionHandler(identifier);
		// A temporal handler is a TemporalSessionHandler whose commit takes the user id and
		// creates the revision itself; other handlers get the current time in that argument.
		final boolean temporal = sessionHandler.getSchema().isTemporal();
		return sessionHandler.commit(commands, temporal ? userId : System.currentTimeMillis(), revisionComment);
	}


	/**
	 * Turns identifiers into EntityInfo values using the schema's FS id, valid-from, valid-to and
	 * release-to attributes; identifiers whose id is not a Number are skipped, missing other
	 * values become -1, and the set removes duplicates.
	 */
	private Set<EntityInfo> createEntityInfos(final SessionHandler sessionHandler,
											  final Collection<Identifier> identifiers,
											  final long schemaId,
											  final String schemaUid) {
		final SchemaImpl schema = (SchemaImpl) sessionHandler.getSchema();
		final Set<EntityInfo> entityInfos = new HashSet<EntityInfo>();

		for (final Identifier entityIdentifier : identifiers) {
			final Object idValue = entityIdentifier.getValue(schema.getFSID());
			final Object validTo = entityIdentifier.getValue(schema.getFSVALIDTO());
			final Object validFrom = entityIdentifier.getValue(schema.getFSVALIDFROM());
			final Object releaseTo = entityIdentifier.getValue(schema.getFSRELEASETO());

			if (idValue instanceof Number) {
				final long fsId = ((Number) idValue).longValue();
				final long fsValidFrom = (validFrom instanceof Number) ? ((Number) validFrom).longValue() : -1;
				final long fsValidTo = (validTo instanceof Number) ? ((Number) validTo).longValue() : -1;
				final long fsReleaseTo = (releaseTo instanceof Number) ? ((Number) releaseTo).longValue() : -1;
				entityInfos.add(new EntityInfoImpl(schemaId, schemaUid, entityIdentifier.getEntityTypeName(), fsId, fsValidFrom, fsValidTo, fsReleaseTo));
			}
		}
		return entityInfos;
	}

	@Override
	public Schema syncSchema(final SessionHandlerIdentifier identifier, final Schema schema, final boolean importMode) throws ORException {
		// In import mode the handler is queued in _importSessionHandlers before the sync.
		final SessionHandler sessionHandler = getSessionHandler(identifier);
		if (importMode) {
			_importSessionHandlers.add(sessionHandler);
		}

		// Missing metadata gives "null", so the hidden attributes are added unless fs_attributes
		// is "false" in any letter case.
		if (!"false".equalsIgnoreCase(String.valueOf(schema.getMetaData("fs_attributes")))) {
			for (EntityType entityType : schema.getEntityTypes()) {
				checkFsAttributes(entityType, schema.isTemporal());
			}
		}

		return sessionHandler.syncSchemaWithDB(schema, importMode);
	}

	private void checkFsAttributes(final EntityType entityType, final boolean temporal) {
		// Each entity type gets hidden, optional "changed by", "wf id" and "wf col" attributes,
		// plus "released by" for temporal schemas.
		checkAttribute(entityType, "changed by", Long.class);
		checkAttribute(entityType, "wf id", Long.class);
		checkAttribute(entityType, "wf col", Color.class);

		if (temporal) {
			checkAttribute(entityType, "released by", Long.class);
		}
	}

	private void checkAttribute(final EntityType entityType, final String name, final Class<?> type) {
		// Only a missing attribute is created; an existing one with the same name keeps its type
		// and flags.
		if (entityType.getAttribute(name) == null) {
			final SimpleAttribute<?> attribute = entityType.createSimpleAttribute(name, type);
			attribute.setVisible(false);
			attribute.setRequired(false);
		}
	}

	public Schema extractSchemaFromDB(final String schemaName, final SessionHandlerIdentifier identifier) throws ORException {
		return getSessionHandler(identifier).extractSchemaFromDB(schemaName);
	}

	public void dropForeignKeysFromDB(final SessionHandlerIdentifier identifier) {
		final SessionHandler handler = getSessionHandler(identifier);
		// Works on the handler's own current schema, not a schema passed in by the caller.
		handler.dropForeignKeysFromDB(handler.getSchema());
	}

	public void purgeSchemaInDB(final SessionHandlerIdentifier identifier) {
		final SessionHandler handler = getSessionHandler(identifier);
		handler.purgeSchemaInDB(handler.getSchema());
	}

	public void clearSchema(final SessionHandlerIdentifier identifier) {
		// Layer is resolved from the schema node XML; projects listing that layer as no-sync or
		// read-only only log and leave the data untouched.
		LayerDTO layer = getLayer(identifier);
		long projectId = identifier.getProjectId();
		ProjectDTO project = getManager(ProjectManager.class).getProject(projectId);
		assert project != null;
		if (project.getNoSchemaSyncLayers().contains(layer.getName())) {
			Logging.logInfo("clear schema aborted, sync for schema is switched off - layer '" + layer.getName()
					+ "', project " + project.getName() + " (id=" + identifier.getProjectId() + "), node id "
					+ identifier.getSchemaId(), LOGGER);
			return;
		}
		if (project.getReadOnlyLayers().contains(layer.getName())) {
			Logging.logInfo("clear schema aborted, schema is read only - layer '" + layer.getName() +
					"', project " + project.getName() + " (id=" + identifier.getProjectId() +
					"), node id " + identifier.getSchemaId(), LOGGER);
			return;
		}

		Logging.logInfo("clearing schema, layer '" + layer.getName() + "', project " + project.getName() +
				" (id=" + identifier.getProjectId() + "), node id " + identifier.getSchemaId(), LOGGER);

		final SessionHandler handler = getSessionHandler(identifier);
		handler.clearSchema(handler.getSchema());
	}

	@Override
	public void revertTemporalData(final SessionHandlerIdentifier identifier, final long timeStamp) {
		// Same guards as clearSchema: no-sync or read-only layers abort with an info log before
		// any handler is created.
		LayerDTO layer = getLayer(identifier);
		long projectId = identifier.getProjectId();
		ProjectDTO project = getManager(ProjectManager.class).getProject(projectId);
		assert project != null;
		if (project.getNoSchemaSyncLayers().contains(layer.getName())) {
			Logging.logInfo("revert temporal data aborted, sync for schema is switched off - layer '" + layer.getName()
					+ "', project " + project.getName() + " (id=" + identifier.getProjectId() + "), node id "
					+ identifier.getSchemaId(), LOGGER);
			return;
		}
		if (project.getReadOnlyLayers().contains(layer.getName())) {
			Logging.logInfo("revert temporal data aborted, schema is read only - layer '" + layer.getName() +
					"', project " + project.getName() + " (id=" + identifier.getProjectId() +
					"), node id " + identifier.getSchemaId(), LOGGER);
			return;
		}
		Logging.logInfo("reverting temporal data, layer '" + layer.getName() + "', project " + project.getName() +
				" (id=" + identifier.getProjectId() + "), node id " + identifier.getSchemaId() + ", timestamp " +
				StringUtil.getDateString(), LOGGER);

		final SessionHandler handler = getSessionHandler(identifier);
		handler.revertTemporalData(timeStamp);
	}

	public Schema getSchema(final SessionHandlerIdentifier identifier, final Revision revision) {
		// Without a revision the live schema of the handler is returned; otherwise the schema XML
		// stored nearest to that revision is parsed, with no data throwing
		// IllegalArgumentException and I/O errors an unchecked exception.
		if (revision == null) {
			return getSessionHandler(identifier).getSchema();
		}

		try {
			final RepositoryManager repositoryManager = getHost().getManager(RepositoryManager.class);
			String xml = repositoryManager.getNearestContentString(identifier.getProjectId(), revision.getId(), Types.DATA_XML, identifier.getSchemaId());
			if (xml == null) {
				throw new IllegalArgumentException("no schema data found for " + identifier + " for revision " + revision.getId());
			}
			return new SchemaSerializer().read(XmlUtilities.nparse(xml), new SerializerContext());
		} catch (IOException e) {
			throw new RuntimeException("Unable to load schema " + identifier + " for revision " + revision + " - " + e, e);
		}
	}

	public long getLastChangeTime(final SessionHandlerIdentifier identifier, final Select select, final long after) throws ORException {
		return getSessionHandler(identifier).getLastChangeTime(select, after);
	}

	public QueryResultList<ResultWrapper> getChangedAfter(final SessionHandlerIdentifier identifier, final Select select, final long time) throws ORException {
		return getSessionHandler(identifier).getChangedAfter(select, time);
	}

	public CaseMode getLayerCaseMode(final SessionHandlerIdentifier identifier) {
		// Creates the handler if needed, since the case mode belongs to the layer instance it
		// built.
		return getSessionHandler(identifier).getLayer().getCaseMode();
	}


	/* --------------------------------------------------------------------------------------------------------
	   Session Handling
	 --------------------------------------------------------------------------------------------------------*/

	private SessionHandler getSessionHandler(final SessionHandlerIdentifier identifier) {
		// Lookup creates the handler through createSessionHandler on a cache miss, so any call
		// here may touch the repository and the database.
		return _sessionHandlers.get(identifier);
	}

	private SessionHandler createSessionHandler(final SessionHandlerIdentifier identifier) {
		// A temporary override from setLayerName wins; otherwise the layer comes from the schema
		// node XML, throwing when the node or layer is missing.
		LayerDTO layerInfo = _temporaryLayers.get(identifier);
		if (layerInfo == null) {
			layerInfo = getLayer(identifier);
		}

		try {
			// The schema is loaded first because its DB name fills the URL pattern and its case
			// mode is set from the layer.
			final SchemaImpl schema = getSchema(identifier);
			final Map<String, String> layerProperties = layerInfo.getParameters(false);
			layerProperties.put(LAYER_NAME_KEY, layerInfo.getName());
			// Module properties are added only for keys not already set; the returned class loader
			// loads the layer class and the JDBC pool.
			final ClassLoader classLoader = configure(layerProperties);

			// An explicit layer parameter wins over a layer class that only came from the module
			// configuration.
			String layerClass = layerInfo.getParameter("jdbc.layerclass");
			if (layerClass == null) {
				layerClass = layerProperties.get("jdbc.layerclass");
			}

			final String url = layerProperties.get("jdbc.URL");
			final Layer layer;

			if (layerClass != null) {
				// Loaded reflectively, so the class needs an accessible no-argument constructor;
				// otherwise InstantiationException or IllegalAccessException is raised as
				// IllegalStateException.
				layer = (Layer) de.galbevo.common.util.Objects.classForName(layerClass, true, classLoader).newInstance();
			} else {
				// Without a class name the layer is inferred from the JDBC URL; an unknown URL
				// throws.
				layer = LayerUtil.guessLayerFromJdbcUrl(url);
				if (layer == null) {
					throw new IllegalStateException("layer info is missing for DB-URL " + url);
				}
			}
			layer.init(layerProperties);

			if (getHost().isClusterNode()) {
				// Cluster nodes refuse a layer using the embedded Derby driver.
				if ("org.apache.derby.jdbc.EmbeddedDriver".equals(layerProperties.get("jdbc.DRIVER"))) {
					throw new IllegalArgumentException("Embedded derby driver not supported on cluster nodes!");
				}
			}


			schema.setCaseMode(layer.getCaseMode());

			String value = url;
			if (value != null) {
				value = MessageFormat.format(value, schema.getDBName()).trim();
				layerProperties.put("jdbc.URL", value);
			}

			// Pools come from ConnectionManagerFactory, the same factory setLayer and deleteLayer
			// ask to remove pools by layer properties.
			final ConnectionManager connectionPool = ConnectionManagerFactory.getConnectionManager(classLoader, layerProperties, layer);
			if (TsFeatures.CORE_12502.isEnabled() && Logging.isDebugEnabled(LOGGER)) {
				// mask password values before logging
				final Map<String, String> loggedProperties = new HashMap<>(layerProperties);
				for (Map.Entry<String, String> entry : loggedProperties.entrySet()) {
					// Any key containing "password" in any case, e.g. "jdbc.PASSWORD", is logged
					// as "***"; only the logged copy is masked.
					if (entry.getKey() != null && entry.getKey().toLowerCase(Locale.ROOT).contains("password")) {
						entry.setValue("***");
					}
				}
				Logging.logDebug("Connection pool for session '" + identifier + "' created with layer properties: " +
						loggedProperties, LOGGER);
			}
			return createSessionHandler(identifier, schema, layer, connectionPool);
		} catch (ClassNotFoundException | IOException | IllegalAccessException | SAXException e) {
			throw new IllegalStateException("Unable to load schema " + identifier + " - " + e, e);
		} catch (InstantiationException e) {
			throw new IllegalStateException("Unable to load layer class for schema " + identifier + " - " + e, e);
		}
	}

	private SessionHandler createSessionHandler(final SessionHandlerIdentifier identifier, final SchemaImpl schema,
												final Layer layer, final ConnectionManager connectionPool) {
		// Temporal schemas are wrapped so they share a lock and commit time; non-temporal ones use
		// the plain local or release handler.
		if (schema.isTemporal()) {
			if (identifier.isRelease()) {
				final SessionHandlerIdentifier currentIdentifier = new SessionHandlerIdentifier(identifier.getProjectId(),
						identifier.getSchemaId(), identifier.getSchemaUid(), false);
				// The release handler reuses the current handler's holder, so both handlers of one
				// schema share a lock and last-commit time; fetching the current handler creates
				// it if absent.
				final TemporalSessionHandler currentSessionHandler = (TemporalSessionHandler) getSessionHandler(currentIdentifier);

				return new TemporalSessionHandler(currentSessionHandler.getTemporalSessionHandlerHolder(),
						new ReleaseSessionHandler(connectionPool, layer, schema));
			} else {
				// A current handler gets a fresh holder but the persistent timestamp from
				// _sessionTimestamps, so a rebuilt handler keeps its last commit time.
				return new TemporalSessionHandler(new TemporalSessionHandlerHolder(identifier, _sessionTimestamps.get(identifier)),
						new LocalSessionHandler(connectionPool, layer, schema));
			}
		} else {
			if (identifier.isRelease()) {
				return new ReleaseSessionHandler(connectionPool, layer, schema);
			} else {
				return new LocalSessionHandler(connectionPool, layer, schema);
			}
		}
	}

	public void resetReadTimestamp(final SessionHandlerIdentifier identifier) {
		// Sets the read time to now for temporal handlers; other handlers ignore the call.
		SessionHandler sessionHandler = getSessionHandler(identifier);
		if (sessionHandler instanceof TemporalSessionHandler) {
			((TemporalSessionHandler) sessionHandler).resetReadTimestamp();
		}
	}

	/**
	 * Reads the configuration of the module and adds all properties to the properties of the given layer.
	 *
	 * @param layerProperties - the layer configuration properties.
	 */
	private ClassLoader configure(final Map<String, String> layerProperties) {
		// Without a module, no properties are added and the class loader is requested with a null
		// name; a named but unknown module throws IllegalArgumentException.
		final String moduleName = layerProperties.get(MODULE_NAME_PROPERTY);
		if (moduleName != null) {
			final ModuleDescriptor descriptor = getManager(ModuleManager.class).getModule(moduleName);
			if (descriptor == null) {
				throw new IllegalArgumentException("module '" + moduleName + "' not found");
			}

			// add module manager configuration...
			final String config = descriptor.getConfiguration();
			if (config != null) {
				final Document doc = XmlUtilities.nparse(config);
				for (Node child = doc.getDocumentElement().getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child.getNodeType() == Node.ELEMENT_NODE) {
						final Node nameNode = child.getAttributes().getNamedItem("name");
						// Each element child of the root becomes a property: its name attribute if
						// present, else "jdbc." plus the element name, so <DRIVER>x.Y</DRIVER>
						// yields "jdbc.DRIVER"="x.Y".
						final String propertyName = nameNode != null ? nameNode.getNodeValue() : ("jdbc." + child.getNodeName());
						if (!layerProperties.containsKey(propertyName)) {
							// add property only if no property with the same name exists.
							final Node valueNode = child.getFirstChild();
							// The value is the node value of the first child, or null for an empty
							// element, which still puts the key into the map.
							final String value = valueNode != null ? valueNode.getNodeValue() : null;
							layerProperties.put(propertyName, value);
						}
					}
				}
			}
		}
		return getManager(ModuleManager.class).getClassLoader(moduleName);
	}

	private LayerDTO getLayer(final SessionHandlerIdentifier identifier) {
		try {
			final RepositoryManager repositoryManager = getHost().getManager(RepositoryManager.class);
			// Reads the latest template-store node XML for the schema; its root "layer" attribute
			// names the layer, which must exist in the map or an IllegalStateException follows.
			final String xml = repositoryManager.getLatestContentString(identifier.getProjectId(), Types.TEMPLATE_STORE_NODE_XML, identifier.getSchemaId());
			if (xml == null) {
				throw new IllegalStateException("cannot read layer info for schema '" + identifier + "' from node xml");
			}

			Document doc = XmlUtilities.nparse(xml);
			final String layerName = doc.getDocumentElement().getAttribute("layer");
			final LayerDTO result = getLayer(layerName);
			if (result == null) {
				throw new IllegalStateException("illegal layer '" + layerName + "', project id = " + identifier.getProjectId() + ", node " + identifier.getSchemaId());
			}
			return result;
		} catch (IOException e) {
			throw new IllegalStateException("cannot find layer info for schema " + identifier + " - " + e, e);
		}
	}

	private SchemaImpl getSchema(final SessionHandlerIdentifier identifier) throws IOException, SAXException {
		final RepositoryManager repositoryManager = getHost().getManager(RepositoryManager.class);
		// No stored data XML, or XML the serializer turns into null, both yield an empty schema
		// named from project and schema id.
		final String xml = repositoryManager.getLatestContentString(identifier.getProjectId(), Types.DATA_XML, identifier.getSchemaId());

		SchemaImpl schema;
		if (xml != null) {
			schema = new SchemaSerializer().read(XmlUtilities.parse(xml), new SerializerContext());
			if (schema == null) {
				Logging.logDebug("requested schema xml for project=" + identifier.getProjectId()
						+ ", schemaId=" + identifier.getSchemaId() + " - found invalid schema-data.xml --> create empty schema", LOGGER);
				schema = _createSchema(identifier);
			}
		} else {
			schema = _createSchema(identifier);
		}
		return schema;
	}

	private SchemaImpl _createSchema(final SessionHandlerIdentifier identifier) {
		final String name = SchemaUtil.createSchemaName(identifier.getProjectId(), identifier.getSchemaId());
		return new SchemaImpl(name, true);
	}


	/**
	 * Returns the incoming references for the given identifiers that have been deleted in the given revision.
	 *
	 * @param projectId     - the current projectId
	 * @param schemaId      - the current schema id
	 * @param revisionId    - the revision id
	 * @param release       - the current release flag (true if the project is a release project, false if it is a ct project)
	 * @param identifiers   - the identifiers that have been deleted in the given revision
	 *
	 * @return A map of entity-infos including the incoming references as their value.
	 */
	private Map<EntityInfo, ReferenceInfos> getIncomingReferences(final long projectId, final long schemaId,
										  final long revisionId, final boolean release,
										  Collection<Identifier> identifiers) {

			// Returns null rather than an empty map when the project or schema is missing, the
			// schema is not temporal, or any error occurs; the result is passed straight into the
			// commit event.
			ProjectManager projectManager = getManager(ProjectManager.class);
			ProjectDTO project = projectManager.getProject(projectId);
			if (project == null) {
				Logging.logError("Project with id " + projectId + " not found.", LOGGER);
				return null;
			}
			final SessionManager sessionManager = getManager(SessionManager.class);
			// A server connection on a dummy session gives the access layer used to read the
			// template store; it is always closed in finally.
			final ServerConnectionImpl connection = new ServerConnectionImpl(getHost(),
									sessionManager.getDummySession(project, "ContentManager"), true);
			try {
				final RevisionImpl revision = getManager(RepositoryManager.class).getRevision(projectId, revisionId);
				// Callers pass the revision before the committing one, so the deleted entities can
				// still be found and their incoming references read.
				final UserService userService = connection.getUserService(project).getProject().getUserService(revision);
				final TemplateStoreRoot templateStore = (TemplateStoreRoot) userService.getStore(Store.Type.TEMPLATESTORE, release);
				final de.galbevo.firstspirit.store.access.templatestore.SchemaImpl accessSchema = (de.galbevo.firstspirit.store.access.templatestore.SchemaImpl) templateStore.getStoreElement(schemaId);
				if (accessSchema == null) {
					Logging.logWarning("Schema with id " + schemaId + " not found in project "
							+ projectId + ", unable to calculate incoming references.", LOGGER);
					return null;
				}
				if (!accessSchema.getOrSchema().isTemporal()) {
					return null;
				}

				final Session session = accessSchema.getSession();
				final Map<EntityInfo, ReferenceInfos> result = new HashMap<EntityInfo, ReferenceInfos>();
				for (Identifier identifier : identifiers) {
					// Only temporal identifiers get entries, each keyed by an EntityInfo built
					// from its id and validity values.
					if (identifier instanceof TemporalIdentifier) {
						final TemporalIdentifier id = (TemporalIdentifier) identifier;
						final EntityInfoImpl entityInfo = new EntityInfoImpl(schemaId, accessSchema.getUid(),
								identifier.getEntityTypeName(), id.getId(), id.getValidFrom(),
								id.getValidTo(), id.getReleaseTo());
						final ReferenceInfos referenceInfos = new ReferenceInfos();
						result.put(entityInfo, referenceInfos);

						final Entity entity = session.find(identifier);
						for (ReferenceEntry ref : accessSchema.getIncomingReferences(entity)) {
							referenceInfos.add(ref);
						}
					}
				}
				return result;
			} catch (RuntimeException | IOException e) {
				Logging.logError("Unable to calculate incoming references for project id=" + projectId
						+ ", schema " + schemaId + ", revision " + revisionId, e, LOGGER);
				return null;
			} finally {
				IoUtil.safeClose(connection);
			}
	   }


	/* --------------------------------------------------------------------------------------------------------
	   MBean Implementation
	 --------------------------------------------------------------------------------------------------------*/

	public interface ManagerMBean {
		/**
		 * Exposed over JMX through DocumentedMBean, which uses this annotation's text as the
		 * attribute description.
		 */
		@ApiDoc(comment = "Average number of queries executed during the last minute", since = "4.0")
		int getExecutedQueries();
	}

	public class Manager implements ManagerMBean {
		@Override
		public int getExecutedQueries() {
			// Reads the statistics counter created in startManager; the bean is only registered in
			// the mode where that counter exists.
			return _executedQueries.get();
		}
	}

	/* --------------------------------------------------------------------------------------------------------
		Inner Classes
	 --------------------------------------------------------------------------------------------------------*/

	private static final class ExportDataListenerImpl implements ExportDataListener {
		/**
		 * Listener built per schema by cleanUp; for each exported temporal entity it writes an
		 * archive entity entry and counts it, and its return value tells the export whether to
		 * continue.
		 */
		private final Long _schemaId;
		private final String _schemaUid;
		private final CleanUpTaskResult _taskResult;
		private final CleanUpContext _cleanUpContext;
		private final ServerArchiveManager _archiveManager;
		private final String _logInfo;
		private final long _throttleTime;
		private final FileBufferedOutputStream _buffer;
		/**
		 * Size cap on the shared cleanup buffer, read once per class load; the system property
		 * "maxTarEntrySize" replaces the built-in default, and a non-numeric value fails class
		 * initialisation.
		 */
		private static long MAX_BUFFER_SIZE;

		static {
			if (System.getProperty("maxTarEntrySize") != null) {
				MAX_BUFFER_SIZE = Long.parseLong(System.getProperty("maxTarEntrySize"));
			} else {
				MAX_BUFFER_SIZE = Math.round(7.730941131900001E09);
			}
		}

		ExportDataListenerImpl(Long schemaId, String schemaUid, CleanUpTaskResult taskResult,
				CleanUpContext cleanUpContext, ServerArchiveManager archiveManager,
				FileBufferedOutputStream buffer) {
			_schemaId = schemaId;
			_schemaUid = schemaUid;
			_taskResult = taskResult;
			_cleanUpContext = cleanUpContext;
			_archiveManager = archiveManager;
			// Pause in milliseconds every 100 entries; zero or less disables pausing.
			_throttleTime = cleanUpContext.getCleanUpParameters().getThrottleTime();
			_buffer = buffer;
			// Fixed log suffix built once, to which each entry's FS id is appended.
			_logInfo = " - entity schema='" + _schemaUid + " (ID=" + _schemaId + "), project=" +
					_cleanUpContext.getCleanUpParameters().getProjectId() + " - FS_ID=";
		}

		@Override
		public boolean exportEntity(final Identifier entityIdentifier) {
			// Non-temporal identifiers are not recorded but still get the continue/stop decision
			// below.
			if (entityIdentifier instanceof TemporalIdentifier) {
				final TemporalIdentifier id = (TemporalIdentifier) entityIdentifier;
				try {
					final EntityInfoImpl entityInfo = new EntityInfoImpl(_schemaId, _schemaUid,
							entityIdentifier.getEntityTypeName(), id.getId(), id.getValidFrom(),
							id.getValidTo(), id.getReleaseTo());
					try {
						// The count lives in the shared task result, so numbering continues across
						// schemas; it is stored only after the entry is created, so a failed
						// entry's number is reused.
						long entryCount = _taskResult.getEntryCount() + 1;
						// Example: throttle 50 ms sleeps 50 ms before entries 100, 200, 300 and so
						// on.
						if (_throttleTime > 0 && entryCount % 100 == 0) {
							try {
								Thread.sleep(_throttleTime);
							} catch (InterruptedException e) {
								// Restore interrupted state...
								Thread.currentThread().interrupt();
							}
						}
						Logging.logInfo("cleanup " + entryCount + _logInfo + id.getId()
								+ ", VALID_FROM=" + id.getValidFrom() + ", VALID_TO=" + id.getValidTo()
								+ ", RELEASE_TO=" + id.getReleaseTo(), LOGGER);

						_archiveManager.createEntityEntry(_cleanUpContext.getCleanUpParameters().getProjectId(),
								_cleanUpContext.getArchiveId(), entityInfo);
						_taskResult.setEntryCount(entryCount);
					} catch (IOException e) {
						Logging.logError("error creating entity entry - " + e, e, LOGGER);
					}
				} catch (RuntimeException e) {
					Logging.logError("failed to create archive entry - " + e, e, LOGGER);
				}
			}
			// Export continues only while the thread is not interrupted and the buffer holds fewer
			// bytes than the cap.
			return !Thread.currentThread().isInterrupted() && _buffer.getLength() < MAX_BUFFER_SIZE;
		}
	}


	/**
	 * Holds the current and the release session handler of one project and schema id.
	 *
	 * @see java.util.concurrent.locks.ReentrantReadWriteLock
	 */
	@findbugs.SuppressWarnings("SE_BAD_FIELD")
	private static final class TemporalSessionHandlerHolder extends ReentrantReadWriteLock {
		/**
		 * The holder is itself the read/write lock that both handlers of one project and schema
		 * use.
		 */
		private static final long serialVersionUID = 0L;

		/**
		 * The holder for the handler used by the current session.
		 */
		private volatile TemporalSessionHandler _currentSessionHandler;

		/**
		 * The holder for the handler used by a release session.
		 */
		private volatile TemporalSessionHandler _releaseSessionHandler;

		/**
		 * The id of the project.
		 */
		private final long _projectId;

		/**
		 * The id of the schema.
		 */
		private final long _schemaId;

		/**
		 * Timestamp of the last commit. Queries with query time -1 use this timestamp.
		 */
		private final AtomicLong _lastCommitTime;

		/**
		 * Constructs a new TemporalSessionHandlerHolder with the given identifier.
		 *
		 * @param identifier The session handler identifier.
		 * @param timestamp  The timestamp.
		 */
		TemporalSessionHandlerHolder(final SessionHandlerIdentifier identifier, final AtomicLong timestamp) {
			_projectId = identifier.getProjectId();
			_schemaId = identifier.getSchemaId();
			// The AtomicLong comes from _sessionTimestamps and is shared with the manager's cache,
			// not copied.
			_lastCommitTime = timestamp;
		}

		public TemporalSessionHandler getCurrentSessionHandler() {
			return _currentSessionHandler;
		}

		public void setCurrentSessionHandler(final TemporalSessionHandler currentSessionHandler) {
			_currentSessionHandler = currentSessionHandler;
		}

		public TemporalSessionHandler getReleaseSessionHandler() {
			return _releaseSessionHandler;
		}

		public void setReleaseSessionHandler(final TemporalSessionHandler releaseSessionHandler) {
			_releaseSessionHandler = releaseSessionHandler;
		}

		public long getProjectId() {
			return _projectId;
		}

		public long getSchemaId() {
			return _schemaId;
		}

		/**
		 * Returns the last commit time for the current schema or the current time.
		 *
		 * @return The last commit time for the current schema or the current time.
		 */
		public long getLastCommitTime() {
			// -1 means no commit recorded yet, in which case every call returns the current time.
			final long time = _lastCommitTime.get();
			if (time == -1) {
				return System.currentTimeMillis();
			}
			return time;
		}

		/**
		 * Sets the last commit time. Executing a query/fetching entities etc. with queryTime = -1 then resolves to this timestamp.
		 *
		 * @param value - the time to set
		 */
		public void setLastCommitTime(final long value) {
			_lastCommitTime.set(value);
		}
	}

	/**
	 * Wrapper for a local or release session handler mapping query time -1 to the timestamp of the last commit.
	 */
	private class TemporalSessionHandler implements SessionHandler {
		/**
		 * The delegate handler (current or release).
		 */
		private final SessionHandler _delegate;

		/**
		 * The session holder.
		 */
		private final TemporalSessionHandlerHolder _lock;

		/**
		 * Contains all registries for this schema, one for each project ID.
		 * Used for updateGidRegistry().
		 */
		private final CachingFactory<Long, GidRegistry> _gidRegistryCache = CachingFactory.create(projectId -> new GidRegistry(getManager(RegistryManager.class), projectId, -1L), CachingFactory.ValueCreationStrategy.PREVENT_DUPLICATE_CREATION,
				CacheType.SOFT, 8);

		/**
		 * Constructs a new TemporalSessionHandler with the given holder and delegate.
		 *
		 * @param lock     The temporal session holder.
		 * @param delegate The session handler.
		 */
		TemporalSessionHandler(final TemporalSessionHandlerHolder lock, final SessionHandler delegate) {
			this._delegate = delegate;
			this._lock = lock;

			// Registers itself in the holder as release or current handler, so the current
			// handler's syncSchemaWithDB can reach the release handler.
			if (_delegate.isRelease()) {
				_lock.setReleaseSessionHandler(this);
			} else {
				_lock.setCurrentSessionHandler(this);
			}
		}

		public void resetReadTimestamp() {
			// Uses the write lock so the new read time applies only after running reads and writes
			// finish.
			_lock.writeLock().lock();
			try {
				_lock.setLastCommitTime(System.currentTimeMillis());
			} finally {
				_lock.writeLock().unlock();
			}
		}

		/**
		 * Will map -1 to the time of the last commit.
		 *
		 * @param queryTime - the queryTime
		 * @return The time of the last commit if queryTime == -1, otherwise queryTime
		 */
		private long mapQueryTime(final long queryTime) {
			// Example: -1 with a last commit at 1000 gives 1000; -1 with none recorded gives now;
			// 5 stays 5.
			if (queryTime != -1) return queryTime;
			return _lock.getLastCommitTime();

		}

		public TemporalSessionHandlerHolder getTemporalSessionHandlerHolder() {
			return _lock;
		}

		@Override
		public Schema getSchema() {
			return _delegate.getSchema();
		}

		/*-------- Read operations with read lock ---------------------*/

		@Override
		public QueryResultList<ResultWrapper> fetchByIdentifier(final Identifier identifier, final long queryTime)
				throws ORException {
			// Reads hold the shared read lock, so they run alongside each other but wait for
			// commits, imports and schema changes on either handler of this schema.
			_lock.readLock().lock();
			try {
				return _delegate.fetchByIdentifier(identifier, mapQueryTime(queryTime));
			} finally {
				_lock.readLock().unlock();
			}
		}

		@Override
		public QueryResultList<ResultWrapper> fetchByKeys(final List<KeyValue> keys, final List<FetchMode> fetchModes, final long queryTime) throws ORException {
			_lock.readLock().lock();
			try {
				return _delegate.fetchByKeys(keys, fetchModes, mapQueryTime(queryTime));
			} finally {
				_lock.readLock().unlock();
			}
		}

		@Override
		public QueryResultList<ResultWrapper> fetchByGids(final String entityTypeName, final List<UUID> gids, final List<FetchMode> fetchModes, final long queryTime) throws ORException {
			_lock.readLock().lock();
			try {
				return _delegate.fetchByGids(entityTypeName, gids, fetchModes, mapQueryTime(queryTime));
			} finally {
				_lock.readLock().unlock();
			}
		}

		@Override
		public <T> QueryResultList<T> executeQuery(final Select select, final long queryTime, final FetchType<T> fetchType) throws ORException {
			_lock.readLock().lock();
			try {
				return _delegate.executeQuery(select, mapQueryTime(queryTime), fetchType);
			} finally {
				_lock.readLock().unlock();
			}
		}

		@Override
		public <T> QueryResultList<T> executeQuery(final String entityTypeName, final String sql, final long queryTime, final FetchType<T> fetchType) throws ORException {
			_lock.readLock().lock();
			try {
				return _delegate.executeQuery(entityTypeName, sql, mapQueryTime(queryTime), fetchType);
			} finally {
				_lock.readLock().unlock();
			}
		}

		/*-------- /Read operations with read lock ---------------------*/

		@Override
		public void importData(final DumpData data) throws ORException {
			// Imports change data, so they take the write lock and block all reads on both
			// handlers of the schema.
			_lock.writeLock().lock();
			try {
				_delegate.importData(data);
			} finally {
				_lock.writeLock().unlock();
			}
		}

		@Override
		public void importUpdateData(final DumpData data) throws ORException {
			_lock.writeLock().lock();
			try {
				_delegate.importUpdateData(data);
			} finally {
				_lock.writeLock().unlock();
			}
		}

		@Override
		public DumpData exportData(final String name, final ContentDataExport.ExportParameter params) throws ORException {
			_lock.readLock().lock();
			try {
				return _delegate.exportData(name, params);
			} finally {
				_lock.readLock().unlock();
			}
		}

		@Override
		public InputStream exportContentData(final String name, final ContentDataExport.ExportParameter params, final TableDataListener listener) {
			return _delegate.exportContentData(name, params, listener);
		}

		@Override
		public void exportContentData(final String name, final ContentDataExport.ExportParameter params, final TableDataListener listener, final Writer writer) {
			_lock.readLock().lock();
			try {
				_delegate.exportContentData(name, params, listener, writer);
			} finally {
				_lock.readLock().unlock();
			}
		}

		@Override
		public void cleanUp(final Writer writer, final ExportDataListener exportDataListener, final long olderThanTime) {
			// Cleanup exports under the read lock, so it can overlap queries but not commits.
			_lock.readLock().lock();
			try {
				_delegate.cleanUp(writer, exportDataListener, olderThanTime);
			} finally {
				_lock.readLock().unlock();
			}
		}

		@Override
		public QueryResultList<ResultWrapper> getDeletedEntities(final String entityTypeName, final UUID revisionGid) throws ORException {
			_lock.readLock().lock();
			try {
				return _delegate.getDeletedEntities(entityTypeName, revisionGid);
			} finally {
				_lock.readLock().unlock();
			}
		}

		@Override
		public PersistentContext commit(final List<Command> commands, final long userId, String revisionComment) throws ORException {
			// Revision creation, delegate commit, revision commit and the new last-commit time all
			// happen under the write lock, so a read at time -1 never sees the new time before the
			// data; afterwards the revision gets its content operation, GIDs are registered and
			// refresh and commit events are fired.
			Revision revision = null;
			try {
				final UserDTO dto = getManager(UserManager.class).getUserByID(userId);

				if (revisionComment == null || revisionComment.isEmpty()) {
					// A null or empty comment becomes "cs commit".
					revisionComment = "cs commit";
				}

				final ServerRepositoryManager repositoryManager = getManager(ServerRepositoryManager.class);
				final long projectId = _lock.getProjectId();
				final String editor = AccessImplUtil.getEditorInfoForRevision(dto);
				_lock.writeLock().lock();
				final PersistentContext commitContext;
				try {
					// If createRevision throws, revision stays null and abortRevision does
					// nothing.
					revision = repositoryManager.createRevision(projectId, editor, revisionComment);
					// The delegate receives the revision's creation time, the same value later
					// stored as last commit time.
					commitContext = _delegate.commit(commands, revision.getCreationTime(), revisionComment);
					repositoryManager.commitRevision(projectId, revision.getId());
					_lock.setLastCommitTime(revision.getCreationTime());
				} catch (IOException | RuntimeException e) {
					abortRevision(revision, e);
					// The revision is aborted before rethrowing; an IOException is then wrapped
					// into ORException by the outer catch.
					throw e;
				} finally {
					_lock.writeLock().unlock();
				}

				final Collection<Identifier> created = commitContext.getCreatedObjects();
				final Collection<Identifier> changed = commitContext.getChangedEntities();
				final Collection<Identifier> deleted = commitContext.getDeletedEntities();
				final Collection<Identifier> released = commitContext.getReleasedEntities();
				final ContentOperationImpl contentOperation = new ContentOperationImpl();
				final long schemaId = _lock.getSchemaId();
				// Entity infos are built with a null schema uid.
				contentOperation.setCreatedEntites(createEntityInfos(this, created, schemaId, null));
				contentOperation.setChangedEntites(createEntityInfos(this, changed, schemaId, null));
				contentOperation.setDeletedEntites(createEntityInfos(this, deleted, schemaId, null));
				contentOperation.setReleasedEntites(createEntityInfos(this, released, schemaId, null));

				repositoryManager.setRevisionOperation(projectId, revision.getId(), contentOperation, true);

				//take care of gid registry
				updateGidRegistry(projectId, schemaId, created);
				// Only created and changed entities are registered; deleted and released ones are
				// not touched here.
				updateGidRegistry(projectId, schemaId, changed);

				EventManager eventManager = getManager(EventManager.class);
				eventManager.fireEvent(ContentEventImpl.onRefresh(projectId, userId, schemaId, revision, isRelease()));
				final ContentEventImpl commitEvent = (ContentEventImpl) ContentEventImpl.onCommit(projectId, userId, schemaId, revision, created,
						changed, deleted, released, isRelease(), getIncomingReferences(projectId, schemaId, revision.getId() - 1, isRelease(), deleted));
				eventManager.fireEvent(commitEvent);
				return commitContext;
			} catch (IOException e) {
				throw new ORException(e);
			}
		}

		private void updateGidRegistry(final long projectId, final long schemaId, final Collection<Identifier> identifiers) {
			// Skips identifiers that are not temporal implementations, have fsId -1 or the zero
			// GID, or whose entity type is unknown; others map their GID to schema, table name and
			// fsId.
			final GidRegistry gidRegistry = getGidRegistry(projectId);
			for (Identifier identifier : identifiers) {
				if (!(identifier instanceof IdentifierImpl.TemporalIdentifierImpl)) continue;
				IdentifierImpl.TemporalIdentifierImpl temporalIdentifier = (IdentifierImpl.TemporalIdentifierImpl) identifier;
				final long fsId = temporalIdentifier.getId();
				if (fsId == -1) continue; // no entity created yet!
				final UUID gid = temporalIdentifier.getGid();
				if (gid.equals(OrUtil.ZERO_UUID)) continue; // no GID assigned!
				final EntityType entityType = getSchema().getEntityType(temporalIdentifier.getEntityTypeName());
				if (entityType != null) {
					gidRegistry.setGidEntry(new EntityGidEntry(gid, schemaId, entityType.getTable().getName(), fsId), true);
				}
			}
		}

		private GidRegistry getGidRegistry(final long projectId) {
			// One registry per project id, created on first use and softly cached.
			return _gidRegistryCache.get(projectId);
		}

		private void abortRevision(final Revision revision, final Throwable t) {
			if (revision != null) {
				final long projectId = _lock.getProjectId();
				// Falls back to toString() when the exception has no message.
				String cause = t.getMessage();
				if (cause == null) cause = t.toString();
				try {
					getManager(RepositoryManager.class).abortRevision(projectId, revision.getId(), cause);
				} catch (IOException e) {
					Logging.logError("failed to abort revision " + revision.getId()
							+ " (project id=" + projectId + ") - ignoring " + e, LOGGER);
				}
			}
		}

		@Override
		public PersistentContext restore(final Identifier identifier, final long userId, final String revisionComment) throws ORException {
			// Follows the commit pattern but records no content operation or GID entries, and sets
			// the last commit time to the wall-clock time after the revision is committed.
			final UserDTO user = getManager(UserManager.class).getUserByID(userId);
			final ServerRepositoryManager repositoryManager = getManager(ServerRepositoryManager.class);
			final long projectId = _lock.getProjectId();
			final long schemaId = _lock.getSchemaId();

			final String editor = AccessImplUtil.getEditorInfoForRevision(user);
			Revision revision = null;
			_lock.writeLock().lock();
			final PersistentContext commitContext;
			try {
				revision = repositoryManager.createRevision(projectId, editor, revisionComment);
				commitContext = _delegate.restore(identifier, revision.getCreationTime(), revisionComment);
				repositoryManager.commitRevision(projectId, revision.getId());
				_lock.setLastCommitTime(System.currentTimeMillis());
			} catch (IOException e) {
				abortRevision(revision, e);
				// I/O errors abort the revision and become ORException; runtime errors abort it
				// and are rethrown unchanged.
				throw new ORException(e);
			} catch (RuntimeException e) {
				abortRevision(revision, e);
				throw e;
			} finally {
				_lock.writeLock().unlock();
			}

			final EventManager eventManager = getManager(EventManager.class);
			eventManager.fireEvent(ContentEventImpl.onRefresh(projectId, userId, schemaId, revision, isRelease()));
			eventManager.fireEvent(ContentEventImpl.onCommit(projectId, userId, schemaId, revision,
					commitContext.getCreatedObjects(), commitContext.getChangedEntities(), commitContext.getDeletedEntities(),
					commitContext.getReleasedEntities(), isRelease(), getIncomingReferences(projectId, schemaId,
							revision.getId() - 1, isRelease(), commitContext.getDeletedEntities())));
			return commitContext;
		}

		@Override
		public Schema syncSchemaWithDB(final Schema schema, final boolean importMode) throws ORException {
			// Syncs under the write lock so no read runs while table structure and schema instance
			// change.
			_lock.writeLock().lock();
			try {
				Schema syncSchema = _delegate.syncSchemaWithDB(schema, importMode);
				// Update release info for ct session handler due to
				// schema changes are only synced with ct session handler
				// release session handler will never be synced with the db
				if (!isRelease()) {
					TemporalSessionHandler releaseSessionHandler = _lock.getReleaseSessionHandler();
					// The release handler's delegate gets the synced schema only if it is an
					// AbstractSessionHandler; otherwise it keeps its schema.
					if (releaseSessionHandler != null &&
							releaseSessionHandler._delegate instanceof AbstractSessionHandler) {
						((AbstractSessionHandler) releaseSessionHandler._delegate).setSchema((SchemaImpl) syncSchema);
					}
				}

				return syncSchema;
			} finally {
				_lock.writeLock().unlock();
			}
		}

		@Override
		public Schema extractSchemaFromDB(final String schemaName) throws ORException {
			_lock.readLock().lock();
			try {
				return _delegate.extractSchemaFromDB(schemaName);
			} finally {
				_lock.readLock().unlock();
			}
		}

		@Override
		public void dropForeignKeysFromDB(final Schema schema) throws ORException {
			// Structural changes take the write lock, like the other writes.
			_lock.writeLock().lock();
			try {
				_delegate.dropForeignKeysFromDB(schema);
			} finally {
				_lock.writeLock().unlock();
			}
		}

		@Override
		public void purgeSchemaInDB(final Schema schema) throws ORException {
			_lock.writeLock().lock();
			try {
				_delegate.purgeSchemaInDB(schema);
			} finally {
				_lock.writeLock().unlock();
			}
		}

		@Override
		public void clearSchema(final Schema schema) throws ORException {
			_lock.writeLock().lock();
			try {
				_delegate.clearSchema(schema);
			} finally {
				_lock.writeLock().unlock();
			}
		}

		@Override
		public void revertTemporalData(final long timeStamp) throws ORException {
			_lock.writeLock().lock();
			try {
				_delegate.revertTemporalData(timeStamp);
			} finally {
				_lock.writeLock().unlock();
			}
		}

		@Override
		public void close() {
			// Closes only the delegate; the holder stays reachable from the other handler of the
			// schema.
			_delegate.close();
		}

		@Override
		public boolean isRelease() {
			return _delegate.isRelease();
		}

		@Override
		public long getLastChangeTime(final Select select, final long after) throws ORException {
			// Change-time queries take the read lock but pass their time unchanged, without the -1
			// mapping.
			_lock.readLock().lock();
			try {
				return _delegate.getLastChangeTime(select, after);
			} finally {
				_lock.readLock().unlock();
			}
		}

		@Override
		public QueryResultList<ResultWrapper> getChangedAfter(final Select select, final long time) throws ORException {
			_lock.readLock().lock();
			try {
				return _delegate.getChangedAfter(select, time);
			} finally {
				_lock.readLock().unlock();
			}
		}

		@Override
		public Layer getLayer() {
			// Not locked; the layer is fixed once the handler is built.
			return _delegate.getLayer();
		}

	}

}
