package de.galbevo.common.util;

import de.galbevo.common.base.LogListener;
import de.galbevo.common.base.LogListenerSupport;
import de.galbevo.common.base.Logger;
import de.galbevo.common.base.Logging;

import java.util.Collection;
import java.util.HashSet;

import static java.util.Objects.requireNonNull;

/**
 * An implementation of the {@link LogListenerSupport} interface which allows for the logging of
 * messages only to {@link LogListener}s which have been registered on the current thread, thereby
 * restricting the reception of messages to the calling thread.
 */
public class ThreadLocalLogListenerSupport implements LogListenerSupport {

  /**
   * Each thread has its own listener set; listeners added on one thread never get messages logged
   * on another.
   */
  private static final ThreadLocal<Collection<LogListener>> listeners = new ThreadLocal<Collection<LogListener>>();

  private final LogListener _logListener = new LogListener() {

    // This counter is kept per thread.
    final ThreadLocal<int[]> _inListener = new ThreadLocal<int[]>() {
      @Override
      protected int[] initialValue() {
        return new int[1];
      }
    };

    @Override
    public void onLogEvent(Class<?> logger, Logger.LogLevel level, String message, Throwable throwable) {
      // guards against unbounded recursion when a listener itself logs
      final int[] inListener = _inListener.get();
      if (inListener[0] < 2) {
        inListener[0]++;
        try {
          final Collection<LogListener> currentListeners = listeners.get();
          if (currentListeners != null) {
            for (LogListener listener : currentListeners) {
              listener.onLogEvent(logger, level, message, throwable);
            }
          }
        } finally {
          inListener[0]--;
        }
      }
    }
  };


  /**
   * Installs a new {@link ThreadLocalLogListenerSupport}.
   */
  public static void install() {
    final ThreadLocalLogListenerSupport instance = new ThreadLocalLogListenerSupport();
    instance._install();
  }

  /**
   * Uninstall the current {@link LogListenerSupport} if it is instance of {@link ThreadLocalLogListenerSupport}, otherwise it does
   * nothing.
   */
  public static void uninstall() {
    LogListenerSupport logListenerSupport = Logging.getLogListenerSupport();

    if (logListenerSupport instanceof ThreadLocalLogListenerSupport) {
      ((ThreadLocalLogListenerSupport) logListenerSupport)._uninstall();
    }
  }

  ThreadLocalLogListenerSupport() {
  }

  public void addLogListener(LogListener listener) {
    requireNonNull(listener);
    Collection<LogListener> currentListeners = listeners.get();

    if (currentListeners == null) {
      // A HashSet, so adding the same listener twice keeps one copy and the call order is not
      // fixed.
      currentListeners = new HashSet<LogListener>(1);
      listeners.set(currentListeners);
    }
    currentListeners.add(listener);
  }

  public void removeLogListener(LogListener listener) {
    final Collection<LogListener> currentListeners = listeners.get();

    if (currentListeners != null) {
      currentListeners.remove(requireNonNull(listener));
      if (currentListeners.isEmpty()) {
        // Drops the empty set so the thread keeps no per-thread state.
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

  /**
   * Clears only the calling thread's listeners.
   */
  static void _cleanUp() {
    listeners.remove();
  }
}
