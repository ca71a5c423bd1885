/*
 * Stores sets of node references per project handle in the repository and reads them back through
 * a cache, keyed by storage type, revision and node id. The cache loads entries on a miss under a
 * striped read lock, and saves take the matching write lock. Incoming and broken reference lookups
 * start at the nearest stored file and fold delta entries through a RefCollector until a complete
 * entry is reached. When too many deltas or too old a chain are folded, the result is written back
 * as one complete entry at a closed revision, on an executor queue when the TS_198603 feature is
 * enabled and on the caller's thread otherwise.
 */
package de.galbevo.firstspirit.server.reference;

import de.galbevo.common.base.Logging;
import de.galbevo.common.function.UnaryFunction;
import de.galbevo.common.util.CacheType;
import de.galbevo.common.util.CachingFactory;
import de.galbevo.common.util.HashCodeBuilder;
import de.galbevo.common.util.Pair;
import de.galbevo.common.util.ReadWriteSynchronizer;
import de.galbevo.firstspirit.common.IOError;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.manager.ServerManager;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.firstspirit.storage.ContentMetaData;
import de.galbevo.firstspirit.storage.ServerRepositoryManager;
import de.galbevo.firstspirit.store.access.Types;
import de.galbevo.storage.File;
import de.galbevo.storage.FileContent;
import de.galbevo.storage.FileContentListener;
import de.galbevo.storage.Type;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;

@SuppressWarnings("ThrowableResultOfMethodCallIgnored")
public class ReferenceStorage implements Closeable {

    /**
     * The class object serves as the logging category for every Logging call here.
     */
    private static final Class<?> LOGGER = ReferenceStorage.class;

    /**
     * Release variants are derived types built from the base reference types, so release and
     * non-release sets are stored under different keys.
     */
    private static final Type TYPE_EXTERNAL_RELEASE_REFS = Type.createType(Types.REFS_EXTERNAL_REFS, "R$");
    private static final Type TYPE_BROKENL_RELEASE_REFS = Type.createType(Types.REFS_BROKEN_NAMES, "R$");

    /**
     * The number of folded entries must exceed this, so at least four entries are needed before
     * any optimization.
     */
    static final int OPTIMIZE_MIN_COUNT = 3;

    /**
     * Not final or volatile: read by each collector at decision time and changed only through the
     * package setters.
     */
    int _optimizeCountThreshold;
    /**
     * Held in milliseconds; zero or less disables the age-based optimization trigger.
     */
    long _optimizeTimeThreshold;

    /**
     * Project handle passed to every repository manager call and used in log and thread names.
     */
    final long _handle;
    /**
     * Maps each key to its loaded ReferencesDTO; saves put their value here after storing so later
     * reads skip the repository.
     */
    final CachingFactory<CacheKey, ReferencesDTO> _cache;
    private final ServerRepositoryManager _repMgr;
    final ExecutionManager _executionManager;

    private final ReadWriteSynchronizer _readWriteSynchronizer;

    /**
     * Counts optimizations that actually wrote a complete entry; skipped or redirected runs are
     * not counted.
     */
    final AtomicLong _optimizations;

    /**
     * Once set, saves fail with ClosedException, while reads keep working.
     */
    private volatile boolean _closed;


    public ReferenceStorage(long handle, final ManagerHost host) {
        _executionManager = host.getManager(ExecutionManager.class);
        final ServerManager serverMgr = host.getManager(ServerManager.class);
        int lruSize = serverMgr.getIntProperty("references.dtoCache.lru_size");
        CacheType cacheType = CacheType.SOFT;
        // A value below -1 picks a weak cache sized by its absolute value, e.g. -500 gives WEAK
        // with 500; -1 and above stay SOFT with the value unchanged.
        if (lruSize < -1) {
            lruSize = -lruSize;
            cacheType = CacheType.WEAK;
        }
        _cache = CachingFactory.create(new UnaryFunction<ReferencesDTO, CacheKey>() {
            @Override
            public ReferencesDTO invoke(CacheKey key) {
                // The loader takes the same striped read lock that saves take as a write lock, so
                // it never reads a file while it is being written.
                Lock lock = readLock(key.getStorageType(), key.getId(), key.getRevId());
                try {
                    InputStream is = getRepositoryManager().getContentStream(_handle, key.getRevId(), key.getStorageType(), key.getId());
                    if (is != null) {
                        return ReferenceUtil.loadReferences(is, key.getStorageType(), key.getId(), key.getRevId());
                    }
                }
                catch (IOException e) {
                    // Wraps the checked exception so it can escape the UnaryFunction signature.
                    throw new IOError(e);
                }
                finally {
                    lock.unlock();
                }
                // A missing stream yields EMPTY_REFERENCES, not the EMPTY_COMPLETE_REFERENCES used
                // elsewhere for absent files.
                return ReferencesDTO.EMPTY_REFERENCES;
            }
        }, CachingFactory.ValueCreationStrategy.PREVENT_DUPLICATE_CREATION, cacheType, lruSize);

        // Lock stripes are chosen by getLockHash, so unrelated keys with equal hashes share one
        // lock.
        _readWriteSynchronizer = new ReadWriteSynchronizer(1024, false);
        _handle = handle;
        _repMgr = host.getManager(ServerRepositoryManager.class);
        _optimizations = new AtomicLong();
        _optimizeCountThreshold = serverMgr.getIntProperty("references.optimize.countThreshold");
        // Read as days and widened to long before the conversion, e.g. 30 days becomes
        // 2,592,000,000 ms, which would not fit in an int.
        long days = serverMgr.getIntProperty("references.optimize.timeThreshold");
        _optimizeTimeThreshold = TimeUnit.DAYS.toMillis(days);
        _closed = false;

        if (Logging.isDebugEnabled(LOGGER)) {
            Logging.logDebug("delta-ref optimization: byCount=" + (_optimizeCountThreshold <= 0 ? "disabled" : _optimizeCountThreshold) + ", byTime=" + (_optimizeTimeThreshold <= 0 ? "disabled" : (days + " days")), LOGGER);
        }
    }


    /**
     * Reads only the single nearest entry through the cache, with no delta folding; a found set is
     * copied into a new HashSet, while an empty or failed load returns an immutable empty set.
     */
    public Set<RefDTO> getExternalReferences(long revId, boolean release) {
        try {
            ReferencesDTO refs = loadNearestReferences(createExternalRefsKey(release), revId, -1);
            if (!refs.isEmpty()) {
                return new HashSet<RefDTO>(Arrays.asList(refs.getRefs()));
            }
        }
        catch (IOException e) {
            Logging.logError("couldn't load external references!", e, LOGGER);
        }
        return Collections.emptySet();
    }


    public Set<RefDTO> getBrokenReferences(long revId, boolean release) {
        Set<RefDTO> result = Collections.emptySet();
        final Type storageKey = createBrokenRefsKey(release);
        try {
            // Long.MAX_VALUE means the latest file; any other revision looks up the nearest stored
            // file for it.
            File refFile = revId != Long.MAX_VALUE ? getRepositoryManager().getNearestFile(_handle, revId, storageKey, -1) : getRepositoryManager().getLatestFile(_handle, storageKey, -1);
            if (refFile != null) {
                RefCollector collector;
                // The collector holds a read lock until this block ends, so optimization starts
                // only after the lock is released, because saving takes the write lock on the same
                // stripe.
                try (final RefCollector tmp = createReferenceCollector(storageKey, -1, revId)) {
                    collector = tmp;
                    getRepositoryManager().iterateFileContents(_handle, refFile, collector);
                    result = new HashSet<RefDTO>(collector.getReferences());
                }
                if (collector.shouldOptimized()) {
                    final RefCollector finalCollector = collector;
                    // The optimized entry is written at the revision of the file that was found,
                    // not at the requested revision.
                    final long finalRevisionId = refFile.getRevisionId();
                    optimizeBrokenReferences(finalCollector, storageKey, finalRevisionId, release);
                }
            }
        } catch (IOException e) {
            Logging.logError("couldn't get broken references!", e, LOGGER);
        }
        //noinspection UseBulkOperation
        Iterator<RefDTO> i = result.iterator();
        // Drops local broken references that nothing points to any more at this revision; remote
        // ones are kept without that check.
        while(i.hasNext()) {
            RefDTO refDTO = i.next();
            // check if incoming references exist
            if (!refDTO.isRemote() && !hasIncomingReferences(revId, release, refDTO)) {
                i.remove();
            }
        }
        return result;
    }

    private void optimizeBrokenReferences(final RefCollector collector, final Type storageType, final long revisionId, final boolean release) {
        // With the feature on, the rewrite runs later on the default execution queue and the
        // caller returns at once; otherwise the caller waits for it.
        if (TsFeatures.TS_198603.isEnabled()) {
            final Runnable optimizationJob = new Runnable() {
                @Override
                public void run() {
                    _optimizeBrokenReferences(collector, storageType, revisionId, release);
                }
            };
            _executionManager.execute(optimizationJob, "optimize broken references " + _handle, ExecutionManager.Queue.DEFAULT);
        }
        else {
            _optimizeBrokenReferences(collector, storageType, revisionId, release);
        }
    }

    private void _optimizeBrokenReferences(final RefCollector collector, Type storageType, long revisionId, boolean release) {
        try {
            final long latestClosedRevId = getRepositoryManager().getLatestClosedRevision(_handle).getId();
            // Only closed revisions are rewritten; a newer file is left as is, and the lookup is
            // repeated at the latest closed revision, which may trigger its own optimization
            // there.
            if (revisionId <= latestClosedRevId) {
                if (Logging.isTraceEnabled(LOGGER)) Logging.logTrace("optimize broken references, replace " + collector.getCounter() + " delta-refs!", LOGGER);
                final Set<RefDTO> refs = collector.getReferences();
                // An empty fold is stored as the shared complete empty marker, so later collectors
                // still stop at this entry.
                final ReferencesDTO refsDTO = refs.isEmpty() ? ReferencesDTO.EMPTY_COMPLETE_REFERENCES : new ReferencesDTO(refs.toArray(new RefDTO[refs.size()]));
                if (TsFeatures.TS_198603.isEnabled()) {
                    // Pins the new entry for this thread and puts it in the cache before the save,
                    // then releases the pin after the save.
                    pinEntryInCache(storageType, revisionId, refsDTO);
                }
                saveReferences(revisionId, storageType, -1, refsDTO);
                if (TsFeatures.TS_198603.isEnabled()) {
                    unpinCacheEntry();
                }
                _optimizations.incrementAndGet();
            }
            else {
                // otherwise perform the same action again with the latest closed revision
                getBrokenReferences(latestClosedRevId, release);
            }
        } catch (IOException e) {
            Logging.logError("couldn't optimize broken references for project " + _handle, e, LOGGER);
        }
    }

    /**
     * The thread-local holds a strong reference to the pinned key and value pair until
     * unpinCacheEntry removes it.
     */
    private static final ThreadLocal<Pair<CacheKey, ReferencesDTO>> PINNED_CACHE_ENTRY = new ThreadLocal<Pair<CacheKey, ReferencesDTO>>(); //NOSONAR

    void unpinCacheEntry() {
        PINNED_CACHE_ENTRY.remove();
    }

    /** keeps the given entry for the current thread and puts it into the cache */
    void pinEntryInCache(final Type storageType, final long revisionId, final ReferencesDTO refsDTO) {
        final Pair<CacheKey, ReferencesDTO> cacheEntry = Pair.create(new CacheKey(storageType, revisionId, -1), refsDTO);
        PINNED_CACHE_ENTRY.set(cacheEntry);
        // Uses the same lock key as broken-reference files (id -1 plus revision), matching the
        // loader's read lock for that entry.
        final Lock lock = readLock(storageType, -1, revisionId);
        try {
            _cache.put(cacheEntry.getKey(), cacheEntry.getValue());
        }
        finally {
            lock.unlock();
        }
    }

    /**
     * merges existing broken references with the new ones
     */
    void saveBrokenReferences(long revId, boolean release, ReferencesDTO newRefs) throws IOException {
        // The merge and store target the single project-wide entry, with id -1, at this exact
        // revision.
        final Type storageType = createBrokenRefsKey(release);

        final CacheKey cacheKey = new CacheKey(storageType, revId, -1);
        ReferencesDTO existingRefs = null;

        // create cache entry first, under the read lock
        if (TsFeatures.TS_198603.isEnabled()) {
            // Loading and re-putting under the read lock makes sure a cache entry exists for the
            // key before the write lock is taken.
            final Lock lock = readLock(storageType, -1, revId);
            try {
                existingRefs = _cache.get(cacheKey);
                _cache.put(cacheKey, existingRefs);
            }
            finally {
                lock.unlock();
            }
        }

        final Lock lock = writeLock(storageType, -1, revId);
        try {
            // Loads from the cache when the flag is off; otherwise the stored refs are read again
            // here, so a save between the two locks is seen. The merge and the store then happen
            // under one write lock, so concurrent merges for the same key do not lose each other's
            // refs.
            if (existingRefs == null) {
                existingRefs = _cache.get(cacheKey);
            } else {
                final InputStream is = getRepositoryManager().getContentStream(_handle, revId, storageType, -1);
                if (is != null) {
                    existingRefs = ReferenceUtil.loadReferences(is, storageType, -1, revId);
                }
            }
            final ReferencesDTO mergedRefs = ReferenceUtil.merge(existingRefs, newRefs);
            // Calls the unlocked variant because this method already holds the write lock for the
            // same key.
            _saveReferences(revId, storageType, -1, mergedRefs, null);
        }
        finally {
            lock.unlock();
        }

    }

    /**
     * The release flag only selects the derived "R$" type; ids and revisions are the same for
     * both.
     */
    static Type createExternalRefsKey(boolean release) {
        return release ? TYPE_EXTERNAL_RELEASE_REFS : Types.REFS_EXTERNAL_REFS;
    }

    static Type createBrokenRefsKey(boolean release) {
        return release ? TYPE_BROKENL_RELEASE_REFS : Types.REFS_BROKEN_NAMES;
    }


    /**
     * Returns the union of all targets' incoming references; an IO failure for one target is
     * logged and the loop moves on to the next target.
     */
    public Set<RefDTO> getIncomingReferences(long revId, boolean release, RefDTO... targetRefs) {
        Set<RefDTO> result = new HashSet<RefDTO>();
        for (RefDTO targetRef : targetRefs) {
            // Each target decides its own storage type for incoming references, per release flag.
            Type storageKey = targetRef.getIncomingKey(release);
            long targetId = targetRef.getId();
            try {
                File refFile = revId != Long.MAX_VALUE ? getRepositoryManager().getNearestFile(_handle, revId, storageKey, targetId) : getRepositoryManager().getLatestFile(_handle, storageKey, targetId);
                if (refFile != null) {
                    RefCollector collector;
                    try (final RefCollector tmp = createReferenceCollector(storageKey, targetId, revId)) {
                        collector = tmp;
                        getRepositoryManager().iterateFileContents(_handle, refFile, collector);
                        result.addAll(collector.getReferences());
                    }
                    if (collector.shouldOptimized()) {
                        @SuppressWarnings("UnnecessaryLocalVariable") final RefCollector finalCollector = collector;
                        final long finalRevisionId = refFile.getRevisionId();
                        // Optimization runs per target after its collector is closed, so each
                        // target's rewrite is independent.
                        optimizeReferences(targetRef, finalCollector, storageKey, targetId, release, finalRevisionId);
                    }
                }
            } catch (IOException e) {
                Logging.logError("couldn't get incoming references!", e, LOGGER);
            }
        }
        return result;
    }

    private void optimizeReferences(final RefDTO targetRef, final RefCollector collector, final Type storageKey, final long targetId, final boolean release, final long revisionId) {
        if (TsFeatures.TS_198603.isEnabled()) {
            final Runnable optimizationJob = new Runnable() {
                @Override
                public void run() {
                    // The collector is read when the job runs; its sets no longer change because
                    // iteration has finished.
                    _optimizeReferences(targetRef, collector.getCounter(), collector.getReferences(), storageKey, targetId, release, revisionId);
                }
            };
            _executionManager.execute(optimizationJob, "optimize references " + _handle + " / " + targetId, ExecutionManager.Queue.DEFAULT);
        }
        else {
            _optimizeReferences(targetRef, collector.getCounter(), collector.getReferences(), storageKey, targetId, release, revisionId);
        }
    }

    /**
     * Package-visible so the rewrite can be run directly with a chosen delta count and reference
     * set.
     */
    void _optimizeReferences(RefDTO targetRef, int numberOfDeltas, Set<RefDTO> refs, Type storageKey, long targetId, boolean release, long revisionId) {
        try {
            final long latestClosedRevId = getRepositoryManager().getLatestClosedRevision(_handle).getId();
            if (revisionId <= latestClosedRevId) {
                // The delta count is used only in this trace message.
                if (Logging.isTraceEnabled(LOGGER)) Logging.logTrace("[" + _handle + "]: optimize incoming references, replace " + numberOfDeltas + " delta-refs!", LOGGER);
                ReferencesDTO refsDTO = refs.isEmpty() ? ReferencesDTO.EMPTY_COMPLETE_REFERENCES : new ReferencesDTO(refs.toArray(new RefDTO[refs.size()]));
                saveReferences(revisionId, storageKey, targetId, refsDTO);
                _optimizations.incrementAndGet();
            }
            else {
                // otherwise perform the same action again with the latest closed revision
                getIncomingReferences(latestClosedRevId, release, targetRef);
            }
        } catch (IOException e) {
            Logging.logError("couldn't optimize incoming references for project " + _handle + ", node " + targetId, e, LOGGER);
        }
    }


    /**
     * A revision of zero or less returns the empty complete array at once; otherwise only the
     * nearest entry is read through the cache, with no delta folding.
     */
    public RefDTO[] getOutgoingReferences(long revId, boolean release, RefDTO sourceRef) {
        if (revId > 0) {
            Type storageKey = sourceRef.getOutgoingKey(release);
            try {
                File refFile = revId != Long.MAX_VALUE ? getRepositoryManager().getNearestFile(_handle, revId, storageKey, sourceRef.getId()) : getRepositoryManager().getLatestFile(_handle, storageKey, sourceRef.getId());
                if (refFile != null) {
                    return loadReferences(storageKey, refFile.getRevisionId(), sourceRef.getId()).getRefs();
                }
            }
            catch (IOException e) {
                Logging.logError("couldn't get outgoing references!", e, LOGGER);
            }
        }
        return ReferencesDTO.EMPTY_COMPLETE_REFERENCES.getRefs();
    }


    /**
     * Stops at the first target that has any incoming reference; IO failures are logged and count
     * as no references.
     */
    public boolean hasIncomingReferences(long revId, boolean release, RefDTO... targetRefs) {
        for (RefDTO targetRef : targetRefs) {
            Type storageKey = targetRef.getIncomingKey(release);
            try {
                File refFile = revId != Long.MAX_VALUE ? getRepositoryManager().getNearestFile(_handle, revId, storageKey, targetRef.getId()) : getRepositoryManager().getLatestFile(_handle, storageKey, targetRef.getId());
                if (refFile != null) {
                    // Locks with the same key as createReferenceCollector would, released when the
                    // block ends.
                    try (final HasRefsCollector collector = new HasRefsCollector(getLockHash(storageKey, targetRef.getId(), revId))) {
                        getRepositoryManager().iterateFileContents(_handle, refFile, collector);
                        if (collector.hasReferences()) {
                            return true;
                        }
                    }
                }
            } catch (IOException e) {
                Logging.logError("couldn't get incoming references!", e, LOGGER);
            }
        }
        return false;
    }




    /**
     * Returns the complete empty marker both when the revision is zero or less and when no file
     * exists, so callers cannot tell those cases apart.
     */
    ReferencesDTO loadNearestReferences(Type storageType, long revId, long id) throws IOException {
        if (revId > 0) {
            File file = (revId != Long.MAX_VALUE) ? getRepositoryManager().getNearestFile(_handle, revId, storageType, id) : getRepositoryManager().getLatestFile(_handle, storageType, id);
            return file != null ? loadReferences(storageType, file.getRevisionId(), id) : ReferencesDTO.EMPTY_COMPLETE_REFERENCES;
        }
        return ReferencesDTO.EMPTY_COMPLETE_REFERENCES;
    }


    /**
     * A miss runs the cache loader under the read lock; the loader's IOError propagates unchecked
     * to the caller.
     */
    public ReferencesDTO loadReferences(Type storageType, long revId, long id) {
        final CacheKey key = new CacheKey(storageType, revId, id);
        final ReferencesDTO refs = _cache.get(key);
        return refs;
    }


    void saveTargetRefs(long revId, boolean release, RefDTO sourceRef, RefDTO[] targetRefs) throws IOException {
        // Outgoing targets are stored under the source node's id with the source's target-refs
        // type, at the given revision.
        saveReferences(revId, sourceRef.getTargetRefsKey(release), sourceRef.getId(), new ReferencesDTO(targetRefs), null);
    }


    public void saveReferences(long revId, Type storageType, long id, ReferencesDTO refs) throws IOException {
        saveReferences(revId, storageType, id, refs, null);
    }


    public void saveReferences(long revId, Type storageType, long id, ReferencesDTO refs, ContentMetaData<?> metaData) throws IOException {
        // Locks before storing so readers and the cache loader never see a half-written entry for
        // this key.
        final Lock lock = writeLock(storageType, id, revId);
        try {
            _saveReferences(revId, storageType, id, refs, metaData);
        }
        finally {
            lock.unlock();
        }
    }

    void clearReferences(Type storageType, long id) throws IOException {
        // Drops the whole cache, not just this key, before deleting, so no stale entry for a
        // deleted file survives.
        clearCache();
        File file;
        // Deletes the newest file for the type and id until none is left, removing every revision
        // of that entry.
        while ((file = getRepositoryManager().getLatestFile(_handle, storageType, id)) != null) {
            if (Logging.isTraceEnabled(LOGGER)) Logging.logTrace("[" + _handle + "] clear refs rev=" + file.getRevisionId() + ",id=" + id + ",type=" + storageType, LOGGER);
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

    private void _saveReferences(long revId, Type storageType, long id, ReferencesDTO refs, ContentMetaData<?> metaData) throws IOException {
        if (Logging.isTraceEnabled(LOGGER)) Logging.logTrace("[" + _handle + "] save refs: rev=" + revId + ", id=" + id + ", type=" + storageType + ", count=" + refs.size() + ", meta.empty=" + (metaData == null), LOGGER);
        // The closed check runs before any repository write, so a closed storage neither stores
        // nor caches.
        if (_closed) throw new ClosedException(_handle);
        _storeReferences(revId, storageType, id, refs, metaData);
        final CacheKey key = new CacheKey(storageType, revId, id);
        // The cache is updated only after the store succeeded; a failed store leaves the previous
        // cached value.
        _cache.put(key, refs);
    }

    @Override
    public void close() {
        // Only flips the flag; no cache or lock is released.
        _closed = true;
    }

    private void _storeReferences(long revId, Type storageType, long id, ReferencesDTO refs, ContentMetaData<?> metaData) throws IOException {
        // Gets or creates the file for this exact revision, so a second save at the same revision
        // overwrites its content.
        File file = getRepositoryManager().getCreateFile(_handle, revId, storageType, id);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ReferenceUtil.saveReferences(refs, bos);
        getRepositoryManager().setContent(_handle, metaData, file, bos.toByteArray());
    }

    private RefCollector createReferenceCollector(Type storageType, long id, long revisionId) {
        return new RefCollector(getLockHash(storageType, id, revisionId));
    }

    private Lock readLock(Type storageType, long id, long revisionId) {
        final int hash = getLockHash(storageType, id, revisionId);
        return _readWriteSynchronizer.readLock(hash);
    }

    private Lock writeLock(Type storageType, long id, long revisionId) {
        final int hash = getLockHash(storageType, id, revisionId);
        return _readWriteSynchronizer.writeLock(hash);
    }

    int getLockHash(Type storageType, long id, long revisionId) {
        int hash = HashCodeBuilder.hash(storageType.hashCode(), id);
        // With the feature on, project-wide entries (id -1) also hash the revision, so different
        // revisions of broken references use different stripes; per-node entries share one stripe
        // across all revisions.
        if (TsFeatures.TS_198603.isEnabled() && id == -1) {
            hash = HashCodeBuilder.hash(hash, revisionId);
        }
        return hash;
    }

    ServerRepositoryManager getRepositoryManager() {
        return _repMgr;
    }

    void clearCache() {
        _cache.clear();
    }


    /**
     * Folds a chain of stored entries into one reference set while holding a read lock from
     * construction until close, so it must be used in try-with-resources.
     */
    private class RefCollector implements FileContentListener, AutoCloseable {

        private final Lock _readLock;
        private final Set<RefDTO> _addedRefs;
        private final Set<RefDTO> _removedRefs;

        /**
         * Counts every visited entry, including empty deltas and the final complete one.
         */
        private int _counter;
        /**
         * Oldest revision creation time seen, used for the age threshold; starts at Long.MAX_VALUE
         * so the first entry sets it.
         */
        private long _minTime;

        RefCollector(int lockHash) {
            this._readLock = _readWriteSynchronizer.readLock(lockHash);
            _addedRefs = new HashSet<RefDTO>();
            _removedRefs = new HashSet<RefDTO>();
            _minTime = Long.MAX_VALUE;
        }

        public Set<RefDTO> getReferences() {
            return _addedRefs;
        }

        /**
         * The count threshold can grow with the set size: threshold 10 and 100 added refs give
         * (int) 100^0.6 = 15, so more than 15 entries are needed; the age rule still applies
         * independently.
         */
        boolean shouldOptimized() {
            int optimizeCountThreshold = _optimizeCountThreshold;
            if (TsFeatures.TS_198603.isEnabled() && optimizeCountThreshold > 0) {
                // for large target refs we dynamically adapt threshold
                final int f = (int) Math.pow(_addedRefs.size(), 0.6);
                if (f > optimizeCountThreshold) {
                    optimizeCountThreshold = f;
                }
            }
            // Both triggers require more than OPTIMIZE_MIN_COUNT entries; a threshold of zero or
            // less disables its trigger.
            return _counter > OPTIMIZE_MIN_COUNT  && ((optimizeCountThreshold > 0 && _counter > optimizeCountThreshold) || (_optimizeTimeThreshold > 0 && (System.currentTimeMillis() - _minTime) > _optimizeTimeThreshold));
        }

        public int getCounter() {
            return _counter;
        }

        @Override
        public boolean nextFileContent(FileContent content) throws IOException {
            final File file = content.getFile();
            _minTime = Math.min(_minTime, file.getRevision().getCreationTime());
            ++_counter;
            // Each visited entry is loaded through the shared cache by its own type, revision and
            // id.
            ReferencesDTO refs = loadReferences(file.getType(), file.getRevisionId(), file.getId());
            if (refs.isDelta()) {
                // An empty delta is counted and skipped.
                if (refs.isEmpty()) {
                    return true;
                }
                for (RefDTO ref : refs.getAddedRefs()) {
                    // An entry visited earlier takes precedence: a ref already recorded as removed
                    // is not re-added, and a removal never cancels a ref already added.
                    if (!_removedRefs.contains(ref)) {
                        _addedRefs.add(ref);
                    }
                }
                for (RefDTO ref : refs.getDeletedRefs()) {
                    if (!_addedRefs.contains(ref)) {
                        _removedRefs.add(ref);
                    }
                }
                return true;
            }
            if (refs.isComplete()) {
                for (RefDTO ref : refs.getRefs()) {
                    if (!_removedRefs.contains(ref)) {
                        _addedRefs.add(ref);
                    }
                }
                // A complete entry ends the fold, and returning false signals that no further
                // contents are needed.
                return false;
            }
            // Entries that are neither delta nor complete are counted and passed over.
            return true;
        }

        @Override
        public void close() {
            // Releases the read lock taken in the constructor; closing twice would unlock twice.
            _readLock.unlock();
        }

    }



    /**
     * Reuses the fold but stops as soon as one reference is collected, which is enough for a yes
     * or no answer.
     */
    private class HasRefsCollector extends RefCollector {

        HasRefsCollector(int lockHash) {
            super(lockHash);
        }

        boolean hasReferences() {
            Set<RefDTO> refs = getReferences();
            return !refs.isEmpty();
        }

        @Override
        public boolean nextFileContent(FileContent content) throws IOException {
            boolean cont = super.nextFileContent(content);
            // Continues only while the base fold continues and nothing has been collected yet.
            return cont && !hasReferences();
        }
    }

    /**
     * Immutable key identifying one stored entry; note the argument order is type, revision, id,
     * unlike the lock methods' type, id, revision.
     */
    static final class CacheKey {

        private final Type _storageType;
        private final long _revId;
        private final long _id;
        private final int _hashCode;

        CacheKey(Type storageType, long revId, long id) {
            _storageType = storageType;
            _revId = revId;
            _id = id;
            // Hash is computed once in the constructor since keys are immutable and hashed on each
            // cache lookup.
            _hashCode = HashCodeBuilder.hash(HashCodeBuilder.hash(HashCodeBuilder.hash(123198243, storageType), revId), id);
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
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            return _hashCode;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object obj) {
            return obj instanceof CacheKey && equals((CacheKey) obj);
        }

        private boolean equals(CacheKey key) {
            // Compares the cheap long fields first and the storage type last.
            return _revId == key.getRevId() && _id == key.getId() && _storageType.equals(key.getStorageType());
        }
    }

    /**
     * Unchecked, so it passes through callers that handle only IOException.
     */
    private static final class ClosedException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        private ClosedException(long projectId) {
            super("Reference storage for project " + projectId + " closed");
        }
    }
}
