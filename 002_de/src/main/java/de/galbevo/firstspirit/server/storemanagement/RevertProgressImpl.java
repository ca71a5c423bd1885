/*
 * Holds the result of a revert run or a revert check. It records reverted element ids, ids that
 * could not be locked, ids that lacked permission, references to missing targets with their store
 * type, and ids grouped by problem type. The revert code fills it through the package-private add
 * methods, while the getters expose the live collections. The copy constructor snapshots another
 * instance into new top-level collections.
 */
package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.firstspirit.access.store.RevertProgress;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.server.AbstractActionProgress;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RevertProgressImpl extends AbstractActionProgress implements RevertProgress {
  private boolean _checkOnlyMode;

  /**
   * Holds the reverted ids that getRevertedElements returns and addRevertedElement extends.
   */
  private Set<Long> _restoredElements;
  private Set<Long> _notLockableElements;
  private Map<Object, Store.Type> _missingOutgoingReferences;
  private Set<Long> _missingPermissionElements;
  private EnumMap<RevertProgress.ProblemType, Set<Long>> _problematicElements;

  RevertProgressImpl(boolean checkOnlyMode) {
    // The new progress starts with an empty status, progress 0, not finished, and empty
    // collections; the not-lockable set is the last argument.
    this("", 0, false, checkOnlyMode, new HashSet<Long>(), new HashMap<Object, Store.Type>(), new HashSet<Long>(), new EnumMap<RevertProgress.ProblemType, Set<Long>>(RevertProgress.ProblemType.class), new HashSet<>());
  }

  RevertProgressImpl(RevertProgressImpl restore) {
    // Sets and the reference map are copied, while the cloned problem map shares each per-type Set
    // with the source.
    this(restore.getStatus(), restore.getProgress(), restore.isFinished(), restore.isCheckOnlyMode(), new HashSet<Long>(restore.getRevertedElements()), new HashMap<Object, Store.Type>(restore.getMissingOutgoingReferences()), new HashSet<Long>(restore.getMissingPermissionElements()), restore.getProblematicElements().clone(), new HashSet<>(restore.getNotLockableElements()));
  }

  /**
   * The not-lockable set comes last, after the problem map, and all collections are stored without
   * copying.
   */
  RevertProgressImpl(String status, int progress, boolean finished, boolean checkOnlyMode, Set<Long> restoredElements, Map<Object, Store.Type> missingOutgoingReferences, Set<Long> missingPermissionElements, EnumMap<RevertProgress.ProblemType, Set<Long>> problematicElements, Set<Long> notLockableElements) {
    super(status, progress, finished);
    _checkOnlyMode = checkOnlyMode;
    _restoredElements = restoredElements;
    _notLockableElements = notLockableElements;
    _missingOutgoingReferences = missingOutgoingReferences;
    _missingPermissionElements = missingPermissionElements;
    _problematicElements = problematicElements;
  }

  @Override
  public Set<Long> getMissingPermissionElements() {
    return _missingPermissionElements;
  }

  void addMissingPermissionElement(Long id) {
    _missingPermissionElements.add(id);
  }

  @Override
  public Set<Long> getRevertedElements() {
    return _restoredElements;
  }

  void addRevertedElement(Long id) {
    _restoredElements.add(id);
  }

  @Override
  public Set<Long> getNotLockableElements() {
    // Returns the live set, not a copy.
    return _notLockableElements;
  }

  void addNotLockableElement(Long id) {
    _notLockableElements.add(id);
  }

  @Override
  public Map<Object, Store.Type> getMissingOutgoingReferences() {
    return _missingOutgoingReferences;
  }

  void addMissingOutgoingReference(Object id, Store.Type storeType) {
    // A later put for the same object replaces its store type.
    _missingOutgoingReferences.put(id, storeType);
  }

  @Override
  public EnumMap<RevertProgress.ProblemType, Set<Long>> getProblematicElements() {
    return _problematicElements;
  }

  /**
   * Creates the per-type set on first use, so a type that was never reported has no key in the
   * map.
   */
  void addProblematicElement(RevertProgress.ProblemType type, Long id) {
    Set<Long> elements = _problematicElements.get(type);
    if (elements == null) {
      elements = new HashSet<>();
      _problematicElements.put(type, elements);
    }
    elements.add(id);
  }

  /**
   * {@inheritDoc}
   *
   * @see #getProblematicElements()
   */
  @Override
  public boolean isCheckOnlyMode() {
    return _checkOnlyMode;
  }
}
