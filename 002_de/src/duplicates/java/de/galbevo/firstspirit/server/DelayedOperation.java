package de.galbevo.firstspirit.server;

import de.galbevo.firstspirit.manager.ExecutionManager;

import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Executes a given {@link Runnable} with a delay if it was {@linkplain #request()}ed.<br>
 * This is especially useful for cleanup operations after a big amount of small operations where it would
 * be inefficient to do the cleanup once per small operation. With this helper class the cleanup {@link Runnable}
 * is executed only once after a given delay after {@linkplain #request() being requested}.
 */
public class DelayedOperation
{
  private final Runnable _operation;
  private final Scheduler _scheduler;
  private final long _delayInMillis;
  private final AtomicLong _lastExecutionTime;
  private final AtomicBoolean _isScheduled;
  private final AtomicInteger _running;

  public DelayedOperation(Runnable operation, ManagerProvider host, long delay, TimeUnit delayUnit)
  {
    this(new ExecutionManagerScheduler(host), operation, delay, delayUnit);
  }

  public DelayedOperation(Scheduler scheduler, Runnable operation, long delay, TimeUnit delayUnit)
  {
    _operation = operation;
    _scheduler = scheduler;
    // Converting to milliseconds truncates, so a delay below 1 ms, for example 500 microseconds,
    // turns into 0 and is rejected.
    _delayInMillis = TimeUnit.MILLISECONDS.convert(delay, delayUnit);
    if (_delayInMillis <= 0)
    {
      throw new IllegalArgumentException("delay (" + delay + ") must be greater than 0!");
    }

    _lastExecutionTime = new AtomicLong();
    _isScheduled = new AtomicBoolean(false);
    _running = new AtomicInteger(0);
  }

  /**
   * Registers the {@link Runnable} of this instance to be executed after a delay.<br>
   * The {@link Runnable} is {@linkplain DelayedOperation#DelayedOperation(Runnable, ManagerProvider, long, TimeUnit) the task given to the constructor}.<br>
   * Please note: If a delayed execution is already scheduled by an {@linkplain DelayedOperation#request() earlier request}, no second execution is scheduled.
   *
   * @see #request()
   * @see #doNow()
   * @see #doNowIfRequested()
   */
  public void request()
  {
    // Only the caller that flips the flag from false to true schedules, so a burst of requests
    // leads to a single scheduled run.
    if (_isScheduled.compareAndSet(false, true))
    {
      scheduleOperation();
    }
  }

  /**
   * Executes the {@link Runnable} of this instance immediately.
   * After this call, already triggered delayed executions won't have an effect anymore.
   *
   * @see #request()
   * @see #doNowIfRequested()
   */
  public void doNow()
  {
    executeOperation(System.nanoTime());
  }

  /**
   * Executes the {@link Runnable} of this instance immediately if it was already {@link #request() requested} or
   * while it's running.
   *
   * @see #request()
   * @see #doNow()
   */
  public void doNowIfRequested()
  {
    // Requests that come in while a run is in progress also count, so the operation runs again and
    // picks up their changes.
    if (_isScheduled.get() || _running.get() > 0)
    {
      executeOperation(System.nanoTime());
    }
  }

  /**
   * Cancels this instance. After this, executions requested before this call will be skipped.
   * Please note: Already started executions won't be canceled (executions where the {@link Runnable} is running right now).
   */
  public void cancel()
  {
    // Just set the last run time to now
    _lastExecutionTime.set(System.nanoTime());
  }

  /**
   * Schedules the right moment to execute the {@link Runnable} of this instance.
   */
  private void scheduleOperation()
  {
    // The task records its request time when it is created here, not when it runs.
    _scheduler.schedule(new ScheduledExecution(), new Date(System.currentTimeMillis() + _delayInMillis));
  }

  /**
   * Executes the operation of this instance that was requested with a given {@link System#nanoTime()} request time.<br>
   * Each following call to this method with an older {@link System#nanoTime()} request time than the last execution
   * time will be skipped.
   *
   * @param requestTime the {@link System#nanoTime()} of the time this execution was requested.
   */
  private void executeOperation(long requestTime)
  {
    try
    {
      _running.incrementAndGet();
      // The flag is cleared before the run, so a request made during the run schedules a new
      // execution.
      _isScheduled.set(false);

      // get the last execution time
      long lastExecTime = _lastExecutionTime.get();

      // check if requestTime is after the last execution time
      // if not, the operation was already done in another request
      if (lastExecTime - requestTime < 0L)
      {
        // lock the operation for this instance
        synchronized (_operation)
        {
          // and check for race conditions before the lock
          if (_lastExecutionTime.compareAndSet(lastExecTime, System.nanoTime()))
          {
            // _operation has not been invoked since requestTime, so invoke it now
            _operation.run();
          }
        }
      }
    }
    finally
    {
      // we are now done with this execution and no longer running this operation
      _running.decrementAndGet();
    }
  }

  public interface Scheduler
  {
    ScheduledFuture<?> schedule(Runnable runnable, Date when);
  }

  private static class ExecutionManagerScheduler implements Scheduler
  {
    private final ManagerProvider _host;

    private ExecutionManagerScheduler(ManagerProvider host)
    {
      _host = host;
    }

    @Override
    public ScheduledFuture<?> schedule(Runnable runnable, Date when)
    {
      return _host.getManager(ExecutionManager.class)
                  .schedule(runnable, "DelayedOperation:" + runnable.toString(), when);
    }
  }

  /**
   * Helper class to schedule this instance
   */
  private class ScheduledExecution implements Runnable
  {
    private final long _requestTime;

    ScheduledExecution()
    {
      // get the current system time and save it as request time
      // so other executions before this can be discarded
      _requestTime = System.nanoTime();
    }

    @Override
    public void run()
    {
      // execute the operation with the request time of this instance
      executeOperation(_requestTime);
    }

    @Override
    public String toString()
    {
      return getClass().getSimpleName() + "[operation=" + _operation + ']';
    }
  }
}
