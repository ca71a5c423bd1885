package de.galbevo.firstspirit.access.store;

import de.galbevo.common.text.ValueOfContractor;

import java.io.Serializable;
import java.util.List;

/**
 * Value class encapsulating information about deleted elements in a delete job revision.
 *
 */
public interface DeletedElementsInfo extends Serializable, ValueOfContractor {

  /**
   * Returns the id of the revision in which the elements were deleted.
   *
   * @return the id of the revision in which the elements were deleted
   */
  public long getRevisionId();

  /**
   * Returns information about the deleted elements.
   *
   * @return information about the deleted elements
   */
	public List<? extends ElementInfo> getDeletedElements();

  /**
   * Returns the job start time in milliseconds from the epoch (1970-01-01 00:00:00).
   * 
   * @return the job start time in milliseconds from the epoch
   */
  public long getTime();

  /**
   * Returns the user name of the user who started the job.
   * 
   * @return the user name of the user who started the job
   */
  public String getEditor();

}
