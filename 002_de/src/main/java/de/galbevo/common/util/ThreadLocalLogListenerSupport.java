/*
 * Routes log events to listeners registered by the thread that logs. install registers a new
 * instance and its single forwarding listener with Logging. That listener looks up the calling
 * thread's listener set in a static ThreadLocal and calls each listener in it. The sets are shared
 * by all instances but kept apart per thread, so listeners added on one thread never see events
 * logged on another.
 */
package de.galbevo.common.util;

import de.galbevo.common.base.LogListener;
import de.galbevo.common.base.LogListenerSupport;
import de.galbevo.common.base.Logger;
import de.galbevo.common.base.Logging;

import java.util.Collection;
import java.util.HashSet;

public class ThreadLocalLogListenerSupport implements LogListenerSupport {
  /**
   * Static, so every instance sees the same per-thread sets; null means the thread has no
   * listeners.
   */
  private static final ThreadLocal<Collection<LogListener>> listeners = new ThreadLocal<Collection<LogListener>>();

  public static void install() {
    final ThreadLocalLogListenerSupport instance = new ThreadLocalLogListenerSupport();
    instance._install();
  }

  public static void uninstall() {
    final LogListenerSupport logListenerSupport = Logging.getLogListenerSupport();
    // Only a support of this type is removed; any other active support is left in place.
    if (logListenerSupport instanceof ThreadLocalLogListenerSupport) {
      ((ThreadLocalLogListenerSupport)logListenerSupport)._uninstall();
    }
  }

  /**
   * One forwarding listener per instance; the counter allows one nested log call from a listener
   * and drops deeper reentry to stop endless recursion. It is kept per thread.
   */
  final private LogListener _logListener = new LogListener() {
    final ThreadLocal<int[]> _inListener = new ThreadLocal<int[]>() {
      @Override
      protected int[] initialValue() {
        // A one-element array lets the count change in place without setting the thread-local
        // again.
        return new int[1];
      }
    };

    @Override
    public void onLogEvent(final Class<?> clazz, final Logger.LogLevel level, final String message, final Throwable throwable) {
      final int[] inListener = _inListener.get();
      // Trace: an outer event raises the count from 0 to 1, a log call inside a listener raises it
      // from 1 to 2, and a log call inside that one sees 2 and returns.
      if (inListener[0] < 2) {
        inListener[0]++;
        try {
          final Collection<LogListener> logListeners = listeners.get();
          if (logListeners != null) {
            for (final LogListener logListener : logListeners) {
              logListener.onLogEvent(clazz, level, message, throwable);
            }
          }
        } finally {
          // The finally block keeps the count right when a listener throws.
          inListener[0]--;
        }
      }
    }
  };

  ThreadLocalLogListenerSupport() {
  }

  @Override
  public void addLogListener(final LogListener listener) {
    java.util.Objects.requireNonNull(listener);
    Collection<LogListener> logListeners = listeners.get();
    if (logListeners == null) {
      // The set is created lazily per thread; as a HashSet, it keeps one copy of a listener added
      // twice.
      logListeners = new HashSet<LogListener>(1);
      listeners.set(logListeners);
    }
    logListeners.add(listener);
  }

  @Override
  public void removeLogListener(final LogListener listener) {
    final Collection<LogListener> logListeners = listeners.get();
    if (logListeners != null) {
      logListeners.remove(java.util.Objects.requireNonNull(listener));
      if (logListeners.isEmpty()) {
        // Dropping the empty set leaves the thread with no entry at all.
        listeners.remove();
      }
    }
  }

  LogListener getLogListener() {
    return _logListener;
  }

  void _install() {
    Logging.initLogListenerSupport(this, getLogListener());
  }

  void _uninstall() {
    Logging.removeLogListenerSupport(this);
  }

  static void _cleanUp() {
    // Clears only the calling thread's set.
    listeners.remove();
  }
}
