/*
 * Creates daemon SuspendableThreads named prefix-counter and runs one shared watchdog for their
 * soft interrupts. SuspendableThread.interrupt only records a flag and a deadline, then registers
 * the thread in TIMEOUT_QUEUE. The TimeoutChecker thread, started lazily on first use, takes each
 * thread once its deadline passes and delivers a real Thread interrupt if the soft flag is still
 * set. Clearing the flag through SuspendableThread.interrupted withdraws the thread from the
 * queue.
 */
package de.galbevo.common.util;

import de.galbevo.common.ThreadFactoryProvider;

import java.util.Iterator;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class SuspendableThreadFactory implements ThreadFactory {
  private static final DelayQueue<SuspendableThread> TIMEOUT_QUEUE = new DelayQueue<>();
  /**
   * compareAndSet on this flag lets at most one checker thread ever be started.
   */
  private static final AtomicBoolean TIMEOUT_CHECKER = new AtomicBoolean();

  public static final long DEFAULT_DELAY = 30000L;

  private final String _prefix;
  private final long _delay;
  private final AtomicInteger _counter;

  public SuspendableThreadFactory(final String prefix) {
    _delay = DEFAULT_DELAY;

    _prefix = prefix;
    _counter = new AtomicInteger();
  }

  public SuspendableThreadFactory(final long delay) {
    _delay = delay;

    _prefix = SuspendableThreadFactory.class.getSimpleName();
    _counter = new AtomicInteger();
  }

  @Override
  public Thread newThread(final Runnable runnable) {
    ensureTimeoutMonitorThread();
    return new SuspendableThread(runnable, _prefix + '-' + _counter.incrementAndGet(), _delay, null);
  }

  /**
   * Forces every queued thread at once, whether or not its deadline has passed, and empties the
   * queue.
   */
  public static void forceInterrupt() {
    final Iterator<SuspendableThread> it = TIMEOUT_QUEUE.iterator();
    while (it.hasNext()) {
      final SuspendableThread thread = it.next();

      thread.forceInterrupt();
      it.remove();
    }
  }

  static void addTimeout(final SuspendableThread thread) {
    ensureTimeoutMonitorThread();
    TIMEOUT_QUEUE.add(thread);
  }

  static void removeTimeout(final SuspendableThread thread) {
    TIMEOUT_QUEUE.remove(thread);
  }

  private static void ensureTimeoutMonitorThread() {
    if (TIMEOUT_CHECKER.compareAndSet(false, true)) {
      final Thread monitor = ThreadFactoryProvider.getThreadFactory().newThread(new TimeoutChecker());
      monitor.setDaemon(true);
      monitor.setName("ThreadTimeoutChecker");
      monitor.start();
    }
  }

  private static class TimeoutChecker implements Runnable {
    @Override
    public void run() {
      while (!Thread.currentThread().isInterrupted()) {
        try {
          final SuspendableThread thread = TIMEOUT_QUEUE.take();
          // A thread that has already finished or cleared its soft flag is dropped without being
          // interrupted.
          if (thread.isAlive() && thread.isInterrupted()) {
            thread.forceInterrupt();
          }
        } catch (final InterruptedException e) {
          return;
        }
      }
    }
  }
}
