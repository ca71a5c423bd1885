/*
 * Stores archives and their element, entity and revision entries in a Berkeley DB JE entity store
 * under one home directory, and hands them out as transferable DTOs. The constructor only checks
 * the directory; open must run before any get, set, create or delete call, because it creates the
 * environment, the store and every primary and secondary index. Lookups by archive, element id,
 * uid or revision id go through secondary sub-indexes and stream DTOs to an ArchiveDbListener,
 * which can stop the stream early. Streaming, and copying old records, refresh a last-used
 * timestamp. When the stored class format no longer matches, the old directory is renamed, a fresh
 * store is created and the old records are copied across.
 */
package de.galbevo.firstspirit.storage.archive;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityIndex;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.SecondaryIndex;
import com.sleepycat.persist.StoreConfig;
import com.sleepycat.persist.evolve.IncompatibleClassException;
import com.sleepycat.persist.model.AnnotationModel;
import com.sleepycat.persist.raw.RawObject;
import com.sleepycat.persist.raw.RawStore;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.IoUtil;
import de.galbevo.firstspirit.common.FilenameCleaner;
import de.galbevo.firstspirit.manager.ArchiveDTO;
import de.galbevo.firstspirit.manager.ArchiveTransferable;
import de.galbevo.firstspirit.manager.ElementEntryDTO;
import de.galbevo.firstspirit.manager.EntityEntryDTO;
import de.galbevo.firstspirit.manager.RevisionEntryDTO;
import de.galbevo.firstspirit.storage.ArchiveDb;
import de.galbevo.firstspirit.storage.ArchiveDbListener;
import de.galbevo.firstspirit.storage.Revision;
import de.galbevo.firstspirit.storage.StorageException;
import de.galbevo.firstspirit.storage.bdb.BerkeleyDplUtil;
import de.galbevo.firstspirit.store.access.ElementInfoImpl;
import de.galbevo.or.impl.schema.EntityInfoImpl;
import de.galbevo.storage.bdb.BerkeleyCleaner;
import de.galbevo.storage.bdb.BerkeleyDbCache;
import de.galbevo.storage.bdb.BerkeleyDbUtil;
import de.galbevo.storage.bdb.BerkeleyMBean;

import java.io.Closeable;
import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * ArchiveDb implementation for Berkeley JE DPL.
 */
public class BerkeleyArchiveDb implements ArchiveDb {
	/** Constants */
	private static final Class<?> LOGGER = BerkeleyArchiveDb.class;
	/**
	 * Joins path segments in getPath, and on its own is the whole path of an empty list.
	 */
	private static final char PATH_SEPARATOR = '/';
	/** Storage */
	private final File _homeDir;
	/**
	 * Set true only as the last step of a successful _open and cleared first in close, so a failed
	 * open leaves it false.
	 */
	private boolean _open;
	private Environment _environment;
	private EntityStore _store;
	/**
	 * Primary indexes are keyed by the entity's Long id; the secondary indexes key on the entity
	 * fields named in _open (_archiveId, _elementId, _elementUid, _revisionId). All of them stay
	 * null until open has run.
	 */
	private PrimaryIndex<Long, Archive> _archiveById;
	private PrimaryIndex<Long, ElementEntry> _elementById;
	private SecondaryIndex<Long, Long, ElementEntry> _elementByArchiveId;
	private SecondaryIndex<Long, Long, ElementEntry> _elementByElementId;
	private SecondaryIndex<String, Long, ElementEntry> _elementByElementUid;
	private PrimaryIndex<Long, EntityEntry> _entityById;
	private SecondaryIndex<Long, Long, EntityEntry> _entityByArchiveId;
	private PrimaryIndex<Long, RevisionEntry> _revisionById;
	private SecondaryIndex<Long, Long, RevisionEntry> _revisionByArchiveId;
	private SecondaryIndex<Long, Long, RevisionEntry> _revisionByRevisionId;
	/**
	 * Milliseconds from System.currentTimeMillis, set at construction and on every touch.
	 */
	private long _lastUsed;
	/** Maintenance */
	private BerkeleyDbCache _cache;
	private BerkeleyCleaner _cleaner;
	private BerkeleyMBean _mBean;

	/**
	 * Throws IllegalArgumentException for a missing path or a plain file; nothing is opened here,
	 * only the timestamp is set.
	 */
	public BerkeleyArchiveDb(final File homeDir) {
		if (!homeDir.exists() || !homeDir.isDirectory()) {
			throw new IllegalArgumentException("Not a directory: " + homeDir);
		}
		_homeDir = homeDir;
		touch();
	}

	public void open(final Map<String, String> properties) throws StorageException {
		try {
			// configure BDB JE store
			final EnvironmentConfig envConfig = new EnvironmentConfig();
			// Library defaults come first, then the cleaner's settings, then shared cache and
			// non-transactional mode.
			BerkeleyDbUtil.setEnvironmentDefaults(envConfig);
			BerkeleyCleaner.setConfig(envConfig);
			envConfig.setSharedCache(true);
			envConfig.setTransactional(false);
			// Caller properties are applied after those settings as raw JE parameter names, so
			// they can override them; a null map skips this step.
			if (properties != null) {
				for (final Map.Entry<String, String> entry : properties.entrySet()) {
					envConfig.setConfigParam(entry.getKey(), entry.getValue());
				}
			}
			final StoreConfig storeConfig = new StoreConfig();
			// The annotation model finds entity classes from their annotations; the proxy class is
			// registered explicitly before the store is opened with this model.
			storeConfig.setModel(new AnnotationModel());
			// register entity info proxy class
			storeConfig.getModel().registerClass(EntityInfoImplProxy.class);
			// no read/write selection, just allow create
			envConfig.setAllowCreate(true);
			storeConfig.setAllowCreate(true);
			// create or open existing store
			_open(envConfig, storeConfig);
		} catch (DatabaseException pExcept) {
			// Each public method wraps DatabaseException the same way: the message carries the
			// exception text and the original is kept as the cause.
			throw new StorageException("ArchiveDb error - " + pExcept, pExcept);
		}
	}

	/**
	 * Opens the store, and on an incompatible class format moves the old directory aside, creates
	 * an empty store in its place and copies Archive, ElementEntry, RevisionEntry and EntityEntry
	 * records from the old data.
	 */
	private void _open(final EnvironmentConfig envConfig, final StoreConfig storeConfig) throws DatabaseException {
		// Stays null unless the format check fails and the old data opens as a raw store; a
		// non-null value is what triggers conversion further down.
		RawStore rawStore = null;
		_environment = BerkeleyDbUtil.openEnvironment(_homeDir, envConfig);
        // Set only in the incompatible-format branch; it names the backup directory that is
        // deleted after a successful conversion.
        File rawDir = null;
		try {
			// open/create store
			_store = new EntityStore(_environment, "ArchiveDb", storeConfig);
		} catch (IncompatibleClassException pExcept) {
			// format has changed
			Logging.logWarning("Incompatible db format - " + pExcept, pExcept, LOGGER);
			// move old db aside as backup
			_environment.close();
            // The backup name is the home path plus an underscore and the current milliseconds,
            // e.g. home /data/adb becomes /data/adb_123456.
            final String path = _homeDir.getPath();
			final String rawPath = path + '_' + System.currentTimeMillis();
            rawDir = new File(rawPath);
			// The environment was closed just before, releasing its files before the directory is
			// moved; a failed rename stops the open with IllegalStateException.
			if (!_homeDir.renameTo(rawDir)) {
				throw new IllegalStateException("Unable to rename directory " +_homeDir + " to " + rawDir);
			}
			try {
				// open environment and raw store
				rawStore = new RawStore(new Environment(rawDir, BerkeleyDbUtil.newDefaultEnvironmentConfig()), "ArchiveDb", new StoreConfig());
				Logging.logWarning("Trying raw db conversion, backup created: " + rawDir.getPath(), LOGGER);
			} catch (Exception pError) {
				// failed
				Logging.logError("Unable to convert archive db, backup created: " + rawDir.getPath(), pError, LOGGER);
			}
			// create new store
			if (!_homeDir.exists() && !_homeDir.mkdirs()) {
				throw new IllegalStateException("Unable to create directory " + _homeDir);
			}
			_environment = new Environment(_homeDir, envConfig);
			_store = new EntityStore(_environment, "ArchiveDb", storeConfig);
		}
		// The indexes are fetched after both paths, so they always belong to the current _store;
		// the secondary key names must match the entity field names.
		_archiveById = _store.getPrimaryIndex(Long.class, Archive.class);
		_elementById = _store.getPrimaryIndex(Long.class, ElementEntry.class);
		_elementByArchiveId = _store.getSecondaryIndex(_elementById, Long.class, "_archiveId");
		_elementByElementId = _store.getSecondaryIndex(_elementById, Long.class, "_elementId");
		_elementByElementUid = _store.getSecondaryIndex(_elementById, String.class, "_elementUid");
		_revisionById = _store.getPrimaryIndex(Long.class, RevisionEntry.class);
		_revisionByArchiveId = _store.getSecondaryIndex(_revisionById, Long.class, "_archiveId");
		_revisionByRevisionId = _store.getSecondaryIndex(_revisionById, Long.class, "_revisionId");
		_entityById = _store.getPrimaryIndex(Long.class, EntityEntry.class);
		_entityByArchiveId = _store.getSecondaryIndex(_entityById, Long.class, "_archiveId");
		// convert raw store if available
		if (rawStore != null) {
			convertRawStore(rawStore);
			// remove old raw db
			final Environment env = rawStore.getEnvironment();
			rawStore.close();
			env.close();
			IoUtil.deleteTree(rawDir);
		}
		// Cache name is "ArchiveDb(" plus the home path passed through FilenameCleaner without
		// case change, plus ")".
		_cache = new BerkeleyDbCache("ArchiveDb(" + FilenameCleaner.makeCleanWithoutCaseChange(_homeDir.getPath()) + ')', "BerkeleyDb", _homeDir, _environment);
		_cleaner = new BerkeleyCleaner(_environment, _homeDir);
		// The cleaner is started before the MBean is built, since the MBean receives it.
		_cleaner.start();
		_mBean = new BerkeleyMBean(_environment, _homeDir, _cleaner);
		_mBean.register();
		_open = true;
	}

	/**
	 * Reads data from old raw store and converts obsolete fields.
	 * Data is written to new entity store.
	 * Used to recover from obsolete storage format.
	 */
	private void convertRawStore(final RawStore rawStore) throws DatabaseException {
		// Shared across all four entity classes; as a set, a field name met in many records or
		// classes is reported once.
		final Set<String> unknownFields = new HashSet<String>();
		// archive
		unknownFields.clear();
		final long archiveCount = convertEntries(rawStore, Archive.class, _archiveById, unknownFields);
		// element
		final long elementCount = convertEntries(rawStore, ElementEntry.class, _elementById, unknownFields);
		// revision and entity, only if the old store has them
		long revisionCount = 0, entityCount = 0;
		// Revision and entity records are copied only when the old model knows the class;
		// getRawType returns null for a class the old store never held, and the count then stays
		// 0.
		if (rawStore.getModel().getRawType(RevisionEntry.class.getName()) != null) {
			revisionCount = convertEntries(rawStore, RevisionEntry.class, _revisionById, unknownFields);
		}
		if (rawStore.getModel().getRawType(EntityEntry.class.getName()) != null) {
			entityCount = convertEntries(rawStore, EntityEntry.class, _entityById, unknownFields);
		}
		// Joins the names with ", ", e.g. {a, b} logs "Unknown fields: a, b"; set order decides
		// the sequence.
		if (!unknownFields.isEmpty()) {
			final StringBuilder sb = new StringBuilder();
			for (final String field : unknownFields) {
				if (sb.length()>0) {
					sb.append(", ");
				}
				sb.append(field);
			}
			Logging.logWarning("Unknown fields: " + sb, LOGGER);
		}
		Logging.logWarning("Converted " + archiveCount + " Archive objects, " + elementCount + " ElementEntry objects, " + revisionCount + " RevisionEntry objects and " + entityCount + " EntityEntry objects", LOGGER);
	}

	/**
	 * Copies the records of one entity class from the old raw store to the given index of the new
	 * store, converting obsolete fields.
	 *
	 * @return the number of records copied
	 */
	private <T> long convertEntries(final RawStore rawStore, final Class<T> entityClass, final PrimaryIndex<Long, T> index,
			final Set<String> unknownFields) throws DatabaseException {
		long count = 0;
		// The raw index is looked up by the class's full name, so records are found only if the
		// entity class name is unchanged.
		final PrimaryIndex<Object,RawObject> rawIndex = rawStore.getPrimaryIndex(entityClass.getName());
		final EntityCursor<RawObject> cursor = rawIndex.entities();
		try {
			for (final RawObject rawObj : cursor) {
				// A null conversion result is skipped and not counted; a result of another type
				// would fail the cast with ClassCastException.
				final T entry = entityClass.cast(BerkeleyDplUtil.convertRawObject(unknownFields, rawObj));
				if (entry != null) {
					index.put(entry);
					count++;
				}
				// Runs for every raw record, skipped ones included.
				touch();
			}
		} finally {
			// Closed in finally so a failing put or conversion does not leave the cursor open.
			cursor.close();
		}
		return count;
	}

	public boolean isOpen() {
		return _open;
	}

	public void close() {
		// Cleared before anything is closed, so isOpen reports false even if a later close step
		// fails.
		_open = false;
		// Maintenance objects are closed before the store and environment they work on.
		IoUtil.safeClose(new Closeable[]{_cache, _mBean, _cleaner});
		_mBean = null;
		_cleaner = null;
		// The store is closed before the environment; if store close fails, the error is logged,
		// _store keeps its value and the environment is still closed.
		if (_store != null) {
			try {
				_store.close();
				_store = null;
			} catch (final DatabaseException dbe) {
				Logging.logError("Error closing store - " + dbe, dbe, LOGGER);
			}
		}
		if (_environment != null) {
			try {
				// Runs log cleaning and a sync before the environment closes; a failure here is
				// logged and leaves _environment set.
				cleanUp();
				_environment.close();
				_environment = null;
			} catch (final DatabaseException dbe) {
				Logging.logError("Error closing environment - " + dbe, dbe, LOGGER);
			}
		}
	}
	
	public long getLastUsed() {
		return _lastUsed;
	}
	
	public void touch() {
		_lastUsed = System.currentTimeMillis();
	}
	
	private void cleanUp() throws DatabaseException {
		// don't worry about cleanup with MemoryOnly
		if (_environment != null) {
			final EnvironmentConfig config = _environment.getConfig();
			// Read-only and memory-only environments are skipped: cleanLog and sync only apply to
			// writable on-disk logs.
			if (config.getReadOnly() || "true".equalsIgnoreCase(config.getConfigParam("je.log.memOnly"))) {
				return;
			}
			_environment.cleanLog();
			_environment.sync();
		}
	}
	
	public ArchiveDTO getArchive(final long archiveId) throws StorageException {
		try {
			// Returns null when no archive has this id, through toDto.
			return toDto(_archiveById.get(archiveId));
		} catch (DatabaseException pExcept) {
			throw new StorageException("ArchiveDb error - " + pExcept, pExcept);
		}
	}

	public void deleteArchive(final long archiveId) throws StorageException {
		try {
			// Deletes only the archive record; element, entity and revision entries carrying this
			// archive id are left in their indexes.
			_archiveById.delete(archiveId);
		} catch (DatabaseException pExcept) {
			throw new StorageException("ArchiveDb error - " + pExcept, pExcept);
		}
	}

	public void setArchive(final ArchiveDTO dto) throws StorageException {
		try {
			final Archive archive = new Archive(dto);
			// put replaces any record with the same id; updateTransferable runs after it so the
			// DTO gets the entity's state as stored.
			_archiveById.put(archive);
			archive.updateTransferable(dto);
		} catch (DatabaseException pExcept) {
			throw new StorageException("ArchiveDb error - " + pExcept, pExcept);
		}
	}

	public ArchiveDTO createArchive(final String filename, final long creationTime) throws StorageException {
		try {
			final ArchiveDTO result = new ArchiveDTO();
			// The id starts at 0; the returned DTO carries whatever id the entity holds after put.
			result.setId(0L);
			result.setFilename(filename);
			result.setCreationTime(creationTime);
			final Archive archive = new Archive(result);
			_archiveById.put(archive);
			archive.updateTransferable(result);
			return result;
		} catch (DatabaseException pExcept) {
			throw new StorageException("ArchiveDb error - " + pExcept, pExcept);
		}
	}
	
	public void getArchives(final ArchiveDbListener<ArchiveDTO> listener) throws StorageException {
		try {
			// The total is reported before iteration so the listener knows the size in advance,
			// even if it stops early.
			final long entityCount = _archiveById.count();
			listener.setCount(entityCount);
			final EntityCursor<Archive> cursor = _archiveById.entities();
			try {
				for (final Archive archive : cursor) {
					// A false return from next ends the stream; touch runs only for records the
					// listener accepted.
					if (!listener.next(toDto(archive))) {
						break;
					}
					touch();
				}
			} finally {
				// The cursor is closed before finish, and finish is called on normal end, early
				// stop and exceptions alike.
				cursor.close();
				listener.finish();
			}
		} catch (DatabaseException pExcept) {
			throw new StorageException("ArchiveDb error - " + pExcept, pExcept);
		}
	}
	
	public ElementEntryDTO getElementEntry(final long entryId) throws StorageException {
		try {
			return toDto(_elementById.get(entryId));
		} catch (DatabaseException pExcept) {
			throw new StorageException("ArchiveDb error - " + pExcept, pExcept);
		}
	}

	public void deleteElementEntry(final long entryId) throws StorageException {
		try {
			_elementById.delete(entryId);
		} catch (DatabaseException pExcept) {
			throw new StorageException("ArchiveDb error - " + pExcept, pExcept);
		}
	}

	public void setElementEntry(final ElementEntryDTO dto) throws StorageException {
		try {
			final ElementEntry entry = new ElementEntry(dto);
			_elementById.put(entry);
			entry.updateTransferable(dto);
		} catch (DatabaseException pExcept) {
			throw new StorageException("ArchiveDb error - " + pExcept, pExcept);
		}
	}

	public ElementEntryDTO createElementEntry(final long archiveId, final ElementInfoImpl elementInfo, final de.galbevo.firstspirit.manager.ElementEntry.Type type, final long revisionId[]) throws StorageException {
		try {
			final ElementEntryDTO result = new ElementEntryDTO();
			result.setId(0L);
			result.setArchiveId(archiveId);
			result.setElementId(elementInfo.getNodeId());
			result.setElementUid(elementInfo.getUid());
			result.setNodeTag(elementInfo.getNodeTag());
			// The parent path keeps the first list element and the uid path drops it, e.g. [root,
			// folder, page] gives parent "/root/folder/page" and uid path "/folder/page".
			result.setParentPath(getPath(elementInfo.getParentPath(), false));
			// The revision id array is stored as given.
			result.setRevisionIds(revisionId);
			result.setStoreType(elementInfo.getStoreType());
			result.setType(type);
			result.setUidPath(getPath(elementInfo.getUidPath(), true));
			final ElementEntry entry = new ElementEntry(result);
			_elementById.put(entry);
			entry.updateTransferable(result);
			return result;
		} catch (DatabaseException pExcept) {
			throw new StorageException("ArchiveDb error - " + pExcept, pExcept);
		}
	}
	
	public void getElementEntries(final long archiveId, final ArchiveDbListener<ElementEntryDTO> listener) throws StorageException {
		try {
			// The sub-index holds only entries whose _archiveId equals archiveId, so the count and
			// the cursor both cover that subset.
			final EntityIndex<Long, ElementEntry> index = _elementByArchiveId.subIndex(archiveId);
			final long entityCount = index.count();
			listener.setCount(entityCount);
			final EntityCursor<ElementEntry> cursor = index.entities();
			try {
				for (final ElementEntry entry : cursor) {
					if (!listener.next(toDto(entry))) {
						break;
					}
					touch();
				}
			} finally {
				cursor.close();
				listener.finish();
			}
		} catch (DatabaseException pExcept) {
			throw new StorageException("ArchiveDb error - " + pExcept, pExcept);
		}
	}

	public void getElementEntriesById(final long elementId, final ArchiveDbListener<ElementEntryDTO> listener) throws StorageException {
		try {
			// One element id can match entries in several archives; all of them are streamed.
			final EntityIndex<Long, ElementEntry> index = _elementByElementId.subIndex(elementId);
			final long entityCount = index.count();
			listener.setCount(entityCount);
			final EntityCursor<ElementEntry> cursor = index.entities();
			try {
				for (final ElementEntry entry : cursor) {
					if (!listener.next(toDto(entry))) {
						break;
					}
					touch();
				}
			} finally {
				cursor.close();
				listener.finish();
			}
		} catch (DatabaseException pExcept) {
			throw new StorageException("ArchiveDb error - " + pExcept, pExcept);
		}
	}

	public void getElementEntriesByUid(final String elementUid, final ArchiveDbListener<ElementEntryDTO> listener) throws StorageException {
		try {
			// Same streaming as by element id, but keyed on the uid string.
			final EntityIndex<Long, ElementEntry> index = _elementByElementUid.subIndex(elementUid);
			final long entityCount = index.count();
			listener.setCount(entityCount);
			final EntityCursor<ElementEntry> cursor = index.entities();
			try {
				for (final ElementEntry entry : cursor) {
					if (!listener.next(toDto(entry))) {
						break;
					}
					touch();
				}
			} finally {
				cursor.close();
				listener.finish();
			}
		} catch (DatabaseException pExcept) {
			throw new StorageException("ArchiveDb error - " + pExcept, pExcept);
		}
	}

	public EntityEntryDTO createEntityEntry(final long archiveId, final EntityInfoImpl entityInfo) throws StorageException {
		try {
			final EntityEntryDTO result = new EntityEntryDTO();
			result.setId(0L);
			result.setArchiveId(archiveId);
			result.setSchemaId(entityInfo.getSchemaId());
			result.setEntityTypeName(entityInfo.getEntityTypeName());
			result.setEntityId(entityInfo.getEntityId());
			// The full entity info object goes into the DTO along with the schema id, type name
			// and entity id taken from it.
			result.setEntityInfo(entityInfo);
			final EntityEntry entry = new EntityEntry(result);
			_entityById.put(entry);
			entry.updateTransferable(result);
			return result;
		} catch (DatabaseException pExcept) {
			throw new StorageException("ArchiveDb error - " + pExcept, pExcept);
		}
	}
	
	public void getEntityEntries(final long archiveId, final ArchiveDbListener<EntityEntryDTO> listener) throws StorageException {
		try {
			final EntityIndex<Long, EntityEntry> index = _entityByArchiveId.subIndex(archiveId);
			final long entityCount = index.count();
			listener.setCount(entityCount);
			final EntityCursor<EntityEntry> cursor = index.entities();
			try {
				for (final EntityEntry entry : cursor) {
					if (!listener.next(toDto(entry))) {
						break;
					}
					touch();
				}
			} finally {
				cursor.close();
				listener.finish();
			}
		} catch (DatabaseException pExcept) {
			throw new StorageException("ArchiveDb error - " + pExcept, pExcept);
		}
	}

	public RevisionEntryDTO getRevisionEntry(final long entryId) throws StorageException {
		try {
			return toDto(_revisionById.get(entryId));
		} catch (DatabaseException pExcept) {
			throw new StorageException("ArchiveDb error - " + pExcept, pExcept);
		}
	}

	public void deleteRevisionEntry(final long entryId) throws StorageException {
		try {
			_revisionById.delete(entryId);
		} catch (DatabaseException pExcept) {
			throw new StorageException("ArchiveDb error - " + pExcept, pExcept);
		}
	}
	
	public void setRevisionEntry(final RevisionEntryDTO dto) throws StorageException {
		try {
			final RevisionEntry entry = new RevisionEntry(dto);
			_revisionById.put(entry);
			entry.updateTransferable(dto);
		} catch (DatabaseException pExcept) {
			throw new StorageException("ArchiveDb error - " + pExcept, pExcept);
		}
	}

	public RevisionEntryDTO createRevisionEntry(final long archiveId, final Revision revision) throws StorageException {
		try {
			final RevisionEntryDTO result = new RevisionEntryDTO();
			result.setId(0L);
			result.setArchiveId(archiveId);
			result.setRevisionId(revision.getId());
			result.setComment(revision.getComment());
			result.setCreationTime(revision.getCreationTime());
			result.setEditor(revision.getEditor());
			result.setState(revision.getState());
			result.setEditorId(revision.getEditorId());
			final RevisionEntry entry = new RevisionEntry(result);
			_revisionById.put(entry);
			entry.updateTransferable(result);
			return result;
		} catch (DatabaseException pExcept) {
			throw new StorageException("ArchiveDb error - " + pExcept, pExcept);
		}
	}

	public void getRevisionEntry(final long archiveId, final ArchiveDbListener<RevisionEntryDTO> listener) throws StorageException {
		try {
			// Streams by archive id, the same records that getRevisionEntries yields.
			final EntityIndex<Long, RevisionEntry> index = _revisionByArchiveId.subIndex(archiveId);
			final long entityCount = index.count();
			listener.setCount(entityCount);
			final EntityCursor<RevisionEntry> cursor = index.entities();
			try {
				for (final RevisionEntry entry : cursor) {
					if (!listener.next(toDto(entry))) {
						break;
					}
					touch();
				}
			} finally {
				cursor.close();
				listener.finish();
			}
		} catch (DatabaseException pExcept) {
			throw new StorageException("ArchiveDb error - " + pExcept, pExcept);
		}
	}
	
	public void getRevisionEntryById(final long revisionId, final ArchiveDbListener<RevisionEntryDTO> listener) throws StorageException {
		try {
			// Matches every entry for this revision id, across archives.
			final EntityIndex<Long, RevisionEntry> index = _revisionByRevisionId.subIndex(revisionId);
			final long entityCount = index.count();
			listener.setCount(entityCount);
			final EntityCursor<RevisionEntry> cursor = index.entities();
			try {
				for (final RevisionEntry entry : cursor) {
					if (!listener.next(toDto(entry))) {
						break;
					}
					touch();
				}
			} finally {
				cursor.close();
				listener.finish();
			}
		} catch (DatabaseException pExcept) {
			throw new StorageException("ArchiveDb error - " + pExcept, pExcept);
		}
	}
	
	public void getRevisionEntries(final long archiveId, final ArchiveDbListener<RevisionEntryDTO> listener) throws StorageException {
		try {
			final EntityIndex<Long, RevisionEntry> index = _revisionByArchiveId.subIndex(archiveId);
			final long entityCount = index.count();
			listener.setCount(entityCount);
			final EntityCursor<RevisionEntry> cursor = index.entities();
			try {
				for (final RevisionEntry entry : cursor) {
					if (!listener.next(toDto(entry))) {
						break;
					}
					touch();
				}
			} finally {
				cursor.close();
				listener.finish();
			}
		} catch (DatabaseException pExcept) {
			throw new StorageException("ArchiveDb error - " + pExcept, pExcept);
		}
	}
	
	//-------- CacheableStorage --------
	
	public String getName() {
		// Delegates to the cache built in _open.
		return _cache.getName();
	}
	
	public String getSharedCacheKey() {
		return _cache.getSharedCacheKey();
	}
	
	/**
	 * Size, weight, preferred size and miss count are all held by the cache object; this class
	 * only forwards them.
	 */
	public void setSize(final long size) {
		_cache.setSize(size);
	}

	public long getSize() {
		return _cache.getSize();
	}
	
	public double getWeight() {
		return _cache.getWeight();
	}
	
	public void setWeight(final double weight) {
		_cache.setWeight(weight);
	}
	
	public long getPreferredSize() {
		return _cache.getPreferredSize();
	}
	
	public long getMissCount() {
		return _cache.getMissCount();
	}
	
	//-------- internal --------
	
	private static String getPath(final List<?> pList, final boolean skipFirst) {
		// Each kept element is prefixed with the separator, e.g. [a, b/c] without skipping gives
		// "/a/b_c". An empty list, or one element with skipFirst, gives "/".
		final StringBuilder path = new StringBuilder();
		if (!pList.isEmpty()) {
			final Iterator<?> iterator = pList.iterator();
			if (skipFirst) {
				iterator.next();
			}
			while (iterator.hasNext()) {
				path.append(PATH_SEPARATOR);
				// String.valueOf turns a null element into the text "null" instead of failing.
				path.append(removeIllegalChars(String.valueOf(iterator.next())));
			}
		}
		if (path.length() == 0) {
			path.append(PATH_SEPARATOR);
		}
		return path.toString();
	}
	
	private static String removeIllegalChars(final String pString) {
		// Replacing '/' with '_' keeps a segment from adding a path level.
		return pString.replace('/', '_');
	}

	private <T extends ArchiveTransferable> T toDto(final ArchiveEntity<T> object) {
		// Null in gives null out, which is how the single-record getters report a missing id.
		if (object != null) {
			return object.toTransferable();
		} else {
			return null;
		}
	}

}
