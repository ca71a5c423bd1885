package de.galbevo.firstspirit.manager;

import de.galbevo.common.PublicManager;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;

/**
 * Submit simple tasks for execution at different times and different queues.
 * The execution results shall be retrieved using {@link java.util.concurrent.Future}s.
 */
@PublicManager
public interface ExecutionManager
{
  /**
   * NAME is the key used to look up this manager.
   */
  String NAME = "ExecutionManager";

  /**
   * Creates a new Queue or retrieves one from the queue prototype. That queue
   * shall be considered valid until destroyed.
   *
   * @param name The name of the Queue to be used as a lookup for retrieval.
   * @param queue The queue prototype to use.
   * @return The {@link Queue} the manager uses for execution.
   */
  Queue createQueue(String name, Queue queue);


  /**
   * Destroys the Queue.
   *
   * @param queue The queue to destroy.
   * @param forceShutdown The shutdown mechanism to use.
   * @return Whether destruction was successful.
   */
  boolean destroyQueue(Queue queue, Shutdown forceShutdown);

  /**
   * Executes the task asynchronously.
   *
   * @param task The task to execute.
   * @param name The name of the task for identification.
   *
   * @return The Future to retrieve the result from.
   */
  Future<?> execute(Runnable task, String name);

  /**
   * Executes the task asynchronously utilitizing the given queue.
   *
   * @param task The task to execute.
   * @param name The name of the task for identification.
   *
   * @return The Future to retrieve the result from.
   */
  Future<?> execute(Runnable task, String name, Queue queue);

  /**
   * Executes the task asynchronously and records the result of the computation.
   *
   * @param task The task to execute.
   * @param name The name of the task for identification.
   *
   * @return The Future to retrieve the result from.
   */
  <T> Future<T> execute(Callable<T> task, String name);

  /**
   * Executes the task asynchronously utilitizing the given queue and records the result of the calculation.
   *
   * @param task The task to execute.
   * @param name The name of the task for identification.
   *
   * @return The Future to retrieve the result from.
   */
  <T> Future<T> execute(Callable<T> task, String name, Queue queue);

  /**
   * Schedules the task to run at a certian time of day.
   *
   * @param task       The task to execute.
   * @param name       The name of the task for identification or a pattern
   *                   '&lt;schedulerobject&gt;'.
   * @param executiontime The time to execute the task at.
   *
   * @return The a {@link java.util.concurrent.ScheduledFuture} allowing to retrieve the
   *         execution status of the task or to cancel it.
   */
  ScheduledFuture<?> schedule(Runnable task, String name, Date executiontime);

  /**
   * Schedules the task to run at a certian time of day and return a result.
   *
   * @param task       The task to execute.
   * @param name       The name of the task for identification or a pattern
   *                   '&lt;schedulerobject&gt;'.
   * @param executiontime The time to execute the task at.
   *
   * @return The a {@link java.util.concurrent.ScheduledFuture} allowing to retrieve the
   *         execution status of the task or to cancel it.
   */
  <T> ScheduledFuture<T> schedule(Callable<T> task, String name, Date executiontime);

  /**
   * Schedules the task for fixed-rate execution.
   *
   * @param task   The task to execute.
   * @param name   The name of the task for identification or a pattern
   *               '&lt;schedulerobject&gt;'.
   * @param period The period between initiation of tasks.
   *
   * @return The a {@link java.util.concurrent.ScheduledFuture} allowing to retrieve the
   *         execution status of the task or to cancel it.
   */
  ScheduledFuture<?> scheduleAtFixedRate(Runnable task, String name, long period);

  /**
   * Schedules the task for fixed-rate execution.
   *
   * @param task         The task to execute.
   * @param name         The name of the task for identification or a pattern
   *                     '&lt;schedulerobject&gt;'.
   * @param initialDelay The delay before calling the first time.
   * @param period       The period between initiation of tasks.
   *
   * @return The a {@link java.util.concurrent.ScheduledFuture} allowing to retrieve the
   *         execution status of the task or to cancel it.
   */
  ScheduledFuture<?> scheduleAtFixedRate(Runnable task, String name, long initialDelay, long period);

  /**
   * Select the mechanism for the shutdown.
   *
   * @see java.util.concurrent.ExecutorService#shutdownNow()
   * @see java.util.concurrent.ExecutorService#shutdown()
   */
  enum Shutdown
  {
    /**
     * SHUTDOWN_NOW corresponds to ExecutorService.shutdownNow and interrupts running tasks.
     */
    SHUTDOWN_NOW,

    /**
     * SHUTDOWN corresponds to ExecutorService.shutdown, which lets queued tasks finish.
     */
    SHUTDOWN
  }

  /**
   * The queue prototypes to use. These queues shall be used for any simple execution requests.
   */
  public interface Queue extends Serializable
  {
    /**
     * Serial execution.
     */
    Queue SERIAL = new Queue()
    {
      // The returned name matches the constant's own name.
      @Override
      public String getName() { return "SERIAL"; }
      // A built-in queue is its own prototype; createQueue uses the prototype to derive new
      // queues.
      @Override
      public Queue getPrototype()
      {
        return this;
      }
      @Override
      public String toString() { return "Queue[SERIAL]"; }
    };

    /**
     * Low priority tasks.
     */
    Queue LOW = new Queue()
    {
      @Override
      public String getName() { return "LOW"; }
      @Override
      public Queue getPrototype()
      {
        return this;
      }
      @Override
      public String toString() { return "Queue[LOW]"; }
    };

    /**
     * Default queue for tasks.
     */
    Queue DEFAULT = new Queue()
    {
      @Override
      public String getName() { return "DEFAULT"; }
      @Override
      public Queue getPrototype()
      {
        return this;
      }
      @Override
      public String toString() { return "Queue[DEFAULT]"; }
    };

    /**
     * Bounded queue for tasks.
     */
    Queue BOUNDED = new Queue()
    {
      @Override
      public String getName() { return "BOUNDED"; }
      @Override
      public Queue getPrototype()
      {
        return this;
      }
      @Override
      public String toString() { return "Queue[BOUNDED]"; }
    };

    /**
     * High priority tasks.
     */
    Queue HIGH = new Queue()
    {
      @Override
      public String getName() { return "HIGH"; }
      @Override
      public Queue getPrototype()
      {
        return this;
      }
      @Override
      public String toString() { return "Queue[HIGH]"; }
    };

    /**
     * The name identifies the queue kind.
     */
    String getName();

    /**
     * Returns the built-in queue this one is derived from; the built-in queues return themselves.
     */
    Queue getPrototype();
  }
}
