package de.galbevo.firstspirit.access.store;

import de.galbevo.firstspirit.access.ActionProgress;

import java.util.Set;

/**
 * A CopyProgress instance is used to query the progress and status of a copy job. It provides methods for querying detailed results about the
 * copied elements.
 *
 * @noimplement
 */
public interface CopyProgress extends ActionProgress {

  /**
   *
   * @return ids of copied elements
   */
  Set<Long> getCopiedElements();

}
