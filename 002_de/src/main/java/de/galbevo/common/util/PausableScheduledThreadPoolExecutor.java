package de.galbevo.common.util;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/**
 * Scheduled thread pool whose start of due tasks can be held back.
 */
public class PausableScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor implements PausableExecutorService {

  private final PausableImpl _pausable = new PausableImpl();

  public PausableScheduledThreadPoolExecutor(final int corePoolSize, final ThreadFactory threadFactory) {
    super(corePoolSize, threadFactory);
  }

  @Override
  protected void beforeExecute(final Thread t, final Runnable r) {
    super.beforeExecute(t, r);
    // Runs on the worker thread after the task left the queue, so a paused worker holds its task,
    // and the queue size in dumpState no longer counts it.
    _pausable.waitForUnpauseIfPaused(t);
  }

  @Override
  public void pause() {
    _pausable.pause();
  }

  @Override
  public void unpause() {
    _pausable.unpause();
  }

  @Override
  public String dumpState() {
    return getClass().getSimpleName() + "{coreSize=" + getCorePoolSize() + ", queue=" + getQueue().size() + ", paused=" + _pausable.isPaused() + '}';
  }
}
