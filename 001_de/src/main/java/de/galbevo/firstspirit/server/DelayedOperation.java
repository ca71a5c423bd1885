package de.galbevo.firstspirit.server;

import de.galbevo.firstspirit.manager.ExecutionManager;

import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <p>Helper class to postpone the execution of an operation for a given delay period.</p>
 * <p>Requests made while an execution is already scheduled don't schedule another one.</p>
 */
public class DelayedOperation {
  private final Runnable _operation;
  private final Scheduler _scheduler;
  private final long _delayInMillis;
  private final AtomicLong _lastExecutionTime;
  private final AtomicBoolean _isScheduled;
  private final AtomicInteger _running;

  /**
   * Creates a DelayedOperation with a given delay period for the operation.
   *
   * @param operation  instance of the operation
   * @param manager    the manager host
   * @param delay      the requested delay value
   * @param delayUnit  the time unit of the delay parameter
   * @see de.galbevo.firstspirit.manager.ExecutionManager
   */
  public DelayedOperation(final Runnable operation, final ManagerProvider manager, final long delay, final TimeUnit delayUnit) {
    // Real delays go through the ExecutionManager of the given provider.
    this(new ExecutionManagerScheduler(manager), operation, delay, delayUnit);
  }

  /**
   * Creates a DelayedOperation with a given delay period for the operation.
   *
   * @param scheduler  Scheduler
   * @param operation  instance of the operation
   * @param delay      the requested delay value
   * @param delayUnit  the time unit of the delay parameter
   */
  public DelayedOperation(final Scheduler scheduler, final Runnable operation, final long delay, final TimeUnit delayUnit) {
    _operation = operation;
    _scheduler = scheduler;
    // Sub-millisecond delays truncate to 0 and are rejected, e.g. 500 microseconds.
    _delayInMillis = TimeUnit.MILLISECONDS.convert(delay, delayUnit);
    if (_delayInMillis <= 0) {
      throw new IllegalArgumentException("delay (" + delay + ") must be greater than 0!");
    }
    _lastExecutionTime = new AtomicLong();
    _isScheduled = new AtomicBoolean(false);
    _running = new AtomicInteger(0);
  }

  /**
   * Schedules the operation with a given delay
   */
  public void request() {
    // Only the caller that flips the flag schedules, so a burst of requests gives one scheduled
    // run.
    if (_isScheduled.compareAndSet(false, true)) {
      scheduleOperation();
    }
  }

  /**
   * Executes the operation immediately
   */
  public void doNow() {
    // Runs unless another run has started since now.
    executeOperation(System.nanoTime());
  }

  /**
   * Executes the operation immediately if there is at least one open request
   */
  public void doNowIfRequested() {
    if (_isScheduled.get() || _running.get() > 0) {
      executeOperation(System.nanoTime());
    }
  }

  /**
   * Skips scheduled executions that were requested before this call.
   */
  public void cancel() {
    // Pending executions whose request time is before this call see a later last-execution time
    // and skip.
    _lastExecutionTime.set(System.nanoTime());
  }


  private void scheduleOperation() {
    _scheduler.schedule(new ScheduledExecution(),
        new Date(System.currentTimeMillis() + _delayInMillis));
  }


  private void executeOperation(final long requestTime) {
    // Wenn die Laufzeit gesetzt ist und groesser ist als die Startzeit des Requests
    // wurde schon nach dem Request der Lauf beendet
    // Auch ein zweites Feuern der Operation bei mehr als einem Request wird vermieden
    try {
      _running.incrementAndGet();
      _isScheduled.set(false);
      final long lastExecTime = _lastExecutionTime.get();
      // Subtraction, not a direct compare, since nanoTime values may wrap; true only if no run
      // began after the request.
      if (lastExecTime - requestTime < 0) {
        // Serializes runs; the compareAndSet lets only one of several waiting callers for the same
        // request window run.
        synchronized (_operation) {
          // Wenn nach dieser Abfrage noch mal ein Fork stattfindet, wird das an der Stelle
          // erkannt
          if (_lastExecutionTime.compareAndSet(lastExecTime, System.nanoTime())) {
            _operation.run();
          }
        }
      }
    } finally {
      _running.decrementAndGet();
    }
  }


  /**
   * Delegate for scheduling the task.
   */
  public interface Scheduler {

    /**
     * Schedules the task.
     *
     * @param runnable the task to be executed
     * @param when     the point in time to be executed
     * @return the scheduled future
     */
    ScheduledFuture<?> schedule(Runnable runnable, Date when);
  }

  /**
   * Default Scheduler implementation using the manager host.
   */
  private static class ExecutionManagerScheduler implements Scheduler {
    private final ManagerProvider _host;

    private ExecutionManagerScheduler(final ManagerProvider host) {
      _host = host;
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable task, final Date when) {
      return _host.getManager(ExecutionManager.class)
          .schedule(task,
              "DelayedOperation:" + task.toString(),
              when);
    }
  }


  private class ScheduledExecution implements Runnable {
    /**
     * Captured at scheduling, so a run started after the request makes this execution a no-op.
     */
    final private long _requestTime = System.nanoTime();

    @Override
    public void run() {
      executeOperation(_requestTime);
    }


    @Override
    public String toString() {
      return getClass().getSimpleName() + '['
          + "operation=" + _operation
          + ']';
    }
  }

}
