/*
 * Holds the result of a restore run or a restore check. It records restored element ids, ids that
 * lacked permission, references to missing targets with their store type, and ids grouped by
 * problem type. The restore code fills it through the package-private add methods, while the
 * getters expose the live collections. The copy constructor snapshots another instance into new
 * top-level collections.
 */
package de.galbevo.firstspirit.server.storemanagement;

import de.galbevo.firstspirit.access.store.RestoreProgress;
import de.galbevo.firstspirit.access.store.Store;
import de.galbevo.firstspirit.server.AbstractActionProgress;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RestoreProgressImpl extends AbstractActionProgress implements RestoreProgress {
  private boolean _checkOnlyMode;

  private Set<Long> _restoredElements;
  private Map<Object, Store.Type> _missingOutgoingReferences;
  private Set<Long> _missingPermissionElements;
  private EnumMap<RestoreProgress.ProblemType, Set<Long>> _problematicElements;

  RestoreProgressImpl(boolean checkOnlyMode) {
    // The new progress starts with an empty status, progress 0, not finished, and empty
    // collections.
    this("", 0, false, checkOnlyMode, new HashSet<Long>(), new HashMap<Object, Store.Type>(), new HashSet<Long>(), new EnumMap<RestoreProgress.ProblemType, Set<Long>>(RestoreProgress.ProblemType.class));
  }

  /**
   * The problem map is cloned, which copies its entries but shares each per-type Set with the
   * source.
   */
  RestoreProgressImpl(RestoreProgressImpl restore) {
    this(restore.getStatus(), restore.getProgress(), restore.isFinished(), restore.isCheckOnlyMode(),
      // create new collections in order to protect this class from external changes.
      new HashSet<Long>(restore.getRestoredElements()),
      new HashMap<Object, Store.Type>(restore.getMissingOutgoingReferences()),
      new HashSet<Long>(restore.getMissingPermissionElements()),
      restore.getProblematicElements().clone());
  }

  /**
   * The given collections are stored without copying, so later changes the caller makes to them
   * show up in this progress.
   */
  RestoreProgressImpl(String status, int progress, boolean finished, boolean checkOnlyMode, Set<Long> restoredElements, Map<Object, Store.Type> missingOutgoingReferences, Set<Long> missingPermissionElements, EnumMap<RestoreProgress.ProblemType, Set<Long>> problematicElements) {
    super(status, progress, finished);
    _checkOnlyMode = checkOnlyMode;
    _restoredElements = restoredElements;
    _missingOutgoingReferences = missingOutgoingReferences;
    _missingPermissionElements = missingPermissionElements;
    _problematicElements = problematicElements;
  }

  @Override
  public Set<Long> getMissingPermissionElements() {
    // Returns the live set, not a copy.
    return _missingPermissionElements;
  }

  void addMissingPermissionElement(Long id) {
    _missingPermissionElements.add(id);
  }

  @Override
  public Set<Long> getRestoredElements() {
    return _restoredElements;
  }

  void addRestoredElement(Long id) {
    _restoredElements.add(id);
  }

  @Override
  public Map<Object, Store.Type> getMissingOutgoingReferences() {
    return _missingOutgoingReferences;
  }

  void addMissingOutgoingReference(Object object, Store.Type storeType) {
    // A later put for the same object replaces its store type.
    _missingOutgoingReferences.put(object, storeType);
  }

  @Override
  public EnumMap<RestoreProgress.ProblemType, Set<Long>> getProblematicElements() {
    return _problematicElements;
  }

  /**
   * Creates the per-type set on first use, so a type that was never reported has no key in the
   * map.
   */
  void addProblematicElement(RestoreProgress.ProblemType type, Long id) {
    Set<Long> elements = _problematicElements.get(type);
    if (elements == null) {
      elements = new HashSet<Long>();
      _problematicElements.put(type, elements);
    }
    elements.add(id);
  }

  /**
   * {@inheritDoc}
   * @see #getProblematicElements()
   */
  @Override
  public boolean isCheckOnlyMode() {
    return _checkOnlyMode;
  }
}
