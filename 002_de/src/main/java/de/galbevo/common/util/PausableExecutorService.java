package de.galbevo.common.util;

import java.util.concurrent.ExecutorService;

/**
 * Executor service whose start of new tasks can be held back.
 */
public interface PausableExecutorService extends ExecutorService {

  /** Tasks not yet started wait until {@link #unpause()}; running tasks go on. */
  void pause();

  void unpause();

  /** A short description of the state, for diagnosis. */
  String dumpState();
}
