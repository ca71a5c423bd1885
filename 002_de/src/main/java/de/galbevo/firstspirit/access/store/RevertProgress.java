package de.galbevo.firstspirit.access.store;

import de.galbevo.firstspirit.access.ActionProgress;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/**
 * {@link RevertProgress} contains information about the elements affected by a revert.
 *
 */
public interface RevertProgress extends ActionProgress {
  /**
   * A list of all successfully reverted elements stored as PID.
   * When reverting a folder structure all child element PIDs are part of the list.
   *
   * @return a list of all reverted elements
   */
  Set<Long> getRevertedElements();

  /**
   * A list of all elements that could not be locked.
   * When reverting a folder structure with at least one element not lockable all children stored as PID are part of the list.
   * Those elements were not reverted.
   *
   * @return a list of all not lockable elements
   */
  Set<Long> getNotLockableElements();

  /**
   * A list of all missing outgoing references and their IDProvider (elements) that are part of but not in the revert scope / delete list.
   * Be careful when reverting element(s) outside the delete scope with missing references to the delete scope
   * because those locally existing elements possess no longer a valid outgoing reference (references will be deleted).
   *
   * @return a list of all missing outgoing references and their IDProvider (elements)
   */
  Map<Object, Store.Type> getMissingOutgoingReferences();

  /**
   * A list of all elements with missing permission stored as PID.
   * When reverting a missing folder permission it will break the inheritance for all child elements.
   * Ultimately a missing permission to outside, will block the revert completely.
   *
   * @return a list of all elements with missing permission
   */
  Set<Long> getMissingPermissionElements();

  /**
   * A list of all problems stored as PID when reverting elements.
   *
   * @see ProblemType
   *
   * @return a list of all problematic elements during revert
   */
  EnumMap<ProblemType, Set<Long>> getProblematicElements();

  /**
   * If {@link #isCheckOnlyMode()} is <code>true</code> the revert action was only a check
   * if the revert will have any problems.
   * Because a check will always return without reverting any element we have to distinguish between
   * a check or an actual revert action.
   *
   * @return if this revert progress only contains the errors and warnings of a check
   */
  boolean isCheckOnlyMode();

  /**
   * An enumeration for problematic stored elements possessing a typical list, to easily spot problems.
   */
  enum ProblemType {
    /**
     * Not all elements (neither all child elements) could get reverted in rollback scope.
     */
    REVERT_FAILED,
    /**
     * The element(s) could not get reverted because of missing lock.
     * This could be seen as a problem for example when reverting a folder structure and at least one element is not lockable.
     */
    NOT_LOCKED,
    /**
     * If a write lock is set on an element it can not get reverted.
     */
    WRITE_LOCK,
    /**
     * An archived element can not get reverted.
     */
    ARCHIVED,
    /**
     * A before existing (from the view of the {@link Store#getDeletedChildren()} call) element is removed on DB level.
     */
    NOT_FOUND,
    /**
     * If any element is moved to another parent,
     * reverting of deleted children is skipped to keep the correct folder/element structure in this case.
     */
    CHILD_MOVED
  }
}
