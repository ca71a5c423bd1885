package de.galbevo.firstspirit.server.search.pipeline;

import java.util.Collection;

/**
 * Stage in a search pipeline.
 */
public interface PipelineStage<T> {

  /**
   * Checks if the stage provides or may provide further data sets.
   */
  boolean isRunning();

  /**
   * Fetches new result data from this stage.
   *
   * @param maxN maximum number of data sets (reference only, less data may be returned)
   * @param maxT maximum time to wait for new data
   * @return result data, an empty list if none available yet, null if finished processing
   */
  Collection<T> read(final int maxN, final long maxT);

  /**
   * Starts the stage to process the given data.
   *
   * @param data the data for the stage to start with
   */
  void start(final Collection<T> data);

}
