/*
 * Collects the outcome of a release run or a release check. It records which elements were
 * released or failed, which lacked permission, which could not be locked, and which hit a given
 * problem. Two parallel bookkeeping modes exist: one keyed by long element ids, used by the
 * deprecated add*Id methods and the Long getters, and one keyed by BasicInfo objects. The static
 * create and copy factories pick the mode from calledFromOperation and call the matching private
 * constructor, which leaves the other mode's collections empty. Callers fill an instance through
 * the package-private add methods and read it through the getters.
 */
package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.firstspirit.access.store.BasicInfo;
import de.galbevo.firstspirit.access.store.ReleaseElementProgress;
import de.galbevo.firstspirit.access.store.ReleaseProblem;
import de.galbevo.firstspirit.access.store.ReleaseProgress;
import de.galbevo.firstspirit.server.AbstractActionProgress;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Set;

public class ReleaseProgressImpl extends AbstractActionProgress implements ReleaseProgress, ReleaseElementProgress {
  private static final long serialVersionUID = 1L;

  private final Set<Long> _releasedElements;
  private final Set<Long> _missingPermissionElementIds;
  private final Set<Long> _lockFailedElements;
  /**
   * Id-mode problem map; addProblematicElementId creates entries lazily, so a problem type that
   * never received an id may have no key at all.
   */
  private final EnumMap<ReleaseProgress.ProblemType, Set<Long>> _problematicElements;

  /**
   * If <code>true</code> only test whether the release is possible or not. If <code>false</code> do a real release.
   */
  private final boolean _checkOnly;

  private final Set<BasicInfo> _releasedElementInfos;
  private final Set<BasicInfo> _releaseFailedElementInfos;
  /**
   * Info-mode problem map; the info constructor puts a key for every ReleaseProblem, while the id
   * constructor leaves it empty.
   */
  private final EnumMap<ReleaseProblem, Set<BasicInfo>> _problematicElementsInfo;

  /**
   * The new progress starts with an empty status, progress 0 and not finished. With
   * calledFromOperation true it is built for BasicInfo bookkeeping, otherwise for Long-id
   * bookkeeping.
   */
  static ReleaseProgressImpl create(final boolean checkOnly, final boolean calledFromOperation) {
    if (calledFromOperation) {
      return new ReleaseProgressImpl("", false, 0, checkOnly,
              new HashSet<BasicInfo>(), new HashSet<BasicInfo>(),
              new EnumMap<ReleaseProblem, Set<BasicInfo>>(ReleaseProblem.class));
    } else {
      return new ReleaseProgressImpl("", false, 0, checkOnly,
              new HashSet<Long>(), new HashSet<Long>(), new HashSet<Long>(),
              new EnumMap<ReleaseProgress.ProblemType, Set<Long>>(ReleaseProgress.ProblemType.class));
    }
  }

  /**
   * In info mode the getters return unmodifiable views, which the constructor then copies into new
   * HashSets. In id mode the sets are copied here and the EnumMap is cloned, which copies the map
   * but keeps the same Set values inside it.
   */
  static ReleaseProgressImpl copy(final ReleaseProgressImpl progress, final boolean calledFromOperation) {
    if (calledFromOperation) {
      return new ReleaseProgressImpl(
              progress.getStatus(),
              progress.isFinished(),
              progress.getProgress(),
              progress.isCheckOnlyMode(),
              progress.getReleasedElementInfos(),
              progress.getReleaseFailedElementInfos(),
              progress.getProblematicElementsInfo());
    } else {
      return new ReleaseProgressImpl(
              progress.getStatus(),
              progress.isFinished(),
              progress.getProgress(),
              progress.isCheckOnlyMode(),
              new HashSet<>(progress.getReleasedElements()),
              new HashSet<>(progress.getMissingPermissionElements()),
              new HashSet<>(progress.getLockFailedElements()),
              progress.getProblematicElements().clone());
    }
  }

  private ReleaseProgressImpl(final String status,
                              final boolean finished,
                              final int progress,
                              final boolean checkOnly,
                              final Set<Long> releasedElements,
                              final Set<Long> missingPermissionElements,
                              final Set<Long> lockFailedElements,
                              final EnumMap<ReleaseProgress.ProblemType, Set<Long>> problematicElements) {
    // The superclass takes progress before finished, the reverse of this constructor's parameter
    // order.
    super(status, progress, finished);
    _checkOnly = checkOnly;
    _releasedElements = releasedElements;
    _missingPermissionElementIds = missingPermissionElements;
    _lockFailedElements = lockFailedElements;
    _problematicElements = problematicElements;

    // In id mode the info collections stay empty, so the info getters return empty results.
    _releasedElementInfos = new HashSet<>();
    _problematicElementsInfo = new EnumMap<>(ReleaseProblem.class);
    _releaseFailedElementInfos = new HashSet<>();
  }

  private ReleaseProgressImpl(final String status,
                              final boolean finished,
                              final int progress,
                              final boolean checkOnly,
                              final Set<BasicInfo> releasedElements,
                              final Set<BasicInfo> releaseFailedElements,
                              final EnumMap<ReleaseProblem, Set<BasicInfo>> problematicElements) {
    super(status, progress, finished);
    _checkOnly = checkOnly;
    _problematicElementsInfo = new EnumMap<>(ReleaseProblem.class);
    // Every ReleaseProblem gets a key: an absent or null entry in the given map becomes a new
    // empty set, so get on the result never returns null.
    for (ReleaseProblem releaseProblem : ReleaseProblem.values()) {
      if (problematicElements.get(releaseProblem) != null) {
        _problematicElementsInfo.put(releaseProblem, problematicElements.get(releaseProblem));
      } else {
        _problematicElementsInfo.put(releaseProblem, new HashSet<BasicInfo>());
      }
    }
    // Copying turns the read-only views passed by copy into writable sets owned by this instance.
    _releasedElementInfos = new HashSet<>(releasedElements);
    _releaseFailedElementInfos = new HashSet<>(releaseFailedElements);

    _problematicElements = new EnumMap<>(ReleaseProgress.ProblemType.class);
    _releasedElements = new HashSet<>();
    _missingPermissionElementIds = new HashSet<>();
    _lockFailedElements = new HashSet<>();

  }

  @Deprecated
  void addNotLockableElementId(long id) {
    _lockFailedElements.add(id);
  }

  @Deprecated
  void addReleasedElementId(long id) {
    _releasedElements.add(id);
  }

  void addReleasedElement(BasicInfo element) {
    put(_releasedElementInfos, element);
  }

  void addReleaseFailedElement(BasicInfo elemeent) {
    put(_releaseFailedElementInfos, elemeent);
  }

  @Deprecated
  void addMissingPermissionElementId(long id) {
    _missingPermissionElementIds.add(id);
  }

  @Deprecated
  void addProblematicElementId(ReleaseProgress.ProblemType type, long id) {
    // Creates the set for a type on first use.
    Set<Long> elements = _problematicElements.computeIfAbsent(type, k -> new HashSet<>());
    elements.add(id);
  }

  void addProblematicElement(ReleaseProblem type, BasicInfo element) {
    Set<BasicInfo> elements = _problematicElementsInfo.computeIfAbsent(type, k -> new HashSet<>());
    elements.add(element);
  }

  @Override
  public EnumMap<ReleaseProgress.ProblemType, Set<Long>> getProblematicElements() {
    return _problematicElements;
  }

  @Override
  public Set<Long> getLockFailedElements() {
    return _lockFailedElements;
  }

  @Override
  public Set<Long> getMissingPermissionElements() {
    return _missingPermissionElementIds;
  }

  @Override
  public Set<Long> getReleasedElements() {
    return _releasedElements;
  }

  /**
   * {@inheritDoc}
   *
   * @see #getProblematicElements()
   */
  @Override
  public boolean isCheckOnlyMode() {
    return _checkOnly;
  }

  @Override
  public Set<BasicInfo> getReleasedElementInfos() {
    // Read-only view; additions go only through addReleasedElement.
    return Collections.unmodifiableSet(_releasedElementInfos);
  }

  public Set<BasicInfo> getReleaseFailedElementInfos() {
    return Collections.unmodifiableSet(_releaseFailedElementInfos);
  }

  @Override
  public EnumMap<ReleaseProblem, Set<BasicInfo>> getProblematicElementsInfo() {
    return _problematicElementsInfo;
  }


  /**
   * Adds to a HashSet, so an element equal to one already present is kept once.
   */
  private static void put(Collection<BasicInfo> list, BasicInfo element) {
    list.add(element);
  }
}
