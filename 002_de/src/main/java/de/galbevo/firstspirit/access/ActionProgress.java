package de.galbevo.firstspirit.access;

import java.io.Serializable;

/**
 * Reports on the progress of a server-side action.
 *
 */
public interface ActionProgress extends Serializable {
  /**
   * Returns the progress in percent: 0 - 100
   *
   * @return the progress in percent.
   */
  int getProgress();

  /**
   * Returns a status (message) value to report progress.
   *
   * @return the status message.
   */
  String getStatus();

  /**
   * Returns the logging text of the action.
   *
   * @return the logging string.
   */
  String getLog();

  /**
   * Indicates whether this action progress has been finished processing.
   *
   * @return true if the operation has finished, false otherwise
   */
  boolean isFinished();
}
