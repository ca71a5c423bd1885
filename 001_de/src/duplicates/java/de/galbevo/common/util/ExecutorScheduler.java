package de.galbevo.common.util;

import de.galbevo.common.ConfigurableThreadFactory;
import de.galbevo.common.base.control.Scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

/**
 * pluggable scheduler by making use of an {@link java.util.concurrent.ExecutorService} and {@link java.util.concurrent.ScheduledExecutorService}.
 * Execution of the {@link Scheduler.Command} is fulfilled by the {@link ExecutorService} while scheduling of command execution is
 * made by {@link ScheduledExecutorService}.
 */
public class ExecutorScheduler implements Scheduler {

  private final ExecutorService _executor;
  private final ScheduledExecutorService _scheduler;

  public ExecutorScheduler() {
    this("ExecutorScheduler");
  }

  /**
   * creates a new instance with a name which is used as prefix for the threads names.
   * the resulting scheduler uses threads at the core size of <code>4</code> and maximal size of <code>8</code>. its queue size is limited to <code>1</code>
   * @param name
   */
  public ExecutorScheduler(String name) {
    // Default keep-alive of 60000 + 5000 = 65000 ms lets idle threads above the core size of 4
    // linger just over a minute before they end.
    this(name, 4, 8, 60000 + 5000L);
  }

  /**
   * creates a new instance: internal executor and scheduler are created with the configurable thread factory
   * @param name the thread names prefix
   * @param coreSize the core size of the executors threads
   * @param maxSize the maximal size of the executors threads
   * @param keepAlive the keep alive time for threads in queue
   */
  public ExecutorScheduler(String name, int coreSize, int maxSize, long keepAlive) {
    // Work threads and the delay thread come from separate factories with the "-scheduled" suffix
    // on the latter, so thread dumps tell them apart; the work queue capacity passed here is 1.
    _executor = new ExecuteFirstThreadPoolExecutor(coreSize, maxSize, keepAlive, MILLISECONDS, 1, ConfigurableThreadFactory.create(name, true, true));
    // A single scheduler thread only hands commands to _executor, so a slow command never holds up
    // the timing of others.
    _scheduler = new ScheduledThreadPoolExecutor(1, ConfigurableThreadFactory.create(name + "-scheduled", true, false));
  }

  public Task repeat(long delay, Command command) {
    // Period equals the initial delay; each tick only submits to _executor, so runs can overlap
    // when a command takes longer than the period.
    return new FutureTask(_scheduler.scheduleAtFixedRate(new ScheduleCommand(command), delay, delay, MILLISECONDS));
  }

  @Override
  public Task schedule(long delay, Command command) {
    // A zero delay skips the scheduler thread and submits straight to the executor; any other
    // value, negative included, goes through the scheduler.
    if (delay == 0) {
      return new FutureTask(_executor.submit(new ExecuteCommand(command)));
    }
    return new FutureTask(_scheduler.schedule(new ScheduleCommand(command), delay, MILLISECONDS));
  }

  @Override
  public void shutDown() {
    // Both pools are only asked to stop; running commands finish and nothing here waits for them.
    _executor.shutdown();
    _scheduler.shutdown();
  }

  /**
   * Runs on the scheduler thread and forwards the command to _executor, keeping the real work off
   * that single thread.
   */
  private class ScheduleCommand implements Runnable {

    private final Command _command;

    private ScheduleCommand(Command command) {
      _command = command;
    }

    @Override
    public void run() {
      // A rejected run is skipped, so the periodic schedule continues.
      try {
        _executor.submit(new ExecuteCommand(_command));
      } catch (RejectedExecutionException e) {
        // skip this run; the next period tries again
      }
    }
  }


  private static class ExecuteCommand implements Runnable {

    private final Command _command;

    private ExecuteCommand(Command command) {
      _command = command;
    }

    @Override
    public void run() {
      _command.execute();
    }
  }

  private static class FutureTask implements Task {

    /**
     * Set to null after cancel so a second cancel does nothing and isDone reports true.
     */
    private Future<?> _future;

    private FutureTask(Future<?> future) {
      _future = future;
    }

    public void cancel() {
      if (_future != null) {
        // Interrupts the command if it is running; for scheduled work this cancels the delay step,
        // not a command already forwarded to _executor.
        _future.cancel(true);
        _future = null;
      }
    }

    public boolean isDone() {
      // Null counts as done because the task was cancelled here before.
      return _future == null || _future.isDone() || _future.isCancelled();
    }
  }
}
