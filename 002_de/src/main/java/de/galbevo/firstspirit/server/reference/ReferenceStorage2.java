/*
 * Reads reference sets stored per revision as chains of delta records ended by complete snapshots,
 * and queues background jobs that collapse long chains into one snapshot. RefCollector walks
 * backward from the file nearest to a requested revision, merging deltas into added and removed
 * sets until it reaches a complete record or runs out of files. The public queries build one
 * collector per storage key and return its merged set. When shouldOptimized reports a long or old
 * chain, they queue a job on the execution manager that saves the merged set back as a complete
 * record.
 */
package de.galbevo.firstspirit.server.reference;

import com.google.common.hash.Hashing;

import de.galbevo.common.base.Logging;
import de.galbevo.firstspirit.common.TsFeatures;
import de.galbevo.firstspirit.manager.ExecutionManager;
import de.galbevo.firstspirit.server.ManagerHost;
import de.galbevo.storage.File;
import de.galbevo.storage.Type;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ReferenceStorage2 extends ReferenceStorage {

  private static final Class<?> LOGGER = ReferenceStorage2.class;

  ReferenceStorage2(final long handle, final ManagerHost managerHost) {
    super(handle, managerHost);
  }

  /**
   * Mixes the storage type's hash, the id and the revision into one 32-bit murmur3 value, so the
   * same triple always yields the same lock hash while differing triples spread across the int
   * range.
   */
  @Override
  int getLockHash(final Type storageType, final long id, final long revisionId) {
    return Hashing.murmur3_32().newHasher()
            .putInt(storageType.hashCode())
            .putLong(id)
            .putLong(revisionId)
            .hash()
            .asInt();
  }

  /**
   * Returns the broken references of the given revision; local references without
   * incoming references are left out.
   *
   * @param revId   the revision to read
   * @param release whether the release references are read
   * @return set of broken references
   */
  @Override
  public Set<RefDTO> getBrokenReferences(final long revId, final boolean release) {
    Set<RefDTO> result = Collections.emptySet();

    final Type storageKey = createBrokenRefsKey(release);
    try {
      // Broken references are stored under a single key with no target, so -1 is passed in place
      // of a target id.
      final RefCollector collector = new RefCollector(-1L, storageKey, revId);
      result = new HashSet<>(collector.getReferences());

      if (collector.shouldOptimized()) {
        // Passes collector.getRevisionId() rather than revId because, for Long.MAX_VALUE, it
        // resolves to the actual revision of the latest file.
        optimizeBrokenReferences(collector, storageKey, collector.getRevisionId(), release);
      }
    } catch (IOException e) {
      // On failure, result stays the immutable empty set, so callers get an empty answer rather
      // than an exception.
      Logging.logError("couldn't get broken references!", e, LOGGER);
    }

    // Removing through the iterator mutates a copy of the collector's set; it is skipped when the
    // set is the immutable empty one, since the loop body never runs then.
    for (final Iterator<RefDTO> iterator = result.iterator(); iterator.hasNext();) {
      final RefDTO refDTO = iterator.next();

      // Only local references are checked, and remote ones are always kept. Each check walks a
      // further incoming-reference chain for that reference.
      if (!refDTO.isRemote() && !hasIncomingReferences(revId, release, refDTO)) {
        iterator.remove();
      }
    }

    return result;
  }

  private void optimizeBrokenReferences(final RefCollector collector, final Type storageType, final long revisionId,
                                        final boolean release) {
    final Runnable optimizationJob = new Runnable()
    {
      @Override
      public void run()
      {
        try {
          final long latestClosedRevId = getRepositoryManager().getLatestClosedRevision(_handle).getId();
          // verify that we are not calculating for the current revision
          if (revisionId <= latestClosedRevId) {
            if (Logging.isTraceEnabled(LOGGER))
              Logging.logTrace("optimize broken references, replace " + collector.getCounter() + " delta-refs!", LOGGER);

            final Set<RefDTO> refs = collector.getReferences();
            // An empty merged set is saved as the shared empty complete record, so a later walk
            // still stops at this revision.
            final ReferencesDTO refsDTO = refs.isEmpty()
                    ? ReferencesDTO.EMPTY_COMPLETE_REFERENCES
                    : new ReferencesDTO(refs.toArray(ReferenceUtil.EMPTY_REFDTO_ARRAY));

            // The entry is pinned before the save and unpinned after it, so the save happens
            // between the two calls.
            pinEntryInCache(storageType, revisionId, refsDTO);
            saveReferences(revisionId, storageType, -1L, refsDTO);
            unpinCacheEntry();

            _optimizations.incrementAndGet();
          } else {
            getBrokenReferences(latestClosedRevId, release);
          }
        } catch (IOException e) {
          Logging.logError("couldn't optimize broken references for project " + _handle, e, LOGGER);
        }
      }
    };

    _executionManager.execute(optimizationJob, "optimize broken references " +
            _handle, ExecutionManager.Queue.DEFAULT);
  }

  @Override
  public Set<RefDTO> getIncomingReferences(final long revId,
                                           final boolean release,
                                           final RefDTO... targetRefs) {
    final Set<RefDTO> result = new HashSet<>();

    // The results of all targets are unioned. A target whose read fails is logged and skipped, so
    // the set can be partial.
    for (final RefDTO targetRef : targetRefs) {
      final Type storageKey = targetRef.getIncomingKey(release);

      final long targetId = targetRef.getId();
      try {
        final RefCollector collector = new RefCollector(targetId, storageKey, revId);
        result.addAll(collector.getReferences());

        if (collector.shouldOptimized()) {
          // The job reuses this collector's counter and merged set, and it runs later on the
          // default execution queue.
          optimizeReferences(targetRef, collector, storageKey, targetId, release, collector.getRevisionId());
        }
      } catch (IOException e) {
        Logging.logError("couldn't get incoming references!", e, LOGGER);
      }
    }

    return result;
  }

  private void optimizeReferences(final RefDTO targetRef,
                                  final RefCollector collector,
                                  final Type storageKey, final long targetId,
                                  final boolean release, final long revisionId) {
    final Runnable optimizationJob = new Runnable()
    {
      @Override
      public void run()
      {
        _optimizeReferences(targetRef, collector.getCounter(), collector.getReferences(), storageKey, targetId,
                release, revisionId);
      }
    };

    _executionManager.execute(optimizationJob, "optimize references " + _handle + " / " + targetId,
            ExecutionManager.Queue.DEFAULT);
  }

  @Override
  public boolean hasIncomingReferences(long revId, final boolean release, final RefDTO... targetRefs) {

    // Returns true at the first target with any incoming reference. A failed read is logged and
    // the loop moves on, so false can also mean that every read failed.
    for (final RefDTO targetRef : targetRefs) {
      final Type storageKey = targetRef.getIncomingKey(release);

      try {
        final HasRefsCollector collector = new HasRefsCollector(targetRef.getId(), storageKey, revId);
        if (collector.hasReferences()) {
          return true;
        }
      } catch (IOException e) {
        Logging.logError("couldn't get incoming references!", e, LOGGER);
      }
    }

    return false;
  }

  /**
   * Merges one reference chain at construction. Newer revisions are read first, so their additions
   * and deletions take precedence over older records.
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

      // Long.MAX_VALUE requests the newest file, while any other value selects the nearest file at
      // or before that revision.
      final boolean latestRevision = revisionId == Long.MAX_VALUE;

      final File refFile = latestRevision
              ? getRepositoryManager().getLatestFile(_handle, storageKey, targetId)
              : getRepositoryManager().getNearestFile(_handle, revisionId, storageKey, targetId);

      if (latestRevision && refFile != null) {
        _revisionId = refFile.getRevisionId();
      } else {
        _revisionId = revisionId;
      }

      // With no file, both sets are immutable and empty, and the counter stays 0, so
      // shouldOptimized returns false.
      if (refFile == null) {
        _addedRefs = Collections.emptySet();
        _removedRefs = Collections.emptySet();
        return;
      }

      _addedRefs = new HashSet<>();
      _removedRefs = new HashSet<>();

      iterate(refFile);
    }

    public long getRevisionId() {
      return _revisionId;
    }

    public Set<RefDTO> getReferences() {
      return _addedRefs;
    }

    /**
     * Requires more than three records read, plus either a count above the threshold or an oldest
     * revision older than the time threshold. With the feature enabled, the count threshold rises
     * to the 0.6 power of the merged size: 1000 references give (int) 63.09 = 63, so a configured
     * threshold of 20 becomes 63.
     */
    boolean shouldOptimized() {
      if (_counter == 0) return false;

      int optimizeCountThreshold = _optimizeCountThreshold;
      if (TsFeatures.TS_198603.isEnabled() && optimizeCountThreshold > 0) {
        final int threshold = (int) Math.pow(_addedRefs.size(), 0.6);
        if (threshold > optimizeCountThreshold) {
          optimizeCountThreshold = threshold;
        }
      }

      return _counter > 3 &&
              ((optimizeCountThreshold > 0 && _counter > optimizeCountThreshold) ||
                      (_optimizeTimeThreshold > 0 && (System.currentTimeMillis() - _minTime) > _optimizeTimeThreshold));
    }

    public int getCounter() {
      return _counter;
    }

    private void iterate(File refFile) throws IOException {
      do {
        // _minTime keeps the creation time of the oldest revision visited, which is what the age
        // check in shouldOptimized measures.
        _minTime = Math.min(_minTime, refFile.getRevision().getCreationTime());
        ++_counter;

        final ReferencesDTO referencesDTO = _cache.get(new CacheKey(_storageKey, refFile.getRevisionId(), _targetId));

        final boolean continueIteration = nextReferences(referencesDTO);
        if (!continueIteration)
          return;

        // Steps to the nearest file before the current revision, so each revision's record is read
        // at most once.
        refFile = getRepositoryManager().getNearestFile(_handle, refFile.getRevisionId() - 1, _storageKey, _targetId);
      } while (refFile != null);
    }


    /**
     * Returns whether the walk should continue to older records. A reference already deleted by a
     * newer delta is not re-added, and a deletion is recorded only when no newer record added it.
     * Example: a newer delta deletes X and an older complete record lists X and Y, so the result
     * is {Y}.
     */
    boolean nextReferences(final ReferencesDTO refs) {
      if (refs.isDelta()) {
        if (refs.isEmpty())
          return true;

        for (final RefDTO ref : refs.getAddedRefs()) {
          if (!_removedRefs.contains(ref)) {
            _addedRefs.add(ref);
          }
        }

        for (final RefDTO ref : refs.getDeletedRefs()) {
          if (!_addedRefs.contains(ref)) {
            _removedRefs.add(ref);
          }
        }
        return true;
      } else if (refs.isComplete()) {
        for (final RefDTO ref : refs.getRefs()) {
          if (!_removedRefs.contains(ref)) {
            _addedRefs.add(ref);
          }
        }
        return false;
      }
      // A record that is neither a delta nor complete is passed over, and the walk continues.
      return true;
    }

  }

  /**
   * Ends the walk as soon as any reference has been merged, so its set may be incomplete and only
   * its emptiness is meaningful.
   */
  private class HasRefsCollector extends RefCollector {

    HasRefsCollector(final long targetId, final Type storageKey, final long revisionId) throws IOException {
      super(targetId, storageKey, revisionId);
    }

    boolean hasReferences() {
      final Set<RefDTO> refs = getReferences();
      return !refs.isEmpty();
    }

    @Override
    boolean nextReferences(final ReferencesDTO refs) {
      final boolean cont = super.nextReferences(refs);
      return cont && !hasReferences();
    }

  }
}
