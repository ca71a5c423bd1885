package de.galbevo.common.util;

import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Scheduled future handing everything on to another one; subclasses change single methods.
 * A plain {@link Future} counts as due now (delay 0).
 */
public class ScheduledFutureWrapper<T> implements ScheduledFuture<T> {

  /**
   * All calls go to this future; the wrapper keeps no state of its own.
   */
  private final Future<T> _future;

  public ScheduledFutureWrapper(final Future<T> future) {
    _future = future;
  }

  @Override
  public long getDelay(final TimeUnit unit) {
    return _future instanceof ScheduledFuture ? ((ScheduledFuture<T>) _future).getDelay(unit) : 0;
  }

  @Override
  public int compareTo(final Delayed o) {
    // A plain future compares its delay of 0 with the other's, so it sorts before anything still
    // waiting and after anything overdue.
    return _future instanceof ScheduledFuture ? ((ScheduledFuture<T>) _future).compareTo(o)
        : Long.compare(getDelay(TimeUnit.NANOSECONDS), o.getDelay(TimeUnit.NANOSECONDS));
  }

  @Override
  public boolean cancel(final boolean mayInterruptIfRunning) {
    return _future.cancel(mayInterruptIfRunning);
  }

  @Override
  public boolean isCancelled() {
    return _future.isCancelled();
  }

  @Override
  public boolean isDone() {
    return _future.isDone();
  }

  @Override
  public T get() throws InterruptedException, ExecutionException {
    return _future.get();
  }

  @Override
  public T get(final long timeout, final TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
    return _future.get(timeout, unit);
  }
}
