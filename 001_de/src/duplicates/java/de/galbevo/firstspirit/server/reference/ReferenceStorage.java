/*
 * Keeps per-project reference lists as revisioned repository files, each addressed by storage
 * type, revision and node id, with a cache of decoded lists in front of them. Reads go through the
 * cache, whose loader opens the file under a striped read lock. Writes take the matching write
 * lock, store the serialized bytes and then put the same value in the cache. Incoming and broken
 * reference sets are rebuilt by walking back from the nearest file through delta files until a
 * complete list is found. When that walk is long or old, a background job writes a complete list
 * at the walked revision, so later walks stop there.
 */
package de.galbevo.firstspirit.server.reference;

import com.google.common.hash.Hashing;

import de.galbevo.common.base.Logging;
import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.CachingFactory;
import de.galbevo.common.util.Pair;
import de.galbevo.common.util.ReadWriteSynchronizer;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.storage.ContentMetaData;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;

/**
 * Internal storage class for reference store.
 */
public class ReferenceStorage implements Closeable {
	/**
	 * Logging category passed to every Logging call in this class.
	 */
	private static final Class<?> LOGGER = ReferenceStorage.class;
	/**
	 * Live variants of the external and broken reference types, built from the base types with a
	 * fixed suffix; createExternalRefsKey and createBrokenRefsKey return them when isLive is true.
	 */
	private static final Type TYPE_EXTERNAL_RELEASE_REFS = Type.createType(Types.REFS_EXTERNAL_REFS, "R$");
	private static final Type TYPE_BROKENL_RELEASE_REFS = Type.createType(Types.REFS_BROKEN_NAMES, "R$");

	/**
	 * A walk must have read more than this many files before shouldOptimized can return true,
	 * whatever the two thresholds say.
	 */
	final static int OPTIMIZE_MIN_COUNT = 3;
	/**
	 * Count rule for optimization: zero or below disables it, and shouldOptimized may raise it for
	 * large sets.
	 */
	int _optimizeCountThreshold;
	/**
	 * Age limit in milliseconds for the oldest file in a walk; zero or below disables the time
	 * rule.
	 */
	long _optimizeTimeThreshold;

	/**
	 * Project id, passed as the handle to every repository call and used in log and exception
	 * text.
	 */
	final long _handle;
	/**
	 * Decoded reference lists keyed by type, revision and id; a miss runs the loader built in the
	 * constructor.
	 */
	final CachingFactory<CacheKey, ReferencesDTO> _cache;
	private final ServerRepositoryManager _repMgr;
	final ExecutionManager _executionManager;
	/**
	 * Locks are requested by the int from getLockHash, the same value CacheKey uses as its hash
	 * code.
	 */
	private final ReadWriteSynchronizer _readWriteSynchronizer;
	/**
	 * Number of complete lists written by the optimization jobs, read by getOptimizations.
	 */
	final AtomicLong _optimizations;

	/**
	 * Volatile, so a close on one thread is seen by writes running on other threads.
	 */
	private volatile boolean _closed;

	public ReferenceStorage(final long id, final ManagerHost host) {
		_executionManager = host.getManager(ExecutionManager.class);
		final ServerManager serverMgr = host.getManager(ServerManager.class);
		int lruSize = serverMgr.getIntProperty("references.dtoCache.lru_size");
		CacheType cacheType = CacheType.SOFT;

		// A size below -1 selects weak references with the absolute value, e.g. -500 gives a weak
		// cache sized 500; -1, 0 and positive values keep soft references with the value
		// unchanged.
		if (lruSize < -1) {
			lruSize = -lruSize;
			cacheType = CacheType.WEAK;
		}

		// Loader for cache misses: opens the stored file for the key under its read lock, returns
		// EMPTY_REFERENCES when there is no content, and rethrows an IOException as the unchecked
		// IOError.
		_cache = CachingFactory.create(new UnaryFunction<ReferencesDTO, CacheKey>() {
			@Override
			public ReferencesDTO invoke(CacheKey key) {
				final Lock lock = readLock(key.getStorageType(), key.getId(), key.getRevId());
				try {
					final InputStream is = getRepositoryManager().getContentStream(_handle, key.getRevId(), key.getStorageType(), key.getId());
					if (is != null) {
						return ReferenceUtil.loadReferences(is, key.getStorageType(), key.getId(), key.getRevId());
					}
				} catch (IOException e) {
					throw new IOError(e);
				} finally {
					lock.unlock();
				}
				return ReferencesDTO.EMPTY_REFERENCES;
			}
		}, CachingFactory.ValueCreationStrategy.PREVENT_DUPLICATE_CREATION, cacheType, lruSize);

		_readWriteSynchronizer = new ReadWriteSynchronizer(1024, false);

		_handle = id;
		_repMgr = host.getManager(ServerRepositoryManager.class);
		_optimizations = new AtomicLong();
		_optimizeCountThreshold = serverMgr.getIntProperty("references.optimize.countThreshold");
		final long days = serverMgr.getIntProperty("references.optimize.timeThreshold");
		// The property is in days, e.g. 30 becomes 2,592,000,000 ms.
		_optimizeTimeThreshold = TimeUnit.DAYS.toMillis(days);
		_closed = false;

		if (Logging.isDebugEnabled(LOGGER)) {
			Logging.logDebug("delta-ref optimization: byCount="
					+ (_optimizeCountThreshold <= 0 ? "disabled" : _optimizeCountThreshold)
					+ ", byTime="
					+ (_optimizeTimeThreshold <= 0 ? "disabled" : days + " days"), LOGGER);
		}
	}

	/**
	 * Reads only the single nearest file, with no delta walk; a revision of zero or below, a
	 * missing file or a load failure all give the immutable empty set, otherwise a new mutable
	 * HashSet.
	 */
	public Set<RefDTO> getExternalReferences(final long revisionId, final boolean isLive) {
		try {
			final ReferencesDTO externalReferencesDTO = loadNearestReferences(createExternalRefsKey(isLive), revisionId, -1);
			if (!externalReferencesDTO.isEmpty()) {
				return new HashSet<>(Arrays.asList(externalReferencesDTO.getRefs()));
			}
		} catch (IOException e) {
			Logging.logError("couldn't load external references!", e, LOGGER);
		}
		return Collections.emptySet();
	}

	/**
	 * The set comes from a delta walk over the project-wide broken list, which uses id -1; an
	 * optimization may be scheduled before the filter below runs.
	 */
	public Set<RefDTO> getBrokenReferences(final long revisionId, final boolean isLive) {
		final Set<RefDTO> result = new HashSet<>();
		final Type storageKey = createBrokenRefsKey(isLive);
		try {
			final RefCollector collector = new RefCollector(-1, storageKey, revisionId);
			result.addAll(collector.getReferences());
			// Uses the collector's revision, which for Long.MAX_VALUE is the revision of the
			// latest file, not Long.MAX_VALUE itself.
			if (collector.shouldOptimized()) {
				optimizeBrokenReferences(collector, storageKey, collector.getRevisionId(), isLive);
			}
		} catch (IOException e) {
			Logging.logError("couldn't get broken references!", e, LOGGER);
		}

		// keep only remote refs and refs that still have incoming references
		result.removeIf(refDTO -> !refDTO.isRemote() && !hasIncomingReferences(revisionId, isLive, refDTO));
		return result;
	}

	private void optimizeBrokenReferences(final RefCollector collector, final Type storageType,
										  final long revisionId, final boolean isLive) {
		// Runs later on the execution manager and writes the set the caller already collected, so
		// it needs no second walk.
		final Runnable optimizationJob = () -> {
			try {
				final long latestClosedRevId = getRepositoryManager().getLatestClosedRevision(_handle).getId();
				// Only a revision at or before the latest closed one gets a complete list; e.g.
				// revision 12 with latest closed 10 writes nothing and instead reads at 10, which
				// can schedule its own job there.
				if (revisionId <= latestClosedRevId) {
					if (Logging.isTraceEnabled(LOGGER)) {
						Logging.logTrace("optimize broken references, replace " + collector.getCounter() + " delta-refs!", LOGGER);
					}
					final Set<RefDTO> refs = collector.getReferences();
					final ReferencesDTO refsDTO = refs.isEmpty() ? ReferencesDTO.EMPTY_COMPLETE_REFERENCES :
							new ReferencesDTO(refs.toArray(ReferenceUtil.EMPTY_REFDTO_ARRAY));
					// The thread-local pair keeps a strong reference to the key and value until
					// unpinCacheEntry, while the value is also placed in the cache ahead of the
					// save.
					pinEntryInCache(storageType, revisionId, refsDTO);
					saveReferences(revisionId, storageType, -1, refsDTO);
					unpinCacheEntry();
					_optimizations.incrementAndGet();
				} else {
					getBrokenReferences(latestClosedRevId, isLive);
				}
			} catch (IOException e) {
				Logging.logError("couldn't optimize broken references for project " + _handle, e, LOGGER);
			}
		};

		_executionManager.execute(optimizationJob, "optimize broken references " + _handle, ExecutionManager.Queue.DEFAULT);
	}

	/**
	 * Per-thread holder of the last pinned key and value; set by pinEntryInCache and cleared by
	 * unpinCacheEntry.
	 */
	private static final ThreadLocal<Pair<CacheKey, ReferencesDTO>> PINNED_CACHE_ENTRY = new ThreadLocal<>();

	void unpinCacheEntry() {
		PINNED_CACHE_ENTRY.remove();
	}

	void pinEntryInCache(final Type storageType, final long revisionId, final ReferencesDTO refsDTO) {
		final Pair<CacheKey, ReferencesDTO> cacheEntry = Pair.create(new CacheKey(storageType, revisionId, -1L), refsDTO);
		PINNED_CACHE_ENTRY.set(cacheEntry);
		// The put happens under the read lock for the same key the loader uses.
		final Lock lock = readLock(storageType, -1L, revisionId);
		try {
			_cache.put(cacheEntry.getKey(), cacheEntry.getValue());
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The existing refs are read and cached under the read lock. The merge and save happen later
	 * under the write lock, where the stored refs are read again, so a write between the two
	 * steps is seen by the merge.
	 */
	void saveBrokenReferences(final long revisionId, final boolean isLive, final ReferencesDTO newRefs) throws IOException {
		final Type storageType = createBrokenRefsKey(isLive);
		final CacheKey cacheKey = new CacheKey(storageType, revisionId, -1L);
		ReferencesDTO existingRefs;
		final Lock rLock = readLock(storageType, -1L, revisionId);
		try {
			existingRefs = _cache.get(cacheKey);
			_cache.put(cacheKey, existingRefs);
		} finally {
			rLock.unlock();
		}

		final Lock wLock = writeLock(storageType, -1L, revisionId);
		try {
			// Stored content is read again under the write lock; with no file, the value taken
			// from the cache above is merged instead.
			final InputStream is = getRepositoryManager().getContentStream(_handle, revisionId, storageType, -1L);
			if (is != null) {
				existingRefs = ReferenceUtil.loadReferences(is, storageType, -1L, revisionId);
			}
			final ReferencesDTO mergedRefs = ReferenceUtil.merge(existingRefs, newRefs);
			// Calls _saveReferences directly because the write lock for this key is already held
			// here.
			_saveReferences(revisionId, storageType, -1, mergedRefs, null);
		} finally {
			wLock.unlock();
		}
	}

	static Type createExternalRefsKey(boolean isLive) {
		return isLive ? TYPE_EXTERNAL_RELEASE_REFS : Types.REFS_EXTERNAL_REFS;
	}

	/**
	 * Broken references are stored under id -1 as one list per project and revision.
	 */
	static Type createBrokenRefsKey(boolean isLive) {
		return isLive ? TYPE_BROKENL_RELEASE_REFS : Types.REFS_BROKEN_NAMES;
	}

	/**
	 * Returns the union over all targets; a target whose walk fails is logged and skipped, so the
	 * result can be partial.
	 */
	public Set<RefDTO> getIncomingReferences(final long revisionId, final boolean isLive,
											 RefDTO... targetRefs) {
		final Set<RefDTO> result = new HashSet<>();
		for (RefDTO targetRef : targetRefs) {
			final Type storageKey = targetRef.getIncomingKey(isLive);
			final long targetId = targetRef.getId();

			try {
				final RefCollector collector = new RefCollector(targetId, storageKey, revisionId);
				result.addAll(collector.getReferences());
				if (collector.shouldOptimized()) {
					optimizeReferences(targetRef, collector, storageKey, targetId, isLive, collector.getRevisionId());
				}
			} catch (IOException e) {
				Logging.logError("couldn't get incoming references!", e, LOGGER);
			}
		}
		return result;
	}

	private void optimizeReferences(final RefDTO targetRef, final RefCollector collector, final Type storageKey, final long targetId,
									final boolean isLive, final long revisionId) {
		// Counter and reference set are taken from the collector now, before the job is queued.
		final Runnable optimizationJob = () -> _optimizeReferences(targetRef, collector.getCounter(), collector.getReferences(),
				storageKey, targetId, isLive, revisionId);

		_executionManager.execute(optimizationJob, "optimize references " + _handle + " / " + targetId, ExecutionManager.Queue.DEFAULT);
	}

	/**
	 * Same rule as the broken-reference job: write a complete list only for a closed revision,
	 * otherwise walk again at the latest closed revision; no cache entry is pinned here.
	 */
	void _optimizeReferences(final RefDTO targetRef, final int counter, final Set<RefDTO> refs, final Type storageKey, final long targetId,
							 final boolean isLive, final long revisionId) {
		try {
			final long latestClosedRevId = getRepositoryManager().getLatestClosedRevision(_handle).getId();
			if (revisionId <= latestClosedRevId) {
				if (Logging.isTraceEnabled(LOGGER)) {
					Logging.logTrace("[" + _handle + "]: optimize incoming references, replace " + counter + " delta-refs!", LOGGER);
				}
				// An empty set is stored as EMPTY_COMPLETE_REFERENCES so that later walks still
				// stop at this revision.
				final ReferencesDTO refsDTO = refs.isEmpty() ? ReferencesDTO.EMPTY_COMPLETE_REFERENCES :
						new ReferencesDTO(refs.toArray(new RefDTO[0]));
				saveReferences(revisionId, storageKey, targetId, refsDTO);
				_optimizations.incrementAndGet();
			} else {
				getIncomingReferences(latestClosedRevId, isLive, targetRef);
			}
		} catch (IOException e) {
			Logging.logError("couldn't optimize incoming references for project " + _handle + ", node " + targetId, e, LOGGER);
		}
	}

	/**
	 * Reads only the nearest file for the source, with no delta walk; Long.MAX_VALUE means the
	 * latest file, and zero or below gives an empty array.
	 */
	public RefDTO[] getOutgoingReferences(final long revisionId, final boolean isLive, RefDTO sourceRef) {
		if (revisionId > 0L) {

			final Type storageKey = sourceRef.getOutgoingKey(isLive);
			try {
				File refFile = revisionId != Long.MAX_VALUE
						? getRepositoryManager().getNearestFile(_handle, revisionId, storageKey, sourceRef.getId())
						: getRepositoryManager().getLatestFile(_handle, storageKey, sourceRef.getId());
				if (refFile != null) {
					// The cache key uses the file's own revision, so asking at 15 when the file is
					// at 12 loads the entry for 12.
					return loadReferences(storageKey, refFile.getRevisionId(), sourceRef.getId()).getRefs();
				}
			} catch (IOException e) {
				Logging.logError("couldn't get outgoing references!", e, LOGGER);
			}
		}
		return ReferencesDTO.EMPTY_COMPLETE_REFERENCES.getRefs();
	}

	/**
	 * Returns true at the first target with any incoming reference; a failing target is logged and
	 * counted as having none.
	 */
	public boolean hasIncomingReferences(final long revisionId, final boolean isLive, RefDTO... targetRefs) {
		for (RefDTO targetRef : targetRefs) {
			final Type storageKey = targetRef.getIncomingKey(isLive);
			try {
				// HasRefsCollector ends its walk as soon as one reference is found, so this is
				// cheaper than building the full set.
				if (new HasRefsCollector(targetRef.getId(), storageKey, revisionId).hasReferences()) {
					return true;
				}
			} catch (IOException e) {
				Logging.logError("couldn't get incoming references!", e, LOGGER);
			}
		}
		return false;
	}

	/**
	 * A revision of zero or below, or no file, gives EMPTY_COMPLETE_REFERENCES; otherwise the list
	 * is loaded for the revision of the file found.
	 */
	ReferencesDTO loadNearestReferences(final Type storageType, final long revisionId, final long id) throws IOException {
		if (revisionId > 0L) {
			final File file = revisionId != Long.MAX_VALUE
					? getRepositoryManager().getNearestFile(_handle, revisionId, storageType, id)
					: getRepositoryManager().getLatestFile(_handle, storageType, id);
			if (file != null) {
				return loadReferences(storageType, file.getRevisionId(), id);
			}
		}
		return ReferencesDTO.EMPTY_COMPLETE_REFERENCES;
	}

	/**
	 * The revision must be the exact one the file carries; for any other revision the loader finds
	 * no content and returns EMPTY_REFERENCES.
	 */
	public ReferencesDTO loadReferences(final Type storageType, final long revisionId, final long id) {
		final CacheKey key = new CacheKey(storageType, revisionId, id);
		return _cache.get(key);
	}

	/**
	 * Stores the source's target list as a new non-delta list under its target-refs key.
	 */
	void saveTargetRefs(long revId, boolean isLive, RefDTO sourceRef, RefDTO[] targetRefs) throws IOException {
		saveReferences(revId, sourceRef.getTargetRefsKey(isLive), sourceRef.getId(), new ReferencesDTO(targetRefs), null);
	}

	public void saveReferences(long revisionId, Type storageType, long id, ReferencesDTO refs) throws IOException {
		saveReferences(revisionId, storageType, id, refs, null);
	}

	/**
	 * Takes the write lock for the key, so the cache loader cannot read the file while it is being
	 * written.
	 */
	public void saveReferences(long revisionId, Type storageType, long id, ReferencesDTO refs, ContentMetaData<?> metaData) throws IOException {
		final Lock lock = writeLock(storageType, id, revisionId);
		try {
			_saveReferences(revisionId, storageType, id, refs, metaData);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The whole cache is dropped first, then the newest file is deleted again and again until none
	 * is left, which removes every revision for this type and id.
	 */
	void clearReferences(final Type storageType, final long id) throws IOException {
		clearCache();

		File file;
		while ((file = getRepositoryManager().getLatestFile(_handle, storageType, id)) != null) {
			if (Logging.isTraceEnabled(LOGGER)) {
				Logging.logTrace("[" + _handle + "] clear refs rev=" + file.getRevisionId() + ",id=" + id + ",type=" + storageType, LOGGER);
			}
			getRepositoryManager().deleteFile(_handle, file);
		}
	}

	long getOptimizations() {
		return _optimizations.get();
	}

	void setOptimizeCountThreshold(int optimizeCountThreshold) {
		_optimizeCountThreshold = optimizeCountThreshold;
	}

	void setOptimizeTimeThreshold(long optimizeTimeThreshold) {
		_optimizeTimeThreshold = optimizeTimeThreshold;
	}

	/**
	 * The caller must hold the write lock; after close this throws before anything is stored, and
	 * the cache is updated only after the store returns.
	 */
	private void _saveReferences(long revisionId, Type storageType, long id, ReferencesDTO refs, ContentMetaData<?> metaData) throws IOException {
		if (Logging.isTraceEnabled(LOGGER)) {
			Logging.logTrace("[" + _handle + "] save refs: rev=" + revisionId + ", id=" + id + ", type=" + storageType
					+ ", count=" + refs.size() + ", meta.empty=" + (metaData == null), LOGGER);
		}

		if (_closed) {
			throw new ClosedException(_handle);
		}

		_storeReferences(revisionId, storageType, id, refs, metaData);

		final CacheKey key = new CacheKey(storageType, revisionId, id);
		_cache.put(key, refs);
	}

	/**
	 * Set closed flag, so later write operations will throw a
	 * {@link ClosedException}.
	 */
	@Override
	public void close() {
		this._closed = true;
	}

	/**
	 * The list is serialized into memory first and then written as one byte array to the file for
	 * this revision.
	 */
	private void _storeReferences(long revisionId, Type storageType, long id, ReferencesDTO refs, ContentMetaData<?> metaData) throws IOException {
		File file = getRepositoryManager().getCreateFile(_handle, revisionId, storageType, id);
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ReferenceUtil.saveReferences(refs, bos);
		getRepositoryManager().setContent(_handle, metaData, file, bos.toByteArray());
	}

	private Lock readLock(final Type storageType, final long id, final long revisionId) {
		final int hash = getLockHash(storageType, id, revisionId);
		return _readWriteSynchronizer.readLock(hash);
	}

	private Lock writeLock(final Type storageType, final long id, final long revisionId) {
		final int hash = getLockHash(storageType, id, revisionId);
		return _readWriteSynchronizer.writeLock(hash);
	}

	/**
	 * Murmur3 32-bit over the type hash, id and revision; equal keys always get equal values, but
	 * different keys can collide.
	 */
	static int getLockHash(Type storageType, long id, long revisionId) {
		return Hashing.murmur3_32().newHasher()
				.putInt(storageType.hashCode())
				.putLong(id)
				.putLong(revisionId)
				.hash().asInt();
	}

	ServerRepositoryManager getRepositoryManager() {
		return _repMgr;
	}

	void clearCache() {
		_cache.clear();
	}

	/**
	 * Builds the reference set for one target by walking backward from the nearest file; all the
	 * work happens in the constructor. Newer files are read first, so an add or delete in a newer
	 * delta decides over older files.
	 */
	private class RefCollector {
		private final Set<RefDTO> _addedRefs;

		private final Set<RefDTO> _removedRefs;

		private final long _revisionId;

		private final long _targetId;

		private final Type _storageKey;

		private int _counter;

		private long _minTime;

		RefCollector(final long targetId, final Type storageKey, final long revisionId) throws IOException {
			_targetId = targetId;
			_storageKey = storageKey;

			_minTime = Long.MAX_VALUE;

			final boolean latestRevision = revisionId == Long.MAX_VALUE;

			final File refFile = latestRevision
					? getRepositoryManager().getLatestFile(_handle, storageKey, targetId)
					: getRepositoryManager().getNearestFile(_handle, revisionId, storageKey, targetId);

			if (latestRevision && refFile != null) { // map to actual revision
				_revisionId = refFile.getRevisionId();
			} else {
				_revisionId = revisionId;
			}
			// Without a file both sets are immutable and empty, the counter stays 0 and no
			// optimization is proposed.
			if (refFile != null) {
				_addedRefs = new HashSet<>();
				_removedRefs = new HashSet<>();
				iterate(refFile);
			} else {
				_addedRefs = Collections.emptySet();
				_removedRefs = Collections.emptySet();
			}
		}

		public long getRevisionId() {
			return _revisionId;
		}

		public Set<RefDTO> getReferences() {
			return _addedRefs;
		}

		/**
		 * E.g. threshold 10 and 1000 references: 1000^0.6 is about 63.1, so the threshold becomes
		 * 63 and the counter must exceed 63; the time rule alone fires once the oldest file read
		 * is older than the age limit.
		 */
		boolean shouldOptimized() {
			if (_counter == 0) {
				return false;
			}

			int optimizeCountThreshold = _optimizeCountThreshold;
			if (optimizeCountThreshold > 0)	{
				final int f = (int) Math.pow(_addedRefs.size(), 0.6);
				if (f > optimizeCountThreshold) {
					optimizeCountThreshold = f;
				}
			}
			return _counter > OPTIMIZE_MIN_COUNT &&
					((optimizeCountThreshold > 0 && _counter > optimizeCountThreshold) ||
							(_optimizeTimeThreshold > 0 && (System.currentTimeMillis() - _minTime) > _optimizeTimeThreshold));
		}

		public int getCounter() {
			return _counter;
		}

		/**
		 * Each file read adds to the counter and lowers the minimum creation time; values come
		 * through the cache.
		 */
		private void iterate(File refFile) throws IOException {
			do {
				_minTime = Math.min(_minTime, refFile.getRevision().getCreationTime());
				_counter++;
				final ReferencesDTO referencesDTO = _cache.get(new CacheKey(_storageKey, refFile.getRevisionId(), _targetId));

				// iteration end?
				boolean continueIteration = nextReferences(referencesDTO);
				if (!continueIteration)
					return;

				// Steps to the nearest file before the current revision; the walk ends when none
				// is left.
				refFile = getRepositoryManager().getNearestFile(_handle, refFile.getRevisionId() - 1, _storageKey, _targetId);
			} while(refFile != null);
		}

		/**
		 * A delta adds its added refs unless a newer file deleted them and records its deleted
		 * refs unless a newer file added them; e.g. a newer delta deleting X hides X in an older
		 * complete list. A complete list ends the walk; anything else is skipped.
		 */
		boolean nextReferences(ReferencesDTO refs) {
			if (refs.isDelta()) {
				if (refs.isEmpty()) {
					return true;
				}
				for (RefDTO ref : refs.getAddedRefs()) {
					if (!_removedRefs.contains(ref)) {
						_addedRefs.add(ref);            // save added references
					}
				}
				for (RefDTO ref : refs.getDeletedRefs()) {
					if (!_addedRefs.contains(ref)) {
						_removedRefs.add(ref);          // save deleted references
					}
				}
				return true;
			} else if (refs.isComplete()) {
				for (RefDTO ref : refs.getRefs()) {
					if (!_removedRefs.contains(ref)) {
						_addedRefs.add(ref);            // save added references
					}
				}
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Runs the same walk but stops once the set holds any reference, so its set is only good for
	 * an emptiness test.
	 */
	private class HasRefsCollector extends RefCollector {
		HasRefsCollector(long targetId, Type storageKey, long revisionId) throws IOException {
			super(targetId, storageKey, revisionId);
		}

		boolean hasReferences() {
			final Set<RefDTO> refs = getReferences();
			return !refs.isEmpty();
		}

		@Override
		boolean nextReferences(ReferencesDTO refs) {
			boolean cont = super.nextReferences(refs);
			// Returning false ends the walk in iterate as soon as one reference has been
			// collected.
			return cont && !hasReferences();
		}
	}

	/**
	 * Hash-based key for revision specific
	 * dependency differences and fragments.
	 */
	static final class CacheKey {
		/**
		 * Equality compares type, revision and id; the hash is the getLockHash value, computed
		 * once.
		 */
		private final Type _storageType;

		private final long _revId;

		private final long _id;

		private final int _hashCode;

		CacheKey(final Type storageType, long revId, long id) {
			this._storageType = storageType;
			this._revId = revId;
			this._id = id;
			this._hashCode = ReferenceStorage.getLockHash(storageType, id, revId);
		}

		public Type getStorageType() {
			return _storageType;
		}

		public long getRevId() {
			return _revId;
		}

		public long getId() {
			return _id;
		}

		/**
		 * The hash code is calculated once, at construction time,
		 * from storage type, revision and id.
		 */
		@Override
		public int hashCode() {
			return _hashCode;
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof CacheKey && equals((CacheKey) obj);
		}

		private boolean equals(CacheKey key) {
			return _revId == key.getRevId() && _id == key.getId() && _storageType.equals(key.getStorageType());
		}
	}

	/**
	 * Unchecked exception thrown by _saveReferences for any write after close.
	 */
	private static final class ClosedException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		private ClosedException(long projectId) {
			super("Reference storage for project " + projectId + " closed");
		}
	}
}
