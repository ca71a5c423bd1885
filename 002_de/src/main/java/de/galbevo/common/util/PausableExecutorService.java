package de.galbevo.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Executor service whose start of new tasks can be held back.
 */
public interface PausableExecutorService extends ExecutorService {

  /** Tasks not yet started wait until {@link #unpause()}; running tasks go on. */
  void pause();

  void unpause();

  /** A short description of the state, for diagnosis. */
  String dumpState();

  /** Factories of pausable executors. */
  final class Executors {

    private Executors() {
    }

    /** One worker thread working off an unbounded queue. */
    public static PausableExecutorService newSingleThreadExecutor() {
      // One core and one maximum thread with keep-alive 0 keep a single worker; the unbounded
      // queue makes submissions wait instead of being rejected for lack of room.
      return new PausableThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
          java.util.concurrent.Executors.defaultThreadFactory());
    }
  }
}
