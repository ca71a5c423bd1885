package de.galbevo.common.util;

import de.galbevo.common.base.Logging;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class BoundedExecutorService<T extends PausableThreadPoolExecutor> extends AbstractExecutorService
    implements PausableExecutorService {

  private static final Class<?> LOGGER = BoundedExecutorService.class;

  /**
   * Selects what execute does when the queue cannot take another task.
   */
  public enum RejectionStrategy {
    /**
     * The task will be added to the queue. If the queue is full the caller may block until slots of the queue get available. As soon as the
     * next task gets executed the 'blocking caller' can add his task too.
     */
    BLOCK,

    /**
     * The task is added to the queue; the caller then submits the oldest queued task and waits until it has been executed.
     */
    EXECUTE,

    /**
     * The caller gets an {@link RejectedExecutionException}
     */
    REJECT
  }

  /**
   * Special values for blocking queue sizes
   */
  public static final int UNBOUNDED_QUEUE = -1;   // -> only limited by amount of threads
  /**
   * With no queue, the rejection strategy applies once the running tasks reach maxRunning.
   */
  public static final int DISABLED_QUEUE = 0;    // -> rejection strategy is always used

  /**
   * The executor service which actually processes the commands
   */
  private final T _executorService;

  /**
   * The capacity for the bounded executor.
   */
  private final int _capacity;

  /**
   * The task queue
   */
  private final Queue<Runnable> _tasks;

  /**
   * Counter for the current running tasks
   */
  private final AtomicInteger _runningTasks;

  /**
   * The max number of tasks to run next to the 'pause-thread' which not increases the running tasks count
   */
  private final AtomicInteger _maxRunning;

  /**
   * The handler to be used, if a new task cannot be added to the queue
   */
  private final RejectionHandler<Runnable> _rejectionHandler;

  /**
   * State variable
   */
  private boolean _shutdown;

  /**
   * Creates a new {@link BoundedExecutorService}.
   * The 'unlimited' (int.MAX) of the executorService will be used to e able to 'unpause' a blocked running task with 'pause'.
   * As much as the '_maxRunning' limit will allow new threads to fire using the {@link PausableThreadPoolExecutor}.
   * <br>
   * By using an unbounded queue QUEUE_UNLIMITED the thread-pool will only fire {@link #_maxRunning} threads in parallel. The 'pause' method
   * is used to to increase the max running threads allowed. If a 'unpause' is needed then the max running limit is decremented and the max
   * pool size of the executorService will be decremented
   *
   * @param executorService The executor service
   * @param maxRunning      Max number of parallel threads allowed
   */
  public BoundedExecutorService(final T executorService, final int maxRunning) {
    this(executorService, maxRunning, UNBOUNDED_QUEUE);
  }

  /**
   * Creates a new {@link BoundedExecutorService}
   * The 'unlimited' (int.MAX) of the executorService will be used to e able to 'unpause' a blocked running task with 'pause'.
   * As much as the '_maxRunning' limit will allow new threads to fire using the {@link PausableThreadPoolExecutor}.
   * The default {@link RejectionStrategy} used is {@link RejectionStrategy#REJECT}
   *
   * @param executorService The executor service
   * @param maxRunning      Max number of parallel threads allowed
   * @param capacity        The max size of the queue. If {@link #DISABLED_QUEUE} no tasks will be queued by the executorService
   */
  public BoundedExecutorService(final T executorService, final int maxRunning, final int capacity) {
    this(executorService, maxRunning, capacity, RejectionStrategy.REJECT);
  }

  /**
   * Creates a new {@link BoundedExecutorService}.
   * The 'unlimited' (int.MAX) of the executorService will be used to e able to 'unpause' a blocked running task with 'pause'.
   * As much as the '_maxRunning' limit will allow new threads to fire using the {@link PausableThreadPoolExecutor}.
   *
   * @param executorService   The executor service
   * @param maxRunning        Max number of parallel threads allowed
   * @param capacity          The max size of the queue. If {@link #DISABLED_QUEUE} no tasks will be queued by the executorService
   * @param rejectionStrategy The {@link RejectionStrategy} to be used, if a new task cannot be added to the queue
   */
  public BoundedExecutorService(final T executorService, final int maxRunning, final int capacity, final RejectionStrategy rejectionStrategy) {
    this._executorService = executorService;
    _maxRunning = new AtomicInteger(maxRunning);
    _rejectionHandler = createRejectionHandler(rejectionStrategy);
    // _capacity caps running tasks plus queued tasks together.
    if (capacity == UNBOUNDED_QUEUE) {
      _capacity = Integer.MAX_VALUE;
      _tasks = new ConcurrentLinkedQueue<Runnable>();
    } else if (capacity == DISABLED_QUEUE) {
      // A one-slot queue is still created so a task has somewhere to wait until executeOnDemand
      // hands it over.
      _capacity = maxRunning;
      _tasks = new LinkedBlockingQueue<Runnable>(1);
    } else {
      // For example, maxRunning 4 and capacity 10 allow 14 tasks in total, 10 of them queued.
      _capacity = capacity + maxRunning;
      _tasks = new LinkedBlockingQueue<Runnable>(capacity);
    }
    _runningTasks = new AtomicInteger();
  }

  protected RejectionHandler<Runnable> createRejectionHandler(final RejectionStrategy rejectionStrategy) {
    switch (rejectionStrategy) {
      case BLOCK:
        return new BlockPolicy();
      case EXECUTE:
        return new ExecuteOldestPolicy();
      case REJECT:
        return new RejectPolicy();
    }
    throw new IllegalArgumentException("unknown rejection strategy: " + rejectionStrategy);
  }

  /**
   * @return The number of active tasks running within the executorService
   */
  public int getActiveCount() {
    return _runningTasks.get();
  }

  /**
   * @return The number of tasks in the queue.
   */
  public int getQueueSize() {
    return _tasks.size();
  }

  public T getExecutorService() {
    return _executorService;
  }

  @Override
  public void shutdown() {
    // Running tasks are left alone, and later execute calls are not refused by this flag.
    _tasks.clear();
    _shutdown = true;
  }

  @Override
  public List<Runnable> shutdownNow() {
    final List<Runnable> result = new ArrayList<Runnable>(_tasks);
    _tasks.clear();
    _shutdown = true;
    return result;
  }

  public int getMaxRunning() {
    return _maxRunning.get();
  }

  public int getCapacity() {
    return _capacity;
  }

  @Override
  public boolean isShutdown() {
    return _shutdown;
  }

  @Override
  public boolean isTerminated() {
    // Termination is reported as soon as shutdown is called, whether or not running tasks have
    // ended.
    return _shutdown;
  }

  @Override
  public boolean awaitTermination(final long timeout, final TimeUnit unit) throws InterruptedException {
    return true;
  }

  @Override
  public void execute(final Runnable command) {
    final RunnableWrapper wrappedCommand = new RunnableWrapper(command);
    boolean repeat;
    do {
      // Both checks are needed: the total count keeps the cap, and offer can still fail when the
      // bounded queue is full.
      if (_runningTasks.get() + _tasks.size() < _capacity && _tasks.offer(wrappedCommand)) {
        // the command has been added to the queue
        repeat = false;
      } else {
        // the task queue is full, use the rejection handler to decide what to do
        repeat = !_rejectionHandler.rejected(wrappedCommand, _tasks);
      }
    } while (repeat);
    // Queuing alone runs nothing; a task starts only once it is drained here or when another task
    // finishes.
    executeOnDemand();
  }

  /**
   * Determines if a condition is fulfilled to get a new object from the queue as an new task for the executorService.
   * The count of running tasks will be increased.
   */
  private void executeOnDemand() {
    boolean repeat;
    do {
      repeat = false;
      final int runningTasks = _runningTasks.get();
      if (runningTasks < _maxRunning.get() && !_tasks.isEmpty()) {
        // The slot is reserved by compare-and-set before polling, so concurrent callers never
        // exceed _maxRunning.
        if (_runningTasks.compareAndSet(runningTasks, runningTasks + 1)) {
          final Runnable task = _tasks.poll();
          if (task != null) {
            _submit(task);
          } else {
            // Another thread emptied the queue after the isEmpty check, so the reserved slot is
            // given back.
            _runningTasks.decrementAndGet();
          }
        } else {
          // Another thread changed the count; the limit is checked again with the fresh value.
          repeat = true;
        }
      }
    } while (repeat);
  }

  /**
   * Takes the next task from the queue, increases the amount of running tasks and submits the new call to the executorService.
   *
   * @return Future returned by the executerService or null if no more tasks are enqueued.
   */
  private Future<?> submitNext() {
    final Runnable task = _tasks.poll();
    if (task != null) {
      // Unlike executeOnDemand, this counts the task without checking _maxRunning, so the running
      // count can briefly go above it.
      _runningTasks.incrementAndGet();
      return _submit(task);
    }
    return null;
  }

  /**
   * Simply submits the task to the executorService.
   * @param command the task to submit
   * @return the resulting future from the base executor
   */
  private Future<?> _submit(final Runnable command) {
    return _executorService.submit(command);
  }

  /**
   * called when a task is done.
   */
  void finish() {
    // Called from the wrapper's finally block, so a task that throws still frees its slot and lets
    // the next queued task start.
    _runningTasks.decrementAndGet();
    executeOnDemand();
  }

  @Override
  public void pause() {
    _executorService.pause();
  }

  @Override
  public void unpause() {
    _executorService.unpause();
  }

  @Override
  public String dumpState() {
    return getClass().getSimpleName() + "{"
        + "activeCount=" + _runningTasks.get()
        + ",queueSize=" + getQueueSize()
        + ",maxRunning=" + getMaxRunning()
        + ",tasks=" + _tasks
        + '}';
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////

  private class RunnableWrapper implements Runnable, Suspendable {
    private final Runnable _runnable;

    private RunnableWrapper(final Runnable runnable) {
      _runnable = runnable;
    }

    @Override
    public void run() {
      try {
        SuspendableThread.setCurrentSuspendable(this);
        // Clears any interrupt flag left on a pooled thread by an earlier task before the new task
        // runs.
        SuspendableThread.interrupted();
        _runnable.run();
      } finally {
        SuspendableThread.clearCurrentSuspendable();
        finish();
      }
    }

    @Override
    public void onSuspend() {
      // While a task waits, its slot is lent out so that another queued task can run; the waiting
      // task itself could otherwise hold up the pool.
      incrementPoolSize();
      executeOnDemand();
    }

    @Override
    public void onResume() {
      decrementPoolSize();

      // onResume gives the lent slot back and restores an interrupt that arrived during the wait.
      if (Logging.isTraceEnabled(LOGGER)) {
        Logging.logTrace("resume this: " + Thread.currentThread(), LOGGER);
      }

      // if this thread was interrupted while suspended...
      if (SuspendableThread.interrupted()) {
        Logging.logInfo("thread is interrupted: " + Thread.currentThread(), LOGGER);
        // ...re-interrupt it
        Thread.currentThread().interrupt();
      }
    }

    /**
     * This method increments the maximum number of available rooms for threads.
     */
    private void incrementPoolSize() {
      _maxRunning.incrementAndGet();
      // A pool already at Integer.MAX_VALUE is left alone, because adding one would overflow.
      if (_executorService.getMaximumPoolSize() != Integer.MAX_VALUE) {
        // Locking the executor makes the read and the write of the pool size one step.
        synchronized (_executorService) {
          final int newSize = _executorService.getMaximumPoolSize() + 1;
          _executorService.setMaximumPoolSize(newSize);
          if (Logging.isTraceEnabled(LOGGER)) {
            Logging.logTrace("inc maxRunning to " + _maxRunning + " and max-pool-size to " + newSize, LOGGER);
          }
        }
      } else {
        if (Logging.isTraceEnabled(LOGGER)) {
          Logging.logTrace("inc maxRunning to " + _maxRunning, LOGGER);
        }
      }
    }

    /**
     * This method decrements the maximum number of available rooms for threads.
     */
    private void decrementPoolSize() {
      _maxRunning.decrementAndGet();
      if (_executorService.getMaximumPoolSize() != Integer.MAX_VALUE) {
        synchronized (_executorService) {
          // The flag is read before resizing so that only an interrupt caused by shrinking the
          // pool is cleared.
          final boolean interrupted = Thread.currentThread().isInterrupted();
          final int newSize = _executorService.getMaximumPoolSize() - 1;
          _executorService.setMaximumPoolSize(newSize);
          if (Logging.isTraceEnabled(LOGGER)) {
            Logging.logTrace("dec maxRunning to " + _maxRunning + " and max-pool-size to " + newSize, LOGGER);
          }
          // if the thread was not interrupted before,
          // but due to the pool resize some interruption flag has been set,
          // we clear the flag
          if (!interrupted) {
            SuspendableThread.interrupted();
          }
        }
      } else {
        if (Logging.isTraceEnabled(LOGGER)) {
          Logging.logTrace("dec maxRunning to " + _maxRunning, LOGGER);
        }
      }
    }

    @Override
    public String toString() {
      return _runnable.toString();
    }
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * The rejection handler is called as soon as a command cannot be scheduled to the thread pool
   */
  public interface RejectionHandler<T extends Runnable> {
    /**
     * Called when a command cannot be scheduled to the thread pool
     *
     * @param command The command affected
     * @param queue   The current task queue, where the command was not be added
     *
     * @return 'true' if the command has been handled, 'false' if a new try should be done.
     */
    boolean rejected(T command, final Queue<T> queue);
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////

  private static class RejectPolicy implements RejectionHandler<Runnable> {
    @Override
    public boolean rejected(final Runnable command, final Queue<Runnable> queue) {
      if (Logging.isTraceEnabled(LOGGER)) {
        Logging.logTrace("queue capacity exceeded, reject " + command, LOGGER);
      }
      // A REJECT strategy always throws, so execute never loops again.
      throw new RejectedExecutionException();
    }
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////

  private static abstract class SuspendablePolicy implements RejectionHandler<Runnable> {

    protected void suspend() {
      final Thread thread = Thread.currentThread();
      // Suspend and resume hooks run only when the calling thread itself implements Suspendable.
      if (thread instanceof Suspendable) {
        ((Suspendable) thread).onSuspend();
      }
    }

    protected void resume() {
      final Thread thread = Thread.currentThread();
      if (thread instanceof Suspendable) {
        ((Suspendable) thread).onResume();
      }
    }
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////

  private static class BlockPolicy extends SuspendablePolicy {

    private BlockPolicy() {
    }

    @Override
    public boolean rejected(final Runnable command, final Queue<Runnable> queue) {
      try {
        try {
          if (Logging.isTraceEnabled(LOGGER)) {
            Logging.logTrace("queue capacity exceeded, wait for queue...", LOGGER);
          }

          suspend();

          // put waits for space; a plain queue is unbounded here, so offer always succeeds.
          if (queue instanceof BlockingQueue) {
            ((BlockingQueue<Runnable>) queue).put(command);
          } else {
            queue.offer(command);
          }
          // Returning true ends the retry loop in execute even though the capacity check was
          // skipped.
          return true; // command available
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          // The interrupt is restored before the exception is wrapped, so callers can still see
          // it.
          throw new IllegalStateException(e);
        }
      } finally {
        // Runs even on failure so the lent pool slot is always given back.
        this.resume();
      }
    }
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////

  public class ExecuteOldestPolicy extends SuspendablePolicy {

    @Override
    public boolean rejected(final Runnable command, final Queue<Runnable> queue) {
      if (Logging.isTraceEnabled(LOGGER)) {
        Logging.logTrace("queue capacity exceeded, execute inline " + command, LOGGER);
      }
      try {
        try {
          this.suspend();
          // The new task goes to the tail; the task taken next is the oldest one in the queue, not
          // necessarily this one.
          final boolean queued = queue.offer(command);

          final Future<?> future = submitNext();
          final boolean added = queued || queue.offer(command);
          if (future != null) {
            if (Logging.isTraceEnabled(LOGGER)) {
              Logging.logTrace("wait for " + command + "...", LOGGER);
            }
            // The caller waits for that oldest task to finish, which slows down whoever is
            // submitting.
            future.get();
            if (Logging.isTraceEnabled(LOGGER)) {
              Logging.logTrace("inline " + command + " executed.", LOGGER);
            }
          }
          return added; // command available, otherwise execute tries again
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          throw new IllegalStateException(e);
        } catch (ExecutionException e) {
          // Runtime exceptions from the task are thrown again unchanged; checked ones are wrapped.
          throw e.getCause() instanceof RuntimeException ?
              (RuntimeException) e.getCause() :
              new RuntimeException(e.getCause());
        }
      } finally {
        this.resume();
      }
    }
  }

}
