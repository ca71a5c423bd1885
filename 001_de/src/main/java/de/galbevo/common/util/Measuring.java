package de.galbevo.common.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * a measure counter
 *
 * <p>
 * usage:
 * <pre>
 * <code>Measuring m = new Measuring();
 * private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
 * scheduler.schedule(m, 1, TimeUnit.SECONDS);
 * // you can increase this measuring with inc() 
 * </code>
 * </pre>
 * scheduled by the scheduler this measuring sets its actual counting value to private 
 * field "_counter" and holds it in the field "_last". this value can accessed resp.
 * cleared with corresponding methods .
 * 
 */
public class Measuring implements Counter {

  /**
   * Not volatile, so a value set by run on the scheduler thread may be seen late by readers on
   * other threads.
   */
  private int _last;
  private SimpleCounter _counter;

  public Measuring() {
    _counter = new SimpleCounter();
  }

  /**
   * run: to be used with a {@link ScheduledExecutorService}
   */
  public void run() {
    // Takes the count of the period just ended and starts the next from zero in one atomic step,
    // so no increment is lost between reading and clearing.
    _last = _counter.reset();
  }

  /**
   * get last inc value (is set via a run in {@link ScheduledExecutorService}
   *
   * @return the last inc value
   */
  @Override
  public int get() {
    // Returns the count of the last finished period, not the running count.
    return _last;
  }

  /**
   * inc the actual counter by one
   */
  @Override
  public void inc() {
    _counter.inc();
  }

  public void inc(int value) {
    _counter.inc(value);
  }

  /**
   * clear the old counted value
   *
   * @return old counted value
   */
  public int reset() {
    // Read and clear are separate steps, so a run between them can be overwritten with 0.
    int tmp = _last;
    _last = 0;
    return tmp;
  }

  /**
   * A simple Counter-Implementation, which increments an actual value.
   */
  protected static class SimpleCounter implements Counter {

    private final AtomicInteger _counter = new AtomicInteger();

    @Override
    public int get() {
      return _counter.get();
    }

    @Override
    public final void inc() {
      _counter.incrementAndGet();
    }

    public final void inc(int value) {
      _counter.addAndGet(value);
    }

    public final int reset() {
      int oldValue;
      // Loops until the swap to 0 succeeds against the value just read; increments racing in force
      // a retry.
      do {
        oldValue = _counter.get();
      }
      while (!_counter.compareAndSet(oldValue, 0));
      return oldValue;
    }
  }
}
