package de.galbevo.firstspirit.access.store;

import de.galbevo.firstspirit.access.ActionProgress;

import java.util.Set;

/**
 * A DeleteElementProgress instance is used to query the progress and status of a delete job. It provides methods for querying resulting sets of
 * {@link BasicInfo}s which represent IDProviders which has not been deleted, or deleted. The information available by any {@link BasicInfo}
 * can be used to determine whether the element has not been deleted since the job has started (e.g. because it was locked or it not permitted
 * or there was an exception).
 *
 * @see Store
 * @see ActionProgress
 * @see BasicInfo
 * @noimplement
 */
public interface DeleteElementProgress extends ActionProgress {

  /**
   *
   * @return set containing {@link BasicInfo}s for all deleted elememnts
   */
  Set<BasicInfo> getDeletedElementInfos();

  /**
   *
   * @return Set containing {@link BasicInfo}s for elements which could not be deleted.
   */
  Set<BasicInfo> getDeleteFailedElementInfos();

  /**
   *
   * @return Set containing {@link BasicInfo}s for all elements for which the permissions of the Job owner were not sufficient.
   */
  Set<BasicInfo> getMissingPermissionElementInfos();

  /**
   * @return Set containing {@link BasicInfo}s for all Elements which could not be locked (so they could not be deleted).
   */
  Set<BasicInfo> getLockFailedElementInfos();

  /**
   * @return Set containing {@link BasicInfo}s for all Elements which have active references and so could not be deleted.
   */
  Set<BasicInfo> getReferencedElementInfos();

  /**
   *
   * @return Set containing {@link BasicInfo}s for all PackagePool items that could not be deleted
   */
  Set<BasicInfo> getNonChangeablePackagePoolItemInfos();

}
