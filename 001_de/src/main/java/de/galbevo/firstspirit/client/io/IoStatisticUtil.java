package de.galbevo.firstspirit.client.io;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.CountingOutputStream;
import de.galbevo.common.io.EmptyOutputStream;
import de.galbevo.firstspirit.client.io.IoStatistic.TraceListener;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.util.Collection;

/**
 * Utility class for IoStatistics.
 *
 */
public final class IoStatisticUtil {
  private static final Class<?> LOGGER = IoStatisticUtil.class;

  private IoStatisticUtil() {
  }

  /**
   * Returns whether the {@code RemoteCallBurstDetector} is installed on the given {@code ioStatistic}.
   *
   * @param ioStatistic the ioStatistic
   * @return true if {@code RemoteCallBurstDetector} is installed on the given {@code ioStatistic}
   */
  public static boolean isRemoteCallBurstDetectorActive(final IoStatistic ioStatistic) {
    return isTypeActive(ioStatistic, RemoteCallBurstDetector.class);
  }

  /**
   * Toggles the installation of the {@code RemoteCallBurstDetector} on the given {@code ioStatistic}.
   *
   * @param ioStatistic the ioStatistic
   * @return true if {@code RemoteCallBurstDetector} is installed on the given {@code ioStatistic}
   */
  public static boolean toggleRemoteCallBurstDetector(final IoStatistic ioStatistic) {
    final boolean installed = toggleListenerType(ioStatistic, RemoteCallBurstDetector.class);
    // Counting is switched on only while the burst detector is installed.
    ioStatistic.setCounting(installed);
    return installed;
  }

  /**
   * Toggles the installation of the {@code TraceRemoteCalls} on the given {@code ioStatistic}.
   * <p/>
   * Or call toggleRemoteCallTracing(ioStatistic, true, false) instead.
   *
   * @param ioStatistic the ioStatistic
   * @return true if {@code TraceRemoteCalls} is installed on the given {@code ioStatistic}
   */
  public static boolean toggleRemoteCallTracing(final IoStatistic ioStatistic) {
    return toggleListenerType(ioStatistic, TraceRemoteCalls.class);
  }

  /**
   * Toggles the installation of the {@code TraceRemoteCalls} on the given {@code ioStatistic}.
   *
   * @param ioStatistic   the ioStatistic
   * @param logStack      log call stacktrace
   * @param logMethodArgs log method args
   * @return true if {@code TraceRemoteCalls} is installed on the given {@code ioStatistic}
   */
  public static boolean toggleRemoteCallTracing(final IoStatistic ioStatistic, final boolean logStack, final boolean logMethodArgs) {
    return toggleListenerType(ioStatistic, TraceRemoteCalls.class, logStack, logMethodArgs);
  }

  /**
   * Toggles the installation of the {@code SlowDownRemoteCalls} on the given {@code ioStatistic}.
   * <p/>
   * or call toggleRemoteCallSlowdown(ioStatistic, 5) instead
   *
   * @param ioStatistic the ioStatistic
   * @return true if {@code SlowDownRemoteCalls} is installed on the given {@code ioStatistic}
   */
  public static boolean toggleRemoteCallSlowdown(final IoStatistic ioStatistic) {
    return toggleListenerType(ioStatistic, SlowDownRemoteCalls.class);
  }

  /**
   * Toggles the installation of the {@code SlowDownRemoteCalls} on the given {@code ioStatistic}.
   *
   * @param ioStatistic   the ioStatistic
   * @param defaultWaitMS default wait time in ms
   * @return true if {@code SlowDownRemoteCalls} is installed on the given {@code ioStatistic}
   */
  public static boolean toggleRemoteCallSlowdown(final IoStatistic ioStatistic, final long defaultWaitMS) {
    return toggleListenerType(ioStatistic, SlowDownRemoteCalls.class, defaultWaitMS);
  }

  private static boolean isTypeActive(final IoStatistic ioStatistic, final Class<? extends TraceListener> clazz) {
    final Collection<TraceListener> listeners = ioStatistic.getTraceListeners();
    for (final TraceListener listener : listeners) {
      if (clazz.isAssignableFrom(listener.getClass())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Toggles the installation of a {@link TraceListener} on the given {@link IoStatistic}.
   * A TraceListener, that is already installed, will be deinstalled.
   * If a new TraceListener is installed and is an {@link AbstractTraceListener}, its
   * {@link AbstractTraceListener#init(Object...)} method will be called with the given parameters.
   * Parameters that do not fit the listener are ignored by its {@code init()}-method.
   *
   * @param ioStatistic the {@link IoStatistic}, on which the {@link TraceListener} should be installed/deinstalled
   * @param clazz       the class type of the {@link TraceListener}, which should be installed/deinstalled
   * @param params      various parameters for the listener to be created
   * @return true if the traceListener is installed, false if it was removed
   */
  private static boolean toggleListenerType(final IoStatistic ioStatistic, final Class<? extends TraceListener> clazz, final Object... params) {
    boolean removed = false;

    final Collection<TraceListener> listeners = ioStatistic.getTraceListeners();
    for (final TraceListener listener : listeners) {
      // Subclasses match too, so every listener of the given type is removed. This relies on the
      // collection returned being live and tolerating removal while it is being iterated.
      if (clazz.isAssignableFrom(listener.getClass())) {
        if (listeners.remove(listener)) {
          removed = true;
        }
      }
    }

    if (removed) {
      Logging.logInfo(clazz.getName() + " deinstalled from " + ioStatistic, LOGGER);
    } else {
      try {
        // The listener classes have private no-argument constructors, so access has to be forced.
        final Constructor<? extends TraceListener> constructor = clazz.getDeclaredConstructor();
        constructor.setAccessible(true);
        final TraceListener listener = constructor.newInstance();
        if (listener instanceof AbstractTraceListener) {
          ((AbstractTraceListener) listener).init(params);
        }
        ioStatistic.addTraceListener(listener);
        // Installing any listener turns on call capture, and removing one never turns it off.
        ioStatistic.setCaptureCallMode(true);
        Logging.logInfo(clazz.getName() + " installed to " + ioStatistic, LOGGER);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }

    // Returns true when the listener is now installed and false when it was removed.
    return !removed;
  }

  /**
   * Abstract TraceListener class, which only adds an interface method {@link AbstractTraceListener#init(java.lang.Object[])} to TraceListener
   */
  private static abstract class AbstractTraceListener implements TraceListener {
    public abstract void init(Object... params);
  }

  /**
   * Standard listener for all {@link IoStatistic}
   */
  private static final class TraceRemoteCalls extends AbstractTraceListener {
    private Boolean _logStack = true;
    private Boolean _logMethodArgs = false;

    private TraceRemoteCalls() {
      super();
    }

    public void managerCalled(final String manager, final String method, final Object[] args, final Object result, final long duration) {

      if (!isSystemDefaultCall(manager, method)) {
        final PrintStream out = System.out;
        synchronized (out) {
          if (_logMethodArgs) {
            out.println('"' + manager + "." + method + getParamString(args).toString() + "\" " + duration + " ms");
          } else {
            out.println('"' + manager + "." + method + "\" " + duration + " ms");
          }
          if (_logStack) {
            final StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            // The first five frames are dropped; they are taken to be the stack-trace call and the
            // statistics plumbing rather than the code that made the remote call.
            for (int i = 5; i < trace.length; i++) {
              out.print("\tat ");
              out.println(trace[i]);
            }
          }
        }
      }
    }

    @Override
    public void init(final Object... params) {
      // Arguments that are missing or of the wrong type are ignored and the defaults stay. This
      // fails on a null params array.
      if (params.length > 0 && params[0] instanceof Boolean) {
        _logStack = (Boolean) params[0];
      }
      if (params.length > 1 && params[1] instanceof Boolean) {
        _logMethodArgs = (Boolean) params[1];
      }
      System.out.println("TraceRemoteCalls(logStack=" + _logStack + ", logmethodargs=" + _logMethodArgs + ')');
    }
  }

  private static boolean isSystemDefaultCall(final String manager, final String method) {
    // Events are polled and sessions refreshed over and over, so those calls are not printed.
    return manager != null && manager.endsWith("EventManager") && "getNextEvents".equals(method)
            || manager != null && manager.endsWith("SessionManager") && "refreshSession".equals(method);
  }

  private static StringBuilder getParamString(final Object[] args) {
    final StringBuilder argBuffer = new StringBuilder();
    argBuffer.append("[");
    for (int i = 0; i < args.length; i++) {
      final Object arg = args[i];
      argBuffer.append(arg);

      if (i < args.length - 1) {
        argBuffer.append(", ");
      }
    }
    argBuffer.append("]");
    return argBuffer;
  }

  /**
   * Special {@link TraceListener} that sleeps in managerCalled()
   */
  private static final class SlowDownRemoteCalls extends AbstractTraceListener {
    private long defaultWaitTime = 5;
    /**
     * At a factor of zero the delay is just defaultWaitTime, e.g. 5 ms however many bytes are
     * serialized.
     */
    private static final double slowDownFactorPerByte = 0.000000;

    private SlowDownRemoteCalls() {
      super();
    }

    @Override
    public void init(final Object... params) {
      if (params.length > 0 && params[0] instanceof Long) {
        defaultWaitTime = (Long) params[0];
        System.out.println("SlowDownRemoteCalls (defaultWaitTime=" + defaultWaitTime + ')');
      }
    }

    public void managerCalled(final String manager, final String method, final Object[] args, final Object result, final long duration) {
      try {
        final CountingOutputStream counter = new CountingOutputStream(EmptyOutputStream.INSTANCE);
        // The arguments and the result are serialized only to count their bytes; the output itself
        // is thrown away.
        final ObjectOutputStream oout = new ObjectOutputStream(counter);
        oout.writeObject(args);
        oout.writeObject(result);
        oout.close();

        final long numBytes = counter.getByteCount();
        final long delay = (long) (defaultWaitTime + numBytes * slowDownFactorPerByte);
        sleep(delay);

        if (!isSystemDefaultCall(manager, method)) {
          System.out.println("remote call \"" + manager + "." + method + "\" " + duration + " ms / " +
                  numBytes + " bytes, delay=" + delay);
        }
      } catch (final IOException e) {
        // When they cannot be serialized, the call still gets the default delay, and its size is
        // printed as unknown.
        sleep(defaultWaitTime);
        System.out.println("remote call \"" + manager + "." + method + "\" " + duration + " ms / ? bytes");
      }
    }

    private void sleep(final long delay) {
      try {
        Thread.sleep(delay);
      } catch (final InterruptedException e) {
        // Restores the interrupt flag so the caller can still see it.
        Thread.currentThread().interrupt();
      }
    }
  }
}
