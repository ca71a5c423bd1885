package de.galbevo.firstspirit.storage.cleanup;

import java.io.Serializable;

/**
 * Marker Interface for a Server Task which should be run via a {@link CleanUpParameters}
 *
 * @see Serializable
 * @see CleanUpTask
 * @see CleanUpParameters
 */
public interface CleanUpTaskParameters extends Serializable {

  /**
   * Return the associated CleanUpTask for this CleanUpTaskParameters
   *
   * @return CleanUpTask
   * @see CleanUpTask
   */
  Class<? extends CleanUpTask<?>> getCleanUpTask();

  /**
   * @return the (descriptive) name of this Task
   */
  String getName();

}
