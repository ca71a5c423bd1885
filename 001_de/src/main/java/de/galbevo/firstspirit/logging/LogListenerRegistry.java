/*
 * Keeps per-thread sets of log listeners in the log4j MDC under a single key. Each set records the
 * thread that created it and holds a weak link to the set it replaced. A thread that finds another
 * thread's set in the MDC therefore adds to a new set of its own, which still reports the older
 * set's listeners. Reads walk this chain and merge the listeners. Removal only touches the set
 * currently stored and clears the key once that set and its whole chain are empty.
 */
package de.galbevo.firstspirit.logging;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.MDC;

/**
 * Allows to add or remove Log4J LogListener.
 *
 * Uses Mapped Diagnostic Context of the logging framework internally.
 */
public class LogListenerRegistry {

  private static final String MDC_KEY_LISTENER = "L";

  /**
   * Throws so the class cannot be instantiated, even by reflection; every member is static.
   */
  private LogListenerRegistry() {
    throw new UnsupportedOperationException();
  }

  public static void addLogListener(final LogListener listener) {
    if (listener != null) {
      LogListenerSet logListeners = (LogListenerSet) MDC.get(MDC_KEY_LISTENER);
      // A set created by another thread is wrapped rather than changed, so a listener added here
      // does not reach that thread's own set.
      if (logListeners == null || !logListeners.isForCurrentThread()) {
        logListeners = new LogListenerSet(logListeners);
        MDC.put(MDC_KEY_LISTENER, logListeners);
      }
      synchronized (logListeners) {
        logListeners.add(listener);
      }
    }
  }

  public static void removeLogListener(final LogListener listener) {
    if (listener != null) {
      final LogListenerSet logListeners = (LogListenerSet) MDC.get(MDC_KEY_LISTENER);
      if (logListeners != null) {
        synchronized (logListeners) {
          // Only the stored set's own listeners are removed. The key is cleared only when that set
          // and each set it links to are empty.
          if (logListeners.remove(listener)) {
            if (logListeners.isEmpty()) {
              MDC.remove(MDC_KEY_LISTENER);
            }
          }
        }
      }
    }
  }

  public static Collection<LogListener> getLogListeners() {
    final LogListenerSet logListeners = (LogListenerSet) MDC.get(MDC_KEY_LISTENER);
    // Without a linked set the result is a live read-only view of the set's own listeners; with
    // one it is a merged snapshot.
    return logListeners == null ? Collections.<LogListener>emptySet() : Collections.unmodifiableCollection(logListeners.get());
  }


  private static class LogListenerSet {

    private final Set<LogListener> _listeners = new HashSet<LogListener>(2); // most likely there are only one or two elements
    /**
     * Weak references keep neither the creating thread nor the linked set alive. Once the linked
     * set is collected, its listeners are no longer reported and isForCurrentThread returns false.
     */
    private final WeakReference<Thread> _createdBy = new WeakReference<Thread>(Thread.currentThread());
    // don't keep hard reference to inherited properties:
    private final WeakReference<LogListenerSet> _inherited;

    LogListenerSet(final LogListenerSet inherited) {
      _inherited = new WeakReference<LogListenerSet>(inherited);
    }

    boolean isForCurrentThread() {
      return Thread.currentThread() == _createdBy.get();
    }

    public Collection<LogListener> get() {
      final LogListenerSet inherited = _inherited.get();
      if (inherited == null) {
        return _listeners;
      } else {
        final HashSet<LogListener> listeners = new HashSet<LogListener>();

        // add inherited listener as well:
        listeners.addAll(_listeners);
        inherited.collectListeners(listeners);

        return unmodifiable(listeners);
      }
    }

    private static Collection<LogListener> unmodifiable(final Collection<LogListener> collection) {
      return Collections.unmodifiableCollection(collection);
    }

    /**
     * Adds this set's listeners under its lock, then recurses along the chain of linked sets still
     * reachable.
     */
    void collectListeners(final Set<LogListener> sink) {
      synchronized (_listeners) {
        sink.addAll(_listeners);
      }

      // recurse into the inherited listeners:
      final LogListenerSet inherited = _inherited.get();
      if (inherited != null) {
        inherited.collectListeners(sink);
      }
    }

    void add(final LogListener listener) {
      synchronized (_listeners) {
        _listeners.add(listener);
      }
    }

    boolean remove(final LogListener listener) {
      synchronized (_listeners) {
        if (_listeners.remove(listener)) {
          return true;
        } else {
          return false;
        }
      }
    }

    /**
     * Counts as empty only if no set along the reachable chain holds a listener.
     */
    boolean isEmpty() {
      final LogListenerSet inherited = _inherited.get();
      return _listeners.isEmpty() && (inherited == null || inherited.isEmpty());
    }
  }
}
