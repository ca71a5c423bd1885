package de.galbevo.firstspirit.server.reportmanagement;

/**
 * Interface describing a Compaction stage.
 */

interface CompactionStage extends Runnable{

  /**
   * A short identifier for the stage, such as "cleanup".
   */
  String getName();
}
