package de.galbevo.common.util;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * provides a pausable ThreadPoolExecutor
 */

public class PausableThreadPoolExecutor extends ThreadPoolExecutor implements PausableExecutorService {

  private final PausableImpl _pausable;

  /**
   * Creates a pausable ThreadPoolExecutor
   * @param corePoolSize int
   * @param maximumPoolSize int
   * @param keepAliveTime long
   * @param unit TimeUnit
   * @param workQueue BlockingQueue
   * @param threadFactory ThreadFactory
   */
  public PausableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
    super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    _pausable = new PausableImpl();
  }

  /**
   * Creates a pausable ThreadPoolExecutor, if pausable is true.
   * @param corePoolSize int
   * @param maximumPoolSize int
   * @param keepAliveTime long
   * @param unit TimeUnit
   * @param workQueue BlockingQueue
   * @param threadFactory ThreadFactory
   * @param pausable boolean
   */
  public PausableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, boolean pausable) {
    super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    if (pausable) {
      _pausable = new PausableImpl();
    } else {
      // Null turns pause and unpause into no-ops and lets beforeExecute skip the wait.
      _pausable = null;
    }
  }

  /**
   * Calls methods after execute of this pool.
   * If the runtime thread is an instance of {@link SuspendableThread} it sets the method from there
   * {@link SuspendableThread#setLogInterruptTrace(boolean)} to false
   * @param r Runnable to be executed
   * @param t Throwable, the exception that caused termination, or null is there was none..
   */
  @Override
  protected void afterExecute(Runnable r, Throwable t) {
    Thread thread = Thread.currentThread();
    if (thread instanceof SuspendableThread) {
      ((SuspendableThread) thread).setLogInterruptTrace(false);
    }
    super.afterExecute(r, t);
  }

  /**
   * Calls methods before execute of this pool.
   * If the runtime thread is an instance of {@link SuspendableThread} it sets the method from there
   * {@link SuspendableThread#setLogInterruptTrace(boolean)} to true
   * @param t Thread in which runnable will be executed
   * @param r Runnable is being executed
   */
  @Override
  protected void beforeExecute(Thread t, Runnable r) {
    super.beforeExecute(t, r);
    if (_pausable != null) {
      // Blocks the worker before the task starts, so a pause holds back new tasks but never stops
      // one that is already running.
      _pausable.waitForUnpauseIfPaused(t);
    }
    // Trace logging is switched on only after any pause wait has ended.
    if (t instanceof SuspendableThread) {
      ((SuspendableThread) t).setLogInterruptTrace(true);
    }
  }

  /**
   * @see de.galbevo.common.base.control.Pausable#pause()
   */
  @Override
  public void pause() {
    if (_pausable != null) {
      _pausable.pause();
    }
  }

  /**
   * @see de.galbevo.common.base.control.Pausable#unpause()
   */
  @Override
  public void unpause() {
    if (_pausable != null) {
      _pausable.unpause();
    }
  }


  @Override
  public String dumpState() {
    return getClass().getSimpleName() + "{" +
           "coreSize=" + getCorePoolSize() + ", maxSize=" + getMaximumPoolSize() + ", queue" + getQueue() + '}';
  }
}
