/*
 * Shares one single-thread scheduled executor among reaper tasks, created lazily and kept in a
 * static atomic reference. addTask registers a task and hands it the pool through init, so the
 * task can schedule itself. removeTask shuts the executor down once the last task leaves. A
 * shut-down pool stays in INSTANCE until the next add finds it; doAddTask then clears the
 * reference and reports failure, and addTask loops to build a fresh pool.
 */
package de.galbevo.or.impl.connection;

import de.galbevo.common.ConfigurableThreadFactory;
import de.galbevo.common.util.ConcurrentHashSet;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Very simple lifecycle management for reuse of a single thread pool to run reaper tasks.
 */
class ReaperPool {

  private static final AtomicReference<ReaperPool> INSTANCE = new AtomicReference<ReaperPool>();

  private static final ThreadFactory THREAD_FACTORY = ConfigurableThreadFactory.create("DBConnectionManager.checkPool", true, true);

  private final ScheduledExecutorService _executor;
  private final ConcurrentHashSet<ReaperTask> _reaperTasks;

  private ReaperPool() {
    _reaperTasks = new ConcurrentHashSet<ReaperTask>();
    _executor = Executors.newScheduledThreadPool(1, THREAD_FACTORY);
  }

  static void addTask(final ReaperTask task) {
    // Each failed attempt has cleared INSTANCE, so the next getInstance creates a new pool.
    while (!getInstance().doAddTask(task)) {
      // try until success
    }
  }

  private static ReaperPool getInstance() {
    while (true) {
      ReaperPool reaperPool = INSTANCE.get();
      if (reaperPool != null) {
        return reaperPool;
      }
      reaperPool = new ReaperPool();
      if (INSTANCE.compareAndSet(null, reaperPool)) {
        return reaperPool;
      } else {
        // Another thread installed its pool first, so this unused one is shut down and the next
        // pass returns the winner.
        reaperPool.shutdown();
      }
    }
  }

  private boolean doAddTask(final ReaperTask task) {
    // A task that is already registered returns true without a second init.
    if (_reaperTasks.add(task)) {
      // Every new task checks under the monitor that removeTask has not shut the executor down in
      // the meantime; if it has, the task withdraws itself.
      synchronized (this) {
        if (_executor.isShutdown()) {
          _reaperTasks.remove(task);
          INSTANCE.compareAndSet(this, null);
          return false;
        }
      }
      task.init(this);
    }
    return true;
  }

  public void removeTask(final ReaperTask task) {
    if (_reaperTasks.remove(task) && _reaperTasks.size() == 0) {
      synchronized (this) {
        // The size is checked again under the monitor because a concurrent add may register a task
        // between the first check and the lock.
        if (_reaperTasks.size() == 0) {
          _executor.shutdownNow();
        }
      }
    }
  }

  private void shutdown() {
    synchronized (this) {
      assert _reaperTasks.size() == 0 : "found " + _reaperTasks.size() + " active tasks";
      _executor.shutdownNow();
    }
  }

  public void schedule(final ReaperTask reaperTask, final long delayInMillis) {
    _executor.schedule(reaperTask, delayInMillis, TimeUnit.MILLISECONDS);
  }
}
