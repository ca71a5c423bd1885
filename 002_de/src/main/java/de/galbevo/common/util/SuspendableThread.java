package de.galbevo.common.util;

import de.galbevo.common.StringUtil;
import de.galbevo.common.base.Logging;

import java.util.concurrent.Delayed;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * interrupt() only sets a soft flag and queues a timeout; the real Thread interrupt follows only
 * if the flag is not cleared within _delay milliseconds.
 */
public class SuspendableThread extends Thread implements Delayed, Suspendable {
  private static final Class<?> LOGGER = SuspendableThread.class;

  private final long _delay;
  private final AtomicLong _timeout;
  private final AtomicBoolean _interrupted;
  private final AtomicBoolean _logInterruptTrace;
  private final AtomicReference<InterruptedException> _interruptTrace;

  private volatile Suspendable _suspendable;

  /**
   * Creates a new thread for the given runnable with a default timeout of 30s.
   *
   * @param target task to execute
   * @param name   thread name
   */
  public SuspendableThread(final Runnable target, final String name) {
    this(target, name, SuspendableThreadFactory.DEFAULT_DELAY, null);
  }

  /**
   * Creates a new thread for the given runnable with specified timeout.
   *
   * @param target      task to execute
   * @param name        thread name
   * @param delay       timeout period in millis
   * @param suspendable {@link Suspendable} to be notified of suspension and resumption of processing, if any
   */
  public SuspendableThread(final Runnable target, final String name, final long delay, final Suspendable suspendable) {
    super(target, name);
    setDaemon(true);

    _delay = delay;
    _interrupted = new AtomicBoolean(false);
    _logInterruptTrace = new AtomicBoolean(false);
    _timeout = new AtomicLong(Long.MAX_VALUE);
    _interruptTrace = new AtomicReference<>();

    _suspendable = suspendable;
  }

  public static ThreadFactory createThreadFactory(final String prefix) {
    return new SuspendableThreadFactory(prefix);
  }

  @Override
  public void run() {
    // Pooled threads may inherit a diagnostic context, so it is cleared before the task runs.
    Logging.getMappedDiagnosticContext().clearMDC();
    super.run();
  }

  @Override
  public void onSuspend() {
    final Suspendable suspendable = _suspendable;
    if (suspendable != null) {
      suspendable.onSuspend();
    }
  }

  @Override
  public void onResume() {
    final Suspendable suspendable = _suspendable;
    if (suspendable != null) {
      suspendable.onResume();
    }
  }

  public void setLogInterruptTrace(final boolean logInterruptTrace) {
    _logInterruptTrace.set(logInterruptTrace);
  }

  @Override
  public boolean isInterrupted() {
    // Reports either the soft flag or the real thread flag; neither is cleared.
    return isInterrupted(false);
  }

  /**
   * With clearFlag set, this cancels the pending forced interrupt and clears both flags, so a
   * caller that reacts in time avoids the hard interrupt.
   */
  private boolean isInterrupted(final boolean clearFlag) {
    if (clearFlag) {
      SuspendableThreadFactory.removeTimeout(this);
      _timeout.set(Long.MAX_VALUE);

      final InterruptedException trace = _interruptTrace.getAndSet(null);
      boolean result = _interrupted.getAndSet(false);
      result |= Thread.interrupted(); // clear thread flag also

      if (result && trace != null && Logging.isDebugEnabled(LOGGER)) {
        Logging.logDebug(toString() + " interrupt flag reset", new Exception("interrupt reset trace", trace), LOGGER);
      }
      return result;
    }

    return _interrupted.get() || super.isInterrupted();
  }

  @Override
  public void interrupt() {
    // Only the first interrupt while alive schedules a timeout; repeated calls do not extend the
    // deadline.
    if (isAlive() && !_interrupted.getAndSet(true)) {
      // Absolute deadline in epoch milliseconds; e.g. a 30000 ms delay gives now + 30 s.
      _timeout.set(System.currentTimeMillis() + _delay);

      SuspendableThreadFactory.addTimeout(this);

      if (_logInterruptTrace.get() && Logging.isDebugEnabled(LOGGER)) {
        _interruptTrace.set(new InterruptedException(toString() + " interrupted @ " + StringUtil.getDateString()));
      }
    }
  }

  /**
   * Tests whether the current thread has been interrupted and resets the SuspendableThread interrupted flag.
   * <p/>
   * <b>NOTE: put this at the top of your interruptible block, to ensure the interrupted flag is set to false.</b>
   *
   * @return {@code true} if the current thread has been interrupted
   *
   * @see Thread#interrupted()
   */
  public static boolean interrupted() {
    // For plain threads this falls back to the standard Thread.interrupted().
    final Thread thread = Thread.currentThread();
    if (thread instanceof SuspendableThread) {
      return ((SuspendableThread) thread).isInterrupted(true);
    }
    return Thread.interrupted();
  }

  /**
   * Performs the real Thread interrupt once the soft-interrupt deadline has passed.
   */
  void forceInterrupt() {
    if (Logging.isDebugEnabled(LOGGER)) {
      final String msg = toString() + " timeout, forcing interrupt";
      final InterruptedException ex = _interruptTrace.get();
      if (ex != null) {
        Logging.logDebug(msg, ex, LOGGER);
      } else {
        Logging.logDebug(msg, LOGGER);
      }
    }
    super.interrupt();
  }

  private long getTimeoutTime() {
    return _timeout.get();
  }

  @Override
  public long getDelay(final TimeUnit unit) {
    // _timeout is Long.MAX_VALUE when no interrupt is pending, so the delay is huge.
    return unit.convert(_timeout.get() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
  }

  @Override
  public int compareTo(final Delayed o) {
    final long thisTimeout;
    final long otherTimeout;

    // Orders SuspendableThreads by absolute deadline, and other Delayed values by remaining delay.
    if (o instanceof SuspendableThread) {
      thisTimeout = _timeout.get();
      otherTimeout = ((SuspendableThread) o).getTimeoutTime();
    } else {
      thisTimeout = getDelay(TimeUnit.MILLISECONDS);
      otherTimeout = o.getDelay(TimeUnit.MILLISECONDS);
    }

    return Long.compare(thisTimeout, otherTimeout);
  }

  public static void setCurrentSuspendable(Suspendable suspendable) {
    final Thread currentThread = currentThread();
    if (currentThread instanceof SuspendableThread) {
      ((SuspendableThread) currentThread).setSuspendable(suspendable);
    }
  }

  private void setSuspendable(final Suspendable suspendable) {
    // Allows setting a suspendable when none is set, or clearing it; replacing one with another
    // throws IllegalStateException.
    if (suspendable == null || _suspendable == null) {
      _suspendable = suspendable;
    } else {
      throw new IllegalStateException("suspendable already set!");
    }
  }

  public static void clearCurrentSuspendable() {
    setCurrentSuspendable(null);
  }
}
