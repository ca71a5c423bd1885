/*
 * Switches diagnostic trace listeners on and off for an IoStatistic. Each toggle removes every
 * listener of the given type if one is present; otherwise it creates one reflectively and
 * registers it. Listeners built on AbstractTraceListener get the toggle's extra arguments through
 * init before they are added. Installing any listener turns on call capture, and the burst
 * detector toggle also ties byte counting to its own install state. The two nested listeners
 * either print each manager call to standard output or delay it, and both use isSystemDefaultCall
 * to keep two session and event calls out of their normal output.
 */
package de.galbevo.firstspirit.client.io;

import de.galbevo.common.base.Logging;
import de.galbevo.common.io.CountingOutputStream;
import de.galbevo.common.io.EmptyOutputStream;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.util.Collection;

public final class IoStatisticUtil {
    private static final Class<?> LOGGER = IoStatisticUtil.class;
    private IoStatisticUtil() {
    }

    public static boolean isRemoteCallBurstDetectorActive(final IoStatistic ioStatistic) {
        return isTypeActive(ioStatistic, RemoteCallBurstDetector.class);
    }

    public static boolean toggleRemoteCallBurstDetector(final IoStatistic ioStatistic) {
        // RemoteCallBurstDetector is not an AbstractTraceListener, so no init runs; its
        // package-private constructor is reached through getDeclaredConstructor.
        final boolean installed = toggleListenerType(ioStatistic, RemoteCallBurstDetector.class);
        // Byte counting follows the detector: on when it was just installed, off when it was
        // removed, while call capture stays as it was on removal.
        ioStatistic.setCounting(installed);
        return installed;
    }

    public static boolean toggleRemoteCallTracing(final IoStatistic ioStatistic) {
        return toggleListenerType(ioStatistic, TraceRemoteCalls.class);
    }

    /**
     * Both flags reach TraceRemoteCalls.init boxed as Boolean; the one-argument overload passes
     * none, leaving logStack true and logMethodArgs false.
     */
    public static boolean toggleRemoteCallTracing(final IoStatistic ioStatistic, final boolean logStack, final boolean logMethodArgs) {
        return toggleListenerType(ioStatistic, TraceRemoteCalls.class, logStack, logMethodArgs);
    }

    public static boolean toggleRemoteCallSlowdown(final IoStatistic ioStatistic) {
        return toggleListenerType(ioStatistic, SlowDownRemoteCalls.class);
    }

    /**
     * The wait time is boxed to Long, the only type SlowDownRemoteCalls.init accepts.
     */
    public static boolean toggleRemoteCallSlowdown(final IoStatistic ioStatistic, final long defaultWaitTime) {
        return toggleListenerType(ioStatistic, SlowDownRemoteCalls.class, defaultWaitTime);
    }

    /**
     * Matches subclasses of clazz as well, because of isAssignableFrom; an empty listener
     * collection gives false.
     */
    private static boolean isTypeActive(final IoStatistic ioStatistic, final Class<? extends IoStatistic.TraceListener> clazz) {
        final Collection<IoStatistic.TraceListener> listeners = ioStatistic.getTraceListeners();
        for (final IoStatistic.TraceListener listener : listeners) {
            if (clazz.isAssignableFrom(listener.getClass())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when a listener was installed and false when at least one was removed; params
     * reach init unchanged.
     */
    private static boolean toggleListenerType(final IoStatistic ioStatistic, final Class<? extends IoStatistic.TraceListener> clazz, Object... params) {
        boolean removed = false;

        final Collection<IoStatistic.TraceListener> listeners = ioStatistic.getTraceListeners();
        for (final IoStatistic.TraceListener listener : listeners) {
            // Every matching listener is removed, not just the first, and removed stays true if
            // any single remove succeeded.
            if (clazz.isAssignableFrom(listener.getClass()) && listeners.remove(listener)) {
                removed = true;
            }
        }
        if (removed) {
            Logging.logInfo(clazz.getName() + " deinstalled from " + ioStatistic, LOGGER);
        } else {
            try {
                // Only a no-argument constructor is used; setAccessible lets the private
                // constructors of the nested listeners be called.
                final Constructor<? extends IoStatistic.TraceListener> constructor = clazz.getDeclaredConstructor();
                constructor.setAccessible(true);
                final IoStatistic.TraceListener listener = constructor.newInstance();
                // init runs before addTraceListener, so the listener is configured before any call
                // can reach it.
                if (listener instanceof AbstractTraceListener) {
                    ((AbstractTraceListener) listener).init(params);
                }
                ioStatistic.addTraceListener(listener);
                // Installing any listener enables call capture; removing one never turns it off
                // here.
                ioStatistic.setCaptureCallMode(true);
                Logging.logInfo(clazz.getName() + " installed to " + ioStatistic, LOGGER);
            } catch (final Exception e) {
                // Reflection failures, and exceptions from init or addTraceListener, surface
                // unchecked, wrapped in IllegalStateException.
                throw new IllegalStateException(e);
            }
        }

        return !removed;
    }

    /**
     * Base for listeners configured by the toggle methods; the subclasses here ignore missing
     * entries and entries of the wrong type.
     */
    private static abstract class AbstractTraceListener implements IoStatistic.TraceListener {
        public abstract void init(Object... params);
    }

    private static final class TraceRemoteCalls extends AbstractTraceListener {
        /**
         * Defaults used when init gets no matching Boolean: stack on, arguments off.
         */
        private Boolean _logStack = true;
        private Boolean _logMethodArgs = false;

        private TraceRemoteCalls() {
        }

        @Override
        public void managerCalled(final String manager, final String method, final Object[] args, final Object result, final long duration) {
            if (!isSystemDefaultCall(manager, method)) {
                //noinspection UseOfSystemOutOrSystemErr
                final PrintStream out = System.out;
                // Locking System.out keeps a call's header line and its stack lines together when
                // calls arrive on several threads, as far as other writers lock it too.
                synchronized (out) {
                    if (_logMethodArgs) {
                        // For manager A, method b, args {1, "x"} and 12 ms this prints "A.b[1, x]"
                        // 12 ms.
                        out.println('"' + manager + '.' + method + getParamString(args).toString() + "\" " + duration + " ms");
                    } else {
                        out.println('"' + manager + '.' + method + "\" " + duration + " ms");
                    }
                    if (_logStack) {
                        final StackTraceElement[] trace = Thread.currentThread().getStackTrace();
                        // Starts at index 5 to drop the innermost frames, which include
                        // getStackTrace and this method, so output begins nearer the code that
                        // made the call.
                        for (int i = 5; i < trace.length; ++i) {
                            out.print("\tat ");
                            out.println(trace[i]);
                        }
                    }
                }
            }
        }

        @Override
        public void init(Object... params) {
            // Position 0 sets logStack and position 1 logMethodArgs; missing or non-Boolean
            // entries keep the defaults, and the effective settings are printed once.
            if (params.length > 0 && params[0] instanceof Boolean) {
                _logStack = (Boolean) params[0];
            }
            if (params.length > 1 && params[1] instanceof Boolean) {
                _logMethodArgs = (Boolean) params[1];
            }
            System.out.println("TraceRemoteCalls(logStack=" + _logStack + ", logmethodargs=" + _logMethodArgs + ')');
        }
    }

    /**
     * Matches EventManager.getNextEvents and SessionManager.refreshSession by manager-name suffix,
     * so qualified names match too; a null manager or method never matches.
     */
    private static boolean isSystemDefaultCall(final String manager, final String method) {
        return (manager != null && manager.endsWith("EventManager") && "getNextEvents".equals(method)) ||
                (manager != null && manager.endsWith("SessionManager") && "refreshSession".equals(method));
    }

    /**
     * Formats args like a list: {1, null, "x"} becomes [1, null, x] and an empty array gives [].
     */
    private static StringBuilder getParamString(final Object[] args) {
        StringBuilder argBuffer;
        argBuffer = new StringBuilder();
        Object arg;
        int i;

        argBuffer.append("[");
        for (i = 0; i < (args.length); i++) {
            arg = args[i];
            argBuffer.append(arg);
            if (i < args.length - 1) {
                argBuffer.append(", ");
            }
        }
        argBuffer.append("]");

        return argBuffer;
    }

    private static final class SlowDownRemoteCalls extends AbstractTraceListener {
        private long defaultWaitTime = 5;
        /**
         * With the factor at 0.0 the size term adds nothing, so the delay is always
         * defaultWaitTime; e.g. (long) (5 + 2000 * 0.0) = 5 ms.
         */
        private static final double slowDownFactorPerByte = 0.0;

        private SlowDownRemoteCalls() {
        }

        @Override
        public void init(Object... params) {
            // Only a Long is taken; anything else keeps the 5 ms default and prints nothing.
            if (params.length > 0 && params[0] instanceof Long) {
                defaultWaitTime = (Long) params[0];
                System.out.println("SlowDownRemoteCalls (defaultWaitTime=" + defaultWaitTime + ')');
            }
        }

        @Override
        public void managerCalled(final String manager, final String method, final Object[] args, final Object result, final long duration) {
            try {
                // args and result are serialized into a counting stream that discards the bytes,
                // just to measure their serialized size.
                final CountingOutputStream counter = new CountingOutputStream(EmptyOutputStream.INSTANCE);
                final ObjectOutputStream oout = new ObjectOutputStream(counter);
                oout.writeObject(args);
                oout.writeObject(result);
                oout.close();
                final long numBytes = counter.getByteCount();
                final long delay = (long) (defaultWaitTime + (numBytes * slowDownFactorPerByte));
                // The sleep comes before the print and applies to every call, including the two
                // calls isSystemDefaultCall keeps out of the output.
                sleep(delay);
                if (!isSystemDefaultCall(manager, method)) {
                    System.out.println("remote call \"" + manager + '.' + method + "\" " + duration + " ms / " + numBytes + " bytes, delay=" + delay);
                }
            } catch (final IOException e) {
                sleep(defaultWaitTime);
                System.out.println("remote call \"" + manager + '.' + method + "\" " + duration + " ms / ? bytes");
            }
        }

        private void sleep(long delay) {
            try {
                Thread.sleep(delay);
            } catch (final InterruptedException e) {
                // Restores the interrupt flag instead of propagating, so the call carries on
                // without the full delay.
                Thread.currentThread().interrupt();
            }
        }
    }
}
