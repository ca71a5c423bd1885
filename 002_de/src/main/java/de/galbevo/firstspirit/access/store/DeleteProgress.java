package de.galbevo.firstspirit.access.store;

import de.galbevo.firstspirit.access.ActionProgress;

import java.util.Set;

/**
 * A DeleteProgress instance is used to query the progress and status of a delete job. It provides methods for querying resulting sets of IDs
 * which represent IDProviders which has not been deleted, or deleted. The information available by any {@link IDProvider} can be used to
 * determine whether the element has not been deleted since the job has started (e.g. because it was locked or it not permitted or there was an
 * exception).
 *
 * @see IDProvider
 * @see ActionProgress
 * @deprecated use {@link DeleteElementProgress}
 * @noimplement
 */
@Deprecated
public interface DeleteProgress extends ActionProgress {


  /**
   *
   * @return IDs of deleted elements
   */
  Set<Long> getDeletedElements();


  /**
   *
   * @return IDs of elements which could not be deleted.
   */
  Set<Long> getDeleteFailedElements();


  /**
   *
   * @return IDs of all elements for which the permissions of the Job owner were not sufficient.
   */
  Set<Long> getMissingPermissionElements();

  /**
   * @return IDs of all Elements which could not be locked (so they could not be deleted).
   */
  Set<Long> getLockFailedElements();

  /**
   * @return IDs of all Elements which have active references and so could not be deleted.
   */
  Set<Long> getReferencedElements();

  /**
   *
   * @return IDs of PackagePool items that could not be deleted
   */
  Set<Long> getNonChangeablePackagePoolItems();



}
